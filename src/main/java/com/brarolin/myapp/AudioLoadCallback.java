/*
 * Forwards stream metadata for one item to the Audio568655 activity's track info display. It also
 * stores on the activity the HTML content passed with signal codes -3 or -1; other codes are
 * ignored.
 */
package com.brarolin.myapp;

final class AudioLoadCallback implements StreamMetadataTask.Listener {
	final Audio568655 activity;
	final AudioItem item;
	
	AudioLoadCallback(Audio568655 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onStreamSignal(String htmlContent, int signalCode) {
		switch (signalCode) {
			case -3:
			case -1:
				// keep the HTML that was received in place of the stream
				activity.lastBadHtml = htmlContent;
				break;
		}
	}
}
