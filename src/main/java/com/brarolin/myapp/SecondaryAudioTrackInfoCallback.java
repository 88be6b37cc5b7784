/*
 * Removes dialog 3, fills the Audio568664 activity's track info fields for one item and opens
 * dialog 2. A null lookup result still opens the dialog, with empty strings rather than nulls for
 * artist, album and year. The trackInfoShoutcast field is always blanked.
 */
package com.brarolin.myapp;

final class SecondaryAudioTrackInfoCallback implements TrackInfoListener {
	final Audio568664 activity;
	final AudioItem item;
	
	SecondaryAudioTrackInfoCallback(Audio568664 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.showTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoOverlayText();
		activity.showingTrackInfo = true;
		activity.freezeScreenRotation();
		activity.showDialog(2);
	}
}
