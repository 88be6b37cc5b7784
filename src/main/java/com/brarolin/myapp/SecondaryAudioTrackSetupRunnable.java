/*
 * Removes dialog 3 and opens dialog 2 on the Audio568664 activity for one item. It shows only the
 * item's title and description, blanks the other track info fields and holds screen rotation
 * fixed.
 */
package com.brarolin.myapp;

final class SecondaryAudioTrackSetupRunnable implements Runnable {
	final Audio568664 activity;
	final AudioItem item;
	
	SecondaryAudioTrackSetupRunnable(Audio568664 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void run() {
		activity.removeDialog(3);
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
		activity.showDialog(2);
	}
}
