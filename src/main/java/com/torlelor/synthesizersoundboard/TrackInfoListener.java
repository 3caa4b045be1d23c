/*
 * Callback that receives a track's artist, album and year tags.
 */
package com.torlelor.synthesizersoundboard;

interface TrackInfoListener
{
    void onTrackMetadata(TrackMetadata metadata);
}
