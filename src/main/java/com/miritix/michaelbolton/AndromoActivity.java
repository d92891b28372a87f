package com.miritix.michaelbolton;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, installs the framework Toolbar as the action
 * bar and leaves the screen-specific parts to the subclass.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    static class NavigationHelper {
        /**
         * A parent is reachable when the screen names a parent class other than itself.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                if (parents != null) {
                    for (String parent : parents) {
                        if (parent != null && parent.length() > 0 &&
                                !parent.equals(activity.getClass().getName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called with a swatch color for the toolbar and its title text color (-1 for none). */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
    }

    protected void onToolbarSwatchReadyPlaceholderGuard() {
    }

    /** Called once the screen is showing, when the ad space may be filled. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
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
        setTitle(titleResId);
        if (getActionBar() != null) {
            getActionBar().setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu the subclass has inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
