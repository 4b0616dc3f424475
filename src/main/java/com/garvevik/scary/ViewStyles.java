package com.garvevik.scary;

/**
 * The styleables of the app's custom views.
 */
public final class ViewStyles {
    private ViewStyles() {
    }

    public static final class Styleables {
        private Styleables() {
        }

        /** Index 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
