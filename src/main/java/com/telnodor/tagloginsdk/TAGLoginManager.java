/*
 * Lazily created singleton that opens the SDK's login, logout and Play Games login screens from a
 * caller activity with startActivityForResult, each under its own request code so the caller's
 * onActivityResult can tell the outcomes apart.
 */
package com.telnodor.tagloginsdk;

import android.app.Activity;
import android.content.Intent;

public class TAGLoginManager
{

    public enum LoginType
    {
        Facebook,
        GooglePlus,
        Guest
    }


    /**
     * The caller compares requestCode against these constants to know which flow finished.
     */
    public static final int LOGIN_PROCESS_FINISH = 7000;

    public static final int LOGOUT_PROCESS_FINISH = 7001;

    public static final int GOOGLE_PLAY_GAME_PROCESS_FINISH = 2000;

    private static TAGLoginManager m_instance = null;

    /**
     * The check-then-create is unsynchronized, so calls are expected from a single thread such as
     * the main thread.
     */
    public static TAGLoginManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new TAGLoginManager();
        }
        return m_instance;
    }

    /**
     * The constructor.
     */
    private TAGLoginManager()
    {

    }

    public void showAgreementView(Activity currentActivity)
    {
        Intent intent = new Intent(currentActivity, TAGAgreementActivity.class);
        currentActivity.startActivityForResult(intent, LOGIN_PROCESS_FINISH);
    }

    public void loginGooglePlayGame(Activity currentActivity)
    {
        Intent intent = new Intent(currentActivity, TAGGPGameLoginActivity.class);
        intent.putExtra("flag", "login");
        currentActivity.startActivityForResult(intent, GOOGLE_PLAY_GAME_PROCESS_FINISH);
    }

    public void Logout(Activity currentActivity)
    {
        // Logout reuses the agreement activity; the "Logout" extra set to true tells it apart from
        // the login started by showAgreementView.
        Intent intent = new Intent(currentActivity, TAGAgreementActivity.class);
        intent.putExtra("Logout", true);
        currentActivity.startActivityForResult(intent, LOGOUT_PROCESS_FINISH);
    }
}
