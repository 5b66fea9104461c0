/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves. It stands on
 * support-v4's FragmentActivity and hands on to the framework's own action bar, so the app needs a
 * framework theme with an action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    /**
     * Gives the framework bar, not appcompat's.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
