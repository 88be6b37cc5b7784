/*
 * Passes the status loader's result to a listener with one method. A failure arrives as the shared
 * TrackMetadata.empty(), so the listener must compare with that instance by identity to spot it.
 */
package com.brarolin.myapp;

/** Loads a live stream's status; an unreachable or malformed status page gives empty metadata. */
public class StreamMetadataLoader extends MetadataLoader.StatusLoader
{
	public interface Listener
	{
		void onMetadataLoaded(TrackMetadata metadata);
	}

	private final Listener listener;

	public StreamMetadataLoader(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	void onLoaded(TrackMetadata metadata)
	{
		listener.onMetadataLoaded(metadata);
	}

	@Override
	void onFailed()
	{
		listener.onMetadataLoaded(TrackMetadata.empty());
	}
}
