package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

// Stand-in for appcompat-v7's ActionBarActivity: the support-v4 FragmentActivity the game screens extend.
public class ActionBarActivity extends FragmentActivity {
}
