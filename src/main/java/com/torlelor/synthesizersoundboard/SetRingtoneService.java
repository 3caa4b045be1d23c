/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras and joins them into an asset path. It streams that asset into the public
 * folder getDirectoryName picks, replaces any MediaStore row for the copied file, and points the
 * system default at the new row. A single local broadcast ends each call, whether the steps
 * succeed or throw an IOException or RuntimeException.
 */
package com.torlelor.synthesizersoundboard;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a sound from the assets into the shared Ringtones, Notifications or Alarms folder,
 * registers it in MediaStore as that kind of sound and makes it the default of that type.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Keys for the parcelable AudioItem, the optional asset subfolder and the optional
     * RingtoneManager type; senders must use these exact strings.
     */
    static final String EXTRA_AUDIO_ITEM = "com.example.synthesizersoundboard.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.synthesizersoundboard.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.synthesizersoundboard.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast actions, one per handled intent; neither carries extras.
     */
    static final String BROADCAST_RINGTONE_SET = "com.example.synthesizersoundboard.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.example.synthesizersoundboard.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        // The name labels the IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Starts as the error action and changes only after insert returns a row, so any caught
        // exception or a null insert result reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            // A missing item makes the later audioItem.uri access throw NullPointerException,
            // which the RuntimeException catch turns into an ERROR broadcast.
            AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra, the sound becomes the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Example: folder "sounds" and uri "pads/warm.mp3" open asset "sounds/pads/warm.mp3";
            // a null or empty folder uses the uri as it stands.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri;

            // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream
            // below throws and the ERROR path is taken.
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            directory.mkdirs();
            // Only the last path segment names the copy, so "pads/warm.mp3" is written as warm.mp3
            // and overwrites an earlier file of that name.
            File file = new File(directory, new File(audioItem.uri).getName());
            // try-with-resources closes both streams before MediaStore is told about the file, and
            // also when the copy fails midway.
            try (InputStream in = getAssets().open(asset); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // The type is guessed from the extension alone; an unknown extension yields null,
            // which is stored as the column value.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one flag is true for the three known types, matching getDirectoryName's
            // folder; any other type sets none but still writes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // An earlier copy of the same file is registered anew, not twice
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            // insert can return null without throwing; the default is then left unchanged and
            // ERROR is sent.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Outside the try, so a result goes out after success as well as after a caught failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Any value other than notification or alarm, including TYPE_RINGTONE, falls back to the
     * Ringtones folder.
     */
    private static String getDirectoryName(int type)
    {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }
}
