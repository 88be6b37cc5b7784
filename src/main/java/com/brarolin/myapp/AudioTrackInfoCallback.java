package com.brarolin.myapp;

/**
 * Fills the activity's track info fields for one item, then shows the track info dialog in
 * place of the progress dialog.
 */
final class AudioTrackInfoCallback implements TrackInfoListener {
	final Audio568655 activity;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio568655 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio568655.DIALOG_PROGRESS);
		activity.showTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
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
		activity.showDialog(Audio568655.DIALOG_TRACK_INFO);
	}
}
