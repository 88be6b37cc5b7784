package com.brarolin.myapp;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{

	@Override
	public final void a(GlideBuilder builder)
	{
		// PREFER_ARGB_8888 asks for full-colour bitmaps with alpha, at four bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
