/*
 * Removes dialog 3 from the Audio568664 activity and reports the failed track info lookup in a
 * long toast.
 */
package com.brarolin.myapp;

import android.widget.Toast;

final class SecondaryAudioTrackInfoErrorRunnable implements Runnable {
	final Audio568664 activity;
	
	SecondaryAudioTrackInfoErrorRunnable(Audio568664 activity) {
		this.activity = activity;
	}
	
	public final void run() {
		activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
