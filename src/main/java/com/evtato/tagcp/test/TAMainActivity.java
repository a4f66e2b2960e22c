/*
 * Test screen that runs the promotion, notice, exit and tracking calls from buttons and writes
 * results into a log text view. onCreate shows the build version and the manifest application id,
 * and labels the staging or real server from the development flag. onButtonClick acts on the
 * clicked view's id. The back key and one button both open the exit popup, whose listener finishes
 * the activity. When the promotion screen returns with the expected code, onActivityResult reads
 * the reward extras, confirms the reward through CpManager and prints the values.
 */
package com.evtato.tagcp.test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtato.tagcp.CpManager;
import com.evtato.tagcp.common.BUILDS;
import com.evtato.tagcp.common.DeviceAppInfo;
import com.evtato.tagcp.common.FEATURES;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;
import com.evtato.tagcp.common.Util;
import com.evtato.tagcp.network.CpNetworkInterface;
import com.evtato.tracking.TATracking;
import com.telnodor.jsg.R;

public class TAMainActivity extends Activity implements CpNetworkInterface
{
	/**
	 * Log output area, set in onCreate; button handlers write stored log text or reward results
	 * into it.
	 */
	private TextView _textView = null;
	/**
	 * Given to the exit popup; when the popup invokes it, this activity finishes.
	 */
	private View.OnClickListener _clickListener = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			LOG.debug(">> onClick");					
			TAMainActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		LOG.debug(">> onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tagcp_test_activity);
		
		_textView = (TextView)findViewById(R.id.text_log);
		
		TextView version = (TextView)findViewById(R.id.text_version);
		String versionText = null;
		// Shows the version followed by the build date in parentheses.
		versionText = String.format("TAGSDK version : %s (%s)", BUILDS.VERSION, BUILDS.BUILD_DATE);
		version.setText(versionText);
		try 
		{
			// Reads the application tag's meta-data; a missing ApplicationId is shown as
			// "Application ID : null".
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if(null != ai.metaData)
			{
				// application id 설정
				String applicationID = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");				
				TextView textView = (TextView)findViewById(R.id.text_application_id);
				String applicationIdText = String.format("Application ID : %s", applicationID);
				textView.setText(applicationIdText);
				
				// >> release state setting
				boolean developMode = ai.metaData.getBoolean("com.evtato.tagcp.sdk.DevelopMode");				
				// A missing DevelopMode key reads as false and shows the real-server label. True
				// also turns on the shared development flag, which nothing in this class turns
				// back off.
				if(developMode == true)
				{
					FEATURES.SUPPORT_DEVLOPMODE = true;
					
					TextView serverState = (TextView)findViewById(R.id.text_server_state);
					serverState.setText("Staging Server...");
				}
				else
				{
					TextView serverState = (TextView)findViewById(R.id.text_server_state);
					serverState.setText("Real Server...");
				}
				// << release state setting
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
		
	}
	
	/**
	 * back button
	 */
	@Override
	public void onBackPressed() 
	{
		// Back opens the exit popup instead of closing at once; the activity finishes when the
		// popup calls _clickListener.
		CpManager.getInstance().showExitPopup(this, _clickListener);
	}
	
	/**
	 * event test
	 * @param view
	 * @throws Throwable
	 */
    public void onButtonClick(View view) throws Throwable 
    {
        // Ids with no matching case do nothing.
        switch (view.getId()) 
        {
        	case R.id.button_main_marketing_list:
        		LOG.debug("++ button_main_marketing_list"); 
        		       		
        		// Loads the stored log text into the view.
        		_textView.setText(Util.getLog(TAMainActivity.this));
        		break;
        	// Only logs; no call is made.
        	case R.id.button_main_marketing_test:    			
    			LOG.debug("++ button_main_marketing_test"); 
    
        		break;
        	case R.id.button_main_marketing_promotion:  
        		
        		LOG.debug("++ button_main_marketing_promotion"); 
        		
        		// This button clears the stored log and says so in the view.
        		Util.clearLog(TAMainActivity.this);
        		_textView.setText("Log Clear...");
        		break;
        		
        	case R.id.button_main_marketing_show_exit_popup: 		
        		LOG.debug("++ button_main_marketing_show_exit_popup");                	
        		CpManager.getInstance().showExitPopup(TAMainActivity.this, _clickListener);	
        		break;
        		
        	case R.id.button_main_marketing_notice_dialog:
        		LOG.debug("++ button_main_marketing_notice_dialog");  
        		CpManager.getInstance().showNoticeDialog(TAMainActivity.this);
        		break;
        		
        	case R.id.button_main_marketing_show_marketing:        		
        		LOG.debug("++ button_main_marketing_show_marketing");

        		// Fixed test values for userKey, serverId, characterId, characterLv and vipLevel.
        		// All are non-empty, so the promotion screen opens and its result comes back
        		// through onActivityResult.
        		CpManager.getInstance().showPromotion(TAMainActivity.this, "productiontest12315", "server_01", "whatsyourname5", "01", "0");
        		break;
        		
        	case R.id.button_tracking_tracking_character:
        	{
        		LOG.debug("++ button_tracking_tracking_character");
        		
    			// >> contents id 를 획득하여 traceCharacter 수행 (manifest 의 "com.evtato.tagcp.sdk.ApplicationId" 참고)
    		    String contentsId_character = null;    		    
    		    
    		    try 
    			{
    				// Reading meta-data here can turn on development mode before the character
    				// trace. A failed lookup breaks out of the switch, so no trace is sent.
    				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    				if(null != ai.metaData)
    				{
    					// application id 설정
    					contentsId_character = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
    					
    					// >> release state setting
    					boolean developMode = ai.metaData.getBoolean("com.evtato.tagcp.sdk.DevelopMode");
    					LOG.debug("++ contentsId : " + contentsId_character);
    					LOG.debug("++ developMode : " + developMode);
    					
    					if(developMode == true)
    					{
    						FEATURES.SUPPORT_DEVLOPMODE = true;
    					}
    					// << release state setting
    				}
    			} 
    			catch (PackageManager.NameNotFoundException e) 
    			{
    				LOG.debug("-- return");
    				break;
    			}
    		    
        		String referrerText = InternalStorage.getReferrer(TAMainActivity.this);
        		
        		String androidIDText = DeviceAppInfo.getAndroidId(TAMainActivity.this);
    		    
    		    // Sends fixed test values; the application id read above is only logged, not
    		    // passed.
    		    TATracking.traceCharacter(TAMainActivity.this, "TESTUSERKEY01", "server_01", "character_01", "34", "2");
        		break;        		
        	}
        		
        	// Only logs; no purchase is traced.
        	case R.id.button_tracking_tracking_purchase:
        		LOG.debug("++ button_tracking_tracking_purchase");   
        		break;  
        		
        	case R.id.button_tracking_tracking_login:
        		LOG.debug("++ button_tracking_tracking_login");
        		// Reports a login for the fixed test user key.
        		TATracking.traceLogin(TAMainActivity.this, "TESTUSERKEY01");
        		break;
        		
        	case R.id.button_main_marketing_join_check:
        	{
        		LOG.debug("++ button_main_marketing_join_check");      		        		
        		
        		// >> contents id 와 androidID를 획득하여 traceRun 수행 (manifest 의 "com.evtato.tagcp.sdk.ApplicationId" 참고)
    		    String contentsId = null;
    		    String androidId = DeviceAppInfo.getAndroidId(TAMainActivity.this);
    		    
    		    try 
    			{
    				// The id read here is only logged; traceRun receives just the activity.
    				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    				if(null != ai.metaData)
    				{
    					// application id 설정
    					contentsId = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
    					LOG.debug("++ contentsId : " + contentsId);
    				}
    			} 
    			catch (PackageManager.NameNotFoundException e) 
    			{
    				LOG.debug("-- return");
    				break;
    			}
    		    
        		TATracking.traceRun(TAMainActivity.this);
        		break;  
        	}
        		
        	case R.id.button_tracking_tracking_install:
        	{
        		LOG.debug("++ button_tracking_tracking_install");

        		String androidIDText = DeviceAppInfo.getAndroidId(TAMainActivity.this);
        		
        		try 
    			{
    				// Repeats the meta-data read from onCreate so the development flag is set
    				// before the install trace. traceInstall is then called with the activity and
    				// null, not with the referrer saved by InstallReferrerReceiver.
    				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    				if(null != ai.metaData)
    				{
    					// application id 설정
    					String contentsId = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
    					
    					// >> release state setting
    					boolean developMode = ai.metaData.getBoolean("com.evtato.tagcp.sdk.DevelopMode");
    					LOG.debug("++ contentsId : " + contentsId);
    					LOG.debug("++ developMode : " + developMode);
    					
    					if(developMode == true)
    					{
    						FEATURES.SUPPORT_DEVLOPMODE = true;
    					}
    					// << release state setting
    				}
    			} 
    			catch (PackageManager.NameNotFoundException e) 
    			{
    				LOG.debug("-- return");
    				break;
    			}
        		
        		// referrce 정보 전송
        		TATracking.traceInstall(TAMainActivity.this, null);
        		
        		
        		break;        		
        	}
        		
        	// Only logs.
        	case R.id.button_main_marketing_join_save:
        		LOG.debug("++ button_main_marketing_join_save");
        		break;  
        		
		}
    }


	/**
	 * Empty network callbacks required by CpNetworkInterface; this screen does nothing with
	 * network results.
	 */
	@Override
	public void completeNetwork(CpNetworkStatus requestCode, String data) 
	{

	}
	
	@Override
	public void failNetwork() 
	{
		
	}

	/**
	 * Handles the promotion screen's return. Only a result code equal to PROMOTION_ACTIVITY_FINISH
	 * with non-null data is acted on; any other result is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		LOG.debug(">> onActivityResult");
		LOG.debug("++ requestCode : " + requestCode);
		LOG.debug("++ resultCode : " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		// >> result define CpManager
		if(CpManager.PROMOTION_ACTIVITY_FINISH == resultCode)
		{
			LOG.debug("++ PROMOTION_ACTIVITY_FINISH");
			if(null != data)
			{
				// getStringExtra returns null for an absent extra, so missing values are printed
				// as null below.
				String promotionId = data.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_PROMOTION_ID);
				String rewardItem = data.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_ITEM);
				String serverId = data.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_SERVER_ID);
				String characterId = data.getStringExtra(CpManager.PROMOTION_INTENT_REWARD_CHARACTER_ID);
				LOG.debug("++ promotionId : " + promotionId);
				LOG.debug("++ rewardItem : " + rewardItem);
				// Confirms the reward before the text is shown. A null or empty promotionId makes
				// CpManager return early, but the values are still printed.
				CpManager.getInstance().completePromotionReward(this, promotionId);
				
				// For example, promotionId A1 gives "promotionId = A1" on the first line, followed
				// by the item, server and character, each on its own line.
				String text = String.format(
						"promotionId = %s\n" +
						"rewardItem = %s\n" +
						"serverId = %s\n" +
						"characterId = %s", promotionId, rewardItem, serverId, characterId);
				
				_textView.setText(text);
			}
		}
		// << result define CpManager
		
	}
}
