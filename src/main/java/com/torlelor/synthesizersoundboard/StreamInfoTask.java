package com.torlelor.synthesizersoundboard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page, http://host:port/7.html of the stream's address, whose
 * body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
class StreamInfoTask extends MetadataTask<String>
{
    StreamInfoTask(UrlTaskListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        try {
            URL stream = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server answers with the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    /**
     * The status in a 7.html page; StreamInfo.empty() when the body is not six numbers and a title.
     */
    static StreamInfo parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
