/*
 * Runs a full-screen, transparent activity that signs the user in with Facebook and returns the
 * user's id, email and access token to the caller in the result intent. onCreate registers a
 * LoginManager callback, then posts a delayed task. If a token already exists, that task requests
 * the Graph profile directly; otherwise it starts the login UI. onActivityResult hands login
 * results to the CallbackManager, which delivers them to the registered callback. Every successful
 * profile fetch is also posted to the login server through TAGNetworking, and login errors go to
 * its error endpoint. Starting the activity with the extra "flag" set to "logout" signs the user
 * out instead.
 */
package com.telnodor.tagloginsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telnodor.common.LOG;
import com.telnodor.networking.TAGNetworking;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TAGFLoginActivity extends Activity {

	private CallbackManager callbackManager;
	private String url = "https://login.example:34086/taglogin/login.tag";

	AccessTokenTracker accessTokenTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The SDK is initialised before the CallbackManager and LoginManager are used below.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();

		// Comparing with "logout".equals keeps a missing extra from failing. In logout mode the
		// activity returns RESULT_OK with no data and finishes before any login callback is
		// registered.
		if ("logout".equals(getIntent().getStringExtra("flag")))
		{
			logout();
			setResult(RESULT_OK);
			finish();
			return;
		}

		// The runnable is posted to the main thread, so it runs only after onCreate finishes,
		// which means after registerCallback below. The login callback is therefore always in
		// place before login starts.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// With a stored token, the login UI is skipped and the profile is fetched straight
				// away.
				if (AccessToken.getCurrentAccessToken() != null)
				{
					GraphRequest request = GraphRequest.newMeRequest(
							AccessToken.getCurrentAccessToken(),
							new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(
										JSONObject object,
										GraphResponse response) {
									// On a Graph error the activity finishes without calling
									// setResult, so the caller receives RESULT_CANCELED.
									FacebookRequestError err = response.getError();
									try {
										if (err != null)
										{
											finish();
											return;
										}

										// A copy is built from the JSON text, so the fields added
										// below do not change the SDK's own object.
										JSONObject replyObj = new JSONObject(object.toString());

										// jsonParsing
										String id = "";
										String email = "";

										// isNull is true for both a missing key and a JSON null,
										// so id and email stay "" in either case, for example when
										// the email permission was refused.
										if (!replyObj.isNull("id")) {
											id = replyObj.getString("id");
										}

										if (!replyObj.isNull("email")) {
											email = replyObj.getString("email");
										}

										String info = "";
										// The app's meta-data ApplicationId is sent as "title".
										// With no meta-data bundle it is "". If the key is absent,
										// getString gives null and put removes "title" from the
										// request.
										ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
										if (appInfo.metaData != null) {
											info = appInfo.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
										}

										replyObj.put("title", info);
										replyObj.put("LoginType", "Facebook");
										replyObj.put("device", Build.MODEL);
										replyObj.put("os", "AOS" + Build.VERSION.RELEASE);

										// The POST runs on a background task and is not awaited,
										// so the result is set and the activity finishes whether
										// or not the request succeeds.
										TAGNetworking.getInstance().requestHTTPPostForLogin(replyObj);

										Intent intent = new Intent();
										intent.putExtra("id", id);
										intent.putExtra("email", email);
										intent.putExtra("token", AccessToken.getCurrentAccessToken().getToken());
										setResult(RESULT_OK, intent);
										finish();

									} catch (JSONException e) {
										e.printStackTrace();
									} catch (Exception e) {

									}
								}
							});

					// 유저 정보 요청 파라미터입니다.
					Bundle parameters = new Bundle();
					// Only these profile fields are requested; any the user has not granted are
					// left out of the reply and end up as "" above.
					parameters.putString("fields",
							"email,name,id,first_name,last_name,age_range,link,gender,locale,timezone, picture, updated_time, verified");
					request.setParameters(parameters);
					request.executeAsync();
				}
				else
				{
					LoginManager.getInstance().logInWithReadPermissions(TAGFLoginActivity.this, Arrays.asList("public_profile", "email"));
					LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
				}
			}
		}, 100);

		// Every login started from this activity, whether by the delayed task or by the native
		// fallback, reports back through this callback via callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult loginResult) {
						// Follows the same steps as the stored-token path, except that the token
						// comes from the LoginResult rather than the current AccessToken.
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
							new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject object, GraphResponse response) {
									FacebookRequestError err = response.getError();
									try {
										if (err != null)
										{
											finish();
											return;
										}

										JSONObject replyObj = new JSONObject(object.toString());

										// jsonParsing
										String id = "";
										String email = "";

										if (!replyObj.isNull("id")) {
											id = replyObj.getString("id");
										}

										if (!replyObj.isNull("email")) {
											email = replyObj.getString("email");
										}

										String info = "";
										ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
										if (appInfo.metaData != null) {
											info = appInfo.metaData.getString("com.evtato.tagcp.sdk.ApplicationId");
								}

								replyObj.put("title", info);
								replyObj.put("LoginType", "Facebook");
								replyObj.put("device", Build.MODEL);
								replyObj.put("os", "AOS" + Build.VERSION.RELEASE);

									TAGNetworking.getInstance().requestHTTPPostForLogin(replyObj);

								Intent intent = new Intent();
								intent.putExtra("id", id);
								intent.putExtra("email", email);
								intent.putExtra("token",loginResult.getAccessToken().getToken());
								setResult(RESULT_OK, intent);
								finish();

							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {

							}
						}
					});

					// 유저 정보 요청 파라미터입니다.
					Bundle parameters = new Bundle();
					parameters.putString("fields",
							"email,name,id,first_name,last_name,age_range,link,gender,locale,timezone, picture, updated_time, verified");
					request.setParameters(parameters);
					request.executeAsync();
				}

					@Override
					public void onError(FacebookException e) {
						LOG.debug(">> error msg : " + e.getLocalizedMessage());
						JSONObject requestObj = new JSONObject();

						try {
							// The error report carries the email saved in the default preferences
							// under "tag_loggedin_email", or "NONE" if none was saved.
							requestObj.put("type", "facebook");
							requestObj.put("device", Build.MODEL);
							requestObj.put("os", "AOS" + Build.VERSION.RELEASE);
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							String email = pref.getString("tag_loggedin_email", "NONE");
							requestObj.put("email", email);
							requestObj.put("error_message",e.getLocalizedMessage());
							TAGNetworking.getInstance().requestHTTPPOSTForError(requestObj);

						} catch (JSONException e1) {
							LOG.debug("++ " + e1.getLocalizedMessage());
							e1.printStackTrace();
						} catch (Exception e1) {
							LOG.debug("++"+e1.getLocalizedMessage());

						}
						// finish runs even if building or sending the report fails; no result is
						// set, so the caller gets RESULT_CANCELED.
						finish();
					}

					@Override
					public void onCancel() {
						// A cancelled login also finishes without a result, so the caller gets
						// RESULT_CANCELED.
						LOG.debug(">> onCancel");
						finish();
					}
				});
	}

	public void logout()
	{
		LoginManager.getInstance().logOut();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the CallbackManager, created in onCreate before any login
		// starts, deliver it to the LoginManager callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


}
