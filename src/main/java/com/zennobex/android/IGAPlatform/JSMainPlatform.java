/*
 * Connects a native game layer to an order server over HTTP and to the IGAWorks analytics SDK.
 * payPurchase records a pending purchase and posts to mHandler, which asks the server for an order
 * id; the reply adds the order to mOrderList, which is saved to a file in the app's files
 * directory. startPurchase starts a polling loop: requestOrderInfo sends the ids of pending
 * orders, mGetOrdersStatusListener updates each order and queues results in mNotifyList, and
 * scheduleNextRequest arms a Timer that posts back to mHandler for the next round. update hands
 * queued login and purchase results to native code through the native callbacks.
 */
package com.zennobex.android.IGAPlatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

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

public class JSMainPlatform {
	
	static {
		// Loaded when the class initializes, so the native methods are bound before the
		// constructor calls setJavaObject.
		System.loadLibrary("IGAWorksPlatform");
	}
	
	private final String TAG = "JSKongzhong";
	private Boolean mDebug = false;
	/**
	 * Message codes posted to mHandler; each selects the step run in handleMessage on the
	 * handler's thread.
	 */
	private final int kPay = 2;
	private final int kRequestOrderId = 3;
	private final int kRequestOrderInfo = 4;
	private final int kExitGame = 7;
	/**
	 * File under getFilesDir() where load and save keep mOrderList between runs.
	 */
	private final String mHistoryFileName = "ApusHistory.dat";

	private String mRequestURL = Constants.mRequestURL;

	private String mIMEI = "";
	private String mPackageName = "";
	private String mGVersion = "";

	private Activity mActivity = null;

	private boolean mIsLogined = false;
	private boolean mIsLogout = false;
	/**
	 * Value passed to nativeOnLoginDone by update.
	 */
	private int loginStatus = -1;
	/**
	 * Set by login when a session already exists; update consumes it once and reports loginStatus.
	 */
	private boolean mNeedNotifyLoginStatus = false;
	
	private boolean mPendingPurchase = false;

	private String APP_ID = Constants.APP_ID;
	private String APP_KEY = Constants.APP_KEY;

	private String UserId = null;
	private String Token = null;

	private JSONHttpRequest mJSONHttpRequest = null;
	/**
	 * Delay between status polls in milliseconds; startPurchase replaces it with its interval in
	 * seconds times 1000.
	 */
	private int mRequestInterval = 20 * 1000;
	/**
	 * Poll budget copied into every stored order's mRequestCount by startPurchase.
	 */
	private int mTryRequestCount = 10;
	/**
	 * Gates result delivery in update; clearing it through stopPurchase does not cancel the
	 * polling timer.
	 */
	private boolean mStarted = false;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Stub of the in-flight order-id request; the listener compares by identity, so a reply to a
	 * request that has been replaced is ignored.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	private Timer mRequestScheduleTimer = null;

	private Handler mHandler = null;
	

	/**
	 * Order id to PayInfo for every known order; callers synchronize on the map itself, and save
	 * writes it to mHistoryFileName.
	 */
	private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
	/**
	 * Orders in a status request still awaiting a reply, so a later poll does not send the same id
	 * again; all three status callbacks remove them.
	 */
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	/**
	 * Results waiting for update to hand them to native code; guarded by synchronizing on the
	 * vector.
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();

	/**
	 * Purchase being created; requestOrderInfo replaces it with a blank PayInfo whose empty
	 * mOrderID makes cancel skip it.
	 */
	private PayInfo mCurPayInfo = null;
	
	private RoleInfo roleInfo = null;

	public JSMainPlatform(Activity a, boolean debug, String url) {
		Log.d(TAG, "===JSMainPlatform///Start");
		if (!TextUtils.isEmpty(url))
			mRequestURL = url;
		mDebug = debug;
		if (mDebug) {
			Log.d(TAG, "===debug");
		}
		mActivity = a;
		mPackageName = mActivity.getPackageName();
		// Device id from the telephony service; when it is empty the Wi-Fi MAC address is used
		// instead.
		TelephonyManager tel = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel != null)
			mIMEI = tel.getDeviceId();
		if (TextUtils.isEmpty(mIMEI)) {
			WifiManager wm = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
			if (wm != null)
				mIMEI = wm.getConnectionInfo().getMacAddress();
		}
		try {
			// versionName from the package manager; any failure falls back to "0".
			mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
		} catch (Exception e) {
			mGVersion = "0";
		}

		// Handler() binds to the Looper of the constructing thread, so the constructor must run on
		// a thread that has one; timer callbacks post here so network requests start from that
		// thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case kPay:
					doPay();
					break;
				case kRequestOrderId:
					// request order id
					doRequestOrderId();
					break;
				case kRequestOrderInfo:
					requestOrderInfo();
					break;
				case kExitGame:
					break;
				}
			}

		};

		mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);
		InitSDK();
		// Reads persisted orders before the native side is attached, so startPurchase can poll
		// orders left from an earlier run.
		load();
		setJavaObject();
	}
	
	private void InitSDK(){
		IgawCommon.startApplication(mActivity);
	}
	
	public void newUserSession(String eventName){
		IgawAdbrix.firstTimeExperience(eventName);
		Log.d(TAG, "===NewUserSession///eventName="+eventName);
	}
	
	
	public void inAppPurchasing(String price){
		IgawAdbrix.buy(price);
		Log.d(TAG, "===InAppPurchasing///price="+price);
	}
	
	public void inAppActivity(String eventName){
		IgawAdbrix.retention(eventName);
		Log.d(TAG, "===InAppActivity///eventName="+eventName);
	}

	
	public void login(){
		Log.d(TAG, "===login");

		// With a session already open, no new login runs; the next update reports loginStatus.
		if (mIsLogined)
		{
			mNeedNotifyLoginStatus = true;
		}
		else
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "===doLogin");

				}
			});
		}
	}

	public void logout(){
		Log.d(TAG, "===logout");
		mIsLogined = false;
		Token = null;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {

			}
		});
		mIsLogout = true;
	}
	
	public boolean isLogined(){
		return mIsLogined;
	}
	
	/**
	 * Returns an empty string rather than null when no token is held.
	 */
	public String getSID(){
		String s = "";
		if(Token!=null){
			Log.d(TAG, "Token===" + Token);
			s = Token;
		}
		return s;
	}
	
	public void setInfo(final String roleId, final String roleName, final String roleLevel, String serverId, String serverName, String balance, String vip, String parytName){
		Log.d(TAG, "===setInfo");
		if(roleInfo == null){
			roleInfo = new RoleInfo();
		}	
		roleInfo.ServerId = serverId;
		roleInfo.ServerName = serverName;
		roleInfo.RoleId = roleId;
		roleInfo.RoleName = roleName;
		roleInfo.RoleLevel = roleLevel;
		roleInfo.Balance = balance;
		roleInfo.PartyName = parytName;
		roleInfo.VipLevel = vip;

		mActivity.runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}
	
	public void exit(){
		
	}

	/**
	 * Stores the purchase in mCurPayInfo and defers the server call to the handler; calling again
	 * before the reply replaces mCurPayInfo, and doRequestOrderId cancels the earlier request.
	 */
	public void payPurchase(final String productid, final String name,
			final String productDesc, final String count, final String price, final String uid,
			final String cburl, final String userdata) {
		mCurPayInfo = new PayInfo();
		mCurPayInfo.mProductId = productid;
		mCurPayInfo.mName = name;
		mCurPayInfo.mPrice = price;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mDesc = productDesc;
		mCurPayInfo.mUID = uid;
		mCurPayInfo.mChannelID = Constants.mChannelID;
		mCurPayInfo.mUserData = userdata;
		Log.d(TAG, "mCurPayInfo===" + mCurPayInfo.toString());
		mHandler.sendEmptyMessage(kRequestOrderId);
	}

	private void doRequestOrderId() {
		Log.d(TAG, "===doRequestOrderId");
		// Canceling the old stub triggers OnJSONRequestCancel, which clears mRequestOrder and
		// hides the progress dialog.
		if (mRequestOrder != null)
			mJSONHttpRequest.cancel(mRequestOrder);

		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		// model "1" asks the server to create an order; requestOrderInfo uses model "2" to query
		// status.
		paramPairs.add(new BasicNameValuePair("model", "1"));
		paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));//用户ID
		paramPairs.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
		paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));//商品价格
		paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));//厂商透传数据 
		paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
		paramPairs.add(new BasicNameValuePair("appid", APP_ID));
		paramPairs.add(new BasicNameValuePair("subid", Token));
		paramPairs.add(new BasicNameValuePair("pkgid", mActivity.getClass().getPackage().getName()));
		paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
		paramPairs.add(new BasicNameValuePair("imei", mIMEI));
		paramPairs.add(new BasicNameValuePair("gversion", mGVersion));
		paramPairs.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
		paramPairs.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.SDK));
		// mCurPayInfo travels with the request as its user data; the progress dialog stays up
		// until the listener hides it.
		mRequestOrder = mJSONHttpRequest.request(mRequestURL, paramPairs, mRequestOrderListener, mCurPayInfo);
		showProgressDialog();
	}

	private void doPay() {	
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}
	
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			// Only the reply to the current request is handled; stale stubs fall through
			// untouched.
			if (mRequestOrder == stub)
			{
				mRequestOrder = null;
				if (stub.mJSONObject != null && stub.mJSONObject.has("payId"))
				{
					try {
						mCurPayInfo.mOrderID = stub.mJSONObject.getString("payId");
					} catch (Exception e) {
						onError();
						return;
					}
					synchronized(mOrderList){
						// A new order takes server status STATUS_FAILED (0), which
						// requestOrderInfo treats as still to be polled.
						mCurPayInfo.mServerStatus = PayInfo.STATUS_FAILED;
						mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
						// Saved while holding the lock, so the file matches the map at the moment
						// of the change.
						save();
					}
					
					doPay();
					hideProgressDialog();
				}
				else
				{
					onError();
				}
			}
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub, int error) {
			// onError shows a toast and cancel stores mCurPayInfo if it already carries an order
			// id.
			mRequestOrder = null;
			onError();
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			mRequestOrder = null;
			hideProgressDialog();
		}

	};




	private void requestOrderInfo() {
		// Cancels any armed timer so only one poll chain runs at a time.
		if (mRequestScheduleTimer != null)
			mRequestScheduleTimer.cancel();
		mRequestScheduleTimer = null;

		mCurPayInfo = new PayInfo();
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		synchronized(mOrderList) {
			Enumeration<PayInfo> enu = mOrderList.elements();
			if (enu != null)
			{
				while (enu.hasMoreElements())
				{
					PayInfo payinfo = (PayInfo)enu.nextElement();
					// mRequestCount of -1 means no limit; a positive count drops by one each poll
					// and 0 stops polling. Example: startPurchase(20, 3) sets 3, and the order is
					// polled at counts 3, 2 and 1, then skipped.
					if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0)
					{
						if (-1 != payinfo.mRequestCount)
							payinfo.mRequestCount--;
						if (payinfo.mServerStatus == PayInfo.STATUS_FAILED)
						{
							synchronized (mRequestStatusList) {
								// An order already in a pending status request is skipped until
								// that reply arrives.
								if (mRequestStatusList.get(payinfo.mOrderID) == null)
								{
									mRequestStatusList.put(payinfo.mOrderID, payinfo);
									requestlist.add(payinfo);
								}
							}
						}
					}
				}
			}
		}

		// With nothing to query, no request is sent and no next poll is scheduled, so polling
		// stays idle until startPurchase runs again.
		if (!requestlist.isEmpty()) {
			// Ids joined by commas with none trailing: orders "a", "b" give "a,b".
			String orders = "";
			for (int i = 0; i < requestlist.size(); i++)
			{
				String orderid = (String)((PayInfo)requestlist.elementAt(i)).mOrderID;
				orders += orderid;
				if (i != requestlist.size() - 1)
					orders += ",";
			}

			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add(new BasicNameValuePair("model", "2"));
			paramPairs.add(new BasicNameValuePair("payIds", orders));
			// requestlist is the request's user data, so the callbacks know which ids to release
			// from mRequestStatusList.
			mJSONHttpRequest.request(mRequestURL, paramPairs, mGetOrdersStatusListener, requestlist);
		}
	}
	
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub aStub) {
			try {
				// Expects a JSON array of objects carrying payId and status; entries missing
				// either, or naming an unknown order, are skipped.
				if (aStub.mJSONArray != null) {
					JSONArray jsarray = aStub.mJSONArray;
					synchronized (mOrderList) {
						for (int i = 0; i < jsarray.length(); i++)
						{
							JSONObject item = jsarray.getJSONObject(i);
							if (item.has("payId") && item.has("status")) {
								String orderid = item.getString("payId");
								PayInfo payinfo = mOrderList.get(orderid);
								if (payinfo != null) {
									payinfo.mServerStatus = item.getInt("status");
									Log.d(TAG, "payinfo.mServerStatus===" + payinfo.mServerStatus);
									// Status 1 and 2 set a success or failure result and queue it
									// for update; 3 and unknown values keep the order pending; 4
									// drops the order from the map.
									switch (payinfo.mServerStatus) {
									case 1:
										payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
										break;

									case 2:
										payinfo.mStatus = PayInfo.STATUS_FAILED;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
										break;

									case 3:
										payinfo.mServerStatus = PayInfo.STATUS_FAILED;
										break;

									case 4:
										mOrderList.remove(orderid);
										break;

									default:
										payinfo.mServerStatus = PayInfo.STATUS_FAILED;
										break;
									}

								}
							} 
						} 
					}
				}
			} catch (Exception e) {
			}
			// Releases the ids sent in this request so a later poll may include them again.
			Vector<PayInfo> requestlist = (Vector<PayInfo>)aStub.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			// Every reply, error or cancel schedules the next poll, keeping the loop going while
			// orders remain to query.
			scheduleNextRequest(mRequestInterval);
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub aStub, int aErrorCode) {
			// Same release on error as on success, so a failed request does not block those orders
			// from later polls.
			Vector<PayInfo> requestlist = (Vector<PayInfo>)aStub.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			scheduleNextRequest(mRequestInterval);
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub aStub) {
			// Same release on cancel, then the loop continues.
			Vector<PayInfo> requestlist = (Vector<PayInfo>)aStub.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i = 0; i < n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			scheduleNextRequest(mRequestInterval);
		}
		
	};

	/**
	 * A fresh Timer replaces the old one each round; its thread only posts kRequestOrderInfo, so
	 * the request itself starts from the handler's thread.
	 */
	private void scheduleNextRequest(int time) {
		if (mRequestScheduleTimer != null)
			mRequestScheduleTimer.cancel();

		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(kRequestOrderInfo);
			}
		}, time);
	}

	public void startPurchase(int interval, int count) {
		mStarted = true;
		mRequestInterval = interval * 1000;
		mTryRequestCount = count;
		// Cleared, then refilled with stored orders whose mStatus is no longer -1, so results
		// known from earlier runs are delivered again until finishPurchase removes them.
		mNotifyList.clear();
		synchronized(mOrderList) {
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (enumeration != null)
			{
				while (enumeration.hasMoreElements())
				{
					PayInfo payinfo = (PayInfo)enumeration.nextElement();
					// Resets each stored order's poll budget; orders created later keep -1 and are
					// polled without limit.
					payinfo.mRequestCount = mTryRequestCount;
					{
						if (-1 != payinfo.mStatus)
						{
							synchronized (mNotifyList) {
								mNotifyList.add(payinfo);
							}
						}
					}
				}
			}
		}
		requestOrderInfo();
	}

	/**
	 * Called once a result has been handled; removes the order and rewrites the file so it is
	 * neither polled nor delivered again.
	 */
	public void finishPurchase(String orderid) {
		PayInfo payinfo = mOrderList.get(orderid);
		if (payinfo != null) {
			synchronized(mOrderList) {
				mOrderList.remove(orderid);
				save();
			}
		}
	}

	public void stopPurchase() {
		mStarted = false;
	}
	
	public void exitGame(){
		mHandler.sendEmptyMessage(kExitGame);
	}
	
	/**
	 * Reports login first, then, only while started, passes every queued purchase result to native
	 * code.
	 */
	public void update() {
		
		
		if (mNeedNotifyLoginStatus){
			mNeedNotifyLoginStatus = false;
			nativeOnLoginDone(loginStatus);
		}
			
		if (mStarted) {
			synchronized (mNotifyList) {
				for (int i = 0; i < mNotifyList.size(); i++) {
					PayInfo payinfo = (PayInfo)mNotifyList.elementAt(i);
					nativeOnPurchaseDone(payinfo.mStatus, payinfo.mProductId, payinfo.mOrderID, payinfo.mUserData);
				}
				// Cleared under the same lock as the loop, so a result added by the listener is
				// neither lost nor delivered twice.
				mNotifyList.clear();
			}
		}
	}

	
	/**
	 * mStatus stays -1 until the server gives a result; mServerStatus of STATUS_FAILED (0) marks
	 * an order still to be polled.
	 */
	private class PayInfo {
		public static final int STATUS_FAILED = 0;
		public static final int STATUS_SUCCESSFUL = 1;
		public int mStatus = -1;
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
		/**
		 * Polls left; -1 means no limit.
		 */
		public int mRequestCount = -1;
		@Override
		public String toString() {
			return "PayInfo [mStatus=" + mStatus + ", mServerStatus="
					+ mServerStatus + ", mOrderID=" + mOrderID
					+ ", mProductId=" + mProductId + ", mPrice=" + mPrice
					+ ", mUID=" + mUID + ", mCBURL=" + mCBURL
					+ ", mChannelID=" + mChannelID + ", mUserData=" + mUserData
					+ ", mName=" + mName + ", mDesc=" + mDesc
					+ ", mRequestCount=" + mRequestCount + "]";
		}
		
		
	}
	
	/**
	 * Role and server details filled by setInfo.
	 */
	private class RoleInfo{
		public String ServerId = "";
		public String ServerName = "";
		public String RoleId = "";
		public String RoleName = "";
		public String RoleLevel = "";
		public String Balance = "";
		public String PartyName = "";
		public String VipLevel  = "";
		@Override
		public String toString() {
			return "Info [ServerId=" + ServerId + ", ServerName="
					+ ServerName + ", RoleId=" + RoleId + ", RoleName="
					+ RoleName + ", RoleLevel=" + RoleLevel + ", Balance="
					+ Balance + ", PartyName=" + PartyName + ", VipLevel=" + VipLevel +"]";
		}
	}

	private native void nativeOnLoginDone(int status);

	private native void nativeOnPurchaseDone(int status, String productid,
			String orderid, String userdata);

	private native void setJavaObject();


	/**
	 * A JSONException is printed and the object built so far is still returned.
	 */
	private String getJsonStr(String type, String appid, String uid, String token)
	{
		JSONObject jo = new JSONObject();
		try{
			jo.put("type", type);
			jo.put("appid", appid);
			jo.put("uid", uid);
			jo.put("token", token);
		}catch(JSONException e ){
			e.printStackTrace();
		}
		return jo.toString();
	}

	/**
	 * Format: an int count, then per order two ints and five UTF strings in the order save writes
	 * them. A missing or truncated file ends reading silently, keeping the orders read so far;
	 * fields not stored keep their defaults.
	 */
	private void load() {
		try (DataInputStream dis = new DataInputStream(
					new FileInputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
				PayInfo payinfo = new PayInfo();
				payinfo.mStatus = dis.readInt();
				payinfo.mServerStatus = dis.readInt();
				// -1 becomes STATUS_FAILED so orders saved before any reply are polled again.
				if (-1 == payinfo.mServerStatus)
					payinfo.mServerStatus = PayInfo.STATUS_FAILED;
				payinfo.mProductId = dis.readUTF();
				payinfo.mOrderID = dis.readUTF();
				payinfo.mCBURL = dis.readUTF();
				payinfo.mChannelID = dis.readUTF();
				payinfo.mUserData = dis.readUTF();
				mOrderList.put(payinfo.mOrderID, payinfo);
			}
		} catch(Exception e){
		}
	}

	/**
	 * Rewrites the whole file from mOrderList; callers other than free hold the mOrderList lock.
	 */
	private void save(){
		try (DataOutputStream dos = new DataOutputStream(
					new FileOutputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
			dos.writeInt(mOrderList.size());
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (enumeration != null){
				while (enumeration.hasMoreElements()){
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
		} catch(Exception e){
		}
	}

	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * Dialog.show needs a thread with a Looper, normally the UI thread.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	


	/**
	 * At most one dialog at a time; if the user cancels it, cancel() keeps any order already
	 * created and stops the pending request.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("loading...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog = null;
					cancel();
				}

			});
			mProgressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	public void ShowToast(String s){
		Toast.makeText(mActivity, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shared failure path for the order-id request: hides the dialog, shows a toast, then runs
	 * cancel.
	 */
	private void onError() {
		hideProgressDialog();
		ShowToast("Network Error...");
		cancel();
	}

	/**
	 * Writes current orders to disk.
	 */
	public void free() {
		save();
	}

	/**
	 * Stores mCurPayInfo when it already has an order id, so it is polled later, then cancels the
	 * in-flight order request.
	 */
	private void cancel() {
		if (mCurPayInfo != null && !mCurPayInfo.mOrderID.equals("")) {
			synchronized(mOrderList){
				mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
				save();
			}
		}
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
		
	}

	protected void onStart() {
		Log.d("JSMainPlatform", "===onStart");
	}

	/**
	 * Starts an IGAWorks session; onPause ends it, so the two must be called in pairs.
	 */
	protected void onResume() {
		Log.d("JSMainPlatform", "===onResume");
		IgawCommon.startSession(mActivity);
	}

	protected void onStop() {

	}

	protected void onRestart() {

	}

	/**
	 * Ends the IGAWorks session opened in onResume.
	 */
	protected void onPause() {
		Log.d("JSMainPlatform", "===onPause");
		IgawCommon.endSession();
	}

	protected void onDestroy() {

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	protected void onNewIntent(Intent intent) {

	}

}
