/*
 * Asks the server for the user's promotions and lists them as buttons. onCreate builds a JSON
 * request from the manifest's application id and the launching intent's user extras, then posts it
 * through CpNetwork with this activity as the listener. On the main thread, completeNetwork checks
 * the result, carries earlier tryreward flags over from the cached list, refills the
 * CpPromotionManager singleton, saves the cache and notice, and builds the rows. A bad result or
 * unparsable answer goes to failNetwork, which cancels and finishes.
 */
package com.evtato.tagcp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.common.Util;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.data.CpPromotionProduct;
import com.evtato.tagcp.network.CpNetwork;
import com.evtato.tagcp.network.CpNetworkInterface;
import com.telnodor.jsg.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion screen (CpManager.showPromotion): fetches the user's promotions, keeps them
 * (InternalStorage cache, CpPromotionManager, notice page) and lists them. Taking a reward not yet
 * taken answers PROMOTION_ACTIVITY_FINISH with the PROMOTION_INTENT_REWARD_* extras.
 */
public class CpActivity extends Activity implements CpNetworkInterface
{
	/**
	 * The URL is picked in onCreate: FEATURES.SUPPORT_DEVLOPMODE true selects the second one.
	 */
	private static final String PROMOTION_URL = "https://tagapi.tracking.example/promotion.tag";
	private static final String PROMOTION_URL_DEV = "https://user.tracking.example/promotion.tag";
	
	private LinearLayout mListLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Util needs a context before the first LOG.debug, or that line reaches only the Android
		// log and not the SDK log file.
		Util.setContext(this);
		LOG.debug(">> CpActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagcp_activity);
		
		// The list stays empty until showPromotionList runs after a successful answer.
		mListLayout = (LinearLayout)findViewById(R.id.tagcp_promotion_list);
		findViewById(R.id.tagcp_promotion_close).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		// contentsId stays null when the manifest has no meta-data or the lookup fails; org.json's
		// put with a null value leaves the key out of the request.
		String contentsId = null;
		try 
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if(null != ai.metaData)
			{
				contentsId = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		
		// getStringExtra gives null for a missing extra, so that field is likewise left out of the
		// request.
		Intent intent = getIntent();
		JSONObject json = new JSONObject();
		try 
		{
			json.put("contentsid", contentsId);
			json.put("userkey", intent.getStringExtra("userKey"));
			json.put("serverid", intent.getStringExtra("serverId"));
			json.put("characterid", intent.getStringExtra("characterId"));
			json.put("characterlv", intent.getStringExtra("characterLv"));
			json.put("viplevel", intent.getStringExtra("vipLevel"));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// The call returns at once; the answer arrives later in completeNetwork or failNetwork, on
		// the main thread.
		CpNetwork.post(FEATURES.SUPPORT_DEVLOPMODE ? PROMOTION_URL_DEV : PROMOTION_URL, json, CpNetworkStatus.PROMOTION, this);
	}
	
	@Override
	public void completeNetwork(CpNetworkStatus requestCode, String data) 
	{
		LOG.debug(">> completeNetwork");
		try 
		{
			JSONObject json = new JSONObject(data);
			// optString turns a missing result into "" and a numeric 0 into "0", so {"result":0}
			// passes and {"result":"1"} or no result fails.
			if(!"0".equals(json.optString("result")))
			{
				LOG.debug("++ result : " + json.optString("result"));
				failNetwork();
				return;
			}
			
			// a reward taken before stays taken (CpManager.completePromotionReward marks it in the cache)
			String oldJson = InternalStorage.getCacheFile(this);
			// With no cache file, oldList is empty and no earlier reward carries over.
			JSONArray oldList = (null != oldJson) ? new JSONArray(oldJson) : new JSONArray();
			
			CpPromotionManager manager = CpPromotionManager.getInstance();
			// Both lists are cleared first so the singleton holds only this answer; without this,
			// each opening of the screen would add the rows again.
			manager.removePromotionList();
			manager.removeEventList();
			JSONArray list = json.getJSONArray("list");
			for(int i=0; i<list.length(); i++)
			{
				CpPromotionProduct pd = new CpPromotionProduct();
				// setJson throws when type or promotionid is missing, which sends the whole answer
				// to failNetwork; items read before that stay in the manager.
				pd.setJson(list.getJSONObject(i));
				// Each product is checked against every cached entry, and a match can only set
				// tryreward to true.
				for(int j=0; j<oldList.length(); j++)
				{
					JSONObject old = oldList.getJSONObject(j);
					if(old.optString("promotionid").equals(pd.getPromotionId()) && "true".equals(old.optString("tryreward")))
					{
						pd.setTryReward("true");
					}
				}
				
				// Any type other than "P" or "p", such as "E" or "", puts the item in the event
				// list.
				if(pd.getType().equals("P") || pd.getType().equals("p"))
				{
					manager.addPromotionProduct(pd);
				}
				else
				{
					manager.addEventProduct(pd);
				}
			}
			// The cache is written before the notice, and savePromotionInfo handles its own
			// errors.
			manager.savePromotionInfo(this);
			
			String noticeID = json.optString("noticeid");
			if(noticeID.length() > 0)
			{
				// The page overwrites any earlier file of that name; a missing noticehtml writes
				// an empty page.
				InternalStorage.writeFile(this, noticeID + ".html", json.optString("noticehtml"), false);
			}
			// This runs even when noticeid is absent, so the stored id is replaced by the empty
			// value.
			manager.setNoticeID(this, noticeID);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			failNetwork();
			return;
		} 
		catch (IOException e) 
		{
			// A failed notice write still leads to the list, since the cache is already saved.
			e.printStackTrace();
		}
		
		showPromotionList();
	}
	
	@Override
	public void failNetwork() 
	{
		LOG.debug(">> failNetwork");
		Toast.makeText(this, R.string.tagcp_network_error, Toast.LENGTH_SHORT).show();
		// With RESULT_CANCELED, the caller receives no reward extras.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void showPromotionList()
	{
		CpPromotionManager manager = CpPromotionManager.getInstance();
		// Only the promotion list gets rows; event items stay in the manager.
		for(int i=0; i<manager.promotionListSize(); i++)
		{
			// The product is final so each button's listener keeps its own row.
			final CpPromotionProduct pd = manager.objectAtPromotionIndex(i);
			Button button = new Button(this);
			button.setText(getString("true".equals(pd.getTryReward()) ? R.string.tagcp_promotion_row_taken : R.string.tagcp_promotion_row, 
					pd.getPromotionId(), pd.getItem()));
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					takeReward(pd);
				}
			});
			mListLayout.addView(button);
		}
	}
	
	private void takeReward(CpPromotionProduct pd)
	{
		LOG.debug(">> takeReward " + pd.getPromotionId());
		// Tapping a reward that was already taken only shows a toast, and the screen stays open.
		if("true".equals(pd.getTryReward()))
		{
			Toast.makeText(this, R.string.tagcp_reward_taken, Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent data = new Intent();
		data.putExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID, pd.getPromotionId());
		data.putExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM, pd.getItem());
		// Server and character come from the launch intent, not from the product.
		data.putExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID, getIntent().getStringExtra("serverId"));
		data.putExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID, getIntent().getStringExtra("characterId"));
		// The product's tryreward is not changed here.
		setResult(CpManager.PROMOTION_ACTIVITY_FINISH, data);
		finish();
	}
}
