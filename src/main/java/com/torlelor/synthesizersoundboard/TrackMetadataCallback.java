package com.torlelor.synthesizersoundboard;

/**
 * Fills the activity's track fields from fetched metadata, then shows the track info dialog.
 */
final class TrackMetadataCallback implements TrackInfoListener {

    final Audio299925 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio299925 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// REMOVE THE WAIT DIALOG
		activity.removeDialog(Audio299925.DIALOG_GET_METADATA);

		// INITIALIZE ALL THE TRACK INFO
		Audio299925.clearTrackInfo(activity);

		// READ THE TRACK TITLE
		activity.trackTitle = item.title;

		// Null metadata sets artist, album and year to empty strings, so no values from an earlier
		// track remain.
		if (metadata != null) {
			// READ THE ARTIST
			activity.trackArtist = metadata.artist;
			// READ THE ALBUM
			activity.trackAlbum = metadata.album;
			// READ THE YEAR
			activity.trackYear = metadata.year;
	    } else {
	    	activity.trackArtist = "";
	    	activity.trackAlbum = "";
	    	activity.trackYear = "";
	    }

		// INITIALIZE SHOUTCAST METADATA
		activity.trackShoutcast = "";

		// READ THE TRACK DESCRIPTION
		activity.trackDescription = item.description;

		// UPDATE THE VIEWS THAT NEED UPDATING
		Audio299925.updateTrackViews(activity);

		// SHOW THE TRACK INFO FOR THE PENDING TRACK
		activity.showingTrackInfo = true;

		// RESET FOR THE NEXT TRACK INFO REQUEST
		Audio299925.resetPendingTrack(activity);

		// Fields and views are updated before the dialog is shown, so the dialog reads the new
		// track.
		activity.showDialog(Audio299925.DIALOG_TRACK_INFO);
	}
}
