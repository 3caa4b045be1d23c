package com.torlelor.synthesizersoundboard;

/**
 * Told when a metadata task starts (on the main thread, before its work) and what it found.
 */
interface UrlTaskListener
{
    void onTaskStarted();

    void onTrackInfoSet(StreamInfo streamInfo);
}
