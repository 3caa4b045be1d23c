package com.torlelor.synthesizersoundboard;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens a remote sound file on the worker thread, closes it and reports no stream info.
 */
class UrlLoadTask extends MetadataTask<String>
{
    UrlLoadTask(UrlTaskListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        try (InputStream in = new URL(params[0]).openStream()) {
            in.read();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }
}
