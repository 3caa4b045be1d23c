/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService tracking downloads and cache state. onCreate either builds the playlist from
 * resource arrays or asks Audio299925_PlaylistManager to load or expand it. The results return as
 * local broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the
 * service through syncServicePlaylist. onStart binds both services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so receivers, the seek bar and the
 * bound flags are live only between those calls. Long-press rows can set system sounds through
 * SetRingtoneService after storage and write-settings permission steps, or fetch track details
 * into a dialog through background tasks.
 */
package com.torlelor.synthesizersoundboard;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the playback buttons, and the row-click and context-menu
 * listener for PlaylistAdapter. The adapter reports rows by position, and that position is used
 * directly as the playlist index.
 */
public class Audio299925
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    	   PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

	private static boolean debugLogging = true;
	/**
	 * A single checker is shared by every instance; isParentReachable asks it about the "material"
	 * parent key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Folder path given to every PlaylistExpander this screen builds, both the direct build in
	 * onCreate and the expand request.
	 */
	private static final String PLAYLIST_DIR = "Audio299925/playlist_0";
	/**
	 * File name the playlist manager uses for load, save and expand-with-save requests, and for
	 * the load intent handed to AudioService on download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio299925_playlist.json";
	/**
	 * Shared cache index file that the cache service is switched to whenever this screen connects
	 * to it.
	 */
	private static final String CACHE_INFO_FILENAME = "audio_cache.dat";
	/**
	 * This screen's own cache file; on connect it is merged into the shared file when the service
	 * has no copy of it.
	 */
	private static final String ACTIVITY_CACHE_FILENAME = "Audio299925_cache.dat";
	/**
	 * One day: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the maximum playlist age passed
	 * with ordinary load requests.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * The playlist shown in the list. It is replaced as a whole when the manager broadcasts a
	 * loaded or expanded playlist, or when the service turns out to hold the same playlist, so
	 * other code must not keep an old reference. It can be null until one of those happens.
	 */
	private Playlist playlist;

	/**
	 * Primary color from the toolbar swatch, painted behind the music controls.
	 */
	private int toolbarColor;
	
	/*==============================================================================================
	 * MANAGING THE VIEW
	==============================================================================================*/
	
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; playTrackAt binds again
	 * when it is false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;	// true when Service binding is in progress
	/**
	 * Set from the binder on connect. Callers null-check it, but neither onServiceDisconnected nor
	 * onStop clears it.
	 */
	private AudioCacheService cacheService;
	/**
	 * Takes the return value of bindService in onStart, so it is true as soon as binding was
	 * requested and onStop unbinds even if the connection never arrived.
	 */
	private boolean cacheServiceBound;
	private CacheLoadTask pendingLoadTask;

	/**
	 * Obtained in onCreate, before onStart registers the receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters and nulls it, so an onStart without an
	 * onStop in between cannot register it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started on every cache-service connection and cancelled in onStop.
	 */
	private CacheStateUpdateTask cacheUpdateTask;

	/**
	 * When set, track 0 starts as soon as both the playlist and the service are available;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
	 * refreshPlaylistAdapter or onServiceConnected uses it once, whichever finds both playlist and
	 * service ready first, and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Position of this class in the activity_000_classes array, or -1 when no entry matches. It
	 * selects the screen title used in share texts.
	 */
	int activityIndex = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;

	/**
	 * Streaming or download mode, read again on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Overwritten by applyColors from the toolbar theme or the swatch accent color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * Visibility the current-time view takes on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Looked up lazily here and in updatePlayPauseButtons; either may be null if the layout lacks
	 * the button.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags gate which long-press entries buildContextMenu adds and whether
	 * onContextItemSelected acts on them; shareMenuEnabled also decides whether the toolbar share
	 * action exists.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this screen and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

	@Override
    public String[] getParentClassNamesArray() {
        // Class names relative to the package; onCreate also scans this array to find
        // activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio299925_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*==============================================================================================
	 * MANAGING THE HOST ACTIVITY
	==============================================================================================*/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs setContentView, so every findViewById below reads the audio_main
		// layout.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio299925_activity_title);
		
		// With View.NO_ID the inflated root keeps the id from its own layout rather than one
		// assigned by the stub.
		ViewStub viewStub = findViewById(R.id.music_controls);
		// Once inflated, the stub is replaced in the hierarchy, so the lookup finds it only before
		// inflation; if inflation yields nothing the placeholder is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Set up play/pause button listeners
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Set up onClickListeners for playback control buttons.
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
        // The recycler view is required: other code calls playlistView.getAdapter without a null
        // check. With a fixed size, adapter changes do not make the RecyclerView resize itself.
        playlistView = findViewById(R.id.recycler);
       	playlistView.setHasFixedSize(true);
       	layoutManager = new LinearLayoutManager(this);
       	playlistView.setLayoutManager(layoutManager);

		// Each new instance starts at -1, so the lookup runs on every onCreate. For example, with
		// package "com.example.app" and an array entry "Audio299925", the comparison is against
		// "com.example.app.Audio299925".
		if (activityIndex == -1) {
		// Determine which activity this is
	        String[] activityClassNamesArray = getResources().getStringArray(
	  	  		  R.array.activity_000_classes);
			String thisClassName = this.getClass().getName();
	        String packageName = getPackageName();	// e.g.: "com.example.app"
	        String packagePrefix = packageName + ".";
	        int thisIndex = -1;
	        
			for (int i = 0, len = activityClassNamesArray.length; i < len; i++) {
	        	if (thisClassName.equals(packagePrefix + activityClassNamesArray[i])) {
	        		thisIndex = i;
	        		break;
	        	}
	        }
	        activityIndex = thisIndex;
		}
        
		// Becomes true when a track-info fetch was still pending at save time; together with
		// showingTrackInfo it forces a maximum age of 0 for the load request below.
		boolean hasTrackInfo = false;
		
		// Restores the dialog, title and refresh-menu state written by onSaveInstanceState; every
		// key read here must match the one written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingTrackItem =
				savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				hasTrackInfo = true;
			}

			// Get track info text
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// These string literals must match the keys written in onSaveInstanceState.
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		
		// A recreated screen keeps its intent: its autoplay track was already started.
		Intent intent = getIntent();
		// Reading the autoplay track only on a fresh start keeps a rotation from restarting the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// While the manager is loading or expanding, no new request is sent; its broadcast will
		// deliver the playlist to PlaylistManagerReceiver.
		boolean plmBusy = Audio299925_PlaylistManager.isLoadingOrExpanding(this);
		if (!plmBusy) {
			playlistExpandable = Playlist.isExpandable(this);
			// An expandable playlist comes from the manager's saved file; needRefreshAction keeps
			// the Refresh item in the options menu.
			if (playlistExpandable) {
   				needRefreshAction = true;
	   			long maxAgeMillisecs = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
	   			if (showingTrackInfo || hasTrackInfo) {
	   				maxAgeMillisecs = 0;
	   			}
   				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				// Playlist is not expandable. Create default playlist from the resource arrays.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = PLAYLIST_DIR;
				playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.DEFAULT;
				
				Resources resources = getResources();
				playlistExpander.setTracks(
						resources.getStringArray(R.array.Audio299925_track_files),
						resources.getStringArray(R.array.Audio299925_track_titles), 
                        resources.getStringArray(R.array.Audio299925_track_descriptions),
                        resources.getStringArray(R.array.Audio299925_track_types));

				playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				playlistExpander.playlistMode = getPlaylistMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				
				playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On recreation the flags restored from the bundle are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio299925_PlaylistManager.isExpanding(this)) {
				// startRefreshAnimation only sets startProgressWhenReady when the menu does not
				// exist yet; onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
    	}

        // -1 tells applyColors to derive the active color from the toolbar theme.
        applyColors(-1);
	}

	/**
	 * Sets activeColor and inactiveColor, then tints every control found. Play, pause, prev, next
	 * and both time texts get the active color; shuffle and repeat get the muted inactive color
	 * until the icon updaters switch them on. When no toolbar theme resolves (resource id 0) and
	 * no color is passed, activeColor keeps its previous value.
	 */
	private void applyColors(int pressedColor) {
		if (pressedColor == -1) {
			// No color given; derive it from the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				activeColor = ThemeUtils.getContrastColor(toolbarColor);
			}			
		} else {
			activeColor = pressedColor;
		}
		
		// With no toolbar theme the inactive color equals the active one, so shuffle and repeat
		// look the same whether on or off.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			inactiveColor = ThemeUtils.getMutedColor(toolbarColor, activeColor);
		}
		{
			// Each block finds its view and skips it if the layout does not contain it.
			ImageView img = findViewById(R.id.play);
			if (img != null) {
				img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView img = findViewById(R.id.pause);
			if (img != null) {
				img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(activeColor);
			}
		}
		{
			TextView textView = findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(activeColor);
			}
		}
		{
			ImageView img = findViewById(R.id.prev);
			if (img != null) {
				img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView img = findViewById(R.id.next);
			if (img != null) {
				img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView img = findViewById(R.id.indicator_shuffle);
			if (img != null) {
				img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView img = findViewById(R.id.indicator_repeat);
			if (img != null) {
				img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView textView = findViewById(R.id.time_total);
			if (textView != null) {
				textView.setTextColor(activeColor);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 as the primary color leaves the controls' background alone. The accent color goes
		// straight to applyColors, so an accent of -1 re-derives the colors from the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
    public void onStart() {
		super.onStart();
		
		// Read on every start, so a preference changed while this screen was stopped takes effect.
		playbackMode = PodcastPreferences.getPlaybackMode(this);	// Streaming vs. download
		
		// serviceBinding blocks a second bindService while the first is still pending; onStop
		// clears both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			// Bind to the music service, creating it if needed
			Intent serviceIntent =
    				new Intent("com.example.synthesizersoundboard.audio.action.START",
    						null, this, AudioService.class);
    		serviceIntent.putExtra("com.example.synthesizersoundboard.extra.PLAYER_TYPE", 0);
    		// BIND_AUTO_CREATE creates the service if needed, and the binding keeps it alive until
    		// onStop unbinds it.
    		this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// cacheServiceBound is set from this return value, not from the connection callback.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	
		if (audioServiceReceiver == null) {
			// The audio-service receiver only acts while the service holds this screen's playlist;
			// see AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.example.synthesizersoundboard.broadcast.STATE_CHANGED");
			filter.addAction("com.example.synthesizersoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.synthesizersoundboard.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.synthesizersoundboard.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.synthesizersoundboard.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.synthesizersoundboard.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.synthesizersoundboard.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Load, save, expand and error results from the playlist manager all arrive through
			// this receiver.
			IntentFilter filter = new IntentFilter("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Redraws the controls from whatever audioService currently holds; onServiceConnected
		// redraws again once the bind completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart; for a fixed playlist the ad refresh
		// is skipped as well.
		if (!playlistExpandable) {
			return;
		}
		AdManager.refresh();

		// EXPANDED asks for a fresh expansion and SAVED asks for a load with the one-day limit;
		// any other status does nothing.
		PlaylistStatus status = Audio299925_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			requestExpandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			requestPlaylistLoad(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onPause() {
		// The first fully visible row is written on every pause, so restoreListPosition brings it
		// back when the adapter is next refreshed.
		super.onPause();

		// Save list position so it can be restored later
		saveListPosition();
		configRetained = false;
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
    	// Loads the ad into the same container onCreate used.
    	AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onStop() {
		// Saves the playlist, cancels background work, then releases the bindings and receivers
		// that onStart set up.
		super.onStop();

		// Save playlist unless the playlist manager is still busy with it
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding, so this request does not overlap
			// one that is writing the file; an expand request from this screen asks the manager to
			// save afterwards.
			if (!Audio299925_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheUpdateTask != null) {
			// Cancelling makes doInBackground leave its item loop at the next isCancelled check
			// and keeps onPostExecute from redrawing.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding, also of a bind still in progress, clears both flags so onStart binds again.
		// audioService keeps its reference.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// No seekbar access until initialized for a playlist
		trackTitleView = null;
		// Cleared so that refreshPlaybackUi and resetSeekBar look the seek bar up again after the
		// next start.
		seekBar = null;
		
		// Also clears startProgressWhenReady, so a menu rebuilt later does not restart the
		// animation.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels a running track-info fetch. pendingTrackItem is cleared here, after
		// onSaveInstanceState has already stored it for a recreated screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// The service reference is dropped only here; onStop unbinds but keeps it.
		audioService = null;
		
    	super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated for a configuration change; onPause resets the
		// flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Constants to store key/value pairs for saveInstanceState
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the parcelable AudioItem whose info was being fetched; onCreate treats its presence as
     * a pending fetch.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when present, so a restored bundle yields null when no fetch was pending.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// value is stored and onCreate's restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Save track info text
		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		// Save booleans saying whether Refresh menu item is present, and whether progress
		// animation should be restarted when the menu item becomes available
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/*==============================================================================================
	 * PLAYLIST MANAGER METHODS
	==============================================================================================*/

	private void requestExpandPlaylist() {
		// Builds a playlist that carries only the path and modes, and publishes it through the
		// manager's static setter so the manager can fill it. It then starts the EXPAND service
		// with the four resource array ids and the file name, asking for a save afterwards. The
		// outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent requestIntent =
			new Intent("com.example.synthesizersoundboard.Audio299925.PlaylistManager.action.EXPAND",
   	    		null,
    			getApplicationContext(), 
    			Audio299925_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = Audio299925.PLAYLIST_DIR;
		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist playlistToExpand = expander.build();

		// Must happen before startService, because the intent carries only resource ids and the
		// file name, not the playlist.
		Audio299925_PlaylistManager.setCurrentPlaylist(playlistToExpand);

		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio299925_track_files);
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio299925_track_titles);
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio299925_track_descriptions);
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio299925_track_types);
		
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		// The application context in the intent keeps the request independent of this screen's
		// lifetime; the refresh animation runs until the expanded or error broadcast stops it.
		startService(requestIntent);
		startRefreshAnimation();
	}

	/**
	 * Points the adapter at the current playlist (creating it on first use), restores the scroll
	 * position, then handles autoplay. When autoPlayTrack is set, that track plays only if the
	 * service is stopped, or paused on a different playlist. Otherwise autoPlayPending plays track
	 * 0 under the same test. Without a service, nothing is consumed and onServiceConnected handles
	 * autoplay instead.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			// Activity has been stopped with PlaylistManager still running
			return;
		}
		if (playlistView.getAdapter() == null) {
			// First time; create the adapter
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		// Restore scroll Y position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// For example, autoPlayTrack 3 with the service paused on this same playlist plays
			// nothing, because the user's paused track is kept, yet autoPlayTrack is still reset
			// to -1.
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning here leaves autoPlayPending unchanged; it is already false on this
				// path.
				if (!autoPlayPending) {
					return;
				}
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/*==============================================================================================
	 * PLAYLISTADAPTER METHODS FROM PlaylistAdapter.ItemClickListener INTERFACE
	==============================================================================================*/

	@Override
	public final void onItemSelected(final int position) {
		// Negative positions such as RecyclerView's NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Selects the index in the playlist, then asks the service to play it. The item is looked up
	 * through the adapter, so nothing plays until the adapter exists and the service reference is
	 * set. When the service is not bound yet, the same play intent is also used to bind, and the
	 * UI refresh is left to onServiceConnected.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
	    if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// A play started by the user begins with a zero error count and no pending resume.
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			// Specify which track in playlist should play immediately
			serviceIntent.putExtra("com.example.synthesizersoundboard.extra.TRACK_INDEX", index);

			startService(serviceIntent);

			// No track title access until a track is playing
			trackTitleView = null;
			
		    if (!serviceBound) {
				serviceBinding = true;
		        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		        return;
		    }
	    	refreshPlaybackUi();
	    }
	}
	
	/*==============================================================================================
	 * SHARED PREFERENCES & PLAYER PREFERENCES
	==============================================================================================*/

    private SharedPreferences getAppPreferences() {
        // One private preferences file holds the shuffle and repeat modes for this screen.
        return getSharedPreferences("com.example.synthesizersoundboard.AudioActivity",
        		Context.MODE_PRIVATE);
    }

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the icon, stores the
	 * enum name, and shows the toast text if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) { 			
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		// Store as shared preference
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next loadRepeatMode call already sees the
				// new value.
				prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Applies the shuffle or sequential mode to the local playlist and to the service's playlist,
	 * reshuffling where needed, then updates the icon, stores the mode and shows the optional
	 * toast.
	 */
	private void setPlaylistMode(Playlist.PlayMode
			playlistMode, String toastText) {
		// Store playlist's play mode (shuffle or sequential) and set buttons' colors
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlayMode.SHUFFLE) {
				// Reuse this activity's shuffle order if it fits the service's playlist
				boolean replaceListShown = playlist != null && playlist.orderList != null;
				// The local shuffle order is copied when the service's list is empty or the same
				// size, so list and player agree. For example, 5 order entries against 5 service
				// items are copied; against 7 items the service playlist shuffles itself instead.
				if (replaceListShown) {
					if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
							|| (playlist.orderList.size() == servicePlaylist.items.size())) {
						servicePlaylist.orderList = new ArrayList<>(playlist.orderList);
					} else {
						replaceListShown = false;
					}
				}
				if (!replaceListShown) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		
		// Store as shared preference
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * loadRepeatMode falls back to OFF whenever the preferences exist, so the playlist and service
	 * fallbacks are reached only when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get repeat mode (none, single track, or all tracks) from shared preferences
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * As with the repeat mode, the stored value (default SEQUENTIAL) wins, and the fallbacks apply
	 * only without a preferences object.
	 */
	private Playlist.PlayMode getPlaylistMode() {
		// Get shuffle mode (shuffle or sequential) from shared preferences
		Playlist.PlayMode playlistMode = loadPlaylistMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			String repeatModeStr = appPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return repeatMode;
	}

	private Playlist.PlayMode loadPlaylistMode() {
		Playlist.PlayMode playlistMode = null;
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			String playlistModeStr = appPrefs.getString("PLAYLIST_MODE",
					Playlist.PlayMode.SEQUENTIAL.name());

			// valueOf throws IllegalArgumentException if the stored text is not a PlayMode
			// constant name.
			playlistMode = Playlist.PlayMode.valueOf(
					playlistModeStr);
		}
		return playlistMode;
	}

	/*==============================================================================================
	 * LIST STATE
	==============================================================================================*/

	private void restoreListPosition() {
		// Uses the activity's own preferences file, not the shared mode file; 0 scrolls to the top
		// when nothing was saved.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, and with it the playlist's player state name and current
	 * index. For example, with rows 3 to 9 fully visible, "listIndex" becomes 3.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no item is completely visible, as in an empty list, and is stored
			// as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Store both list position and player state so they can be restored together
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					// Also store player state and track number
					if (playlist != null) {
						// playlist.playerState must be non-null here, or name() throws.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/*==============================================================================================
	 * MANAGING MENU
	==============================================================================================*/

	private MenuItem refreshMenuItem;			// Holds Refresh menu item, for animation
	private boolean startProgressWhenReady;		// Whether to start progress animation when
												// the refresh action item becomes non-null
	private boolean needRefreshAction;	// Whether to display the refresh action item
	/**
	 * True when the playlist comes from the playlist manager. It gates the onRestart reload and
	 * the onStop save, and is kept in the saved state.
	 */
	private boolean playlistExpandable;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflates the options menu and keeps the share and refresh items only where their flags
	    // allow; it starts the refresh animation deferred by startRefreshAnimation now that the
	    // item exists.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
		if (shareMenuEnabled) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    item.setIcon(R.drawable.ic_share_black_24dp);
		    }
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked radio items always reflect the stored
		// modes rather than any earlier click.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.PlayMode playlistMode = getPlaylistMode();
				int shuffleItemId = playlistMode == Playlist.PlayMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(shuffleItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// ONE_TRACK maps to the single item and ALL_TRACKS to the all item; any other mode
				// checks the off item.
				int repeatItemId =
						repeatMode == Playlist.RepeatMode.ONE_TRACK ?
								R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
										R.id.repeat_mode_all : R.id.repeat_mode_off;
				MenuItem menuItem = repeatSubMenu.findItem(repeatItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave handled false also reach the base class. The shuffle cases do so
		// always, and the repeat cases do so when there is no playlist.
		boolean handled = false; 
		switch (item.getItemId()) {

		case R.id.refresh:
			// The position is saved before expanding because refreshPlaylistAdapter restores it
			// once the expanded playlist arrives.
			saveListPosition();
			requestExpandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(
					Playlist.PlayMode.SHUFFLE,
					null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(
					Playlist.PlayMode.SEQUENTIAL,
					null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// This action always shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

    	case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
    		}
			handled = true;
    		break;

    	case R.id.share: {
    		// Builds the share text from the service's now-playing text unless it equals no_track,
    		// followed by the item URI when the item shows it. For example, "Song A" with URI u
    		// gives listening_to("Song A") + " u". Without a prepared service it describes the
    		// playlist's current item, and with nothing known it names this screen.
    		String message = "";
    		if ((audioService != null) && audioService.isPrepared()) {
    			String nowPlaying = audioService.getNowPlayingText();
    			if (nowPlaying != null && nowPlaying.length() > 0
    					&& !nowPlaying.equals(getString(R.string.no_track))) {
    				message = getString(R.string.listening_to, nowPlaying);
    			}
    			AudioItem audioItem = audioService.getCurrentItem();
    			if ((audioItem != null) && audioItem.showsUri()) {
    				if (message.length() > 0) {
    					message += " ";
    				}
    				message += audioItem.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			message = describeNowPlaying(playlist.getCurrentItem());
    		}
    		if (message.length() == 0) {
    			// Nothing is playing; describe service
    	    	message = getString(R.string.listening_to,
    	    			ActivityTitles.getTitle(this, activityIndex)); 
    		}

    		Intent i = new Intent(Intent.ACTION_SEND);
    		i.setType("text/plain");
    		i.putExtra(Intent.EXTRA_TEXT, message);
    		startActivity(i);
			handled = true;
    		break;
    	}

		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/*==============================================================================================
	 * MANAGING CONTEXT MENU DISPLAYED ON LONG PRESS
	==============================================================================================*/

	// Group ids of the context menu items
	private static final int CMENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Each long-press entry uses its group id for the action and its item id for the playlist
	 * position, so onContextItemSelected reads the row from getItemId.
	 */
	private static final int CMENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CMENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CMENU_GROUP_SHARE = 4;
	private static final int CMENU_GROUP_TRACK_INFO = 6;
	private static final int CMENU_GROUP_PLAY_AUDIO = 11;
	private static final int CMENU_GROUP_DOWNLOAD_AUDIO = 12;
	private static final int CMENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CMENU_GROUP_PLAY_NEXT = 14;
	private static final int CMENU_GROUP_PLAY_LAST = 15;
	private static final int CMENU_GROUP_PAUSE = 16;
	private static final int CMENU_GROUP_STOP = 17;
	private static final int CMENU_GROUP_GO_TO_BEGINNING = 18;
	private static final int CMENU_GROUP_DELETE_FILE = 19;

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped; the name does not require sound to be playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * For an invalid position the menu stays empty. The header uses the item title, and the
	 * ringtone entry also requires telephony, matching setSystemSound's rule.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CMENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CMENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CMENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
    }
	
    /**
     * The item id carries the row position, and -1 goes straight to the base class. For any known
     * group the method returns true even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// Get the selected item index from the item ID
		int index = item.getItemId();

		if (index != -1) {
			int groupItemId = item.getGroupId();

			AudioItem audioItem;
			switch (groupItemId) {
			case CMENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					// If system settings are already writable, the flow goes straight to the
					// storage-permission step; otherwise the user is first sent to the
					// write-settings screen and onActivityResult resumes the same request.
					if (canWriteSettings()) {
						handleSavePermission(RC_SET_RINGTONE, index);
					} else {
						handleWriteSettingsPermission(RC_SET_RINGTONE, index);
					}
				}
				break;
			case CMENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSavePermission(RC_SET_NOTIFICATION_SOUND, index);
					} else {
						handleWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case CMENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSavePermission(RC_SET_ALARM_SOUND, index);
					} else {
						handleWriteSettingsPermission(RC_SET_ALARM_SOUND, index);
					}
				}
				break;
			case CMENU_GROUP_SHARE:
				// The share text comes from describeNowPlaying, falling back to this screen's
				// title; a missing item or playlist shows an error toast instead.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {						
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = describeNowPlaying(audioItem);
							if (message.length() == 0) {
					    		// Describe service
					    		message = getString(R.string.listening_to,
					    					ActivityTitles.getTitle(this, activityIndex));
							}
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
							shareIntent = i;
						} else {
							String errorMessage =
								getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					} else {
						String errorMessage = getString(R.string.error_no_playlist);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CMENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The fetch itself starts in onPrepareDialog, which reads pendingTrackItem
						// once the progress dialog is shown.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_METADATA);
					}
				}
				break;
			case CMENU_GROUP_PLAY_AUDIO:
			{
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					// Only remote, non-live items can be downloaded and played. The play intent is
					// wrapped in a PendingIntent that the cache service fires when the download
					// completes, with a second PendingIntent that reloads the playlist file.
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play and load intents stay separate.
						int requestCode = RequestCodes.next();
						// Download the selected track and play it when it is ready
						String itemTitle = audioItem.title;
						Intent playIntent =
							new Intent("com.example.synthesizersoundboard.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra(
								"com.example.synthesizersoundboard.extra.TRACK_INDEX", index);
						playIntent.putExtra(
								"com.example.synthesizersoundboard.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							playIntent.putExtra(
									"com.example.synthesizersoundboard.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.example.synthesizersoundboard.extra.PLAYLIST_MANAGER_PREFIX",
								Audio299925_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra(
									"com.example.synthesizersoundboard.extra.TITLE", itemTitle);
						}

						Intent loadIntent =
							Audio299925_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						PendingIntent loadPendingIntent = PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0);
						playIntent.putExtra("com.example.synthesizersoundboard.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);
						
						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action starts the service with the URI, the autoplay flag and the
							// pending play intent as extras.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri,
										false, true, pendingIntent);
							} else {
								Intent cacheServiceIntent = new Intent("com.torlelor.synthesizersoundboard.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), 
										AudioCacheService.class);
								cacheServiceIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI",
										audioItem.uri);
								cacheServiceIntent.putExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY",
										true);
								cacheServiceIntent.putExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			case CMENU_GROUP_DOWNLOAD_AUDIO:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.torlelor.synthesizersoundboard.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), 
									AudioCacheService.class);
							cacheServiceIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI",
									audioItem.uri);
							cacheServiceIntent.putExtra("com.torlelor.synthesizersoundboard.extra.AUTOPLAY",
									false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			case CMENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound service, because the status check and the cache file
				// name both come from it; only queued or downloading items get a CANCEL request.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = cacheService.cache.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								// Ask the downloader to cancel this download
								Intent cancelIntent = new Intent("com.torlelor.synthesizersoundboard.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI",
										uri);
								cancelIntent.putExtra("com.torlelor.synthesizersoundboard.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.torlelor.synthesizersoundboard.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case CMENU_GROUP_PLAY_NEXT:
				// Play-next and play-last both start the chosen row at once through playTrackAt.
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CMENU_GROUP_PLAY_LAST:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CMENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this row is the current item of the playlist
					// the service is playing; for any other row they do nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case CMENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent audioIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case CMENU_GROUP_GO_TO_BEGINNING:
				if (audioService != null && playlist != null) {
					boolean listChanged = false;
					// For the current item the player seeks to 0 and the stored progress is reset.
					// For any other row, only the stored progress is reset, and only when the
					// cache service is bound. The list is then redrawn so progress indicators
					// update.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Start playing from beginning
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						listChanged = true;
					} else if (cacheService != null) {
						cacheService.setProgress(
								playlist.getItemUri(index), 0);
						listChanged = true;
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CMENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletes through the bound service when available, otherwise through a
						// DELETE intent carrying the URI.
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.torlelor.synthesizersoundboard.AudioCache.action.DELETE",
									null,
									getApplicationContext(), 
									AudioCacheService.class);
							cacheServiceIntent.putExtra("com.torlelor.synthesizersoundboard.extra.FROM_URI",
									audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
    		}
	    	return true;
    	}
   		return super.onContextItemSelected(item);
    }

    /*==============================================================================================
	 * MANAGING WRITE_SETTINGS PERMISSION
	==============================================================================================*/

    private int pendingRequestCode = -1;
    /**
     * Both fields hold the request code and row across the rationale dialog, the settings screen
     * and the permission callback; -1 means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestArg = -1;
    
    /**
     * Runs the set-sound request once storage write permission is granted. If a rationale should
     * be shown, a dialog asks first. If permission is missing, it is requested with the same RC
     * code, so onRequestPermissionsResult can map the result back. If already granted, the sound
     * is set at once.
     */
    private void handleSavePermission(int requestCode, final int requestArg) {

		pendingRequestCode = requestCode;
		pendingRequestArg = requestArg;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String requestRationale = getString(R.string.file_save_permission_request);
            	
            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int button) {
            			switch (button) {
            			case DialogInterface.BUTTON_POSITIVE:
            				// Uses the field pendingRequestCode, which still holds this request's
            				// code unless the dialog was cancelled in between.
            				ActivityCompat.requestPermissions(Audio299925.this,
            						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            						pendingRequestCode);
            				break;
            			case DialogInterface.BUTTON_NEGATIVE:
            				pendingRequestCode = -1;
            				pendingRequestArg = -1;
            				break;
            			default:
            				pendingRequestCode = -1;
            				pendingRequestArg = -1;
            				break;
            			}
            		}
            	};
            	
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
	    				pendingRequestCode = -1;
	    				pendingRequestArg = -1;
					}
            	};
            	
            	showPermissionRationale(requestRationale, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                		requestCode);
            }
        } else {
			switch (requestCode) {
    		case RC_SET_RINGTONE:
    			setSystemSound(requestArg, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case RC_SET_NOTIFICATION_SOUND:
    			setSystemSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case RC_SET_ALARM_SOUND:
    			setSystemSound(requestArg, RingtoneManager.TYPE_ALARM);
    			break;
    		default:
    			break;
    		}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
        }
	}
	
    /**
     * The same click listener serves both buttons and tells them apart by the button value.
     */
    private void showPermissionRationale(String requestRationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
			new android.app.AlertDialog.Builder(this)
			.setMessage(requestRationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The permission callback carries only the code, so the row comes from pendingRequestArg;
		// an empty result array counts as denied.
		switch (requestCode) {

		case RC_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RC_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingRequestArg,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RC_SET_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingRequestArg,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	private void handleWriteSettingsPermission(final int requestCode,
			final int requestArg) {
		// Records the pending request, then explains why the app must modify system settings
		// before opening the system screen for it.
		pendingRequestCode = requestCode;
		pendingRequestArg = requestArg;

		String requestRationale = getString(
				R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                // The "package:" URI opens the write-settings page for this app alone; its
	                // result returns to onActivityResult under RC_WRITE_SETTINGS.
	                intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, RC_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
    				pendingRequestCode = -1;
    				pendingRequestArg = -1;
					break;
				default:
    				pendingRequestCode = -1;
    				pendingRequestArg = -1;
					break;
				}
			}
		};
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
    	};
		
    	showPermissionRationale(requestRationale, listener, cancelListener);
	}
	
	private boolean canWriteSettings() {
		// Android 6.0 (M) added the per-app Settings.System.canWrite grant, so older versions need
		// no check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code from the settings screen is not used; canWrite is checked again instead.
		// A granted permission resumes the pending request at the storage-permission step, and a
		// refusal discards it.
		if (requestCode == RC_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
					// Continue with the pending request
					handleSavePermission(pendingRequestCode,
							pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
    }

    private void showTrackInfoDialog(final AudioItem audioItem,
    		final StreamInfo streamInfo) {
		// Clears the fetch state, then builds the dialog texts from the item and stream info. The
		// work is posted to handler, created on the main thread, so the dialog swap runs there
		// whatever thread delivers the result.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
        			removeDialog(DIALOG_GET_METADATA);
        			// A null or empty result (compared with StreamInfo.empty() by reference) shows
        			// only the item title, and the URI is kept as lastBadHtml, so isNewHtml skips
        			// fetching it again.
        			if (streamInfo == null || streamInfo == StreamInfo.empty()) {
        				trackTitle = audioItem.title;
        				trackShoutcast = "";
        			} else {
        				// With stream info, the song title follows two line breaks: item "Radio"
        				// with song "X" gives "Radio", an empty line, then "X". The second block
        				// lists online or offline (non-zero serverStatus), listeners, peak,
        				// maximum and bitrate on separate lines.
        				String nl = System.getProperty("line.separator");
        				if (streamInfo.getSongTitle().length() > 0) {
	        				trackTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
        				} else {
        					trackTitle = audioItem.title;
        				}
	    				trackShoutcast = 
		    				getString(streamInfo.serverStatus != 0 ? 
		    					R.string.metadata_status_online :
		    					R.string.metadata_status_offline)
		    					+ nl
		    				    + getString(R.string.metadata_current_listeners,
		    				    	streamInfo.currentListeners, streamInfo.uniqueListeners)
		    				    + nl
		    				    + getString(R.string.metadata_peak_listeners,
		    				    	streamInfo.peakListeners)
		    				    + nl
		    				    + getString(R.string.metadata_max_listeners,
		    				    	streamInfo.maxListeners)
		    				    	+ nl
		    				    + getString(R.string.metadata_bitrate,
		    				    	streamInfo.bitrate);
        			}
    				// Artist, album and year are emptied so values from an earlier track cannot
    				// show in this dialog.
    				trackArtist = "";
    				trackAlbum = "";
    				trackYear = "";
			    	trackDescription = audioItem.description;
			    	trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				// Fills the dialog view if it was created before; showDialog then shows it,
    				// and onPrepareDialog fills it again.
    				updateTrackViews(Audio299925.this);
    				showDialog(DIALOG_TRACK_INFO);
    				if (streamInfo == null || streamInfo == StreamInfo.empty()) {
    					lastBadHtml = audioItem.uri;
    				}
				}
			});
    	}
    }

	/**
	 * Static entry points that take the activity explicitly, so helper code can update its
	 * track-info state without an instance reference.
	 */
	static void showTrackInfoDialog(Audio299925 activity, AudioItem audioItem, StreamInfo streamInfo) {
		activity.showTrackInfoDialog(audioItem, streamInfo);
	}

	static void clearTrackInfo(Audio299925 activity) {
		// Only the fields are emptied; an open dialog keeps its text until it is filled again.
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = "";
	}

	static void resetPendingTrack(Audio299925 activity) {
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
	}

	static void updateTrackViews(Audio299925 activity) {
		// Does nothing until onCreateDialog has inflated the track-info view.
		if (activity.trackInfoView != null) {
			activity.fillTrackInfoView();
		}
	}

    // Returns true if path is not the last page known to have no stream info
    private boolean isNewHtml(String path) {
    	// A null path counts as not new, so onPrepareDialog then shows empty info without
    	// fetching.
    	return path != null && !path.equals(lastBadHtml);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are created once per id and reused, so trackInfoView is inflated only
		// once per dialog. OK and cancel clear showingTrackInfo so the dialog is not restored on
		// recreation. The progress dialog's cancel stops the fetch and removes the dialog, so the
		// next show builds it again.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fields of the content View are filled in onPrepareDialog()
	        trackInfoView =
	        		LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
	                }
	            })
	            .create();
			break;

		case DIALOG_GET_METADATA:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
			        new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			                if (metadataTask != null) {
			                    metadataTask.cancel(true);
			                    metadataTask = null;
			                    pendingTrackItem = null;
		            			removeDialog(DIALOG_GET_METADATA);
			                }
			            }
			        }
			        );
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, which is why the metadata fetch starts here and not in
		// onCreateDialog.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				fillTrackInfoView();
			}
		} else if (id == DIALOG_GET_METADATA) {
			// Start a background task to get metadata now that the Dialog is displayed
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams fetch stream info unless the URI is the last one that came back
				// empty, in which case empty info is shown at once.
				if (audioItem.type.isLiveStream()) {
					// Live stream => read stream info
					String path = audioItem.uri;

					if (isNewHtml(path)) {
						pendingTrackItem = audioItem;
						AudioTrackTaskListener listener =
								new AudioTrackTaskListener(
										audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(path);
					} else {
						showTrackInfoDialog(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					
					AudioTrackTaskListener listener = new AudioTrackTaskListener(audioItem);
					// Local items are read from the app's assets through a file descriptor, and
					// all other items through a URL task; every task reports back through
					// AudioTrackTaskListener.
					if (audioItem.isLocal()) {
						// Track is stored in assets
						AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
						metadataTask = assetLoadTask;
						try {
							// Get track path in assets directory
							String filename = audioItem.uri;
							// The playlist folder prefixes the asset name: folder "tracks" and URI
							// "a.mp3" open "tracks/a.mp3", and a null or empty folder opens the
							// URI as is. This line needs a non-null playlist.
							String pathName = playlist.folder;
							if (pathName != null && !"".equals(pathName)) {
								filename = pathName + "/" + filename;
							}
							AssetFileDescriptor assetFileDescriptor =
								getAssets().openFd(filename);
							assetLoadTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened, the fetch state is cleared and
							// removal of the progress dialog is posted to the handler, so it runs
							// after this prepare callback returns.
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
				            			removeDialog(DIALOG_GET_METADATA);
									}
								});
							}
						}
					} else {
						// Load metadata remotely
						UrlLoadTask urlLoadTask = new UrlLoadTask(listener);
						metadataTask = urlLoadTask;
						urlLoadTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item (for example a progress dialog restored without a fetch),
				// the dialog is removed rather than left spinning.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_METADATA);
						}
					});
				}
			}
		}
	}

	/**
	 * Fills the track-info view with the saved text. Shared by onPrepareDialog and updateTrackViews.
	 */
	private void fillTrackInfoView() {
			// Fill in fields with saved text, making them visible if appropriate
			TextView textView;
			View artistHeading, artistLine;
			View albumHeading, albumLine;
			View yearHeading, yearLine;
			View shoutcastHeading, shoutcastLine;
			View descriptionHeading, descriptionLine;
			
			// trackInfoView must be non-null; both callers check it. Title falls back to
			// track_has_no_title, and each of the other five sections (heading, line and text) is
			// shown only when its text is non-empty and hidden with GONE otherwise.
			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackTitle != null && trackTitle.length() > 0) {
					textView.setText(trackTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			albumHeading = trackInfoView.findViewById(R.id.album_heading);
			albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			yearHeading = trackInfoView.findViewById(R.id.year_heading);
			yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore scroll Y position
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out,
						// because a scroll applied before layout can be limited by the old content
						// height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
	}

	// Request codes for the context menu actions
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_NOTIFICATION_SOUND = 2;
	private static final int RC_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the write-settings screen opened with startActivityForResult, separate from
	 * the permission request codes 1 to 3.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

    private boolean hasTelephony() {

         TelephonyManager tm =
                 (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

         // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE, as
         // on Wi-Fi-only devices, returns false.
         if(tm == null) {
                 return true;
         }
         return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
     }
	
	private void setSystemSound(int index, int ringtoneType) {
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and, for ringtones only, that the device has
        // telephony. Each failure shows its own toast. When all pass, SetRingtoneService gets the
        // item, the folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
	            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	            if (audioItem != null) {
	            	if (audioItem.type.isLiveStream()) {
	            		String message = getString(R.string.unable_to_set_live_stream,
	            				getRingtoneTypeName(ringtoneType));
	            		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	            		// Return without copying sound file
	            		return;
	            	}
		    		// Notification and alarm sounds may be set without telephony; only the
		    		// ringtone type needs it.
		    		if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

						Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.example.synthesizersoundboard.SetRingtoneService.AUDIO_ITEM", audioItem);
			    		intent.putExtra("com.example.synthesizersoundboard.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.example.synthesizersoundboard.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(intent);

		            } else {
		        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		        				Toast.LENGTH_LONG).show();           	
		            }
    			} else {
	        		String errorMessage =
	        				getString(R.string.error_could_not_get_selected_item);
	        		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();           	
	    		}
        	} else {
	    		String errorMessage = getString(R.string.error_no_playlist);
	    		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();           	
        	}
    	} else {
    		String message = getString(R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(ringtoneType));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
       	}
    }

    private String getRingtoneTypeName(int ringtoneType) {
    	String typeName;
        // Only the three RingtoneManager types used by setSystemSound have names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
    		typeName = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
    		typeName = getString(R.string.notification_sound);
        	break;
        case RingtoneManager.TYPE_ALARM:
    		typeName = getString(R.string.alarm_sound);
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " +
                     ringtoneType);
        }
        return typeName;
    }
    
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts here; a read-only mount is treated as unavailable because the
		// sound file has to be copied.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String describeNowPlaying(AudioItem audioItem) {
		// Describe the given audio track
    	String nowPlaying = "";
    	// Adds whichever of artist, album and year are non-empty in parentheses after the title,
    	// separated by commas: title "Song", artist "A", no album, year "2000" gives "Song (A,
    	// 2000)". The URI follows when the item shows it, and an item without a title is described
    	// by its URI alone.
    	if (audioItem != null) {
			String title = audioItem.title;
			
			if (title != null && title.length() > 0) {

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}						
					} else if (hasYear) {
						title += year;
					}
	    			title += ")";
				}
				
				if (audioItem.showsUri()) {
	    			nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
	    		} else {
	    			nowPlaying = title;
	    		}
	    	} else {
	    		String url = audioItem.uri;
	    		if (url != null && url.length() > 0) {
			    	nowPlaying = audioItem.uri;
		    	}
			}
    	}
    	// The listening_to text, or "" when nothing is known, so callers fall back to the screen's
    	// title.
    	return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

    @Override
	public void onClick(View view) {
        if (view != null) {
	        // The buttons registered in onCreate all route here by view id.
	        int id = view.getId();
	
	        if (id == R.id.play) {
	        	// Play needs a service reference; unlike playTrackAt it does not bind when there
	        	// is none, so the tap does nothing until the service connects.
	        	if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					// The track index defaults to 0 without a playlist; otherwise it is the
					// playlist's current index, which may be -1 when none is selected.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.example.synthesizersoundboard.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.example.synthesizersoundboard.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
	
					getEventName();
					getActivityTitleForAnalytics();
	        	}
	        } else if (id == R.id.pause) {
	        	if (audioService != null) {
	        		Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
	        	}
	        } else if (id == R.id.stop) {
	        	if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
	        	}
	        } else if (id == R.id.prev) {
	        	// When the service holds this playlist it moves the track itself; otherwise only
	        	// the local selection moves and the list is redrawn, without starting playback.
	        	if (isCurrentPlaylistPlaying()) {
	        		Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
	        		startService(serviceIntent);
	        	} else if (playlist != null) {
	        		playlist.moveToPrevious();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	} else {
		    		String errorMessage = getString(R.string.error_no_playlist);
		    		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();           	
	        	}
	        } else if (id == R.id.next) {
	        	if (isCurrentPlaylistPlaying()) {
	        		Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
	        		startService(serviceIntent);
	        	} else if (playlist != null) {
	        		playlist.moveToNext(Playlist.MoveType.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	} else {
		    		String errorMessage = getString(R.string.error_no_playlist);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();           	
	        	}
	        } else if (id == R.id.indicator_shuffle) {
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
	        	// ONE_TRACK to ALL_TRACKS and back to OFF, each change with a confirming toast.
	        	Playlist.PlayMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.PlayMode.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.PlayMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							Playlist.PlayMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
	        } else if (id == R.id.indicator_repeat) {
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
	        }
        }
    }

	/*==============================================================================================
	 * REFRESH ANIMATION
	==============================================================================================*/
	
	private void startRefreshAnimation() {
    	// Show the refresh progress, or remember to do so once the menu item exists
		if (refreshMenuItem != null) {
			// Replaces the Refresh item's icon with the refresh_progress layout until
			// stopRefreshAnimation clears the action view.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Setting the action view to null brings back the item's normal icon.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
    }

	/*==============================================================================================
	 * PLAYBACK UI
	==============================================================================================*/

	private void refreshPlaybackUi() {
		// Redraws the seek bar, times, title and buttons from the service. When the service holds
		// this playlist and is prepared, it shows duration, position and title, and starts the
		// one-second progress updater if playing. Otherwise it resets everything to zero, shows
		// no_track, stops blinking and redraws the list.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when the view is not cached yet, no status
					// exists, or the status is no_track, so a title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 means the position is unknown, so the bar and the time show zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Seeking happens only for user drags, so setProgress calls from the
						// updater and broadcasts do not move playback.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
    
	/*==============================================================================================
	 * BROADCAST RECEIVERS FROM AUDIO SERVICE
	==============================================================================================*/

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast unless the service holds this playlist, which also guarantees
		 * audioService is non-null. POSITION_CHANGED moves the bar, STATE_CHANGED updates buttons,
		 * blinking and title and then redraws the list, NOW_PLAYING_TEXT_CHANGED updates the
		 * title, and ERROR shows the message in the title line.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.example.synthesizersoundboard.broadcast.POSITION_CHANGED".equals(action)) {
				// AudioService has broadcast current position. Show it in UI.
				if (seekBar != null) {
					int newPos = intent.getIntExtra("com.example.synthesizersoundboard.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTime(TimeFormatter.format(newPos));
				}
			} else if ("com.example.synthesizersoundboard.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.example.synthesizersoundboard.extra.STATE");
				intent.getIntExtra("com.example.synthesizersoundboard.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a State constant name.
				switch (AudioService.State.valueOf(stateStr)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing already shows the pause button, so a tap during buffering can
					// pause.
					updatePlayPauseButtons(true);
					stopBlinking();
							
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
					
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				
					// A stop blanks the title unless it already shows no_track or was never set.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();		
					break;
				
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.synthesizersoundboard.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.example.synthesizersoundboard.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the service is stopped and the title is not
				// no_track; empty or missing text shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(
									getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);

			} else if ("com.example.synthesizersoundboard.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.example.synthesizersoundboard.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder exposes the service through serviceReference; this cast holds only for
        	// services that return a ServiceBinder.
        	ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			
			// Switch the cache service to the shared cache file, saving the one in use
			if (CACHE_INFO_FILENAME.length() > 0) {
				if (cacheService.cache != null) {
					if (!CACHE_INFO_FILENAME.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null
								|| cacheService.currentFilename.length() <= 0) {
							cacheService.useFile(CACHE_INFO_FILENAME, true);
						} else {
							cacheService.save(cacheService.currentFilename);
							cacheService.closeFile(cacheService.currentFilename);
							cacheService.useFile(CACHE_INFO_FILENAME, false);
						}
					}
				} else {
					cacheService.useFile(CACHE_INFO_FILENAME, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			// The merge runs only when the service has no copy of this activity's cache file and
			// is not already using it. MERGE_AND_DELETE asks the loader to fold it in and remove
			// it.
			if (ACTIVITY_CACHE_FILENAME.length() > 0
					&& !AudioCacheService.hasCacheFile(cacheService, ACTIVITY_CACHE_FILENAME)
					&& !ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.torlelor.synthesizersoundboard.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
				intent.putExtra("com.torlelor.synthesizersoundboard.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// A new reconciliation task starts on every connect; onStop cancels the previous one.
			cacheUpdateTask = new CacheStateUpdateTask();
			cacheUpdateTask.activity = Audio299925.this;
			cacheUpdateTask.execute();
        }
		
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// The disconnect callback clears only the bound flag and pendingLoadTask, and
        	// cacheService keeps its reference.
        	cacheServiceBound = false;
        	pendingLoadTask = null;
        }
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Reconciles each playlist item's cache record with the files on storage and, when a service
	 * exists, with what is playing. doInBackground returns whether any record changed, and
	 * onPostExecute then redraws the list. The task reads the activity's fields from its
	 * background thread.
	 */
	final class CacheStateUpdateTask extends AsyncTask<Object, Void, Boolean> {

		Audio299925 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean playlistUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				String extState = Environment.getExternalStorageState();
				// A read-only mount still counts as available, because here the files are only
				// checked for existence.
				boolean extAvailable = Environment.MEDIA_MOUNTED.equals(extState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, AudioItem.empty() stands for
						// the current item, and playingThisPlaylist being false keeps every row
						// from being treated as current.
						currentItem = AudioItem.empty();
					}
					int arraySize = activity.playlist.size();
					for (int i = 0; i < arraySize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioItemUrl = audioItem.uri;
						boolean isCurrentItem = false;
						if (currentItem != null && audioItem.uri != null
								&& currentItem.uri != null) {
							// URIs are compared after normalizeUri and without regard to case, so
							// the same track written in different forms still matches.
							isCurrentItem = AudioItem.normalizeUri(audioItem.uri)
									.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						}
						
						if (activity.cacheService.isTracked(audioItemUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);
							// A pinned record whose file is gone is unpinned. An unpinned
							// DOWNLOADED record is pinned when its file exists and reset to NONE
							// when it does not.
							if (cacheItem.pinned) {
								// Pinned items must still have their file
								if (!(extAvailable && activity.cachedFileExists(cacheItem.filename))) {
									activity.cacheService.setPinned(audioItemUrl, false);
									playlistUpdated = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (extAvailable && activity.cachedFileExists(cacheItem.filename)) {
									activity.cacheService.setPinned(audioItemUrl, true);
								} else {
									activity.cacheService.setStatus(audioItemUrl,
											CacheItem.Status.NONE);
								}
								playlistUpdated = true;
							}
							CacheItem.Status cacheStatus = cacheItem.status;
							// With auto-download on, queued remote non-live items are downloaded.
							// A record still PLAYING or STREAMING that is not the current item
							// becomes STOPPED.
							if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									activity.cacheService.download(audioItem.uri);
								}
							} else if ((cacheStatus == CacheItem.Status.PLAYING
									|| cacheStatus == CacheItem.Status.STREAMING)
									&& (!playingThisPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(audioItemUrl,
										CacheItem.Status.STOPPED);
								playlistUpdated = true;
							}
						}
						
						// The current item's status follows the player, STREAMING or PLAYING while
						// playing and PAUSED while paused, whether or not the cache already
						// tracked it.
						if (playingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(audioItemUrl,
										CacheItem.Status.STREAMING);
								} else {
									activity.cacheService.setStatus(audioItemUrl,
										CacheItem.Status.PLAYING);
								}
								playlistUpdated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(audioItemUrl,
									CacheItem.Status.PAUSED);
								playlistUpdated = true;
							}
						}
					}
				} else {
					// Without a service, only the pin and file checks run. A pinned record with
					// its file, or an unpinned record not DOWNLOADED, is skipped with no change
					// counted.
					int arraySize = activity.playlist.size();
					for (int i = 0; i < arraySize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioItemUrl = audioItem.uri;
						if (activity.cacheService.isTracked(audioItemUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);
							if (cacheItem.pinned) {
								if (extAvailable && activity.cachedFileExists(cacheItem.filename)) {
									continue;
								}
								activity.cacheService.setPinned(audioItemUrl, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (extAvailable && activity.cachedFileExists(cacheItem.filename)) {
									activity.cacheService.setPinned(audioItemUrl, true);
								} else {
									activity.cacheService.setStatus(audioItemUrl,
											CacheItem.Status.NONE);
								}
							}
							playlistUpdated = true;
						}
					}
				}
			}
			return playlistUpdated;
		}

		@Override
        protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when something changed, the task was not cancelled and the
			// list view exists.
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }

        @Override
		protected final void onCancelled() {
        }
	}
    
	/*
	 * RECEIVER FOR PLAYLIST MANAGER BROADCASTS
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED replace the playlist with the manager's current one, reapply the
		 * stored modes, sync the service and refresh the list. LOADED also saves the file and
		 * redraws the playback controls. NOT_LOADED asks for an expansion, and among errors only
		 * an expansion error stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean restartIfPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					// Decided against the old playlist, before it is replaced. Despite the name, a
					// true value only hands the new playlist to the service and resets its error
					// count.
					if (audioPlaylist == null  || audioPlaylist.isSamePlaylist(playlist)) {
						restartIfPlaying = true;
					}
				}

				// Keep the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getPlaylistMode();

				Playlist postLoadPlaylist = Audio299925_PlaylistManager.getCurrentPlaylist();
				if (postLoadPlaylist != null) {
					playlist = postLoadPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
	        		updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

				    // A loaded playlist is written back to the file; an expanded one is not saved
				    // here, because the expand request asked the manager to save after expanding.
				    savePlaylistToFile();
				    
				    if (restartIfPlaying) {
				    	// audioService is non-null here, because restartIfPlaying can only be true
				    	// when it was.
				    	audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
				    }
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestExpandPlaylist();
			} else if ("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartIfPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						restartIfPlaying = true;
					}
				}

				// Keep the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getPlaylistMode();
		
				Playlist postExpandedPlaylist =
						Audio299925_PlaylistManager.getCurrentPlaylist();
				if (postExpandedPlaylist != null) {
					playlist = postExpandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
	        		updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
				    if (restartIfPlaying) {
				    	audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
				    }
				}
				stopRefreshAnimation();
			} else if ("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.example.synthesizersoundboard.Audio299925.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorTypeName = intent.getStringExtra("com.example.synthesizersoundboard.PlaylistManager.extra.STATUS");
        		if (errorTypeName != null) {
        			// valueOf throws if the status text is not a PlaylistStatus constant name.
        			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorTypeName);
        			switch (playlistStatus) {
        			case ERROR_SAVING:
        				break;
        			case ERROR_LOADING:
        				break;
        			case ERROR_EXPANDING:
        				stopRefreshAnimation();
        				break;
        			default:
        				break;
        			}
        		}
			}
		}
	}
	
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		// Asks the manager to load the saved file no older than maxAgeMillisecs; the answer is
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
		Intent requestIntent =
				new Intent("com.example.synthesizersoundboard.Audio299925.PlaylistManager.action.LOAD",
		    		null,
	    			this, 
	    			Audio299925_PlaylistManager.class);
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillisecs);
		
		startService(requestIntent);
	}

	private void savePlaylistToFile() {
		Intent requestIntent =
			new Intent("com.example.synthesizersoundboard.Audio299925.PlaylistManager.action.SAVE",
	    		null,
    			this, 
    			Audio299925_PlaylistManager.class);
		requestIntent.putExtra("com.example.synthesizersoundboard.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The intent carries only the file name, so the playlist is handed over through the
		// manager's static setter before the service starts.
		Audio299925_PlaylistManager.setCurrentPlaylist(playlist);
		startService(requestIntent);
	}

	// Hands the given playlist to AudioService, keeping the track it is playing selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the new playlist to the playlist field first, so the field-by-field
		// comparison checks the new playlist against the service's. If they are equal, only the
		// player state is copied. If they differ and the service holds another playlist, it
		// returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				boolean unchanged = true;
				if (playlist != servicePlaylist) {
					if (playlist instanceof Playlist) {
						if (!ObjectUtils.areEqual(servicePlaylist.sourceType, playlist.sourceType)
								|| !ObjectUtils.areEqual(servicePlaylist.id, playlist.id)
								|| !ObjectUtils.areEqual(servicePlaylist.title, playlist.title)
								|| !ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
								|| !ObjectUtils.areEqual(servicePlaylist.playlistMode, playlist.playlistMode)
								|| !ObjectUtils.areEqual(servicePlaylist.sourceUrl, playlist.sourceUrl)
								|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !ObjectUtils.areEqual(servicePlaylist.timestamp, playlist.timestamp)
								|| !ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
								|| !ObjectUtils.areEqual(servicePlaylist.orderList, playlist.orderList)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is the one playing. Otherwise the
					// playing item is searched in the new list, first by equals and then by
					// case-insensitive URI: a track playing as "b.mp3" at index 2 but listed 4th
					// in the new list selects index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null && newPlaylist.items != null) {
							// Look for the same item first, then for the same uri
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++) {
								if (currentItem.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
							if (index == -1 && currentItem.uri != null) {
								for (int i = 0; i < size; i++) {
									if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										index = i;
										break;
									}
								}
							}
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's state, so the list shows the player as it
				// really is.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.synthesizersoundboard.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.synthesizersoundboard.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/*==============================================================================================
	 * PLAYBACK CONTROLS
	==============================================================================================*/

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show either the Play or the Pause button to reflect current state
		boolean viewable =
				isPlaying && isCurrentPlaylistPlaying();
		// The pause button shows only while playing and while the service holds this playlist;
		// otherwise the play button shows, so exactly one of the two is visible.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (viewable) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);	
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (viewable) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.PlayMode
			playlistMode) {
		// SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
		// reset the shuffle drawable and tint it muted.
		ImageButton shuffleControl = this.findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleControl.setImageDrawable(
						getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleControl.setImageDrawable(
						getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Update repeat indicator when values change
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
		// and differ only in tint, active or muted.
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {   
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(
						getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
					
			case ONE_TRACK:
				indicator.setImageDrawable(
						getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
						
			case ALL_TRACKS:
				indicator.setImageDrawable(
						getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(
						getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * Created on first use and reused, so quick repeated toggles update one toast instead of
	 * queuing several.
	 */
	private Toast toast = null;
	
	// Shows the text in a reused toast
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Sets the duration in "mm:ss" format
    private void setTotalTime(String duration) {
       	// The view is looked up once and cached; a missing view means the text is dropped.
       	if (totalTimeView == null) {
       		totalTimeView = this.findViewById(R.id.time_total);
       	}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
    }
	
    private void setCurrentTime(final String position) {
       	if (currentTimeView == null) {
    		currentTimeView =
    				this.findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}
    
    private void setTrackTitle(String status) {
    	// statusText is updated even when the title view is missing, so later comparisons and the
    	// saved state still see the text.
    	statusText = status;
		if (trackTitleView == null) {
			trackTitleView =
					this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
    }

    /*==============================================================================================
	 * BLINKING OF THE CURRENT TIME
	==============================================================================================*/
    
	private void stopBlinking() {
		// Stop currentTimeView blinking and leave it visible
		if (blinkController != null && currentTimeView != null) {
			// The view is left visible after blinking stops, whichever phase it was in. Nothing
			// happens while the current-time view is not yet cached.
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		// The running flag prevents posting a second blink cycle while one is active.
		if (blinkController != null) {
			if (!blinkController.running) {
				blinkController.handler.postDelayed(blinkController.runnable, blinkController.intervalMillis);
				blinkController.running = true;
			}
		}
	}

	private boolean cachedFileExists(String filename) {
		// The full path comes from the cache service; a null or empty name, or no service, counts
		// as no file.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getPath(filename)).exists();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			// Looks the seek bar up again when onStop has cleared it.
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper.
	 */
	private final Handler handler = new Handler();
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			
			refreshPlaybackUi();				
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null
						&& audioPlaylist.size() != 0) {
					// Use the playlist from AudioService if it is the same playlist
					if (playlist.isSamePlaylist(audioPlaylist)) {
				    	playlist = audioPlaylist;
				    	audioService.errorCount = 0;
				    	audioService.setResumePending(false);
						PlaylistAdapter playlistAdapter =
								(PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// Service has no playlist yet; give it this one
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				// Autoplay runs here when the service connects after the playlist is ready;
				// refreshPlaylistAdapter covers the opposite order.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
        	updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
        }
		
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only serviceBound is cleared; audioService keeps its last reference.
        	serviceBound = false;
        }
	};

    // Blink callback
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
	    	// Blink displayed current time
			if (currentTimeView != null) {
				// Each run shows the view on one tick and hides it (INVISIBLE, keeping its space)
				// on the next, giving the blinking time while paused.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
    });

    // Music progress callback
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second while the service is playing. It stops when playback
			// stops or onStop clears the seek bar. A position of -1 is passed to setProgress,
			// which clamps it to 0, and the time shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int newPos = audioService.getCurrentPosition();
			    	if (newPos != -1) {
			    		seekBar.setProgress(newPos);
						setCurrentTime(TimeFormatter.format(newPos));
			    	} else {
			    		seekBar.setProgress(newPos);
						setCurrentTime("0:00");
			    	}
		    		if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
				    }
				}
			}
		}
	};		

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared in onStop and found again by refreshPlaybackUi or resetSeekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

	/*==============================================================================================
	 * TRACK INFO DIALOG
	==============================================================================================*/

	boolean showingTrackInfo;

	/**
	 * Holds the running fetch so that cancelling the progress dialog and onDestroy can stop it;
	 * cleared when a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * Inflated once by onCreateDialog and filled by fillTrackInfoView.
	 */
	private View trackInfoView;
	
	// Values for track info dialog
	String trackTitle;
	/**
	 * Texts shown in the track-info dialog. They are saved in onSaveInstanceState so a recreated
	 * dialog shows the same content.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	// Scroll position for track info dialog
	int trackInfoScrollY;

	// Track whose info is being fetched
	AudioItem pendingTrackItem;

	/**
	 * URI of the last live stream whose info came back empty; isNewHtml compares against it to
	 * skip refetching. volatile makes each write visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Ties a fetch result to the item the fetch was started for, so the dialog shows that item
	 * even if pendingTrackItem has changed since.
	 */
	private class AudioTrackTaskListener implements UrlTaskListener {

		AudioItem audioItem;
		
		private AudioTrackTaskListener(
				AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public void onTaskStarted() {
		}

		@Override
		public void onTrackInfoSet(StreamInfo streamInfo) {
			// Every task result goes through showTrackInfoDialog, which posts the dialog update to
			// the main thread.
			showTrackInfoDialog(audioItem, streamInfo);
		}		
	}
	
	//==============================================================================================

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog for the track-info and progress dialogs.
	 */
	static final int DIALOG_GET_METADATA = 3;
	
	/*==============================================================================================
	 * OTHER METHODS
	==============================================================================================*/

	@Override
	protected boolean isDetailActivity() {
		// These overrides set base-activity options for this screen: it is not a detail screen, it
		// uses the toolbar, and it does not handle a custom window color.
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
