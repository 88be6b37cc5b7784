/*
 * Sizes an image view from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads which axes to derive, an optional ancestor id and two ratios. onMeasure first
 * shrinks the available content box to a fraction of that ancestor's size. It then scales the
 * drawable into the box and passes exact specs to ImageView's own measurement. Any case it cannot
 * scale falls back to the incoming specs unchanged.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Automatically adjusts the width or height of an ImageView corresponding to
 *  the intrinsic aspect ratio of the Drawable, adjusting the image to fit as
 *  much of the user interface area as possible. */
public class AspectRatioImageView extends ImageView {
	
	private final boolean widthAdjust;
	private final boolean heightAdjust;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustment_type is a bit set: value 1 derives the width and 2 the height. So 3 turns on
		// both, and 0 (the default) leaves measurement to ImageView.
		widthAdjust = ((a.getInt(R.styleable.AspectRatioImageView_adjustment_type,
				0) & 1) == 1);
		heightAdjust = ((a.getInt(R.styleable.AspectRatioImageView_adjustment_type,
				0) & 2) == 2);
		// Holds -1 when unset, which onMeasure treats as having no reference view.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_reference_view_id, -1);
		// Both ratios default to 1.0. If both stay 1.0, the ancestor search is skipped even when
		// an id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_reference_width_ratio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_reference_height_ratio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int paddingX = getPaddingLeft() + getPaddingRight();
    	int paddingY = getPaddingTop() + getPaddingBottom();
    	// The spec sizes minus padding give the content box. The spec mode is not checked, so an
    	// UNSPECIFIED spec contributes whatever size it carries.
    	double initialMaxContentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    	double initialMaxContentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
    	double maxContentWidth = initialMaxContentWidth;
    	double maxContentHeight = initialMaxContentHeight;

    	// limit the content size to a ratio of the reference ancestor's size
    	if (referenceViewId != -1 &&
    			(widthRatio != 1.0 || heightRatio != 1.0)) {
    		View ancestor = (View)getParent();
    		// Walks up to the first ancestor whose id matches and stops there, even if it has no
    		// layout params. With no match, the box stays as it is.
    		while (ancestor != null) {
	    		if (ancestor.getId() == referenceViewId) {
	    			ViewGroup.LayoutParams ancestorLp = ancestor.getLayoutParams();
	    			if (ancestorLp != null) {
	    				// A positive fixed layout size is used directly; MATCH_PARENT,
	    				// WRAP_CONTENT and 0 fall back to the ancestor's last measured size. For
	    				// example, width 800 at ratio 0.5 with 20 px of padding gives 380.
	    				double adjustedReferenceViewWidth = (ancestorLp.width > 0 ?
	    						ancestorLp.width : ancestor.getMeasuredWidth()) * widthRatio - paddingX;
	    				double adjustedReferenceViewHeight = (ancestorLp.height > 0 ?
	    						ancestorLp.height : ancestor.getMeasuredHeight()) * heightRatio - paddingY;
	    				// The limit applies only when it is positive and smaller than the spec's
	    				// box, so it can shrink the box but never grow it. With a 980 px box, the
	    				// 380 limit wins.
	    				maxContentWidth = (adjustedReferenceViewWidth > 0.0 && initialMaxContentWidth > adjustedReferenceViewWidth) ? adjustedReferenceViewWidth : maxContentWidth;
	    				maxContentHeight = (adjustedReferenceViewHeight > 0.0 && initialMaxContentHeight > adjustedReferenceViewHeight) ? adjustedReferenceViewHeight : maxContentHeight;
		    		}
					break;
				}
   			ancestor = (View)ancestor.getParent();
			}
    	}

    	Drawable d = getDrawable();
        if (d != null) {
        	if (widthAdjust && heightAdjust) {
            	// width and height adjustable
            	double imageWidth = d.getIntrinsicWidth(); 
            	double imageHeight = d.getIntrinsicHeight();
            	// Drawables without an intrinsic size report -1, so both sizes must be positive
            	// before scaling.
            	if (imageWidth > 0.0 && imageHeight > 0.0) {
            		// largest multiplier that fits the image along both axes
            		double multiplier = Math.min(Math.abs(maxContentWidth / imageWidth),
            				Math.abs(maxContentHeight / imageHeight));
            		// Adding 0.5 before the int cast rounds to the nearest pixel.
            		int scaledWidth = (int)((imageWidth * multiplier) + 0.5) + paddingX;
            		int scaledHeight = (int)((imageHeight * multiplier) + 0.5) + paddingY;
            		super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
            				MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
        	} else if (widthAdjust) {
                int intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width keeps its incoming spec, and the height follows the content width
                    // through the image ratio. For example, 380 wide with a 200x100 image gives
                    // 190 plus vertical padding.
                    int scaledHeight = (int)((maxContentWidth * d.getIntrinsicHeight() / intrinsicWidth) + 0.5) + paddingY;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        	} else if (heightAdjust) {
                int intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirrors the width case: the width is derived from the content height and the
                    // height spec is kept.
                    int scaledWidth = (int)((maxContentHeight * d.getIntrinsicWidth() / intrinsicHeight) + 0.5) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        	} else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
}
