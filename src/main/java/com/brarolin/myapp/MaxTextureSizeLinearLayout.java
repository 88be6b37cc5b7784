package com.brarolin.myapp;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Adaption of {@link android.widget.LinearLayout} that automatically detects maximum texture size
 * and stores result in {@link com.brarolin.myapp.MaxTextureSize#maxWidth} and {@link com.brarolin.myapp.MaxTextureSize#maxHeight}.
 * <p/>
 * Well, it can't actually detect the max texture size since there is no API for checking that,
 * but it can detect the maximum bitmap size.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// ViewGroups skip onDraw by default, and the probe below needs it called.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Only a hardware canvas reports the GPU limit. A software canvas records nothing.
			if (canvas.isHardwareAccelerated())
			{
				MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
				MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is switched off after the first pass, so the probe runs once and is not retried
		// even if nothing was recorded.
		setWillNotDraw(true);
	}

}
