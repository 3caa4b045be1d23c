package com.torlelor.synthesizersoundboard;

/**
 * Whether remote audio is streamed or downloaded before it plays.
 */
enum PlaybackMode
{
    STREAM, DOWNLOAD
}
