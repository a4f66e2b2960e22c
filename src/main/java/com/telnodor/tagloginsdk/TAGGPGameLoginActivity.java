/*
 * This activity has no screen of its own. It connects a Google API client with the Plus API as
 * soon as it is created, answers RESULT_OK and finishes on connect, and reconnects on suspension.
 * On the first connection failure it lets BaseGameUtils try a resolution started with RC_RESOLVE;
 * a successful resolution result reconnects. Any later failure, a failed resolution attempt, or
 * any other activity result answers RESULT_CANCELED.
 */
package com.telnodor.tagloginsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.telnodor.common.LOG;

/**
 * Transparent activity for Play Games sign-in: connects the Google API client and answers
 * RESULT_OK once connected, or RESULT_CANCELED when the connection cannot be made.
 */
public class TAGGPGameLoginActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code used to tell the resolution's result apart in onActivityResult.
     */
    private final static int RC_RESOLVE = 9001;
    private GoogleApiClient mGoogleApiClient;
    // Only the first connection failure gets a resolution attempt.
    private boolean mResolveTried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Plus.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LOG.debug(">> play games connected");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is simply retried.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LOG.debug(">> play games onConnectionFailed : " + connectionResult.getErrorMessage());
        // After the first attempt, failures cancel at once; on the first failure, a false return
        // from resolveConnectionFailure also cancels.
        if (mResolveTried || !BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient,
                connectionResult, RC_RESOLVE, "Google Play Games sign-in failed")) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // Set after either branch, so a failure after the resolution's reconnect cancels instead
        // of retrying.
        mResolveTried = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for RC_RESOLVE reconnects; a user cancel or any other code ends with
        // RESULT_CANCELED.
        if (requestCode == RC_RESOLVE && resultCode == RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
