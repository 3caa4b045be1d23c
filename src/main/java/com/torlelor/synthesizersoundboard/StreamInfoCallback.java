/*
 * Routes the result of a stream info request back to the activity: success opens the track info
 * dialog for the stored item, and some failures keep the error text.
 */
package com.torlelor.synthesizersoundboard;

final class StreamInfoCallback implements StreamInfoRequest.PlaylistLoadListener {

    final Audio299925 activity;
    final AudioItem item;

    StreamInfoCallback(Audio299925 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Audio299925.showTrackInfoDialog(activity, item, info);
	}

	@Override
	public final void onError(String error, int netReqResult) {
		// Only results -1 and -3 store the error; any other result is ignored.
		if (netReqResult == -3 || netReqResult == -1) {
			activity.lastBadHtml = error;
		}
	}
}
