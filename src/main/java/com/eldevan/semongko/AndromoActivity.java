package com.eldevan.semongko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar, offers Up
 * navigation to a reachable parent screen and hands the theme's colours to the screen once its
 * views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, the first class of getParentClassNamesArray(), is a screen
     * of this app that can be started.
     */
    static class ParentChecker {
        ParentChecker() {
        }

        /**
         * Only the first parent name counts. A screen that is no AndromoActivity, or lists no
         * parent names, has no reachable parent.
         */
        boolean isReachable(Activity activity, String style) {
            String[] parents = (activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : null);
            if (parents == null || parents.length == 0) {
                return false;
            }
            // The class name is looked up in this app's own package, so a parent in another app
            // never resolves.
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return activity.getPackageManager().resolveActivity(intent, 0) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    /** Receives the toolbar's colour and the accent colour once the screen's views exist. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up, or findViewById finds nothing.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, or with the toolbar disabled, the theme's own action
        // bar stays.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows only when onOptionsItemSelected would act on it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so the subclass's views exist when it gets
        // the colours.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                ThemeUtils.getThemeColor(this, R.attr.colorAccent));
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A subclass that answers true from isParentReachable must return at least one parent
        // name, or the index below throws.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // If the parent is already in the task, the screens above it are finished and it is
            // brought forward instead of opening a second copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            // Finishing also removes this screen when the parent was not in the task, so Back does
            // not return here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
