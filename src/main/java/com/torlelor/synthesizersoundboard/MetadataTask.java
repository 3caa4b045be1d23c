package com.torlelor.synthesizersoundboard;

import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and hands it to its listener on the main thread.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamInfo>
{
    final UrlTaskListener listener;

    MetadataTask(UrlTaskListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        listener.onTaskStarted();
    }

    @Override
    protected void onPostExecute(StreamInfo result)
    {
        listener.onTrackInfoSet(result);
    }
}
