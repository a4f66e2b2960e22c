/*
 * Collects install, launch, login, character and purchase events from an Android app and posts
 * each one as a JSON body to a fixed HTTPS endpoint. Every public trace method builds a JSONObject
 * from the device (OS version, model, Android ID, advertising ID), from the app's manifest
 * meta-data (the contents ID), from a stored referrer and from the caller's arguments, then hands
 * it to postNetwork. traceInstall(Activity, …), traceRun and traceLogin first fetch the
 * advertising ID on a background AsyncTask and build the JSON in onPostExecute. traceCharacter and
 * tracePurchase build it on the calling thread. postNetwork sends each request on its own thread,
 * so no call waits for the server.
 */
package com.evtato.tracking;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evtato.tagcp.common.DeviceAppInfo;
import com.evtato.tagcp.common.InternalStorage;
import com.evtato.tagcp.common.LOG;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; there is no instance state, and each trace call is independent of the
 * others.
 */
public class TATracking {

	/**
	 * Both traceInstall overloads post here.
	 */
	private static final String TATRACKING_NETWORK_INSTALL = "https://tagapi.tracking.example/install.tag";
	/**
	 * traceRun posts here.
	 */
	private static final String TATRACKING_NETWORK_RUN = "https://tagapi.tracking.example/run.tag";
	/**
	 * traceLogin posts here.
	 */
	private static final String TATRACKING_NETWORK_LOGIN = "https://tagapi.tracking.example/login.tag";
	/**
	 * traceCharacter posts here.
	 */
	private static final String TATRACKING_NETWORK_CHARACTER = "https://tagapi.tracking.example/character.tag";
	/**
	 * tracePurchase posts here.
	 */
	private static final String TATRACKING_NETWORK_PURCHASE = "https://tagapi.tracking.example/purchase.tag";
	private static final String TATRACKING_NETWORK_EVENT = "https://tagapi.tracking.example/event.tag";

	//DEV
	private static final String TATRACKING_NETWORK_INSTALL_DEV = "https://user.tracking.example/install.tag";
	private static final String TATRACKING_NETWORK_LOGIN_DEV = "https://user.tracking.example/login.tag";
	private static final String TATRACKING_NETWORK_CHARACTER_DEV = "https://user.tracking.example/character.tag";
	private static final String TATRACKING_NETWORK_PURCHASE_DEV = "https://user.tracking.example/purchase.tag";
	private static final String TATRACKING_NETWORK_EVENT_DEV = "https://user.tracking.example/event.tag";

	private static String certificateString = 
			"-----BEGIN CERTIFICATE-----\n" + 
					"MIIFrjCCBJagAwIBAgIRALdFD4NzQyijxEUn7MgVqt4wDQYJKoZIhvcNAQELBQAw\n" + 
					"gZAxCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAO\n" + 
					"BgNVBAcTB1NhbGZvcmQxGjAYBgNVBAoTEUNPTU9ETyBDQSBMaW1pdGVkMTYwNAYD\n" + 
					"VQQDEy1DT01PRE8gUlNBIERvbWFpbiBWYWxpZGF0aW9uIFNlY3VyZSBTZXJ2ZXIg\n" + 
					"Q0EwHhcNMTYwMjEyMDAwMDAwWhcNMTcwMjExMjM1OTU5WjCBnjEhMB8GA1UECxMY\n" + 
					"RG9tYWluIENvbnRyb2wgVmFsaWRhdGVkMUAwPgYDVQQLEzdIb3N0ZWQgYnkgS29y\n" + 
					"ZWEgSW5mb3JtYXRpb24gQ2VydGlmaWNhdGUgQXV0aG9yaXR5LCBJbmMuMRUwEwYD\n" + 
					"VQQLEwxFc3NlbnRpYWxTU0wxIDAeBgNVBAMTF3RhZ2FwaS50aGVhcHBzZ2FtZXMu\n" + 
					"Y29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv/TNN+lS1rxUpRm7\n" + 
					"e1CKRcwngFmdaGTbXlfneoWztg4yKz9EBGAK03ch8TxvAy/1uHz+ogNwtsIqcgR2\n" + 
					"alG1NikXNy6WOdTF4r3nKdMrhw67In604r8nKQtVEfOQ9CTPHerClVHhPAmbHCRH\n" + 
					"EIoHdrkUTpNqzehJjdNgeH4NewcaqpOnAI1xtOH3sg4LpzQKNHAKNzw6S/itMQsT\n" + 
					"xA01iduYUdmVzvkqs85gdmZGV8dtLx93waJPpHbRLhpaHXDOvcnUnci59xYV/U2D\n" + 
					"I8gFyQ9rJ11K6xnh6+OqysN5ypSnTWmZIuZAiY1eVDxJ3G4IjFUsyN+qrmL3CWFy\n" + 
					"IMQThQIDAQABo4IB8TCCAe0wHwYDVR0jBBgwFoAUkK9qOpRaC9iQ6hJWc99DtDoo\n" + 
					"2ucwHQYDVR0OBBYEFHtNFrJ/+h0hqBTmdP7CGaFQMbQLMA4GA1UdDwEB/wQEAwIF\n" + 
					"oDAMBgNVHRMBAf8EAjAAMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjBP\n" + 
					"BgNVHSAESDBGMDoGCysGAQQBsjEBAgIHMCswKQYIKwYBBQUHAgEWHWh0dHBzOi8v\n" + 
					"c2VjdXJlLmNvbW9kby5jb20vQ1BTMAgGBmeBDAECATBUBgNVHR8ETTBLMEmgR6BF\n" + 
					"hkNodHRwOi8vY3JsLmNvbW9kb2NhLmNvbS9DT01PRE9SU0FEb21haW5WYWxpZGF0\n" + 
					"aW9uU2VjdXJlU2VydmVyQ0EuY3JsMIGFBggrBgEFBQcBAQR5MHcwTwYIKwYBBQUH\n" + 
					"MAKGQ2h0dHA6Ly9jcnQuY29tb2RvY2EuY29tL0NPTU9ET1JTQURvbWFpblZhbGlk\n" + 
					"YXRpb25TZWN1cmVTZXJ2ZXJDQS5jcnQwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3Nw\n" + 
					"LmNvbW9kb2NhLmNvbTA/BgNVHREEODA2ghd0YWdhcGkudGhlYXBwc2dhbWVzLmNv\n" + 
					"bYIbd3d3LnRhZ2FwaS50aGVhcHBzZ2FtZXMuY29tMA0GCSqGSIb3DQEBCwUAA4IB\n" + 
					"AQBPXtTeAd4vdAdfizp48/+/M+yeYTr2IHF+NHsuu76KL0tAXW0UgPQBQY51e/dh\n" + 
					"3oBlSuusuX3RpWgpcBHWTTdcy1ozdhBknMTy+4eBG+W1r14BCXoJuRk/ZRIZGRMw\n" + 
					"MMp2+th98rgHrZg0dnm5fRSK671vvwVyAn0XUTDMHFUTqEVt0owh5wEzGMvdpebg\n" + 
					"sQKl5y+/IT+v7Y4JMta86UtaUrmoDpfQcNzHqW02AMAx0/4lZP05+60jPlThxt6e\n" + 
					"Zg1X9j401+Nn7LDxVvzdbu54pjZC4HepR1kxbtZGTjM43sjTrcm0cWxEE2PTezgg\n" + 
					"Y7+H3yz5k6aSh2QajuzCoGik\n" + 
					"-----END CERTIFICATE-----";

	/**
	 * The caller supplies every ID here, so this overload touches no Activity, does no lookups and
	 * builds the JSON synchronously. Unlike the Activity overload, it never sends the referrer or
	 * IDs as empty strings; it omits them.
	 */
	public static void traceInstall(String contentsID, String referrer, String googleAdvertisingId, String androidId){
		JSONObject json = new JSONObject();

		// Epoch seconds as a string, truncated by integer division: 1700000000999 ms becomes
		// "1700000000".
		String time = String.valueOf(System.currentTimeMillis() / 1000);

		try {
			json.put("time", time);
			json.put("contentsid", contentsID);
			json.put("os", "android");
			json.put("version", Build.VERSION.RELEASE);
			json.put("model", Build.MODEL);

			if(!TextUtils.isEmpty(referrer)){
				json.put("referrer", referrer);
			}
			// The advertising ID wins over the Android ID, and whichever is chosen fills both
			// "adid" and "userkey". If both are null or empty, neither key is sent.
			if(!TextUtils.isEmpty(googleAdvertisingId)){
				json.put("adid", googleAdvertisingId);
				json.put("userkey", googleAdvertisingId);

			}else if(!TextUtils.isEmpty(androidId)){
				json.put("adid", androidId);
				json.put("userkey", androidId);
			}
		} catch (JSONException e) {
			// A failed put leaves the keys added so far, and that partial object is still posted
			// below.
			e.printStackTrace();
		}

		postNetwork(TATRACKING_NETWORK_INSTALL, json);
	}

	/**
	 * Gets the advertising ID in the background, then builds and posts the install event on the
	 * main thread. The "userkey" here is always the Android ID, even when an advertising ID
	 * exists.
	 */
	public static void traceInstall(Activity activity, String referrer){
		final Activity activity_ = activity;

		AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					// AdvertisingIdClient blocks on Google Play services and must not run on the
					// main thread, which is why this sits in doInBackground. Every failure is only
					// logged, leaving idInfo null.
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}
				String advertId = null;
				try{
					// If the lookup above failed, idInfo is null and this throws. The catch turns
					// that into a null result instead of ending the task.
					advertId = idInfo.getId();
				}catch (Exception e) {
					e.printStackTrace();
				}
				// A null result reaches onPostExecute and is sent as an empty "adid".
				return advertId;
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject json = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				String contentsid = null;
				String advertisingId = result;
				// Read on the main thread in onPostExecute, and again on every call, since nothing
				// is cached.
				String androidId = DeviceAppInfo.getAndroidId(activity_);
				try {
					ApplicationInfo ai;
					// If this lookup throws NameNotFoundException, the catch below is silent and
					// none of the puts after it run. An empty JSON object "{}" is then posted.
					ai = activity_.getPackageManager().getApplicationInfo(activity_.getPackageName(), PackageManager.GET_META_DATA);

					if(ai.metaData != null){
						// The contents ID comes from the app manifest's meta-data under this key.
						// Without it, "contentsid" is sent as an empty string.
						contentsid = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
						LOG.debug("++ contentsId : "+contentsid);
					}
					json.put("time", time);
					// Null values become "" so these keys are always present. A null value given
					// to JSONObject.put would remove the key instead.
					json.put("contentsid", (contentsid != null) ? contentsid : "");
					json.put("os", "android");
					json.put("version", Build.VERSION.RELEASE);
					json.put("model", Build.MODEL);
					json.put("referrer", (referrer != null) ? referrer : "");
					json.put("adid", (advertisingId != null) ? advertisingId : "");
					json.put("userkey", androidId);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
				}

				postNetwork(TATRACKING_NETWORK_INSTALL, json);
			}

		};
		mTask.execute();
	}

	/**
	 * Same flow as the Activity install overload, but the referrer is read from InternalStorage
	 * instead of being passed in, and the event goes to the run endpoint.
	 */
	public static void traceRun(Activity activity){
		final Activity activity_ = activity;

		AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}
				String advertId = null;
				try{
					advertId = idInfo.getId();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return advertId;
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject json = new JSONObject();

				String time = String.valueOf(System.currentTimeMillis() / 1000);

				String contentsid = null;
				String advertisingId = result;
				// Whatever InternalStorage holds is used, and null is sent as "".
				String referrer = InternalStorage.getReferrer(activity_);
				String androidId = DeviceAppInfo.getAndroidId(activity_);
				try {
					ApplicationInfo ai;
					ai = activity_.getPackageManager().getApplicationInfo(activity_.getPackageName(), PackageManager.GET_META_DATA);

					if(ai.metaData != null){
						contentsid = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
						LOG.debug("++ contentsId : "+contentsid);
					}
					LOG.debug("++ referrer : "+InternalStorage.getReferrer(activity_));

					json.put("time", time);
					json.put("contentsid", (contentsid != null) ? contentsid : "");
					json.put("os", "android");
					json.put("version", Build.VERSION.RELEASE);
					json.put("model", Build.MODEL);
					json.put("referrer", (referrer != null) ? referrer : "");
					json.put("adid", (advertisingId != null) ? advertisingId : "");
					json.put("userkey", androidId);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
				}

				postNetwork(TATRACKING_NETWORK_RUN, json);
			}
		};
		mTask.execute();
	}

	/**
	 * Same flow as traceRun, with the caller's user ID added and the login endpoint as target.
	 */
	public static void traceLogin(Activity activity, String userID){
		final Activity activity_ = activity;
		// Captured as final so the anonymous AsyncTask can read it after this method returns.
		final String in_userId = userID;

		AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}
				String advertId = null;
				try{
					advertId = idInfo.getId();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return advertId;
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject json = new JSONObject();

				String time = String.valueOf( System.currentTimeMillis() / 1000);

				String contentsid = null;
				String advertisingId = result;
				String referrer = InternalStorage.getReferrer(activity_);
				String androidId = DeviceAppInfo.getAndroidId(activity_);
				try {
					ApplicationInfo ai;
					ai = activity_.getPackageManager().getApplicationInfo(activity_.getPackageName(), PackageManager.GET_META_DATA);
					
					if(ai.metaData != null){
						contentsid = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
						LOG.debug("++ contentsId : "+contentsid);
					}
					LOG.debug("++ referrer : "+InternalStorage.getReferrer(activity_));

					json.put("time", time);
					json.put("contentsid", (contentsid != null) ? contentsid : "");
					json.put("os", "android");
					json.put("version", Build.VERSION.RELEASE);
					json.put("model", Build.MODEL);
					json.put("referrer", (referrer != null) ? referrer : "");
					json.put("adid", (advertisingId != null) ? advertisingId : "");
					json.put("userkey", androidId);
					// A null userID is never checked, so under JSONObject.put semantics the
					// "userid" key is simply left out.
					json.put("userid", in_userId);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
				}

				postNetwork(TATRACKING_NETWORK_LOGIN, json);
			}
		};
		mTask.execute();
	}

	/**
	 * Runs entirely on the calling thread: manifest lookup, InternalStorage read and JSON build.
	 * Only the network send is moved to another thread. No advertising ID is sent for this event.
	 */
	public static void traceCharacter(Activity activity, String userID, String serverID, String characterID, String chacterLevel, String vipLevel){
		JSONObject json = new JSONObject();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		String contentsid = null;

		String referrer = InternalStorage.getReferrer(activity);
		String androidId = DeviceAppInfo.getAndroidId(activity);

		try {
			ApplicationInfo ai;
			ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

			if(ai.metaData != null){
				contentsid = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
				LOG.debug("++ contentsId : "+contentsid);
			}

			json.put("time", time);
			json.put("contentsid", (contentsid != null) ? contentsid : "");
			// A null Android ID leaves "userkey" out, because JSONObject.put removes a key given a
			// null value.
			json.put("userkey", androidId);
			json.put("referrer", (referrer != null) ? referrer : "");
			// Each game field is added only when it is non-null and non-empty, so the server sees
			// absent keys rather than blank values.
			if(!TextUtils.isEmpty(userID)){
				json.put("userid", userID);
			}
			if(!TextUtils.isEmpty(serverID)){
				json.put("serverid", serverID);
			}
			if(!TextUtils.isEmpty(characterID)){
				json.put("charid", characterID);
			}
			if(!TextUtils.isEmpty(chacterLevel)){
				json.put("charlv", chacterLevel);
			}
			if(!TextUtils.isEmpty(vipLevel)){
				json.put("viplv", vipLevel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
		}

		postNetwork(TATRACKING_NETWORK_CHARACTER, json);
	}

	/**
	 * Same structure as traceCharacter, plus four product fields. The price and currency are sent
	 * as the caller's strings, with no parsing or formatting.
	 */
	public static void tracePurchase(Activity activity, String userID, String serverID, String characterID, String chacterLevel, String vipLevel,
			String productID, String productTitle, String productPrice, String productPriceCurrencyCode){
		JSONObject json = new JSONObject();

		String time = String.valueOf(System.currentTimeMillis() / 1000);

		String contentsid = null;

		String referrer = InternalStorage.getReferrer(activity);
		String androidId = DeviceAppInfo.getAndroidId(activity);
		try {
			ApplicationInfo ai;
			ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

			if(ai.metaData != null){
				contentsid = ai.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
				LOG.debug("++ contentsId : "+contentsid);
			}

			json.put("time", time);
			json.put("contentsid", (contentsid != null) ? contentsid : "");
			json.put("userkey", androidId);
			json.put("referrer", (referrer != null) ? referrer : "");

			if(!TextUtils.isEmpty(userID)){
				json.put("userid", userID);
			}
			if(!TextUtils.isEmpty(serverID)){
				json.put("serverid", serverID);
			}
			if(!TextUtils.isEmpty(characterID)){
				json.put("charid", characterID);
			}
			if(!TextUtils.isEmpty(chacterLevel)){
				json.put("charlv", chacterLevel);
			}
			if(!TextUtils.isEmpty(vipLevel)){
				json.put("viplv", vipLevel);
			}
			if(!TextUtils.isEmpty(productID)){
				json.put("productid", productID);
			}
			if(!TextUtils.isEmpty(productTitle)){
				json.put("producttitle", productTitle);
			}
			// Sent verbatim, so "4.99" stays a string and is never converted to a number.
			if(!TextUtils.isEmpty(productPrice)){
				json.put("productprice", productPrice);
			}
			if(!TextUtils.isEmpty(productPriceCurrencyCode)){
				json.put("productpricecurrencycode", productPriceCurrencyCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
		}

		postNetwork(TATRACKING_NETWORK_PURCHASE, json);
	}

	/**
	 * Starts a fresh thread per call and returns at once. The caller gets no result, status or
	 * error back.
	 */
	private static void postNetwork(final String postURL, final JSONObject json) {
		LOG.debug(">> postNetwork");
		LOG.debug("++ postURL : "+postURL);
		// The full payload, including device IDs, is written to LOG before sending.
		LOG.debug("++ json.toString() : "+json.toString());

		// A new named thread is created for every request. Calls are not queued, so many quick
		// events run as many concurrent threads.
		new Thread(new Runnable(){
			@Override
			public void run(){
				LOG.debug(">> TAG API Thread Run");
				HttpClient client = null;
				try {

					// A new client, parameter set and connection manager are created for each
					// request. The pool limits of 30 therefore never come into play for a single
					// POST.
					final HttpParams httpParams = new BasicHttpParams();
					// set connection pool size
					httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
					// set per route
					httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
					// disable expect-continue handshake
					httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
					// set http version
					HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
					// set default charset
					HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
					// set socket factory
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					// Plain http is registered, but every URL in this class is https.
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					// Uses the platform's default SSLSocketFactory, so server certificates and
					// host names are checked against the system trust store.
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					// create connection manager
					ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
					// create httpclient instance
					client = new DefaultHttpClient(connectionManager, httpParams);

					HttpPost request = new HttpPost(postURL);
					// The JSON text is the raw body, encoded as UTF-8. The entity's default
					// text/plain content type is used, since none is set.
					StringEntity se = new StringEntity(json.toString(), "UTF-8");

					request.setEntity(se);
					// Blocks this worker thread until the server answers. The HTTP status is never
					// checked, so a 4xx or 5xx reply is treated like success and only logged.
					HttpResponse response = client.execute(request);

					HttpEntity resEntity = response.getEntity();

					if (resEntity != null) {    
						// Reads the whole body so it can be logged. Nothing in the response
						// affects later calls.
						String responseString = EntityUtils.toString(resEntity);
						LOG.debug("++ RESPONSE : "+responseString);
						LOG.debug("++ resEntity.getContentLength() : "+resEntity.getContentLength());
					} 
				} catch (Exception e) {
					// Any network or I/O error ends here, is logged and is dropped. The event is
					// not retried or stored.
					e.printStackTrace();
					LOG.debug("++ result : "+e.toString());
				} finally {
					// Closes this request's own connection manager. Without this, each call would
					// leave its pooled connection open.
					if (client != null)
						client.getConnectionManager().shutdown();
				}

			}
		},"Thread-TAGAPI").start();
	}
}
