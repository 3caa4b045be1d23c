package com.torlelor.synthesizersoundboard;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast in place of the track info dialog.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio299925 activity;

    UnableToGetTrackInfoRunnable(Audio299925 activity) {
        this.activity = activity;
    }

	@Override
	public final void run() {
		// REMOVE THE WAIT DIALOG
		activity.removeDialog(Audio299925.DIALOG_GET_METADATA);

		// TELL THE USER THERE'S NO TRACK INFO AVAILABLE
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
