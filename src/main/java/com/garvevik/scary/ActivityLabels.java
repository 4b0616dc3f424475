/*
 * Resolves the display label of one of the app's screens. getName takes an index into the
 * activity_000_classes string array and appends that entry, after a dot, to the package name. It
 * then asks the package manager for that activity's manifest label. When the index is out of range
 * or no such activity is declared, it returns the application label instead.
 */
package com.garvevik.scary;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the labels of the app's activities.
 */
public final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The manifest label of the activity at index in activity_000_classes, or the app's name when
     * the index or the class is unknown.
     */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // Entries are relative to the package, so an entry Foo names the activity
                // <package>.Foo.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
