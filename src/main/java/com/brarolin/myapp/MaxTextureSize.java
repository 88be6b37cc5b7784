/*
 * Plain static fields that are written and read directly, with no locking.
 */
package com.brarolin.myapp;

/**
 * The largest bitmap size the GPU accepts, recorded by {@link MaxTextureSizeLinearLayout}; zero
 * until a hardware canvas has been drawn.
 */
public class MaxTextureSize
{
	public static int maxWidth;
	public static int maxHeight;
}
