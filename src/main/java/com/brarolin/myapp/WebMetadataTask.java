/*
 * Only passes an OnPropertiesLoaded callback to UrlMetadataLoader's package-private constructor,
 * so it loads tags the same way.
 */
package com.brarolin.myapp;

/** Loads the tags of a remote file, reporting a failure too. */
public class WebMetadataTask extends UrlMetadataLoader
{
	public WebMetadataTask(OnPropertiesLoaded onPropertiesLoaded)
	{
		super(onPropertiesLoaded);
	}
}
