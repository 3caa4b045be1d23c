/*
 * Drives playback end to end through the activity and the audio service that AppHost supplies. The
 * first two tests work through the screen by tapping rows, buttons and menu items, or by using a
 * launch intent. The other tests send start commands straight to the service. The helpers send an
 * intent, advance the main looper clock by some milliseconds, or click a view, and each then calls
 * host.pump() before the asserts read the service's state, current index and now-playing text.
 * Every playlist built by playlist() uses the same folder id, and the tag cache test depends on
 * that when it loads cached tags into a fresh playlist.
 */
package com.torlelor.synthesizersoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The h1000dp qualifier makes the screen tall, so the RecyclerView has child views for the rows
 * that the tests pick by position with getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackTest
{
    /**
     * It starts with "http", so playlist() types it "remote". The media info provider and the
     * metadata shadow are both keyed on this exact string.
     */
    private static final String REMOTE = "http://127.0.0.1:9/remote.mp3";

    private final AppHost host = new AppHost();
    /**
     * This is the service instance that the activity's controls drive, since the asserts after
     * each click read their results from it.
     */
    private final AudioService service = host.service(AudioService.class);

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() throws Exception
    {
        ActivityController<Audio299925> controller = host.launch();
        Audio299925 activity = controller.get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio299925_track_titles);

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.pump();
        assertPlaying(activity, titles[1]);
        // The seek bar range is checked once a track has started, not at launch.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

        click(activity, R.id.next);
        assertPlaying(activity, titles[2]);

        // With repeat set to all, Next from titles[2] still reaches titles[3], and that track
        // finishing wraps to index 0, so index 3 is the last resource track.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        click(activity, R.id.next);
        assertPlaying(activity, titles[3]);
        // play(1000) lets the current track run to its end, which is what triggers the automatic
        // advance.
        play(1000);
        assertPlaying(activity, titles[0]);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        play(300);
        click(activity, R.id.pause);
        // The track is paused after 300 ms of playing. Resuming must continue from at least that
        // position rather than start over.
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 300);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertPlaying(activity, titles[0]);
        assertTrue(service.getCurrentPosition() >= paused);

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Shuffle is chosen before the recreate, and a fresh menu is inflated and prepared on the
        // new activity, so the checked item must come from state that outlives the old activity.
        controller.recreate();
        host.pump();
        activity = controller.get();
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylistMode());
    }

    @Test
    public void anAutoplayTrackStartsOnceAndKeepsPlayingThroughARotation()
    {
        // This is the package's own launcher intent, to which the "AutoPlayTrack" extra with index
        // 2 is added.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio299925> controller =
                Robolectric.buildActivity(Audio299925.class, launcher.putExtra("AutoPlayTrack", 2)).setup();
        host.pump();
        assertTrack(2);

        play(300);
        // After 300 ms of play and a recreate that keeps the same launch intent, a position of 300
        // or more shows the extra did not start track 2 a second time.
        controller.recreate();
        host.pump();
        assertTrack(2);
        assertTrue(service.getCurrentPosition() >= 300);
    }

    @Test
    public void aFinishedTrackAdvancesByThePlaylistModes()
    {
        // Three local files, and each file name also serves as the track's title and description.
        Playlist playlist = playlist("bass.wav", "lead.wav", "pad.wav");
        service.setPlaylist(playlist);

        // Repeat OFF: on to the next track, and stop after the last
        send(service.getPlayAction(), 1);
        // Playing from index 1, the first finish moves to 2. The second finish, at the end of the
        // list with repeat off, stops.
        play(1000);
        assertTrack(2);
        play(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
        // After stopping at the end, the index stays on the last track while the current item is
        // null.
        assertNull(service.getCurrentItem());

        // ONE_TRACK plays the same track again from its start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        play(1000);
        assertTrack(0);
        // A position under 100 ms right after a 1000 ms finish shows the same track restarted from
        // its start.
        assertTrue(service.getCurrentPosition() < 100);

        // ALL_TRACKS wraps from the last to the first; Next and Previous move by hand
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        play(1000);
        assertTrack(0);
        // Next and Previous are sent with index -1 and still move one track relative to the
        // current one: 0 to 1, then back to 0.
        send(service.getNextAction(), -1);
        assertTrack(1);
        send(service.getPreviousAction(), -1);
        assertTrack(0);

        // SHUFFLE follows the order list, and stops at its end with repeat OFF
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlayMode.SHUFFLE;
        // The order is 2, 0, 1. Starting on track 2, the finishes go to 0 and then to 1, and the
        // finish of 1, at the end of the order, stops with repeat off.
        playlist.orderList = new ArrayList<>(Arrays.asList(2, 0, 1));
        send(service.getPlayAction(), 2);
        play(1000);
        assertTrack(0);
        play(1000);
        assertTrack(1);
        play(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aTrackThatFailsBroadcastsAnErrorAndCountsIt()
    {
        // Collects the message extra of each error broadcast, one entry per failure.
        List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra("com.example.synthesizersoundboard.extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.example.synthesizersoundboard.broadcast.ERROR"));
        // The shadow MediaInfo takes a duration of 1000 ms and no prepare delay, and an error is
        // scheduled halfway through, at 500 ms.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Sources are compared as DataSource values. Only REMOTE gets the failing info, and every
        // other source plays as a clean 1000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(REMOTE))
                ? failing : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The three tracks are a remote stream that fails mid-play, a local name absent from the
        // assets, and an asset that plays.
        service.setPlaylist(playlist(REMOTE, "missing.wav", "bass.wav"));

        // The player fails while streaming
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        play(500);
        assertEquals(AudioService.State.Stopped, service.getState());
        // errorCount counts failures in a row, so one failure gives 1, and each failure sends
        // exactly one broadcast.
        assertEquals(1, service.errorCount);
        assertEquals(1, errors.size());

        // The sound is not in the assets: a second failure in a row
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, service.errorCount);
        // The message of a missing-asset failure names the file.
        assertTrue(errors.get(1), errors.get(1).contains("missing.wav"));

        // A track that plays ends the row
        send(service.getPlayAction(), 2);
        assertTrack(2);
        // A track that starts playing resets the run of failures to 0.
        assertEquals(0, service.errorCount);
    }

    @Test
    public void tagsReadWhenATrackIsPreparedAreCachedPerPlaylist() throws Exception
    {
        // These tags are served for REMOTE by the shadow retriever when the service reads the
        // track's metadata.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Moog");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");
        Playlist playlist = playlist(REMOTE);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The tags show up on the playlist item some time after play starts, so the test pumps
        // until the year appears instead of asserting right away.
        host.pumpUntil(() -> "1971".equals(playlist.getItem(0).year));
        assertEquals("Moog", playlist.getItem(0).artist);

        Playlist loaded = playlist(REMOTE);
        // The new playlist has the same folder id, so loading fills its item from what the first
        // playlist cached. The album was never tagged and stays "".
        AudioService.loadTrackInfoCache(loaded);
        assertEquals("Moog", loaded.getItem(0).artist);
        assertEquals("1971", loaded.getItem(0).year);
        assertEquals("", loaded.getItem(0).album);

        // Clearing by this playlist removes the cached tags, so the next fresh playlist keeps an
        // empty artist.
        AudioService.clearTrackInfoCache(loaded);
        Playlist again = playlist(REMOTE);
        AudioService.loadTrackInfoCache(again);
        assertEquals("", again.getItem(0).artist);
    }

    private static Playlist playlist(String... files)
    {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Files starting with "http" get type "remote", and all others get "local".
            types[i] = files[i].startsWith("http") ? "remote" : "local";
        }
        // The folder id is the same as the screen's resource playlist, and every playlist built
        // here shares it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio299925/playlist_0", "Test");
        expander.setTracks(files, files, files, types);
        return expander.build();
    }

    private void send(String action, int index)
    {
        // The intent carries the track index under the service's extra key, with flags 0 and start
        // id 1.
        service.onStartCommand(new Intent(action).putExtra("com.example.synthesizersoundboard.extra.TRACK_INDEX", index), 0, 1);
        host.pump();
    }

    private void play(long millis)
    {
        // idleFor moves the main looper's clock forward by millis and runs the work that falls
        // due, which is how a track "plays" for that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void click(Audio299925 activity, int id)
    {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void assertTrack(int index)
    {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        // The now-playing text must be the title of the item at the expected index.
        assertEquals(service.getPlaylist().getItem(index).title, service.getNowPlayingText());
    }

    private void assertPlaying(Audio299925 activity, String title)
    {
        // While playing, the pause button shows and the play button is gone.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }
}
