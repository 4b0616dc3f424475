/*
 * Abstract base of the app's screens. onCreate lets the subclass install its layout through the
 * abstract setContentView, then adjusts the up arrow on the action bar. The remaining abstract
 * methods are answers each screen must supply, and the hooks at the end do nothing unless
 * overridden. The nested ThemeHelper inspects the manifest theme of whatever activity is passed as
 * the context.
 */
package com.garvevik.scary;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: an AppCompatActivity with an action bar that sets its own content
 * view and title, and the hooks its screens fill in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which theme an activity was given in the manifest.
     */
    public static class ThemeHelper {
        /**
         * True when the name of the activity's theme (or the app's, when it has none) contains
         * themeName, ignoring case.
         */
        public boolean usesTheme(Context context, String themeName) {
            try {
                int theme = context.getPackageManager()
                        .getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
                // getThemeResource falls back to the application theme and gives 0 when neither is
                // set, and id 0 has no entry name to look up, so it is checked first. The match is
                // a case-insensitive substring test, so themeName "dark" matches an entry named
                // MyDarkTheme.
                return theme != 0 && context.getResources().getResourceEntryName(theme)
                        .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown when the context's class is not a declared activity, and such a context
                // is treated as using no matching theme.
                return false;
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read. With no action bar, or with the toolbar
        // disabled, the up arrow is left untouched; otherwise it shows only when isParentReachable
        // is true.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the layout of the screen. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        // Both the window title and the action bar title get the same resource, and the action bar
        // may be null under a theme without one.
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Shows the inflated menu. showSearch is for screens with a search action, which this base
     * does not add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        // The inflater and showSearch are not used here, so the result is only what
        // AppCompatActivity gives for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called when a delayed ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** Called with the colour picked for the toolbar, -1 for none. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchId) {
    }
}
