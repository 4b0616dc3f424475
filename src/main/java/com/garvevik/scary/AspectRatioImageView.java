/*
 * An ImageView that resizes itself during measurement so its drawable keeps its own aspect ratio.
 * The constructor reads a fit bit mask, an optional ancestor view id and two ratios. onMeasure
 * first caps the space it was offered at a fraction of that ancestor's size. It then derives an
 * exact width, height or both from the drawable's intrinsic size and passes them to ImageView's
 * own measurement.
 */
package com.garvevik.scary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectFit is a bit mask: 1 sets fitWidth, 2 sets fitHeight and 3 sets both, so a value
		// of 0 leaves measurement to ImageView.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		// NO_ID means no ancestor is named, and onMeasure then skips the ancestor search.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingHoriz = getPaddingLeft()+getPaddingRight();
		int paddingVert = getPaddingTop()+getPaddingBottom();
		double fullWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double fullHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
		
		// The ancestor cap needs both a named ancestor and at least one ratio other than 1; with
		// both ratios at 1 the tree walk is skipped.
		if(parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)getParent(); 
			while(parent != null) {
				if(parent.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if(lp != null) {
						// A positive layout width is a fixed size and wins; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the width measured in an
						// earlier pass. Example: lp.width 400, widthRatio 0.5 and padding 20 give
						// maxWidth 180.
						double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						double maxWidth = parentWidth*widthRatio - paddingHoriz;
						double maxHeight = lp.height > 0 
								? lp.height*heightRatio - paddingVert 
									: parent.getMeasuredHeight()*heightRatio - paddingVert;
						// Caps only ever shrink the offered size, and a non-positive cap, such as
						// from an ancestor not yet measured, is ignored.
						if(maxWidth > 0 && fullWidth > maxWidth)
							fullWidth = maxWidth;
						if(maxHeight > 0 && fullHeight > maxHeight)
							fullHeight = maxHeight;
					}
					// The walk stops at the first ancestor with a matching id, even when that
					// ancestor has no layout params.
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null)
		{
			if(fitWidth && fitHeight)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// A drawable that reports no intrinsic size (-1) gets default measurement.
				if(intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// The smaller scale makes the image fit both sides, and abs keeps it
					// non-negative when padding exceeds the spec size. Example: 300x300 available
					// and a 200x100 drawable give scales 1.5 and 3, so the view is 300x150 plus
					// padding.
					double scaleX = Math.abs(fullWidth / intrinsicWidth);
					double scaleY = Math.abs(fullHeight / intrinsicHeight);
					double scale = Math.min(scaleX, scaleY);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int finalWidth = (int)(scale*intrinsicWidth + 0.5) + paddingHoriz;
					int finalHeight = (int)(scale*intrinsicHeight + 0.5) + paddingVert;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(fitWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if(intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// The height follows the offered width, and the width spec is passed through
					// unchanged. Example: fullWidth 300 and a 200x100 drawable give 150 plus the
					// vertical padding.
					int finalHeight = (int)(fullWidth*intrinsicHeight/intrinsicWidth + 0.5) + paddingVert;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(fitHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if(intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the fitWidth case, so the width follows the offered height and
					// the height spec is kept.
					int finalWidth = (int)(fullHeight*intrinsicWidth/intrinsicHeight + 0.5) + paddingHoriz;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), 
							heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
