/*
 * A tag loader keyed by a url string. The public constructor sets a Listener, the package-private
 * one sets an OnPropertiesLoaded callback, and load reads the tags through readTags.
 */
package com.brarolin.myapp;

import java.io.IOException;

/** Loads the tags of a remote file. */
public class UrlMetadataLoader extends MetadataLoader.TagsLoader<String>
{
	public UrlMetadataLoader(Listener listener)
	{
		super(listener, null);
	}

	UrlMetadataLoader(OnPropertiesLoaded onPropertiesLoaded)
	{
		super(null, onPropertiesLoaded);
	}

	@Override
	TrackProperties load(String url) throws IOException
	{
		return readTags(url);
	}
}
