/*
 * Gives each screen a common setup. onCreate lets the subclass set its layout, then, if it enables
 * a toolbar and the layout has a view with id toolbar, installs that view as the action bar. The
 * up arrow is shown only when isParentReachable says a parent can be reached. onPostCreate then
 * reports the theme's primary colour to onToolbarSwatchReady and calls onDelayedAdLoad. The up
 * arrow is handled in onOptionsItemSelected, and ParentChecker judges parent availability from
 * getParentClassNamesArray by looking those classes up by name.
 */
package com.dralerio.toplagumalaysia;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the support toolbar as action bar, with
 * an up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Fully qualified class names; ParentChecker skips the running class among them and looks the
     * others up with Class.forName.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Both showing the up arrow in onCreate and handling it in onOptionsItemSelected depend on
     * this, so the two always agree.
     */
    protected abstract boolean isParentReachable();

    /**
     * Called once the toolbar's colour is known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /**
     * Called after the screen is built, when the ad space may be filled.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without the toolbar view leaves the default action bar, if any, in place.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views exist only once its onCreate has returned.
        if (isToolbarEnabled()) {
            // The colour comes from the theme's colorPrimary attribute; no accent colour is known
            // here, hence -1.
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
        }
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes creating the options menu; the flag asks for the base screen's own items, of which
     * this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up finishes this screen, returning to whatever is below it on the back stack,
        // rather than starting the parent screen.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of a screen's parent screens is part of this app.
     */
    public static class ParentChecker {

        public boolean isAvailable(Context context, String theme) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
                // The screen's own class is skipped, so a screen that lists only itself counts as
                // having no parent.
                if (!className.equals(context.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    }
                    catch (ClassNotFoundException e) {
                        // Not in this app; try the next one.
                    }
                }
            }
            return false;
        }
    }
}
