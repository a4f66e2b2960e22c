/*
 * Connects a native game layer to Android login, analytics and an order server used for payments.
 * A purchase first asks the server for an order id (model 1). It stores that order in mOrderList
 * and in a private file, and then a timer-driven poll (model 2) asks for the status of pending
 * orders. Finished orders are queued in mNotifyList, and login results from onActivityResult raise
 * a flag. Both reach the native side through the native callbacks only when update() runs.
 * mHandler is the point where the request and poll steps are posted, so those steps run on the
 * thread that built the object.
 */
package com.zennobex.android.IG2Platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.telnodor.common.LOG;
import com.telnodor.tagloginsdk.TAGLoginManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class JSMainPlatform extends Fragment {
	/**
	 * Loads the native library when the class is first initialized, so the native methods declared
	 * below are bound before the constructor calls setJavaObject.
	 */
	static 
	{
		System.loadLibrary("MySDKPlatform");
	}
	
	private final String TAG = "kongzhong";
	
	/**
	 * Only gates one extra log line in the constructor.
	 */
	private Boolean mDebug = false;
	
	/**
	 * Message codes dispatched by the switch in mHandler.
	 */
	private final int kPay = 2;
	private final int kRequestOrderId = 3;
	private final int kRequestOrderInfo = 4;
	/**
	 * Lives in the app's private files directory. load() reads it once, and save() rewrites it
	 * whole each time.
	 */
	private final String mHistoryFileName = "KuaiFaHistory.dat";
	
	private String mRequestURL = Constants.mRequestURL;
	private String mIMEI = "";
	private String mPackageName = "";
	private String mGVersion = "";
	private Activity mActivity = null;
	private boolean mIsLogined = false;//是否登陆
	private boolean mIsLogout = false;//是否注销
	/**
	 * Starts at -1; onActivityResult sets 1 after a login result and 2 after a logout result.
	 * update() passes it to nativeOnLoginFinish.
	 */
	private int loginStatus = -1;
	/**
	 * Raised whenever a login status should be reported; update() consumes and clears it, so each
	 * raise gives one callback.
	 */
	private boolean mNeedNotifyLoginStatus = false;
	private boolean mPendingPurchase = false;
	
	private String UserId = "";//用户Id
	private String Token = null;//获得Token
	
	private JSONHttpRequest mJSONHttpRequest = null;//请求服务器
	/**
	 * Delay between status polls in milliseconds. startPurchase replaces it with its interval
	 * argument times 1000.
	 */
	private int mRequestInterval = 20 * 1000;
	/**
	 * Number of polls each stored order gets, assigned to every order in startPurchase.
	 */
	private int mTryRequestCount = 10;
	/**
	 * While false, update() holds back pay results, and they stay queued in mNotifyList.
	 */
	private boolean mStarted = false;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Stub of the order-id request in flight, or null. The listener compares against it to ignore
	 * stale responses, and cancel() aborts it.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	private Timer mRequestScheduleTimer = null;
	private Handler mHandler = null;

	/**
	 * Orders keyed by order id. This map is also the lock for compound updates, and save()
	 * persists it.
	 */
	private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
	/**
	 * Order ids in a status query that has not yet returned, so the same order is never sent twice
	 * at once.
	 */
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	/**
	 * Pay results waiting for update() to hand each to nativeOnPayFinish.
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();
	
	/**
	 * Order being placed by payPurchase. The order-id listener, cancel() and requestOrderInfo read
	 * or replace it.
	 */
	private PayInfo mCurPayInfo = null;
	
	// 角色信息
	private RoleInfo mRoleInfo=null;
	
	/**
	 * Holds the last price from payPurchase divided by 100.
	 */
	int iPrice = 0;
	
	/**
	 * One order as stored, polled and reported; only some fields survive save() and load().
	 */
	private class PayInfo {
		public static final int STATUS_SUCCESSFUL = 1;//成功
		public static final int STATUS_FAILED = 0;//失败

		/**
		 * -1 means no result yet. The poll sets 1 for server status 1 and 0 for server status 2,
		 * and startPurchase re-queues any order not at -1.
		 */
		public int mStatus = -1;
		/**
		 * 0 marks an order still pending, which is the only state requestOrderInfo polls. New
		 * orders and loaded orders start at 0, and other values are copied from the server.
		 */
		public int mServerStatus = -1;
		public String mOrderID = "";
		public String mProductId = "";
		public String mPrice = "";
		public String mUID = "";
		public String mCBURL = "";
		public String mChannelID = "";
		public String mUserData = "";
		public String mName = "";
		public String mDesc = "";
		public String mCount = "";

		/**
		 * -1 polls without limit. A positive value is decremented once per poll pass, and load()
		 * leaves it at -1 until startPurchase sets it.
		 */
		public int mRequestCount = -1;

		@Override
		public String toString() {
			return "PayInfo [mStatus=" + mStatus + ", mServerStatus=" + mServerStatus + ", mOrderID=" + mOrderID + ", mProductId=" + mProductId + ", mPrice=" + mPrice + ", mUID=" + mUID + ", mCBURL=" + mCBURL
				+ ", mChannelID=" + mChannelID + ", mUserData=" + mUserData + ", mName=" + mName + ", mDesc=" + mDesc + ",mCount=" + mCount + ", mRequestCount=" + mRequestCount + "]";
		}
	}
	
	/**
	 * Order matters: the URL and device data are set before any request, the history is loaded
	 * into mOrderList, and setJavaObject runs last so the native side gets an object whose order
	 * list is already filled.
	 */
	public JSMainPlatform(Activity a, boolean bool,String url) {
		
		Log.d(TAG, "===JSMainPlatform///Start");
		
		// An empty or null url keeps the default from Constants.
		if (!TextUtils.isEmpty(url))
		{
			mRequestURL = url;
		}
		mDebug = bool;
		if (mDebug) {
			Log.d(TAG, "===debug");
		}
		mActivity = a;
		
		mPackageName = mActivity.getPackageName();
		
		TelephonyManager tel = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tel) {
			// getDeviceId can return null or empty. TextUtils.isEmpty covers both, so the Wi-Fi
			// MAC address is then used instead.
			mIMEI = tel.getDeviceId();
		}
		if (TextUtils.isEmpty(mIMEI)) {
			WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			if (null != wm) {
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}

		try {
			mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
		} catch (Exception e) {
			// Any lookup failure gives the version "0".
			mGVersion = "0";
		}

		// The no-argument Handler binds to the looper of the constructing thread. payPurchase and
		// the poll timer post here, so doRequestOrderId and requestOrderInfo both run on that
		// thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case kPay: {
					doPay();
				}
					break;
				case kRequestOrderId: {
					doRequestOrderId();
				}
					break;
				case kRequestOrderInfo: {
					requestOrderInfo();
				}
					break;
				}
			}
		};
		
		mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);
		InitSDK();
		load();
		setJavaObject();
	}
	
	//初始化SDK
	private void InitSDK() {
		//初始化Iggawork
	    IgawCommon.startApplication(mActivity);
	}
	/**
	 *  登陆
	 */
	@SuppressWarnings("deprecation")
	public void login(String param)
	{
		Log.d(TAG, "======login///java///string===" + param);
		// If already logged in, no UI is shown; the current loginStatus is simply reported again
		// on the next update().
		if (mIsLogined) {
			mNeedNotifyLoginStatus = true;
		}else{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "===doLogin");
					// Ignores a second call within 500 ms of the last one that got through, so the
					// agreement view opens once.
					if (!isFastDoubleClick()){
						TAGLoginManager.getInstance().showAgreementView(mActivity);
					}
				}
			});
		}
	}
	private static long lastClickTime;
	
	/**
	 * lastClickTime moves only on accepted calls. Calls at 1000, 1300 and 1600 ms give false,
	 * true, false, because 1600 is measured from 1000. A zero or negative gap, such as a clock set
	 * back, counts as accepted.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	
	/**
	 * 账号注销
	 */
	@SuppressWarnings("deprecation")
	public void logout()
	{
		//账号注销
		Log.d(TAG, "===logout");
		// State is cleared at once, before the SDK logout runs on the UI thread; loginStatus
		// changes only when the logout result arrives in onActivityResult.
		mIsLogined = false;
		Token = null;
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				TAGLoginManager.getInstance().Logout(mActivity);
			}
		});
		mIsLogout = true;
	}
	
	/**
	 * 获得用户登入状态
	 * @return 当前登录状态
	 */
	public boolean isLogined()
	{
		Log.d(TAG, "mIsLogined===" + mIsLogined);
		return mIsLogined;	
	}
	
	public String getToken()
	{
		Log.d(TAG, "===getToken");
		String s = "";
		// Never returns null; before login or after logout it gives "".
		if (Token != null) 
		{
			s = Token;
		}
		return s;
	}
	
	/**
	 * 用户中心
	 */
	@SuppressWarnings("deprecation")
	public void userCenter()
	{
		Log.d(TAG, "===userCenter");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	/**
	 * 设置不同游戏用户数据
	 */
	@SuppressWarnings("deprecation")
	public void setInfo(String _id, String roleId, String roleName, String roleLevel, String serverId,String serverName, String balance, String vip, String parytName, String roleCTime)
	{
		Log.d(TAG, "======setInfo///java_id=" + _id+";roleId="+roleId+";roleName="+roleName+";roleLevel="+roleLevel+";serverId="+serverId+";serverName="+serverName+";balance="+balance+";vip="+vip+";parytName="+parytName+";roleCTime="+roleCTime);
		
		// RoleInfo is created on the first call, and later calls overwrite its fields.
		if (mRoleInfo==null)
		{
			mRoleInfo = new RoleInfo();
		}
		mRoleInfo.M_id = _id;
		mRoleInfo.ServerId  = serverId;
		mRoleInfo.ServerName  = serverName;
		mRoleInfo.RoleId = roleId;
		mRoleInfo.RoleName = roleName;
		mRoleInfo.RoleLevel = roleLevel;
		mRoleInfo.Balance = balance;
		mRoleInfo.PartyName = parytName;
		mRoleInfo.RoleCTime = roleCTime;
		mActivity.runOnUiThread(new Runnable() 
		{
			public void run()
			{
			}
		});
	}
	
	/**
	 * 分享
	 * @param title 标题
	 * @param desc 简介
	 * @param contenturl 被分享内容的连接地址链接
	 * @param imageurl 被分享内容的图片地址链接
	 */
	public void share(String title, String desc,String contenturl,String imageurl)
	{
		Log.d(TAG, "===share;title=" + title+";desc="+desc+";contenturl="+contenturl+";imageurl="+imageurl);
	}
	
	/**
	 *  开始营销
	 */
	public void startWork()
	{
		Log.d(TAG, "===startWork");
	}
	
	/**
	 * 设置推送的tag标签
	 * @param tag
	 */
	public void setTags(String tag){
		Log.d(TAG, "===setTags;tag=" + tag);
	}
	
	@SuppressWarnings("deprecation")
	public void exit()
	{
		Log.d(TAG, "===exit");
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void payPurchase(String productid, String name, String productDesc, String count, String price, String uid, String cburl, String userdata) 
	{
		Log.d(TAG, "===payPurchase;productid="+productid+";name="+name+";productDesc="+productDesc+";count="+count+";prict="+price+";uid="+uid+";cburl="+cburl+";userdata="+userdata);
		mCurPayInfo = new PayInfo();
		mCurPayInfo.mProductId =productid;
		mCurPayInfo.mName  = name;
		mCurPayInfo.mDesc = productDesc;
		mCurPayInfo.mCount = count;
	     // The incoming price is divided by 100 with integer division, so "1200" becomes "12" and
	     // "150" becomes "1". A non-numeric string throws NumberFormatException here, before any
	     // request is made.
	     iPrice = Integer.parseInt(price)/100;
	    mCurPayInfo.mPrice = Integer.toString(iPrice);
		mCurPayInfo.mUID = uid;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mUserData = userdata;
		mCurPayInfo.mChannelID = Constants.mChannelID;
		// The order request is posted to mHandler instead of being sent directly, so it runs on
		// the handler's thread.
		mHandler.sendEmptyMessage(kRequestOrderId);
	}
	
	/**
	 * 创角事件
	 * @param eventName 创角事件名称
	 */
	public void newUserSession(String eventName)
	{
		IgawAdbrix.firstTimeExperience(eventName);
		Log.d(TAG, "===NewUserSession///eventName="+eventName);
	}
	
	/**
	 * 内购事件
	 * @param price 内购金额
	 */
	public void inAppPurchasing(String price)
	{
		
		IgawAdbrix.buy(price);
		Log.d(TAG, "===InAppPurchasing///price="+price);
	}
	
	/**
	 * 本地活动事件
	 * @param eventName
	 */
	public void inAppActivity(String eventName)
	{
		IgawAdbrix.retention(eventName);
		Log.d(TAG, "===InAppActivity///eventName="+eventName);	
	}

	private void doRequestOrderId() {
		Log.d(TAG, "===doRequestOrderId");
		
		// Only one order request is kept: a new purchase aborts the one still in flight.
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
		}

		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		paramPairs.add(new BasicNameValuePair("model", "1"));
		paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
		// This is the Java package of the activity class, which need not equal the application
		// package held in mPackageName.
		paramPairs.add(new BasicNameValuePair("pkgid", mActivity.getClass().getPackage().getName()));
		paramPairs.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
		paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
		paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
		paramPairs.add(new BasicNameValuePair("imei", mIMEI));
		paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
		paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
		paramPairs.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
		paramPairs.add(new BasicNameValuePair("gversion", mGVersion));
		paramPairs.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.SDK));
		paramPairs.add(new BasicNameValuePair("appid", ""));
        // Token is the JSON built by getJsonStr at login, and it is null before login or after
        // logout.
        paramPairs.add(new BasicNameValuePair("subid", Token));
		
		// mCurPayInfo travels as the request's user data; the response is matched by the returned
		// stub in the listener.
		mRequestOrder = mJSONHttpRequest.request(mRequestURL, paramPairs, mRequestOrderListener, mCurPayInfo);
		
		showProgressDialog();
	}
	
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
		public void OnJSONRequestDone(JSONHttpRequestStub task) {
			// A response whose stub is no longer mRequestOrder belongs to a cancelled or replaced
			// request and is dropped.
			if (mRequestOrder == task) {
				mRequestOrder = null;
				if (task.mJSONObject != null && task.mJSONObject.has("payId")) {
					try {
						mCurPayInfo.mOrderID = task.mJSONObject.getString("payId");
						Log.d(TAG, "mOrderID===" + mCurPayInfo.mOrderID);
					} catch (Exception e) {
						onError();
						return;
					}
					// 订单入库
					synchronized (mOrderList) {
						// The new order is stored as pending (server status 0) and written to disk
						// before doPay, so a later poll can find it even if the app stops.
						mCurPayInfo.mServerStatus = PayInfo.STATUS_FAILED;
						mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
						save();
					}

					doPay();
					hideProgressDialog();
				}
				else {
					onError();
				}
			}
		}

		// Clears the stub first so that cancel(), called inside onError, does not try to cancel
		// this finished request.
		public void OnJSONRequestError(JSONHttpRequestStub task, int code) {
			mRequestOrder = null;
			onError();
		}

		// Reached when cancel() aborts the request; it only removes the dialog.
		public void OnJSONRequestCancel(JSONHttpRequestStub task) {
			mRequestOrder = null;
			hideProgressDialog();
		}
	};
	
	private void doPay() {
	}
	
	
	private void requestOrderInfo() {
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer = null;

		// A fresh mCurPayInfo keeps a later cancel() from storing an order already handled.
		mCurPayInfo = new PayInfo();
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		synchronized (mOrderList) {
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			while (enumeration.hasMoreElements()) {
				PayInfo payinfo = (PayInfo)enumeration.nextElement();
				// mRequestCount -1 polls without limit; otherwise each pass uses one try. Only
				// orders whose server status is 0 are asked, and none twice while a query is open.
				if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0) {
					if (-1 != payinfo.mRequestCount) {
						payinfo.mRequestCount--;
					}
					if (payinfo.mServerStatus == PayInfo.STATUS_FAILED) {
						synchronized (mRequestStatusList) {
							if (mRequestStatusList.get(payinfo.mOrderID) == null) {
								mRequestStatusList.put(payinfo.mOrderID, payinfo);
								requestlist.add(payinfo);
							}
						}
					}
				}
			}
		}

		// With nothing to ask, no request is sent and no next poll is scheduled.
		if (!requestlist.isEmpty()) {
			// Builds the payIds value; orders "a" and "b" become "a,b". Their order follows the
			// Hashtable's enumeration and is not fixed.
			String orders = "";
			for (int i = 0; i < requestlist.size(); ++i) {
				orders += requestlist.elementAt(i).mOrderID;
				if (i != requestlist.size() - 1) {
					orders += ",";
				}
			}

			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add(new BasicNameValuePair("model", "2"));
			paramPairs.add(new BasicNameValuePair("payIds", orders));
			// The list travels as user data, so every callback can release exactly these ids from
			// mRequestStatusList.
			mJSONHttpRequest.request(mRequestURL, paramPairs, mGetOrdersStatusListener, requestlist);
		}
	}
	
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
		public void OnJSONRequestDone(JSONHttpRequestStub task) {
			try {
				// Expects an array of objects with payId and status. Entries missing either key,
				// or naming an unknown order, are skipped.
				if (task.mJSONArray != null) {
					JSONArray jsarray = task.mJSONArray;
					synchronized (mOrderList) {
						for (int i = 0; i < jsarray.length(); ++i) {
							JSONObject item = jsarray.getJSONObject(i);
							if (item.has("payId") && item.has("status")) {
								String orderid = item.getString("payId");
								PayInfo payinfo = mOrderList.get(orderid);
								if (payinfo != null) {
									payinfo.mServerStatus = item.getInt("status");
									Log.d(TAG, "payinfo.mServerStatus===" + payinfo.mServerStatus);
									// Status 1 or 2 records the result, and the order stops being
									// polled because its server status is no longer 0. Status 4
									// drops the order. 0, 3 and any other value reset it to 0 so
									// it is asked again.
									switch (payinfo.mServerStatus) {
									case 0: {
										payinfo.mServerStatus = 0;
									}
										break;
									case 1: {
										payinfo.mStatus = 1;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
									}
										break;
									case 2: {
										payinfo.mStatus = 0;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
									}
										break;
									case 3: {
										payinfo.mServerStatus = 0;
									}
										break;
									case 4: {
										// Removes the order only in memory; the file drops it at
										// the next save().
										mOrderList.remove(orderid);
									}
										break;
									default: {
										payinfo.mServerStatus = 0;
									}
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {}

			// Runs even after a parse exception, so in-flight ids are always released and the next
			// poll is always scheduled. Entries handled before the exception keep their updates.
			@SuppressWarnings("unchecked")
			Vector<PayInfo> requestlist = (Vector<PayInfo>)task.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; ++i) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}

			scheduleNextRequest(mRequestInterval);
		}

		// Failure and cancel release the ids the same way and still reschedule, so polling
		// continues after a network error.
		public void OnJSONRequestError(JSONHttpRequestStub task, int code) {
			@SuppressWarnings("unchecked")
			Vector<PayInfo> requestlist = (Vector<PayInfo>)task.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; ++i) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}

			scheduleNextRequest(mRequestInterval);
		}

		public void OnJSONRequestCancel(JSONHttpRequestStub task) {
			@SuppressWarnings("unchecked")
			Vector<PayInfo> requestlist = (Vector<PayInfo>)task.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; ++i) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}

			scheduleNextRequest(mRequestInterval);
		}
	};
	
	/**
	 * Keeps one timer at a time. Its task runs on the Timer's own thread and only posts
	 * kRequestOrderInfo, so the poll itself runs on mHandler's thread.
	 */
	private void scheduleNextRequest(int time) {
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(kRequestOrderInfo);
			}
		}, time);
	}

	/**
	 * An interval of 30 gives 30000 ms between polls. Every stored order gets count tries, and
	 * orders that already have a result are queued again for update() before the first poll.
	 */
	public void startPurchase(int interval, int count) {
		mStarted = true;

		mRequestInterval = interval * 1000;
		mTryRequestCount = count;

		mNotifyList.clear();

		synchronized (mOrderList) {
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					PayInfo payinfo = (PayInfo)enumeration.nextElement();
					payinfo.mRequestCount = mTryRequestCount;
					if (-1 != payinfo.mStatus) {
						synchronized (mNotifyList) {
							mNotifyList.add(payinfo);
						}
					}
				}
			}
		}

		// Polls at once; later polls come from scheduleNextRequest after each response.
		requestOrderInfo();
	}
	
	/**
	 * An unknown order id is a no-op. A known one is dropped from memory and the file rewritten,
	 * so it is neither polled nor restored again.
	 */
	public void finishPurchase(String orderid) {
		PayInfo payinfo = mOrderList.get(orderid);
			if (payinfo != null) {
			synchronized (mOrderList) {
				mOrderList.remove(orderid);
				save();
			}
		}
			}
	
	/**
	 * Only pauses delivery in update(). Polling is not stopped, and startPurchase rebuilds the
	 * queue from mOrderList.
	 */
	public void stopPurchase() {
		mStarted = false;
	}
	
	/**
	 * Login status is delivered at most once per flag raise. Pay results go out only while
	 * started, in queue order, and the queue is then emptied under its lock.
	 */
	public void update() {
		if (mNeedNotifyLoginStatus) {
			mNeedNotifyLoginStatus = false;
			nativeOnLoginFinish(loginStatus);
		}

		if (mStarted) {
			synchronized (mNotifyList) {
				for (int i = 0; i < mNotifyList.size(); ++i) {
					PayInfo payinfo = mNotifyList.elementAt(i);
					nativeOnPayFinish(payinfo.mStatus);
				}
				mNotifyList.clear();
			}
		}
	}
	
	/**
	 * Produces an object with keys type, id and token. A JSONException is only printed, leaving
	 * whatever keys were added.
	 */
	private String getJsonStr(String type,String openid,String token)
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("type",type);
			jo.put("id",openid);
			jo.put("token",token);
			
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	
	/**
	 * Reads a count, then per order two ints and five UTF strings, in the order save() writes
	 * them. A missing file leaves the list empty; a truncated one keeps the orders read before the
	 * failure.
	 */
	private void load() {
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
			int n = dis.readInt();
			for (int i = 0; i < n; ++i) {
				PayInfo payinfo = new PayInfo();
				payinfo.mStatus = dis.readInt();
				payinfo.mServerStatus = dis.readInt();
				// An order saved with server status -1 is restored as 0, so the next poll asks
				// about it.
				if (-1 == payinfo.mServerStatus) {
					payinfo.mServerStatus = 0;
				}
				payinfo.mProductId = dis.readUTF();
				payinfo.mOrderID = dis.readUTF();
				payinfo.mCBURL = dis.readUTF();
				payinfo.mChannelID = dis.readUTF();
				payinfo.mUserData = dis.readUTF();
				mOrderList.put(payinfo.mOrderID, payinfo);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Price, uid, name, description, count and mRequestCount are not written, so restored orders
	 * lack them. try-with-resources closes the stream even when a write fails.
	 */
	private void save() {
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
			dos.writeInt(mOrderList.size());
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					PayInfo payinfo = (PayInfo)enumeration.nextElement();
					dos.writeInt(payinfo.mStatus);
					dos.writeInt(payinfo.mServerStatus);
					dos.writeUTF(payinfo.mProductId);
					dos.writeUTF(payinfo.mOrderID);
					dos.writeUTF(payinfo.mCBURL);
					dos.writeUTF(payinfo.mChannelID);
					dos.writeUTF(payinfo.mUserData);
				}
			}
			dos.flush();
		} catch (Exception e) {}
	}
	
	/**
	 * The last four are callbacks into the native library loaded in the static block; only
	 * nativeOnLoginFinish and nativeOnPayFinish are called here, both from update().
	 */
	private native void setJavaObject(); //Java的Object引用传递给C++
	private native void nativeOnGameExit(int status);//退出
	private native void nativeOnLoginFinish(int status);//登录完成
	private native void nativeOnPayFinish(int status);//支付完成
	private native void nativeOnPurchaseDone(int status, String orderID, String productID, String price);//内购发起支付完成
	
	// ================================================用户信息===============================================

	// 角色信息
	private class RoleInfo {
		public String M_id = "";
		public String ServerId = "";
		public String ServerName  = "";
		public String RoleId = "";
		public String RoleName = "";
		public String RoleLevel = "";
		public String Balance = "";
		public String PartyName = "";
		public String VipLevel = "";
		public String RoleCTime = "";
		
		@Override
		public String toString() {
			return "Info [M_id=" + M_id+ ", ServerId=" + ServerId+ ", ServerName=" + ServerName + ", RoleId=" + RoleId+ ", RoleName=" + RoleName+ ", RoleLevel=" + RoleLevel+ ", Balance=" + Balance+ ", PartyName=" + PartyName + ", VipLevel=" + VipLevel+ ", RoleCTime=" + RoleCTime+ "]";
			
		}
	}
	
	/**
	 * At most one dialog exists, so repeated calls while it is shown do nothing.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("loading...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cleared before cancel() so the later OnJSONRequestCancel callback, through
					// hideProgressDialog, does not dismiss it again.
					mProgressDialog = null;
					cancel();
				}
			});
			mProgressDialog.show();
		}
	}

	/**
	 * Safe to call with no dialog; it then does nothing.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	

	@Override
	public void onAttach(Activity activity) {
		Log.d("VOC", "PaymentFragment onAttach()");
	}
	
	@Override
	public void onDetach() {
	}

	/**
	 * 记录错误message
	 * @param message message内容
	 */
	void complain(String message) {
		// Only writes to the error log.
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}

	/**
	 * 调用alert
	 * @param message message内容
	 */
	void alert(String message) {
		android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(
				mActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	
	/**
	 * 弹出吐丝
	 * @param str 弹出的吐丝内容
	 **/
	public void ShowToast(String str) {
		// Creates a toast on mActivity, which Android requires to be done on a thread with a
		// looper.
		Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Used for any failure of the order-id request: it removes the dialog, tells the user, and
	 * then keeps any received order id through cancel().
	 */
	private void onError() {
		hideProgressDialog();
		ShowToast("Network Error...");
		cancel();
	}

	/**
	 * Writes the current order list to the history file.
	 */
	public void free() {
		save();
	}
	
	/**
	 * If an order id was already received, the current order is put back into the list and saved,
	 * so it is still polled. A fresh PayInfo from requestOrderInfo has an empty id and is skipped.
	 */
	private void cancel() {
		if ((mCurPayInfo != null) && !mCurPayInfo.mOrderID.equals("")) {
			synchronized (mOrderList) {
				mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
				save();
			}
		}

		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
	}
	
	@Override
	public void onResume() {

		Log.d(TAG, "===onResume");
		// Opens an analytics session; onPause closes it, so the two calls pair up across each
		// resume and pause.
		IgawCommon.startSession(mActivity);
	}
	
	public void onRestart() {

		Log.d(TAG, "===onRestart");
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "===onPause");
		IgawCommon.endSession();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "===onStop");
	}

	@Override
	public void onStart() {
		Log.d(TAG, "===onStart");
	}


	@Override
	public void onDestroy() {
		Log.d(TAG, "===onDestroy");
	}	
	

    public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "===onConfigurationChanged");
	}

	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "===onSaveInstanceState");
	}

	public void onNewIntent(Intent intent) {
		Log.d(TAG, "===onNewIntent");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    Log.d(TAG, "===onActivityResult request Code : " +requestCode + ", resultCode : "+resultCode);
	    // A login result sets the logged-in state and flag, and the status reaches native code on
	    // the next update().
	    if(requestCode == TAGLoginManager.LOGIN_PROCESS_FINISH) { // 登录
	        Log.d(TAG, "mActivity.RESULT_OK===" + Activity.RESULT_OK);
	        if(resultCode == Activity.RESULT_OK){
	            String loginType = data.getStringExtra("loginType");
	            String email = data.getStringExtra("email");
	            String id = data.getStringExtra("id");
	            String token = data.getStringExtra("token");

	            Log.e(TAG, "===登录成功 ;" + "loginType : " + loginType + "\n" + "id: " + id + "\n" + "email : " + email);
	            mIsLogined = true;
	            loginStatus = 1;
	            mNeedNotifyLoginStatus = true;
	            UserId = id;
	            // Both spellings of the guest type get a fixed guest token. "Google" gets the type
	            // "taggoogle" with the returned token, and any other type is sent as "facebook".
	            if(loginType.equals("guest")||loginType.equals("Guest")){
	                Token = getJsonStr("guest", "Guest_uid", "Guest_token");
	            }
	            else{
	                if (loginType.equals("Google")) {
	                    Token = getJsonStr("taggoogle", UserId, token);
	                } else {
	                    Token = getJsonStr("facebook", UserId, token);
	                }
	            }
	            Log.e(TAG, "UserId===" + UserId);
	        }
	    } else if(requestCode == TAGLoginManager.LOGOUT_PROCESS_FINISH) { // 注销
	        // Only a successful logout result changes state; loginStatus 2 is then reported on the
	        // next update().
	        if(resultCode == Activity.RESULT_OK){
	            String logoutType = data.getStringExtra("logoutType");
	            Log.d(TAG, "===注销成功， 调用sdk的登录 ;" + "loginType : " + "logoutType :" + logoutType);
	            mIsLogined = false;
	            loginStatus = 2;
	            mNeedNotifyLoginStatus = true;
	        }
	    } else if(requestCode == TAGLoginManager.GOOGLE_PLAY_GAME_PROCESS_FINISH) { // Google Play 游戏登录
	        if(resultCode == Activity.RESULT_OK) {
	            LOG.debug("=== google play game logged in");
	        }
	    }
	}
}
