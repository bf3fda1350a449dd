// Stand-in for the Android support library's ActionBarActivity, which no registry here serves.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Routes the support calls to the framework action bar; the theme has no action bar of its own,
 * so the toolbar takes its place.
 */
public class ActionBarActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Framework type, not support ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
