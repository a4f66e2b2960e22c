/*
 * Connects native game code to Google Play in-app billing through IabHelper and a publisher pay
 * server. A purchase runs as follows: payPurchase stores a PayInfo and posts kPay,
 * doRequestOrderId asks the server for a payId, and doPay launches the Play purchase flow with a
 * JSON payload of order id and user data. The finished purchase, like any owned purchase found
 * after setup, is then posted to the server as a receipt, and its status decides success, failure
 * or consumption. Results wait in mNotifyList and reach native code only through update() while
 * started. Only one helper async call runs at a time, guarded by mHelperAsyncInProgress, and
 * consumes queue behind it.
 */
package com.zennobex.android.gpv3purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zennobex.android.gpv3purchase.util.IabHelper;
import com.zennobex.android.gpv3purchase.util.IabResult;
import com.zennobex.android.gpv3purchase.util.Inventory;
import com.zennobex.android.gpv3purchase.util.Purchase;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPV3Purchase {
    private final String TAG = "GPV3Purchase";

    // GP检测平台
    private IabHelper mHelper;
    // 设备标示
    private String mIMEI = "";
    // 应用包名
    private String mPackageName = "";
    // 版本号
    private String mGVersion = "";

    private Activity mMainActivity = null;

    /**
     * Purchases keyed by the order id read from their payload. doRequestOrderStatus fills it, and
     * doFinishPurchase removes an entry once native code finishes that order.
     */
    private Hashtable<String, Purchase> mPurchaseList = new Hashtable<String, Purchase>();

    private JSONHttpRequest mJSONHttpRequest = null;

    /**
     * Built in the constructor with no Looper argument, so it runs doRequestOrderId and
     * doFinishPurchase on the thread that constructed this object, whatever thread payPurchase or
     * finishPurchase is called from.
     */
    private Handler mHandler = null;
    private final int kPay = 1;
    private final int kFinish = 2;

    //
    // pay info
    //
    private PayInfo mCurPayInfo = null;

    //
    // helper中是否有异步调用正在进行，进行中时不发起新的购买请求，
    // 待消费的请求排队等待
    //
    private boolean mHelperAsyncInProgress = false;
    /**
     * Purchases waiting to be consumed; chackHelperAsyncInProgress hands the whole list to the
     * helper and replaces it with a fresh one.
     */
    private List<Purchase> mActionListConsumeAsync = new ArrayList<Purchase>();


    /**
     * Runs after setup succeeds. Each purchase Play still reports as owned is sent to the server
     * again, so a purchase left unconsumed earlier has its status rechecked.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =  new IabHelper.QueryInventoryFinishedListener() {
        @SuppressWarnings("unused")
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null || ((IabResult) result).isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            List<Purchase> purlist = inventory.getAllPurchases();
            Iterator<Purchase> i = purlist.iterator();
            while (i.hasNext()) {
                Purchase purchase = i.next();

                doRequestOrderStatus(purchase);
            }
        }
    };


    //
    // 支付信息
    // 在平台给过来payid前进行存储，供payid更新
    private class PayInfo
    {
        public String mProductId = "";      // productid
        public String mPrice = "";          // 价格
        public String mUID = "";            // 付费用户id
        public String mCBURL = "";          // 付款完成回调url
        public String mChannelID = "";      // 渠道id
        public String mName = "";           // 物品名字
        public String mUserData = "";       // 上层附加的数据
        /**
         * Stays empty until the server answers with a payId; doPay then writes it into the
         * purchase payload.
         */
        public String mOrderID = "";        // 订单id，平台下单后得到
    }

    //
    // 向平台投递的payload
    //
    private class Payload
    {
        /**
         * Filled by getPayload from the developer payload JSON that doPay built.
         */
        String orderid;   // 订单id
        String userdata;  // 用户自定义数据
    }

    //
    // notify list info
    //
    private class NotifyInfo
    {
        /**
         * Values passed as the first argument of nativeOnPurchaseDone.
         */
        public static final int STATUS_FAILED = 0;
        public static final int STATUS_SUCCESSFUL = 1;

        public int mStatus;
        public String mOrderID;
        public String mUserData;
    }
    /**
     * Gate for update(). While this is false, notifications keep piling up in mNotifyList.
     */
    private boolean mStarted = false;
    /**
     * Written by the pay callbacks and drained by update(), always under a lock on the list
     * itself.
     */
    private Vector<NotifyInfo> mNotifyList = new Vector<GPV3Purchase.NotifyInfo>();


    public static final class GPV3Config
    {
        /**
         * Used for both the order-id request and the receipt status request; only the "model"
         * parameter tells them apart.
         */
        public static String PayURL = "http://asiapay.publisher.example/pay/googleplay";

        // (arbitrary) request code for the purchase flow
        public static int RC_REQUEST = 10001 + 890912;
    }


    /**
     * The Handler is created here without a Looper, so this must run on a thread that has one.
     * Construction also starts asynchronous billing setup and calls setJavaObject.
     */
    public GPV3Purchase(Activity activity) {

        mMainActivity = activity;

        // 取得应用包名
        mPackageName = mMainActivity.getPackageName();

        // 取得设备标示
        TelephonyManager tel = (TelephonyManager) mMainActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to the Wi-Fi MAC address when no device id is available; if both come back
        // null, mIMEI is null and is sent that way as "imei".
        if (tel != null) {
            mIMEI = tel.getDeviceId();
        }

        if (TextUtils.isEmpty(mIMEI)) {
            WifiManager wm = (WifiManager) mMainActivity
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mIMEI = wm.getConnectionInfo().getMacAddress();
            }
        }

        // 取得应用版本
        try {
            PackageInfo pinfo = mMainActivity.getPackageManager()
                    .getPackageInfo(mPackageName, 0);
            mGVersion = pinfo.versionName;
        } catch (Exception e) {
            // Any failure reading package info leaves the version as "0".
            mGVersion = "0";
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case kPay:
                        doRequestOrderId();
                        break;
                    case kFinish:
                        doFinishPurchase((String)msg.obj);
                        break;
                }
            }
        };

        initSDK();

        mJSONHttpRequest = new JSONHttpRequest(mMainActivity, 2);

        setJavaObject();
    }

    private void initSDK()
    {
        String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

        // compute your public key and store it in base64EncodedPublicKey
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mMainActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup completes later through this listener; only a successful setup with a live helper
        // moves on to the inventory query.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                {
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * After disposal the helper callbacks check for a null mHelper and return without acting.
     */
    public void free()
    {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Returns true only when a live helper accepts the result; returns false when the helper is
     * disposed or declines it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }
        return true;
    }

    /**
     * Only switches on notification delivery in update().
     */
    public void startPurchase(int pollInterval, int autoFinishAfterDays)
    {
        mStarted = true;
    }

    @SuppressWarnings("unused")
    public void payPurchase(String productid, String name,
                            String price, String cburl, String uid, String channel,
                            String userdata,
                            String desc,
                            String acccode,
                            String sid,
                            String currpoint) {
        // A second call before the order reply arrives replaces mCurPayInfo, and doRequestOrderId
        // then cancels the earlier request.
        mCurPayInfo = new PayInfo();
        mCurPayInfo.mProductId = productid;
        mCurPayInfo.mName = name;
        mCurPayInfo.mPrice = price;
        mCurPayInfo.mCBURL = cburl;
        mCurPayInfo.mUID = uid;
        mCurPayInfo.mChannelID = channel;
        mCurPayInfo.mUserData = userdata;

        //
        // 先从平台下订单
        //
        mHandler.sendEmptyMessage(kPay);
    }

    /**
     * Hands the order id to the handler so doFinishPurchase runs on the handler's thread.
     */
    public void finishPurchase(String orderid)
    {
        Message msg = mHandler.obtainMessage(kFinish, orderid);
        msg.sendToTarget();
    }
    
	private void doFinishPurchase(String orderid) {
		Log.d(TAG, "doFinishPurchase orderid:" + orderid);
		
		// An unknown order id does nothing. A known one is queued for consumption and removed from
		// the map, so calling again with the same id is a no-op.
		Purchase purchase = mPurchaseList.get(orderid);
		if (purchase != null)
		{
		    consumeAsync(purchase);
		    synchronized(mPurchaseList)
		    {
		        mPurchaseList.remove(orderid);
		    }
		}
	}

	public void stopPurchase()
    {
        mStarted = false;
    }

    public void update()
    {
        // While stopped, nothing is delivered and queued notifications stay in the list.
        if (!mStarted)
        {
            return;
        }

        //
        // 支付通知
        //
        synchronized(mNotifyList)
        {
            for(int i=0; i<mNotifyList.size(); ++i)
            {
                NotifyInfo info = mNotifyList.elementAt(i);
                // The paytoken argument is always passed as an empty string.
                nativeOnPurchaseDone(info.mStatus, "", info.mOrderID, info.mUserData);
            }
            // Clearing inside the same lock makes a concurrent payFailed or paySuccess wait and
            // add its entry after the clear, so no entry is lost.
            mNotifyList.clear();
        }
    }

    /**
     * Stub of the one outstanding order-id request; it is null when no request is pending.
     */
    private JSONHttpRequestStub mRequestOrder = null;
    private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub stub) {
            // A reply from a cancelled or replaced request no longer matches and is dropped.
            if (mRequestOrder == stub)
            {
                mRequestOrder = null;

                JSONObject mOrderRespondJSON = stub.mJSONObject;
                // A missing JSON body or a reply without "payId" fails the pay with an empty order
                // id.
                if (mOrderRespondJSON == null || !mOrderRespondJSON.has("payId"))
                {
                    payFailed("", mCurPayInfo.mUserData);
                    return;
                }

                // The PayInfo given to request() as user data, so the order id lands in the object
                // that request was made for.
                PayInfo info = (PayInfo)stub.mUserData;
                try {
                    info.mOrderID = mOrderRespondJSON.getString("payId");
                } catch (JSONException e) {
                    Log.d(TAG, "", e);

                    payFailed("", mCurPayInfo.mUserData);
                    return;
                }

                doPay(info);
            }
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub stub, int errorcode) {
            // Unlike OnJSONRequestDone, this does not compare stubs: any error clears the pending
            // request and reports failure.
            mRequestOrder = null;

            payFailed("", mCurPayInfo.mUserData);
        }

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
            // Cancellation sends nothing to native code.
            mRequestOrder = null;
        }
    };

    /**
     * Cancels any pending order request first, so only the latest PayInfo can get an order id.
     */
    private void doRequestOrderId()
    {
        if (mRequestOrder != null)
        {
            mJSONHttpRequest.cancel(mRequestOrder);
        }

        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();

        // "model" 1 marks an order request, while doRequestOrderStatus sends "receipt".
        paramPairs.add(new BasicNameValuePair("model", "1"));
        paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
        paramPairs.add(new BasicNameValuePair("productid", mCurPayInfo.mProductId));
        paramPairs.add(new BasicNameValuePair("name", mCurPayInfo.mName));
        paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
        paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
        paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
        paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
        paramPairs.add(new BasicNameValuePair("pkgid", mPackageName));
        paramPairs.add(new BasicNameValuePair("imei", mIMEI));
        paramPairs.add(new BasicNameValuePair("gversion", mGVersion));
        paramPairs.add(new BasicNameValuePair("device_id", Build.MODEL));
        paramPairs.add(new BasicNameValuePair("osversion", Build.VERSION.SDK));

        // mCurPayInfo rides along as the stub's user data so the listener can fill in its order
        // id.
        mRequestOrder = mJSONHttpRequest.request(
                GPV3Config.PayURL,
                paramPairs,
                mRequestOrderListener,
                mCurPayInfo);
    }

    private void doPay(PayInfo info)
    {
        // Builds the payload {"orderid":…,"userdata":…} that getPayload later parses back.
        JSONObject obj = new JSONObject();
        try {
            obj.put("orderid", info.mOrderID);
            obj.put("userdata", info.mUserData);
        } catch (JSONException e) {
            Log.d(TAG, "doPay", e);
        }

        String payload = obj.toString();
        // A product id without a dot gets the package name as a prefix, for example "gem100"
        // becomes "pkg.name.gem100"; an id that already has a dot is used as is.
        if (info.mProductId.indexOf(".") < 0)
        {
            info.mProductId = mMainActivity.getPackageName() + "." + info.mProductId;
        }
        // If a consume or another purchase is still running on the helper, this purchase fails at
        // once instead of waiting.
        if (!mHelperAsyncInProgress) {
            try {
                mHelperAsyncInProgress = true;
                mHelper.launchPurchaseFlow(mMainActivity, info.mProductId, GPV3Config.RC_REQUEST,
                        mPurchaseFinishedListener, payload);
            }
            catch (Exception e)
            {
                // A launch failure releases the busy flag and lets queued consumes run before the
                // failure is reported.
                mHelperAsyncInProgress = false;
                chackHelperAsyncInProgress();

                payFailed(info.mOrderID, info.mUserData);
                complain(e.getLocalizedMessage());
            }
        }
        else
        {
            payFailed(info.mOrderID, info.mUserData);
        }
    }

    /**
     * Stores the purchase under its payload order id for a later finishPurchase, then posts the
     * signed receipt. A purchase whose payload cannot be parsed is still checked, but it cannot be
     * finished by order id.
     */
    private void doRequestOrderStatus(Purchase purchase) {
        Payload pl = getPayload(purchase);
        if (pl != null) {
            mPurchaseList.put(pl.orderid, purchase);
        }

        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();

        paramPairs.add(new BasicNameValuePair("model", "receipt"));
        paramPairs.add(new BasicNameValuePair("signedData", purchase
                .getOriginalJson()));
        paramPairs
                .add(new BasicNameValuePair("signature", purchase.getSignature()));
        mJSONHttpRequest.request(GPV3Config.PayURL, paramPairs,
                mGetOrdersStatusListener, purchase);
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @SuppressWarnings("unused")
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);


            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // The flag is released before the result is checked, so queued consumes start after
            // both success and failure.
            mHelperAsyncInProgress = false;
            chackHelperAsyncInProgress();

            if (((IabResult) result).isFailure()) {
                payFailed("", "");
                return;
            }

            doRequestOrderStatus(purchase);
        }
    };

    /**
     * Returns null when the payload is not valid JSON or lacks either key; callers treat null as
     * an invalid transaction.
     */
    private Payload getPayload(Purchase purchase) {
    	String payload = purchase.getDeveloperPayload();
		Payload pl = null;

		try {
			JSONObject obj = new JSONObject(payload);
			pl = new Payload();
			pl.orderid = obj.getString("orderid");
			pl.userdata = obj.getString("userdata");
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			pl = null;
		}
		
		return pl;
    }

    IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @SuppressWarnings("unused")
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            Log.d(TAG, "Consumption finished. Purchases: " + purchases + ", results: " + results);

            // A consume batch has ended; releasing the flag lets the next queued batch start.
            if (mHelper == null) return;

            mHelperAsyncInProgress = false;
            chackHelperAsyncInProgress();
        }
    };

    /**
     * Both payFailed and paySuccess only queue a NotifyInfo; update() delivers it later.
     */
    private void payFailed(String orderid, String userdata)
    {
        NotifyInfo info = new NotifyInfo();
        info.mStatus = NotifyInfo.STATUS_FAILED;
        info.mOrderID = orderid;
        info.mUserData = userdata;

        synchronized(mNotifyList)
        {
            mNotifyList.add(info);
        }
    }

    private void paySuccess(String orderid, String userdata)
    {
        NotifyInfo info = new NotifyInfo();
        info.mStatus = NotifyInfo.STATUS_SUCCESSFUL;
        info.mOrderID = orderid;
        info.mUserData = userdata;

        synchronized(mNotifyList)
        {
            mNotifyList.add(info);
        }
    }

    private void payFailed(Purchase purchase)
    {
        Payload pl = getPayload(purchase);
        if (pl == null)
        {
        	// 支付失败，没有有效信息，视为无效交易
            payFailed("", "");
        }
        else
        {
            payFailed(pl.orderid, pl.userdata);
        }
    }

    private void paySuccess(Purchase purchase)
    {
        Payload pl = getPayload(purchase);
        if (pl == null)
        {
            // 没有有效信息，视为无效交易
            payFailed("", "");
        }
        else
        {
            paySuccess(pl.orderid, pl.userdata);
        }
    }

    /**
     * Reached on server status 4: the purchase is consumed and native code gets no notification.
     */
    private void payFinish(Purchase purchase)
    {
        consumeAsync(purchase);
    }

    private void consumeAsync(Purchase purchase)
    {
        // Queuing first means a purchase that arrives while the helper is busy goes out in the
        // next batch.
        mActionListConsumeAsync.add(purchase);

        chackHelperAsyncInProgress();
    }

    /**
     * Starts one batch consume of everything queued, but only when the helper is idle and the
     * queue is non-empty. It runs again whenever a helper call ends, so the queue is drained as
     * the helper frees up.
     */
    private void chackHelperAsyncInProgress()
    {
        Log.d(TAG, "chackHelperAsyncInProgress mHelperAsyncInProgress:" + mHelperAsyncInProgress);

    	if (mHelperAsyncInProgress || mActionListConsumeAsync.isEmpty())
        {
            return;
        }

        mHelperAsyncInProgress = true;
        // Swapping in a new list lets consumeAsync keep queuing while this batch is in flight.
        List<Purchase> purchases = mActionListConsumeAsync;
        mActionListConsumeAsync = new ArrayList<Purchase>();
        mHelper.consumeAsync(purchases, mConsumeFinishedListener);
    }

    /**
     * Reads "status" from the first element of a JSON array reply. A status of 1 reports success,
     * 2 reports failure and 4 consumes the purchase, while any other value, an empty array or a
     * parse error does nothing.
     */
    private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub stub) {
            Purchase purchase = (Purchase)stub.mUserData;

            if (stub.mJSONArray != null) {
                JSONArray jsarray = ((JSONArray)stub.mJSONArray);

                if (jsarray.length() >= 1) {
                    JSONObject item;
                    try {
                        item = jsarray.getJSONObject(0);
                        String field = "status";
                        if (item.has(field)) {
                            switch (item.getInt(field))
                            {
                                case 1:
                                    // Success only notifies native code; the purchase stays owned
                                    // until finishPurchase consumes it.
                                    paySuccess(purchase);
                                    break;
                                case 2:
                                    payFailed(purchase);
                                    break;
                                case 4:
                                    payFinish(purchase);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Network errors and cancellations are silent, and the purchase stays owned, so the
        // inventory query after the next setup sends it again.
        @Override
        public void OnJSONRequestError(JSONHttpRequestStub stub, int errorcode) {
        }

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
        }
    };

    private native void setJavaObject();

    /**
     * Gets each queued result from update(), with status STATUS_FAILED or STATUS_SUCCESSFUL.
     */
    private native void nativeOnPurchaseDone(int status, String paytoken,
            String orderid, String userdata);

    /**
     * Logs the message and also shows it as a short toast.
     */
    void complain(String message) {
        Log.e(TAG, message);
        alert("Error: " + message);
    }

    void alert(String message) {
        Toast.makeText(mMainActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    static {
        // Loads the native library when the class is first initialized, before any native method
        // can run.
        System.loadLibrary("jgxgpv3");
    }
}
