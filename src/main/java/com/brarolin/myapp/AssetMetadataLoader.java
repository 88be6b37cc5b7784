/*
 * Tag loader for bundled files: each constructor hands one of the two callbacks to the base loader
 * and null for the other, and load passes the asset descriptor straight to readTags.
 */
package com.brarolin.myapp;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Loads the tags of a bundled file. */
public class AssetMetadataLoader extends MetadataLoader.TagsLoader<AssetFileDescriptor>
{
	public AssetMetadataLoader(Listener listener)
	{
		super(listener, null);
	}

	AssetMetadataLoader(OnPropertiesLoaded onPropertiesLoaded)
	{
		super(null, onPropertiesLoaded);
	}

	@Override
	TrackProperties load(AssetFileDescriptor descriptor) throws IOException
	{
		return readTags(descriptor);
	}
}
