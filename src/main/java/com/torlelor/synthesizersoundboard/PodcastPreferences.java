package com.torlelor.synthesizersoundboard;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
    // Streaming unless the stored "playback_mode" preference names another mode
    static PlaybackMode getPlaybackMode(Context context)
    {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
