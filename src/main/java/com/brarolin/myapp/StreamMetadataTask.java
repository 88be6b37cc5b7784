/*
 * Passes the status loader's result to an OnMetadataLoaded listener and hands this task along, so
 * one listener can serve several tasks and tell them apart.
 */
package com.brarolin.myapp;

/** Loads a live stream's status, reporting an unreachable or malformed status page as a failure. */
public class StreamMetadataTask extends MetadataLoader.StatusLoader
{
	/**
	 * Unlike StreamMetadataLoader, a failure gets its own callback here instead of empty metadata.
	 */
	public interface OnMetadataLoaded
	{
		void onMetadataLoaded(StreamMetadataTask task, TrackMetadata metadata);

		void onMetadataLoadFailed(StreamMetadataTask task);
	}

	/** Receives a stream's status, and the HTML a server sent in place of a stream. */
	public interface Listener
	{
		void onMetadataLoaded(TrackMetadata trackMetadata);

		/** Signal codes -3 and -1 mean that HTML came back instead of a stream. */
		void onStreamSignal(String htmlContent, int signalCode);
	}

	private final OnMetadataLoaded listener;

	public StreamMetadataTask(OnMetadataLoaded listener)
	{
		this.listener = listener;
	}

	@Override
	void onLoaded(TrackMetadata metadata)
	{
		listener.onMetadataLoaded(this, metadata);
	}

	@Override
	void onFailed()
	{
		listener.onMetadataLoadFailed(this);
	}
}
