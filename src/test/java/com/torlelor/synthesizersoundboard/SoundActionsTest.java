/*
 * Exercises the row long-press menu: setting a sound as ringtone, notification or alarm, showing
 * track info, and sharing. It also tests StreamInfoTask's parsing of a stream's status page.
 * longPress finds a menu entry by its string and clicks it, and trackInfoOf waits until
 * activity.metadataTask is null before taking the dialog. Sound copies go through
 * MediaStoreStandIn, registered under the "media" authority, and assertDefaultSound follows the
 * system default URI back to the inserted row and the copied file. Tests change the first row's
 * AudioItem through the adapter to turn it into a live stream or a missing file, and they set the
 * settings and permission state through shadows.
 */
package com.torlelor.synthesizersoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SoundActionsTest
{
    private AppHost host;
    private Audio299925 activity;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        // Each test starts from a freshly launched screen.
        activity = host.<Audio299925>launch().get();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundToACopyOfTheSound() throws Exception
    {
        // Registered under the "media" authority, so MediaStore inserts made while setting a sound
        // land in this provider.
        MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These are the first row's asset bytes, which every copied sound file must match.
        byte[] sound = activity.getAssets().open("Audio299925/playlist_0/bass.wav").readAllBytes();

        // Changing system settings is denied at first, so choosing ringtone must first ask the
        // user.
        writeSettings(AppOpsManager.MODE_ERRORED);
        longPressFirstSound(R.string.audio_context_menu_ringtone);
        // The user lets the app change system settings, then allows storage
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Accepting the dialog opens the system screen for this package's write-settings access.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // Access is granted before the result returns, so the flow moves on to asking for storage
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        // The ringtone default must point at a row flagged as ringtone, whose file is in the
        // Ringtones folder and holds the asset's bytes.
        assertDefaultSound(media, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, sound);

        // Once allowed, the other two are set straight away
        longPressFirstSound(R.string.audio_context_menu_notification_sound);
        // Both permissions are already in place, so no dialog or request comes before the copy.
        host.pump();
        assertDefaultSound(media, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, sound);
        longPressFirstSound(R.string.audio_context_menu_alarm_sound);
        host.pump();
        assertDefaultSound(media, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, sound);
    }

    @Test
    public void trackInfoShowsTheSoundsTitleAndDescription() throws Exception
    {
        AlertDialog first = trackInfoOf(1);
        assertEquals("Bright Lead", text(first, R.id.title_text));
        // The first info dialog is dismissed with its positive button before the next row's info
        // is requested.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second row's info replaces the first's in the kept dialog
        AlertDialog dialog = trackInfoOfFirstSound();
        assertEquals("Deep Bass", text(dialog, R.id.title_text));
        assertEquals("A low sine tone at 110 Hz", text(dialog, R.id.description_text));
        // For a sound that is not a live stream, the stream status text is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatusPage() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // For this stream URI, the status page is fetched at /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            // These are the fields in the order StreamInfoTask parses them: current listeners 12,
            // server status 1, peak 40, max 100, unique 7, bitrate 128, then the song text.
            byte[] page = "<html><body>12,1,40,100,7,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            firstSound().type = AudioItem.Type.LIVE_STREAM;
            // The port comes from the running server, so the status request reaches this test's
            // handler.
            firstSound().uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            AlertDialog dialog = trackInfoOfFirstSound();
            String nl = System.lineSeparator();
            // The song from the status page is appended to the track title after a blank line.
            assertEquals("Deep Bass" + nl + nl + "Artist - Song, Live", text(dialog, R.id.title_text));
            // Status 1 is shown as online, and the unique count is shown in parentheses after the
            // current count.
            assertEquals("Server is online" + nl + "Listeners: 12 (7 unique)" + nl + "Peak listeners: 40" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shareSendsTheListeningToTextNamingTheTrack() throws Exception
    {
        longPressFirstSound(R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text names the row's title.
        assertEquals("Listening to Deep Bass", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusPagesThatAreShortMalformedOrUnreadableGiveNoInfo() throws Exception
    {
        // The body text is trimmed, and the first six comma-separated fields are read as integers.
        // Everything after them, commas included, is the song title, which gives "A, B,C".
        StreamInfo info = StreamInfoTask.parse("<html><body> 3,0,9,50,2,64,A, B,C </body></html>");
        assertEquals("A, B,C", info.getSongTitle());
        assertArrayEquals(new int[] {3, 0, 9, 50, 2, 64}, new int[] {info.currentListeners, info.serverStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        // These pages hold no body text, only six fields with no song, a field that is not a
        // number, and a page with no body.
        for (String page : new String[] {"", "<html><body>3,0,9,50,2,64</body></html>", "3,0,9,50,two,64,Song",
                "<html><head><title>404 Not Found</title></head></html>"}) {
            // Each page must give back the very same empty instance, and the page is used as the
            // failure message.
            assertSame(page, StreamInfo.empty(), StreamInfoTask.parse(page));
        }
        int closedPort;
        // The socket binds a free port and closes at once, so nothing listens there when the task
        // connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertSame(StreamInfo.empty(), new StreamInfoTask(null).doInBackground("http://127.0.0.1:" + closedPort + "/"));
    }

    @Test
    public void refusesLiveStreamsAndMissingStorageAndReportsASoundThatCannotBeCopied() throws Exception
    {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With removed storage, setting a notification sound stops with a toast and no copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPressFirstSound(R.string.audio_context_menu_notification_sound);
        assertEquals("No storage to save the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        firstSound().type = AudioItem.Type.LIVE_STREAM;
        longPressFirstSound(R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast, and no alarm default is written.
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.BROADCAST_ERROR));
        firstSound().type = AudioItem.Type.LOCAL;
        // The asset is missing, so copying fails, a single error broadcast is sent, and the alarm
        // default stays unset.
        firstSound().uri = "missing.wav";
        longPressFirstSound(R.string.audio_context_menu_alarm_sound);
        host.pump();
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    private void longPressFirstSound(int choice)
    {
        longPress(0, choice);
    }

    private void longPress(int row, int choice)
    {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // A long click opens the context menu as the latest alert dialog, and its list is searched
        // for the entry whose text equals the chosen string.
        rows.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (activity.getString(choice).equals(list.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry's text matches the chosen string.
        throw new AssertionError("no menu item " + activity.getString(choice));
    }

    private AlertDialog trackInfoOfFirstSound() throws Exception
    {
        return trackInfoOf(0);
    }

    private AlertDialog trackInfoOf(int row) throws Exception
    {
        longPress(row, R.string.audio_context_menu_track_info);
        // Track info is filled in by a background task. The dialog is read only after
        // activity.metadataTask returns to null.
        host.pumpUntil(() -> activity.metadataTask == null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AudioItem firstSound()
    {
        // This returns the adapter's own item, so changing its type or URI changes what later menu
        // actions act on.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    private void writeSettings(int mode)
    {
        // The write-settings app op is set for this app's uid and package, and this decides
        // whether choosing a sound asks for settings access.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    private static String text(AlertDialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertDefaultSound(MediaStoreStandIn media, int type, String kind, String folder,
            byte[] sound) throws Exception
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(media.getContext(), type);
        // insert returns the list size after adding as the row id, so id 1 is list index 0.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertTrue(kind, row.getAsBoolean(kind));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit in the folder for its kind, such as Ringtones.
        assertEquals(folder, copy.getParentFile().getName());
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
    }

    /** The device's MediaStore: keeps the rows added to it. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Holds each inserted value set in insertion order, with no other bookkeeping.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The new id is the new row count, so ids start at 1 and rise by one per insert.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Nothing is ever removed, so inserted rows keep their positions.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
