/*
 * Runnable for a failed track info lookup on an Audio93780 screen. It holds no state beyond the
 * activity.
 */
package com.garvevik.scary;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
final class Audio93780_TrackInfoFailure implements Runnable {
	Audio93780_TrackInfoFailure(Audio93780 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// removeDialog discards the managed dialog, so it is created anew the next time it is
		// shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio93780 activity;
}
