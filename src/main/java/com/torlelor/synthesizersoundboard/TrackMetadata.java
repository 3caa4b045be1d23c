package com.torlelor.synthesizersoundboard;

/**
 * Artist, album and year read from a track's tags.
 */
class TrackMetadata
{
    String artist;
    String album;
    String year;
}
