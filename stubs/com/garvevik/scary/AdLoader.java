/*
 * Shows no ad: it hides any given banner layout, and resume does nothing.
 */
package com.garvevik.scary;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this app and is not rebuilt: it shows no ad.
 * The banner's place is hidden, so the screen keeps no empty room for it.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** There is no ad to resume. */
    public static void resume() {
    }
}
