package com.elvezo.inc.persela;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size itself from its drawable's aspect ratio, optionally capped by a
 * fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustHeight, adjustWidth;
	private final int ratioParentId;

	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // Bit 1 of adjust enables height adjustment and bit 2 enables width
	    // adjustment; a value of 3 enables both.
	    this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000001) == 1;
	    this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000002) == 2;
	    // NO_ID means no ancestor is named, which turns the ancestor cap off below.
	    this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
	    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
	    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
	    
	    a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int padding = getPaddingLeft() + getPaddingRight();
		int vpadding = getPaddingTop() + getPaddingBottom();
		
		// Sizes exclude padding so the ratio math works on content size; padding is added back
		// when specs are built.
		double desiredWidth = (double) widthSpecSize - padding;
		double desiredHeight = (double) heightSpecSize - vpadding;
		
		// With both ratios at 1 the ancestor lookup is skipped even if an id is set.
		if (ratioParentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			View viewParent = (View) getParent();
			double ancestorWidth, ancestorHeight;

			while (viewParent != null) {
				if (viewParent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lParams = viewParent.getLayoutParams();	// May become -2 [wrap_content], -1 [fill_parent], or any other positive value
					if (lParams != null) {
						// A positive layout size is a fixed dimension; wrap_content and
						// match_parent are negative, so the measured size is used instead, which
						// may be zero on the first pass.
						if (lParams.width > 0) {
							ancestorWidth = (double) lParams.width * widthRatio - padding;
						} else {
							ancestorWidth = (double) viewParent.getMeasuredWidth() * widthRatio - padding;
						}
						if (lParams.height > 0) {
							ancestorHeight = (double) lParams.height * heightRatio - vpadding;
						} else {
							ancestorHeight = (double) viewParent.getMeasuredHeight() * heightRatio - vpadding;
						}
						// The ancestor value only shrinks the desired size and is ignored when not
						// positive. Example: spec height 800, ancestor height 1000, ratio 0.5 and
						// padding 0 cap it at 500.
						desiredHeight = ( ancestorHeight > 0 && desiredHeight > ancestorHeight ) ? ancestorHeight : desiredHeight;
						desiredWidth = ( ancestorWidth > 0 && desiredWidth > ancestorWidth ) ? ancestorWidth : desiredWidth;
					}
					break;	// only the nearest ancestor with the given id is used
				}
				// The top view's parent is the window's root, not a View, which ends the search.
				viewParent = viewParent.getParent() instanceof View ? (View) viewParent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustHeight && adjustWidth) {	// both
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				double ratio;
				// Drawables with no intrinsic size report -1 or 0, so they fall through to the
				// default measure, as do two UNSPECIFIED specs, which set no limit at all.
				if (drawableWidth > 0 && drawableHeight > 0 && (widthSpecMode != MeasureSpec.UNSPECIFIED || heightSpecMode != MeasureSpec.UNSPECIFIED)) {
					// The smaller scale keeps the whole drawable inside both limits; an UNSPECIFIED
					// spec is no limit. Example: 200x100 drawable into 400x400 gives min(2,4)=2, so
					// 400x200.
					ratio = Math.min(widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(desiredWidth/drawableWidth),
							heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(desiredHeight/drawableHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ( drawableWidth * ratio + 0.5 ) + padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ( drawableHeight * ratio  + 0.5 ) + vpadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {	// adjust height only (width follows the requested measure spec)
				double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					// Height is width times the drawable's height/width. Example: width 300 and a
					// 200x100 drawable give 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ( desiredWidth * d.getIntrinsicHeight() / drawableWidth + 0.5 ) + vpadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {	// adjust width only (height follows the requested measure spec)
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					// Width is height times the drawable's width/height. Example: height 150 and a
					// 200x100 drawable give 300 plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ( d.getIntrinsicWidth() * desiredHeight / drawableHeight + 0.5 ) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
}
