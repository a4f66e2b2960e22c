/*
 * Test screen whose three buttons drive TAGLoginManager's agreement login, logout and Play Games
 * login, then shows what each flow returns. One shared listener routes clicks by view id, and
 * results come back in onActivityResult, keyed by the manager's request codes. For login it reads
 * the extras "loginType", "id" and "email", and for logout "logoutType", showing them in a log
 * line and a toast.
 */
package com.telnodor.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.telnodor.common.LOG;
import com.telnodor.jsg.R;
import com.telnodor.tagloginsdk.TAGLoginManager;

public class TestActivity extends Activity {

    /**
     * Each case passes TestActivity.this, so this activity's onActivityResult receives the flow's
     * result.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_agreement_login:
                {
                    TAGLoginManager.getInstance().showAgreementView(TestActivity.this);

                }break;
                case R.id.button_logout:
                {
                    TAGLoginManager.getInstance().Logout(TestActivity.this);
                }
                break;

                case R.id.button_play_games_login:
                {
                    TAGLoginManager.getInstance().loginGooglePlayGame(TestActivity.this);
                }break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_login_test_activity);
        findViewById(R.id.button_agreement_login).setOnClickListener(clickListener);
        findViewById(R.id.button_logout).setOnClickListener(clickListener);
        findViewById(R.id.button_play_games_login).setOnClickListener(clickListener);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        LOG.debug("++ onActivityResult request Code : " + requestCode + ", resultCode : " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        // Extras are read only on RESULT_OK; a cancelled result or any other result code is
        // ignored silently.
        if (requestCode == TAGLoginManager.LOGIN_PROCESS_FINISH) {
            if (resultCode == RESULT_OK) {
                // A missing extra yields null, which string concatenation prints as "null" in both
                // the log and the toast.
                String loginType = data.getStringExtra("loginType");
                String id = data.getStringExtra("id");
                String email = data.getStringExtra("email");

                LOG.debug("++ resulllllt LoginType : " + loginType +  " id : " + id + " email : " + email);
                Toast.makeText(getApplicationContext(), "loginType : " + loginType + "\nid: " + id +
                        "\nemail : " + email, Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == TAGLoginManager.LOGOUT_PROCESS_FINISH) {
            if (resultCode == RESULT_OK) {
                String logoutType = data.getStringExtra("logoutType");

                LOG.debug("++ logout successfully");
                Toast.makeText(getApplicationContext(), "logoutType :" + logoutType, Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == TAGLoginManager.GOOGLE_PLAY_GAME_PROCESS_FINISH)
        {
            // Play Games login only logs success; no extras are read from its result.
            if (resultCode == RESULT_OK) {
                LOG.debug("++ google play game logged in");
            }
        }
    }
}
