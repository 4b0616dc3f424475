package com.garvevik.scary;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
final class Audio93780$18 implements Runnable {
	Audio93780$18(Audio93780 this$0) {
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio93780 this$0;
}
