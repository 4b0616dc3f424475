/*
 * Checks how AspectRatioImageView sizes itself from its fit flags, a width ratio and a named
 * ancestor, measuring views built from Robolectric attribute sets. Every view shows a 200 x 100
 * drawable, so each expected size follows from its 2:1 ratio.
 */
package com.garvevik.scary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String fit, String widthRatio, int parentId) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit)
                .addAttribute(R.attr.aspectWidthRatio, widthRatio)
                .addAttribute(R.attr.aspectParent, "@id/" + activity.getResources().getResourceEntryName(parentId))
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST on both axes lets the view pick any size up to the one offered.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFitFlagsKeepTheDrawablesRatioPlusPadding() {
        AspectRatioImageView view = view("width|height", "1", R.id.recycler);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide at 2:1 gives 150 high.
        assertEquals(150, view.getMeasuredHeight());

        view.setPadding(10, 5, 10, 5);
        measure(view, 300, 300);
        // Padding is taken off first: 300 less 20 leaves 280 for content, which is 140 high at
        // 2:1, and the padding is then added back, giving 300 by 150.
        assertEquals(280 + 20, view.getMeasuredWidth());
        assertEquals(140 + 10, view.getMeasuredHeight());
    }

    @Test
    public void oneFitFlagFollowsTheOtherAxis() {
        AspectRatioImageView byWidth = view("width", "1", R.id.recycler);
        // An exact width of 300 sets the height to 150, and an exact height of 50 below sets the
        // width to 100.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", "1", R.id.recycler);
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, byHeight.getMeasuredWidth());
    }

    /** The view with widthRatio inside a 400 x 1000 ancestor that has the id it names, measured in 300 x 300. */
    private AspectRatioImageView measuredInAncestor(String widthRatio) {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AspectRatioImageView view = view("width|height", widthRatio, R.id.recycler);
        ancestor.addView(view);
        measure(view, 300, 300);
        return view;
    }

    @Test
    public void namedAncestorCapsTheSizeOnlyWhenARatioIsSet() {
        // A ratio of 0.5 of the ancestor's 400 caps the width at 200, and 2:1 brings the height to
        // 100; with a ratio of 1 the view keeps the full 300 offered.
        AspectRatioImageView capped = measuredInAncestor("0.5");
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        assertEquals(300, measuredInAncestor("1").getMeasuredWidth());
    }
}
