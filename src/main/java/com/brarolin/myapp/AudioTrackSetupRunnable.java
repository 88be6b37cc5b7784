/*
 * Swaps the progress dialog for the track info dialog for one item on the Audio568655 activity. It
 * shows the item's title and description, blanks artist, album, year and the trackInfoShoutcast
 * field, and holds screen rotation fixed.
 */
package com.brarolin.myapp;

final class AudioTrackSetupRunnable implements Runnable {
	final Audio568655 activity;
	final AudioItem item;
	
	AudioTrackSetupRunnable(Audio568655 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void run() {
		activity.removeDialog(Audio568655.DIALOG_PROGRESS);
		activity.showTrackInfoRequest();
		activity.freezeScreenRotation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoOverlayText();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio568655.DIALOG_TRACK_INFO);
	}
}
