/*
 * Runs a transparent, full-screen Google sign-in or sign-out for the activity that started it,
 * reports the outcome through setResult, and then finishes. The "flag" extra picks the mode. For
 * "login" with "tag_login_type" equal to "NOTLOGGEDIN", the interactive sign-in intent is launched
 * and its result comes back in onActivityResult. Otherwise the GoogleApiClient is connected and
 * onConnected chooses between a silent sign-in and a sign-out. A successful sign-in or sign-out
 * records the login type in the default SharedPreferences under "loginType". Connection failures
 * are posted to a remote error endpoint and may trigger one resolution attempt under the sign-in
 * request code.
 */
package com.telnodor.tagloginsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.telnodor.common.LOG;
import com.telnodor.networking.TAGNetworking;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TAGGLoginActivity extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code shared by the interactive sign-in intent and the connection-failure resolution,
     * so onActivityResult handles both in the same RC_SIGN_IN branch.
     */
    private final static int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set while a connection-failure resolution is under way; a further failure seen while it is
     * set finishes the activity as cancelled instead of resolving again.
     */
    private boolean mResolvingConnectionFailure = false;

    private boolean mSignInClicked = false;

    /**
     * Starts true so the first connection failure gets a resolution attempt; onConnectionFailed
     * clears it and mSignInClicked, so a later failure attempts resolution only if one of them is
     * set again.
     */
    private boolean mAutoStartSignInFlow = true;

    private String userId;

    private String account;

    private String flag, loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this comes straight
        // after super.onCreate; with no content view set, the transparent background leaves the
        // caller's screen visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LOG.debug("++ onCreate");
        mGoogleApiClient = buildGoogleAPIClient();
        // Both extras are read without null checks, so the caller must pass "flag", and also
        // "tag_login_type" when flag is "login"; a flag other than "login" or "logout" starts
        // neither a sign-in nor a connection.
        flag = getIntent().getStringExtra("flag");
        loginType = getIntent().getStringExtra("tag_login_type");

        if (flag.equals("login")) {
            LOG.debug("++ login");
            if (loginType.equals("NOTLOGGEDIN")) {
                LOG.debug("++ 최초로그인");
                // The first login does not connect the client: the sign-in intent is built from it
                // directly, and the outcome returns to onActivityResult with RC_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                LOG.debug("++ 최초로그인 아님");
                // Returning users go through connect, after which onConnected runs a silent
                // sign-in.
                mGoogleApiClient.connect();
            }

        } else if (flag.equals("logout")) {
            LOG.debug("++ logout");
            // The sign-out runs through processSignOut from onConnected.
            mGoogleApiClient.connect();
        }

    }

    private GoogleApiClient buildGoogleAPIClient() {
        // Asks for the account id, profile and email on top of DEFAULT_SIGN_IN, plus the profile
        // and Plus scopes; handleSignInResult later reads getId and getEmail from the resulting
        // account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestProfile()
                .requestEmail()
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestScopes(new Scope(Scopes.PLUS_ME))
                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                .build();

        // The activity registers itself for both connection callbacks, which is how connect()
        // leads to onConnected or onConnectionFailed.
        return new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void checkForSignin() {
        // The pending result may already be done, in which case it is handled at once; otherwise
        // the callback delivers it later, and both paths end in handleSignInResult.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            Log.d("++", "signed in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("++", "handleSignInResult");
        if (result.isSuccess()) {
            // Signed in successfully, return the account to the caller.
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.d("++", "id : " + acct.getId());

            // commit writes synchronously, so the "google" marker is stored before finish returns
            // control and the result to the caller.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor mPrefs = sharedPreferences.edit();
            mPrefs.putString("loginType", "google");
            mPrefs.commit();

            // The caller receives the account id and email as the extras "id" and "email".
            Intent intent = new Intent();
            intent.putExtra("id", acct.getId());
            intent.putExtra("email", acct.getEmail());

            LOG.debug("++ callingActivity :" + getCallingPackage());

            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Sign-in failed.
            LOG.debug("++ result failed");
            // Any unsuccessful result, from the silent or the interactive path, ends the flow with
            // RESULT_CANCELED and no extras.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void processSignOut() {
        LOG.debug(">> processSignOut");
        // Only reached from onConnected, so the client is normally connected here; the else branch
        // still ends the activity as cancelled.
        if (mGoogleApiClient.isConnected()) {
            LOG.debug("++ isconnected");
                signOut();
        } else {
            LOG.debug("++ connot logout because its not connected");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void signOut() {
        // The sign-out result arrives asynchronously; "loginType" is reset to "None" only on
        // success, so a failed sign-out leaves the stored marker unchanged.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    Log.d("++", "logout succeed");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor mPrefs = sharedPreferences.edit();
                    mPrefs.putString("loginType", "None");
                    mPrefs.commit();

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Log.d("++", "logout failed");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LOG.debug(">> onConnectionFailed : " + connectionResult.getErrorMessage());


        //데이터 서버 접속 실패 로그 남기기
        JSONObject obj = new JSONObject();
        // The report is sent before any recovery logic, so every connection failure is reported,
        // including repeats while a resolution is running; the email comes from the
        // "tag_loggedin_email" preference and defaults to "NONE". Any exception while building or
        // sending the report is logged and swallowed, so failure handling still continues.
        try {
            obj.put("type", "google");
            obj.put("device", Build.MODEL);
            obj.put("os", "AOS" + Build.VERSION.RELEASE);
            String email = PreferenceManager.getDefaultSharedPreferences(this).getString("tag_loggedin_email", "NONE");
            obj.put("email", email);
            obj.put("error_message", connectionResult.getErrorMessage());

            TAGNetworking.getInstance().requestHTTPPOSTForError(obj);

        } catch (JSONException e) {
            LOG.debug("++ " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            LOG.debug("++" + e.getLocalizedMessage());
        }


        if (mResolvingConnectionFailure) {
            LOG.debug("++ onConnectionFailed(): already resolving");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Check if result code indicates a condition for which we may be able
        // to recover automatically (such as the need to update Google Play
        // Services to a newer version).
        if (mSignInClicked || mAutoStartSignInFlow) {
            // The flags are cleared before resolving so only one automatic resolution is
            // attempted; if resolveConnectionFailure returns false, mResolvingConnectionFailure is
            // reset so a later failure is not treated as already resolving, and a started
            // resolution returns through onActivityResult under RC_SIGN_IN.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            // We don't have an intent to display yet, so we'll construct
            // one and display the dialog. If that succeeds, we'll call
            // onConnectionFailed() again with the new result.
            if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, "error")) {
                mResolvingConnectionFailure = false;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LOG.debug(">> onConnected");

        // The flag read in onCreate decides the step once connected: "logout" signs out, and any
        // other value tries a silent sign-in.
        if (flag.equals("logout")) {
            processSignOut();
        } else {
            checkForSignin();
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        LOG.debug("++ onConnectionSuspended");
        // Reconnecting leads back to onConnected, which repeats the sign-in or sign-out step for
        // the current flag.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.debug("++ onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.debug("++ onStop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LOG.debug("++ onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode);

        // Both the interactive sign-in and a connection-failure resolution return with RC_SIGN_IN,
        // and any result code other than RESULT_OK ends the flow as cancelled; other request codes
        // are ignored and the activity stays open.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Fetches an OAuth2 token for the account name in params[0] off the main thread, then finishes
     * with RESULT_OK and returns the account and userId fields as extras, whether or not a token
     * was obtained.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
            String token = null;

            try {
                // Each of the three caught exceptions is only logged, so the method returns null
                // in those cases.
                token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scopes);
            } catch (IOException e) {
                LOG.debug("++ ioexception : " + e.getMessage());
            } catch (UserRecoverableAuthException e) {
                LOG.debug("++ UserRecoverableAuthException" + e.getLocalizedMessage());
            } catch (GoogleAuthException e) {
                LOG.debug("++ googleauthException : " + e.getMessage());
            }

            return token;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The token is not placed in the result; the log records only whether one arrived.
            LOG.debug("++ token : " + (s != null ? "received" : "null"));

            Intent intent = new Intent();
            intent.putExtra("email", account);
            intent.putExtra("id", userId);

            setResult(RESULT_OK, intent);
            finish();
            return;
        }
    }
}
