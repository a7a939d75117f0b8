/*
 * Gives every screen the same start. onCreate() runs the setContentView() hook, then installs the
 * layout's R.id.toolbar as the support action bar when the subclass enables it, with an up arrow
 * only on detail screens. Last, it queues onDelayedAdLoad() on the main thread. Subclasses steer
 * this through the boolean and string hooks, which all default to off or empty here. They may also
 * override the swatch, analytics and menu hooks.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate() lets the screen set its content view through the
 * setContentView() hook, makes the layout's toolbar the action bar when the screen asks for one
 * (with an up button on detail screens), and loads the ads once the screen has been laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells which optional theme features this device can show. */
    static class ThemeHelper {
        /** "material" needs Lollipop or later; any other feature is not supported. */
        boolean isSupported(Context context, String feature) {
            // On API 21 or later, "material" gives true. "MATERIAL" or any other string gives
            // false, since the compare is exact.
            return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /** Sets the screen's layout; called once from onCreate(). */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    /** Class names, relative to the package, of the screens this one may go back to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called with a colour taken from the screen's artwork, or -1 when there is none; overrideRgb
     * is -1 to let the screen take its colours from its theme.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int overrideRgb) {
    }

    /** Called once the screen has been laid out, when ads may be loaded without slowing it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView(), so code that runs while the layout is built finds it. It
        // holds the application context, not this activity.
        NetworkUtil.appContext = getApplicationContext();
        setContentView();

        if (isToolbarEnabled()) {
            // Looked up only after setContentView(), since the toolbar comes from the screen's
            // layout. A layout without R.id.toolbar leaves the action bar as the theme gives it.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
                }
            }
        }

        // Posted to the decor view, so it runs on the main thread only after onCreate() returns.
        // By then the screen may be finishing, and the isFinishing() check skips the ad load in
        // that case.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        // Before a support action bar is set, for example with the toolbar off, the title goes to
        // the activity itself.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The part of onCreateOptionsMenu() the screens share once they have inflated their own menu.
     * The inflater is the one they used; inflateCommon is false when they need nothing more.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateCommon) {
        // The inflater and inflateCommon are not used here; only the platform's own menu handling
        // runs.
        return super.onCreateOptionsMenu(menu);
    }
}
