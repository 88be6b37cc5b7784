package com.brarolin.myapp;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports the failed track info lookup in a long toast.
 */
final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio568655 activity;
	
	AudioTrackInfoErrorRunnable(Audio568655 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		activity.removeDialog(Audio568655.DIALOG_PROGRESS);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
