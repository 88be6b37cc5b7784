/*
 * Passes its listener straight to AssetMetadataLoader, which does all of the loading and
 * reporting.
 */
package com.brarolin.myapp;

/** Loads the tags of a bundled file, reporting a failure too. */
public class FileMetadataTask extends AssetMetadataLoader
{
	public FileMetadataTask(OnPropertiesLoaded onPropertiesLoaded)
	{
		super(onPropertiesLoaded);
	}
}
