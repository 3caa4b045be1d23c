package com.torlelor.synthesizersoundboard;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a sound in the assets on the worker thread, closes it and reports no stream info.
 */
class AssetLoadTask extends MetadataTask<AssetFileDescriptor>
{
    AssetLoadTask(UrlTaskListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params)
    {
        try (InputStream in = params[0].createInputStream()) {
            in.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }
}
