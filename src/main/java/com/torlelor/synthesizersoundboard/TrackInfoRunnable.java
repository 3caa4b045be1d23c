package com.torlelor.synthesizersoundboard;

/**
 * Shows track info built only from the item, with artist, album and year empty. The pending track
 * is reset before the fields are filled.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio299925 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio299925 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
		// REMOVE THE WAIT DIALOG
		activity.removeDialog(Audio299925.DIALOG_GET_METADATA);

		// INITIALIZE ALL THE TRACK INFO
		Audio299925.clearTrackInfo(activity);

		// RESET FOR THE NEXT TRACK INFO REQUEST
		Audio299925.resetPendingTrack(activity);

		// READ THE TRACK TITLE
		activity.trackTitle = item.title;

		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";

		// INITIALIZE SHOUTCAST METADATA
		activity.trackShoutcast = "";

		// READ THE TRACK DESCRIPTION
		activity.trackDescription = item.description;

		// UPDATE THE VIEWS THAT NEED UPDATING
		Audio299925.updateTrackViews(activity);

		// SHOW THE TRACK INFO FOR THE PENDING TRACK
		activity.showingTrackInfo = true;
		activity.showDialog(Audio299925.DIALOG_TRACK_INFO);
	}
}
