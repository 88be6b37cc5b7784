/*
 * Glide module that sets the preferred bitmap decode format and registers no extra components.
 */
package com.brarolin.myapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{

	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 stores 4 bytes per pixel with full alpha, twice the memory of RGB_565.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
