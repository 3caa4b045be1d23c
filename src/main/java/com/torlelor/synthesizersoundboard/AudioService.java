/*
 * Runs the playback state machine. onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents into calls on at most one MediaPlayer at a time. Bound clients reach the service through
 * ServiceBinder to set the playlist and read position, duration and state. Each state change goes
 * through setState, which mirrors it into the playlist and broadcasts STATE_CHANGED. A track moves
 * from Stopped through Preparing to Playing and can toggle with Paused. Completion advances the
 * playlist, while errors and the end of the list go through stop(), which also stops the service.
 */
package com.torlelor.synthesizersoundboard;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the playlist the screen hands over, driven by the screen's intents, and
 * reports its state through local broadcasts. A local track comes from the assets at
 * playlist.folder + "/" + uri, a remote one from its URL. Tags read from a prepared track are
 * kept per playlist (id, then item uri) so a reloaded playlist gets them back.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, broadcast and extra is built from these prefixes plus a name such as PLAY. The
     * get...Action methods give callers the exact strings onStartCommand compares against.
     */
    private static final String ACTION = "com.example.synthesizersoundboard.audio.action.";
    private static final String BROADCAST = "com.example.synthesizersoundboard.broadcast.";
    private static final String EXTRA = "com.example.synthesizersoundboard.extra.";

    /**
     * Kept static, so tags outlive a destroyed service. It maps a playlist id to item uri to
     * {artist, album, year}, and only the static synchronized methods touch it, all under the
     * class lock.
     */
    private static final Map<String, Map<String, String[]>> trackInfoCache = new HashMap<>();

    /**
     * Reset on each successful prepare and incremented by fail(), so it counts failures since the
     * last track that prepared.
     */
    public int errorCount;
    private boolean resumePending;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // A pause sent while Preparing is ignored.
            if (this.state == State.Playing) {
                this.player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When the playlist refuses the move, the current track keeps playing.
            if (this.playlist != null && this.playlist.moveToNext(Playlist.MoveType.MANUAL)) {
                prepare();
            }
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null && this.playlist.moveToPrevious()) {
                prepare();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    void setResumePending(boolean resumePending)
    {
        this.resumePending = resumePending;
    }

    String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    String getStopAction()
    {
        return ACTION + "STOP";
    }

    String getNextAction()
    {
        return ACTION + "NEXT";
    }

    String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    Playlist getPlaylist()
    {
        return this.playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlayMode getPlaylistMode()
    {
        return this.playlist != null ? this.playlist.playlistMode : Playlist.PlayMode.SEQUENTIAL;
    }

    String getNowPlayingText()
    {
        return this.currentItem != null ? this.currentItem.title : getString(R.string.no_track);
    }

    /**
     * -1 means no prepared media, that is, Preparing or Stopped.
     */
    int getCurrentPosition()
    {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    void seekTo(int position)
    {
        if (isPrepared()) {
            this.player.seekTo(position);
            // The broadcast goes out as soon as the seek is requested, with the requested
            // position, not after the seek completes.
            this.broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    boolean isPrepared()
    {
        return this.state == State.Playing || this.state == State.Paused;
    }

    boolean isPlaying()
    {
        return this.state == State.Playing;
    }

    boolean isPaused()
    {
        return this.state == State.Paused;
    }

    boolean isStopped()
    {
        return this.state == State.Stopped;
    }

    boolean isStreaming()
    {
        // Counts Preparing too, and covers every non-LOCAL type.
        return this.state != State.Stopped && this.currentItem != null && this.currentItem.isRemote();
    }

    State getState()
    {
        return this.state;
    }

    static synchronized void loadTrackInfoCache(Playlist playlist)
    {
        // Only items whose uri is cached get tags; other items keep their current values.
        Map<String, String[]> cache = trackInfoCache.get(playlist.id);
        if (cache != null) {
            for (AudioItem item : playlist.items) {
                String[] info = cache.get(item.uri);
                if (info != null) {
                    item.artist = info[0];
                    item.album = info[1];
                    item.year = info[2];
                }
            }
        }
    }

    static synchronized void clearTrackInfoCache(Playlist playlist)
    {
        trackInfoCache.remove(playlist.id);
    }

    private static synchronized void putTrackInfo(String playlistId, AudioItem item, String[] info)
    {
        item.artist = info[0];
        item.album = info[1];
        item.year = info[2];
        // The same array is stored under the item's uri, so items with the same uri in one
        // playlist share tags.
        trackInfoCache.computeIfAbsent(playlistId, id -> new HashMap<>()).put(item.uri, info);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        this.errorCount = 0;
        mediaPlayer.start();
        setState(State.Playing);
        // Live streams get no tag reading. The thread takes the playlist and item as they are now,
        // so a later track change cannot send the tags to another item.
        if (!this.currentItem.type.isLiveStream()) {
            final Playlist list = this.playlist;
            final AudioItem item = this.currentItem;
            new Thread(() -> readTrackInfo(list, item)).start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // When the playlist has no next track, playback stops and the service stops itself.
        if (this.playlist != null && this.playlist.moveToNext(Playlist.MoveType.AUTOMATIC)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Plays index, resuming instead when paused on that very track. */
    private void play(int index)
    {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            // Example: with TRACK_INDEX missing (-1) and current index 3, track 3 plays; with
            // current index -1 it becomes 0.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        // Resuming reuses the already prepared player instead of preparing again.
        if (this.state == State.Paused && AudioItem.isSame(this.playlist.getItem(index), this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            this.player.start();
            setState(State.Playing);
            return;
        }
        this.playlist.setCurrentIndex(index);
        prepare();
    }

    /** Starts preparing the playlist's current item; it starts playing once prepared. */
    private void prepare()
    {
        // The old player is released first, so only one MediaPlayer exists at a time.
        release();
        this.currentItem = this.playlist.getCurrentItem();
        if (this.currentItem == null) {
            stop();
            return;
        }
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (this.currentItem.isLocal()) {
                // The asset descriptor is closed once setDataSource returns; the player keeps its
                // own reference to the file.
                try (AssetFileDescriptor fd = openAsset(this.playlist, this.currentItem)) {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                this.player.setDataSource(this.currentItem.uri);
            }
            // State and track broadcasts go out only after the data source is accepted; a bad
            // asset or URL goes straight to fail().
            setState(State.Preparing);
            this.broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", this.currentItem.title));
            this.broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED")
                    .putExtra(EXTRA + "TRACK_INDEX", this.playlist.getCurrentIndex()));
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private AssetFileDescriptor openAsset(Playlist list, AudioItem item) throws IOException
    {
        // Example: folder "sounds" and uri "kick.wav" open "sounds/kick.wav".
        return getAssets().openFd(list.folder + "/" + item.uri);
    }

    private void readTrackInfo(Playlist list, AudioItem item)
    {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if (item.isLocal()) {
                try (AssetFileDescriptor fd = openAsset(list, item)) {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // Remote tracks are read with an empty header map.
                retriever.setDataSource(item.uri, new HashMap<String, String>());
            }
            // A missing tag falls back to the item's current value, so no field is set to null.
            // The tags are written from this worker thread.
            putTrackInfo(list.id, item, new String[] {
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, item.artist),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, item.album),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, item.year) });
        } catch (IOException | RuntimeException e) {
            // A track without readable tags keeps the values it has.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key, String fallback)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : fallback;
    }

    /** The player is stopped first, so the screen keeps the message its ERROR handler shows. */
    private void fail(String reason)
    {
        // The message is built before stop(), because stop() clears currentItem.
        String message = this.currentItem.title + ": " + reason;
        stop();
        this.errorCount++;
        this.broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop()
    {
        release();
        this.currentItem = null;
        this.resumePending = false;
        setState(State.Stopped);
        // This ends the started state; bound clients keep the service alive until they unbind.
        stopSelf();
    }

    private void release()
    {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(State state)
    {
        this.state = state;
        // With no playlist yet, the state is still stored and broadcast.
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        // PLAYER_TYPE is always 0 in this service.
        this.broadcaster.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }
}
