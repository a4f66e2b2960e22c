/*
 * Opens the host app's promotion, exit and notice screens through one lazily created shared
 * instance. showPromotion checks five user values and starts CpActivity for a result under
 * PROMOTION_ACTIVITY_FINISH, and the caller later passes the returned promotion id to
 * completePromotionReward. Both showNoticeDialog and completePromotionReward fill the shared
 * CpPromotionManager lists from the JSON array cached by InternalStorage. Each entry goes into the
 * promotion list when its type is P or p, and into the event list otherwise.
 * completePromotionReward then flags the matching promotions as rewarded, saves them and posts a
 * toast on the main thread.
 */
package com.evtato.tagcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evtato.tagcp.common.BUILDS;
import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.data.CpPromotionManager;
import com.evtato.tagcp.data.CpPromotionProduct;
import com.evtato.tagcp.ui.CpExitDialog;
import com.evtato.tagcp.ui.CpNoticeDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpManager 
{
	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static CpManager m_instance = null;
	
	/**
	 * Creates the instance on first use; every later call returns that same object, so callers
	 * share its state.
	 */
	public static CpManager getInstance()
	{
		if(null == m_instance)
		{
			m_instance = new CpManager();
		}
		return m_instance;
	}
	
	/**
	 * Extra keys under which the promotion screen's result carries the rewarded promotion, item,
	 * server and character; TAMainActivity reads them in onActivityResult.
	 */
	public static final String PROMOTION_INTENT_REWARD_PROMOTION_ID = "PROMOTION_INTENT_REWARD_PROMOTION_ID";
	public static final String PROMOTION_INTENT_REWARD_ITEM 		 = "PROMOTION_INTENT_REWARD_ITEM";
	public static final String PROMOTION_INTENT_REWARD_SERVER_ID 	 = "PROMOTION_INTENT_REWARD_SERVER_ID";
	public static final String PROMOTION_INTENT_REWARD_CHARACTER_ID  = "PROMOTION_INTENT_REWARD_CHARACTER_ID";
	/**
	 * Request code passed to startActivityForResult in showPromotion.
	 */
	public static final int PROMOTION_ACTIVITY_FINISH 				 = 7000;
	
	private CpManager()
	{
		
	}
	
	/**
	 * Opens CpActivity for a result only if all five values are non-empty, passing each as an
	 * extra named after its parameter. It stops at the first null or empty value with only a debug
	 * log, so a vipLevel of "" blocks the call even when the other four are set.
	 */
	public void showPromotion(Activity activity, 
							  String userKey, String serverId, String characterId, String characterLv, String vipLevel)
	{		
		LOG.debug(">> showPromotion");
		
		// >> version log
		LOG.debug("++ TACCP Library VERSION         : " + BUILDS.VERSION);		
		LOG.debug("++ TACCP Library DATE            : " + BUILDS.BUILD_DATE);
		// << version log
		
		// >> parameter log
		LOG.debug("++ userKey       [%s]", userKey);
		LOG.debug("++ serverId      [%s]", serverId);
		LOG.debug("++ characterId   [%s]", characterId);
		LOG.debug("++ characterLv   [%s]", characterLv);
		LOG.debug("++ vipLevel      [%s]", vipLevel);
		// << parameter log
		
		// >> empty check
		if(TextUtils.isEmpty(userKey))
		{
			LOG.debug("++ User Key Error. null or blank");
			LOG.debug("-- return");
			return;
		}
		
		if(TextUtils.isEmpty(serverId))
		{
			LOG.debug("++ serverId Error. null or blank");
			LOG.debug("-- return");
			return;
		}
		
		if(TextUtils.isEmpty(characterId))
		{
			LOG.debug("++ characterId Error. null or blank");
			LOG.debug("-- return");
			return;
		}	
		
		if(TextUtils.isEmpty(characterLv))
		{
			LOG.debug("++ characterLv Error. null or blank");
			LOG.debug("-- return");
			return;
		}	
		
		if(TextUtils.isEmpty(vipLevel))
		{
			LOG.debug("++ vipLevel Error. null or blank");
			LOG.debug("-- return");
			return;
		}		
		// << empty check
		
		
		Intent intent = new Intent(activity, CpActivity.class);
		intent.putExtra("userKey", userKey);
		intent.putExtra("serverId", serverId);
		intent.putExtra("characterId", characterId);
		intent.putExtra("characterLv", characterLv);
		intent.putExtra("vipLevel", vipLevel);
		// The result is delivered to the calling activity's onActivityResult, not to this class.
		activity.startActivityForResult(intent, PROMOTION_ACTIVITY_FINISH);
	}
	
	
	/**
	 * Shows the exit dialog; the listener is handed to CpExitDialog, which decides when to invoke
	 * it.
	 */
	public void showExitPopup(Activity activity, android.view.View.OnClickListener clickListener) 
	{
		LOG.debug(">> showExitPopup");
		CpExitDialog dialog = new CpExitDialog(activity, clickListener);
		// A touch outside the dialog does not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Shows the notice dialog if a notice id is known and its HTML file exists, and a short toast
	 * otherwise. When the event list is empty, both lists are first refilled from the cached JSON
	 * before the notice id is read.
	 */
	public void showNoticeDialog(Activity activity) 
	{
		LOG.debug(">> showNoticeDialog");
		
		// >> exceptional handling
		if(CpPromotionManager.getInstance().getEventList().size() < 1)
		{
			// Null means there is no cache. On malformed JSON the exception is caught, and entries
			// parsed before the bad one stay in the lists.
			String strJson = InternalStorage.getCacheFile(activity);
			if(strJson != null)
			{
				try 
				{
					JSONArray jarr = new JSONArray(strJson);
					for(int i=0; i<jarr.length(); i++)
					{
						JSONObject json = jarr.getJSONObject(i);
						CpPromotionProduct pd = new CpPromotionProduct();
						pd.setJson(json);
					
						// Type P or p marks a promotion, and any other type goes to the event
						// list. getType must not return null here, or equals would throw.
						if(pd.getType().equals("P") || pd.getType().equals("p"))
						{
							CpPromotionManager.getInstance().addPromotionProduct(pd);  
						}
						else
						{
							CpPromotionManager.getInstance().addEventProduct(pd);						
						}
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		// << exceptional handling
		
		String noticeID = CpPromotionManager.getInstance().getNoticeID();
		// A null or empty id gives the first toast. The toast marked (f) means an id exists but
		// its file does not.
		if(TextUtils.isEmpty(noticeID))
		{
			Toast.makeText(activity, "공지사항이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			File cacheDir = activity.getFilesDir();
			// Notice pages are looked up as the id plus ".html" in the app's internal files
			// directory; for example, id 12 gives 12.html.
			File cacheFile = new File(cacheDir.getAbsolutePath(), noticeID + ".html");
			if(!cacheFile.exists())
			{
				Toast.makeText(activity, "공지사항이 존재하지 않습니다.(f)", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The dialog receives only the activity, not the id or the file found here.
				CpNoticeDialog dialog = new CpNoticeDialog(activity);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}
	
	
	/**
	 * Marks every cached promotion whose id equals promotionId as reward-tried and saves the
	 * change. Both lists are cleared and rebuilt from the cache first, so the flag lands on
	 * freshly parsed objects. A null or empty id returns before anything is cleared.
	 */
	public void completePromotionReward(final Activity activity, String promotionId) 
	{
		LOG.debug(">> completePromotionReward");
		LOG.debug("++ promotionId : " + promotionId);
		
		// >> empty check
		if(TextUtils.isEmpty(promotionId))
		{
			LOG.debug("++ Error promotionId == null or blank");
			LOG.debug("-- return");
			return;
		}
		// << empty check
		
		CpPromotionManager.getInstance().removeEventList();
		CpPromotionManager.getInstance().removePromotionList();
		
		// If there is no cache, the lists stay empty, the loop below matches nothing and no toast
		// appears.
		String strJson = InternalStorage.getCacheFile(activity);
		if(strJson != null)
		{
			try 
			{
				JSONArray jarr = new JSONArray(strJson);
				for(int i=0; i<jarr.length(); i++)
				{
					JSONObject json = jarr.getJSONObject(i);
					CpPromotionProduct pd = new CpPromotionProduct();
					pd.setJson(json);
					
					// In development mode each entry is logged in full; otherwise only its
					// essential fields are logged.
					if (FEATURES.SUPPORT_DEVLOPMODE) {
						pd.dumpLog();
					}else {
						pd.dumpEssentialLog();
					}
					
					if(pd.getType().equals("P") || pd.getType().equals("p"))
					{
						CpPromotionManager.getInstance().addPromotionProduct(pd);
					}
					else
					{
						CpPromotionManager.getInstance().addEventProduct(pd);
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Every entry is checked, so duplicate ids are each flagged, and each match saves and
		// posts its own toast.
		for(int i=0; i<CpPromotionManager.getInstance().promotionListSize(); i++)
		{
			CpPromotionProduct item = CpPromotionManager.getInstance().objectAtPromotionIndex(i);
			if(item.getPromotionId().equals(promotionId))
			{
				// The flag is stored as the string "true", not as a boolean.
				item.setTryReward("true");
				CpPromotionManager.getInstance().savePromotionInfo(activity);
				// Posting to the main looper lets the toast show even when this runs off the UI
				// thread; the delay of 0 only queues it.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(new Runnable() 
				{
				    @Override
				    public void run() 
				    {
				    	Toast.makeText(activity, "리워드 지급을 완료 하였습니다.", Toast.LENGTH_SHORT).show();
				    }
				}, 0);		
			}
		}
	}
}
