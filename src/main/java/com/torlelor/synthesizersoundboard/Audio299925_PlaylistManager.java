package com.torlelor.synthesizersoundboard;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.torlelor.synthesizersoundboard.Playlist.PlaylistExpander;
import com.torlelor.synthesizersoundboard.Playlist.PlaylistExpander.ExpanderState;
import com.torlelor.synthesizersoundboard.Playlist.PlaylistFile;
import com.torlelor.synthesizersoundboard.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists. onHandleIntent runs intents one at a time on a worker
 * thread, while onStartCommand runs on the main thread, so a cancel arrives while work is still
 * running. Status is stored in shared preferences so other components can read it through
 * getStatus.
 */
public class Audio299925_PlaylistManager extends IntentService {

	// THE ONE PLAYLIST MADE AVAILABLE FOR CALLERS
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel and never cleared here, so it holds for every later load or expand in
	 * this service instance.
	 */
	private volatile boolean cancelled;

	// PUBLIC INTERFACE

	public Audio299925_PlaylistManager() {
		super("Audio299925_PlaylistManager");
	}

	// THIS MAKES THE PLAYLIST AVAILABLE TO CALLERS
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// THIS RETRIEVES THE CURRENT PLAYLIST FROM WHEREVER IT'S STASHED
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// GET A BROADCASTER
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An unfinished load is marked cancelled unless the status is SAVING, which leaves a save
	 * running. The expander is cancelled only while it is started or expanding.
	 */
	@Override
	public void onDestroy() {
		// MAKE SURE WE DON'T LEAVE LOAD OR EXPANSION IN A BAD STATE
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.state == FileState.LOADING
				|| this.loader.state == FileState.SAVING)) {
			// MARK THE FILE AS CANCELLED
			this.loader.state = FileState.CANCELLED;
		}

		if (this.expander != null && (this.expander.state == ExpanderState.STARTED
				|| this.expander.state == ExpanderState.EXPANDING)) {
			// CANCEL THE EXPANDER IF IT'S WORKING
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here, because onHandleIntent would only reach it after the current
			// work ends. The intent still goes to super and is queued, and onHandleIntent then
			// ignores it.
			if (Audio299925_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// FLAG THE CANCELLATION
				this.cancelled = true;

				// MARK THE FILE AS CANCELLED
				if (this.loader != null) {
					this.loader.state = FileState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// STOP THE SERVICE
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// ******************************** LOAD ******************************
			if (Audio299925_PlaylistManager.ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				// READ THE PLAYLIST
				this.setStatus(PlaylistStatus.LOADING);

				// GET THE FILENAME
				String filename = intent.getStringExtra(Audio299925_PlaylistManager.EXTRA_FILENAME);

				// MAX AGE
				final long maxAgeMillisecs = intent.getLongExtra(
						Audio299925_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio299925_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename fails before any loader is created.
				if (filename != null && !"".equals(filename)) {
					// READ THE PLAYLIST
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				} else {
					// NO FILENAME
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// CANCELLATION COULD HAVE OCCURRED DURING EITHER READING OR EXPANDING
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					// Cancellation takes precedence over a loaded playlist, which is then
					// discarded without becoming current.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null) {
					// BROADCAST
					Intent loadedIntent = new Intent();
					// The current playlist is replaced only on a load that was not cancelled.
					loadedIntent.setAction(Audio299925_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// TAKE CONTROL OF THE LOADED PLAYLIST
					Audio299925_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra(Audio299925_PlaylistManager.EXTRA_FILENAME, filename);
					loadedIntent.putExtra(Audio299925_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(loadedIntent);
				} else {
					// BROADCAST THE FAILURE
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Audio299925_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why the load failed, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(Audio299925_PlaylistManager.EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(Audio299925_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notLoadedIntent);
				}

				// ******************************** EXPAND ****************************
			} else if (Audio299925_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;

				this.setStatus(PlaylistStatus.EXPANDING);

				// GET THE CURRENT PLAYLIST TO EXPAND
				Playlist playlist = Audio299925_PlaylistManager.getCurrentPlaylist();
				String playlistId = "";

				// GET THE NEW RESOURCE IDS FOR THE EXPANDER
				int filesResId = 0;
				int titlesResId = 0;
				int descrResId = 0;
				int trackTypesResId = 0;

				// GET THE FILENAME (EMPTY MEANS DON'T SAVE)
				String filename = null;

				// SHOULD NEW ITEMS BE SAVED AFTER THEY'RE ADDED?
				boolean saveAfterExpanding = false;

				if (playlist != null) {
					playlistId = playlist.id;

					// GET THE RESOURCE IDS FOR THE EXPANDER
					filesResId = intent.getIntExtra(Audio299925_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audio299925_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descrResId = intent.getIntExtra(Audio299925_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							Audio299925_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					// GET THE FILENAME
					filename = intent.getStringExtra(Audio299925_PlaylistManager.EXTRA_FILENAME);

					// GET THE SAVE-AFTER SETTING
					if (!"".equals(filename)) {
						// Only an empty filename turns saving off here; savePlaylist rejects a
						// null one.
						saveAfterExpanding = intent.getBooleanExtra(
								Audio299925_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				} else {
					// NOTHING TO EXPAND
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Only the flag can be checked here; the expander does not exist yet.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (playlist != null) {
					// MAKE SURE THERE'S SOME RESOURCE STRINGS TO WORK WITH
					final Resources resources = this.getResources();

					if (resources != null) {
						// CREATE THE EXPANDER
						this.expander = new PlaylistExpander(playlist.id, playlist.name);

						if (this.expander != null) {
							// GET ALL THE STRING ARRAYS - ASSUME THE PARAMETERS AND RESIDS
							// HAVE BEEN VALIDATED BY THE CALLER
							final String[] files = resources.getStringArray(filesResId);
							// An id left at its default of 0 makes getStringArray throw
							// Resources.NotFoundException, which is not caught here.
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descrResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// WORK WITH THE ORIGINAL CATEGORY LIST
							this.expander.categories = playlist.categories;

							// INITIALIZE THE EXPANDER WITH THE UI SETTINGS
							this.expander.sortOptions = playlist.sortOptions;
							// These are reference assignments, so the expander shares the
							// playlist's category list and option objects.
							this.expander.displayOptions = playlist.displayOptions;
							this.expander.groupOptions = playlist.groupOptions;

							// EXPAND AND BUILD THE NEW PLAYLIST
							expandedPlaylist = this.expander.expand(files, titles, descriptions,
									trackTypes).toPlaylist();
						}
					}
				}

				// CANCELLATION COULD HAVE OCCURRED DURING EXPANDING
				if (this.expander != null && this.expander.isCancelled()) {
					// Cancellation is checked after expand returns and takes precedence over any
					// result.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// MARK IT EXPANDED
					this.setStatus(PlaylistStatus.EXPANDED);

					// EMPTY TRACK INFO CACHE
					AudioService.clearTrackInfoCache(playlist);

					// BROADCAST
					Intent expandedIntent = new Intent();
					// The old playlist's track info cache has already been cleared. The new
					// playlist becomes current before the broadcast, so receivers can fetch it.
					expandedIntent.setAction(Audio299925_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// MAKE IT THE CURRENT PLAYLIST
					Audio299925_PlaylistManager.currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(Audio299925_PlaylistManager.EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					this.broadcaster.sendBroadcast(expandedIntent);

					// SAVE IF REQUESTED
					if (saveAfterExpanding) {
						// Saving happens after the expanded broadcast, so the stored status moves
						// on to SAVED or ERROR_SAVING.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// ERROR EXPANDING
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				// ******************************** SAVE ******************************
			} else if (Audio299925_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING at once for a null playlist or
				// filename.
				this.setStatus(PlaylistStatus.SAVING);

				// GET THE CURRENT PLAYLIST TO SAVE
				Playlist playlist = Audio299925_PlaylistManager.getCurrentPlaylist();

				// GET THE FILENAME
				String filename = intent.getStringExtra(Audio299925_PlaylistManager.EXTRA_FILENAME);

				// SAVE IT
				this.savePlaylist(playlist, filename);
				// ******************************** CANCEL ****************************
			} else if (Audio299925_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// NOTHING TO DO HERE; CANCELLATION IS HANDLED IN onStartCommand
			}
		}
	}

	// PRIVATE HELPERS

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// CREATE A PLAYLIST FILE
		this.loader = new PlaylistFile();

		if (this.loader != null) {
			try {
				// NOTE THE CURRENT TIME FOR COMPARISON
				final long now = System.currentTimeMillis();

				// READ THE FILE
				this.loader.load(this, filename);

				// SKIP IF IT WAS CANCELLED OR FAILED
				if (!this.loader.isCancelled()
						&& this.loader.state != FileState.FAILED) {

					// now is taken before the load, so load time does not add to the age. A
					// negative age means the file's timestamp is in the future.
					final long fileAge = now - this.loader.timestamp;

					// TOO OLD? CAN'T BE IN THE FUTURE
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						// A max age of 0 or less turns the check off. With the default of one day,
						// a file 25 hours old is STALE and yields no playlist.
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// CREATE A PLAYLIST FROM THE LOADED DATA
						playlist = new Playlist(this.loader, this);
						this.setStatus(PlaylistStatus.FRESH);

						// LOAD TRACKINFO CACHE
						AudioService.loadTrackInfoCache(playlist);
					}
				} else if (this.loader.state == FileState.FAILED) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Ends either SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast. A null
	 * playlist, a null filename or an empty filename counts as a failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					this.setStatus(PlaylistStatus.SAVING);

					// CREATE A DATA HOLDER
					this.loader = new PlaylistFile(playlist);

					if (this.loader != null) {
						// WRITE IT
						try {
							this.loader.save(this, filename);
							saved = true;
							this.setStatus(PlaylistStatus.SAVED);

							this.broadcastSaved(filename);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
				}
			}
		}

		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	// STORE THE STATUS
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is also written to preferences so other components see it.
		this.storeStatus(Audio299925_PlaylistManager.PREF_STATUS, status);
	}

	private void storeStatus(String what, PlaylistStatus status) {
		// STORE THE CURRENT PLAYLIST STATUS
		SharedPreferences prefs = this.getSharedPreferences(
				Audio299925_PlaylistManager.PREFS_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(what, status.name());
				// commit writes synchronously, so the stored status is current once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	// PUBLIC STATUS INTERFACE

	// EXPOSE THE STATUS TO THE CALLER
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// READ THE STORED PLAYLIST STATUS
		SharedPreferences prefs = context.getSharedPreferences(
				Audio299925_PlaylistManager.PREFS_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(Audio299925_PlaylistManager.PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(
						Audio299925_PlaylistManager.PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// TRUE WHILE THE STORED STATUS IS EXPANDING
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		if (Audio299925_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}

	// TRUE WHILE THE STORED STATUS IS LOADING OR EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean busy = false;

		PlaylistStatus status = Audio299925_PlaylistManager.getStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			busy = true;
		}

		return busy;
	}

	// Can't save during expansion
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean busy = false;

		PlaylistStatus status = Audio299925_PlaylistManager.getStatus(context);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			busy = true;
		}

		return busy;
	}

	// INTENT HELPERS

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio299925_PlaylistManager.ACTION_LOAD, null,
				context, Audio299925_PlaylistManager.class);

		// NO MAX AGE; ALL OTHER PROPERTIES USE DEFAULT VALUES
		intent.putExtra(Audio299925_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns the age check off; leaving the extra out would apply the one-day default.
		intent.putExtra(Audio299925_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	private void broadcastSaved(String filename) {
		// BROADCAST THE SAVE
		Intent savedIntent = new Intent();
		savedIntent.setAction(Audio299925_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio299925_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio299925_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is always sent; the filename and playlist id only when non-null.
		errorIntent.putExtra(Audio299925_PlaylistManager.EXTRA_STATUS, this.status.name());

		// THIS IS OPTIONAL
		if (filename != null) { 
			errorIntent.putExtra(Audio299925_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(Audio299925_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(errorIntent);
	}

	// RETURNS THE PREFIX OF THIS SERVICE'S ACTIONS AND BROADCASTS
	public static String getActionPrefix() {
		return Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	// ACTION PREFIX

	private static final String Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX =
	"com.example.synthesizersoundboard.Audio299925.PlaylistManager.";

	// EXTRA PREFIX

	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
	"com.example.synthesizersoundboard.PlaylistManager.";

	// ACTIONS THIS SERVICE RESPONDS TO

	public static final String ACTION_LOAD =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"action.LOAD";

	public static final String ACTION_EXPAND =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"action.EXPAND";

	public static final String ACTION_SAVE =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"action.SAVE";

	public static final String ACTION_CANCEL =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"action.CANCEL";

	// ACTIONS THIS SERVICE BROADCASTS

	public static final String BROADCAST_ERROR =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		Audio299925_PlaylistManager.Audio299925_PLAYLIST_MANAGER_ACTION_PREFIX +
		"broadcast.PLAYLIST_SAVED";

	// EXTRAS FOR THIS SERVICE

	// Status on error
	public static final String EXTRA_STATUS =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.STATUS";

	// The maximum age allowed for a loaded playlist file.
	public static final String EXTRA_MAX_AGE_MILLISECS =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits below 2^31 before
	 * widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Filename where the playlist can be loaded from/saved to.
	public static final String EXTRA_FILENAME =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.FILENAME";

	// Playlist ID for accessing the Playlist
	public static final String EXTRA_PLAYLIST_ID =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.PLAYLIST_ID";

	// Resource IDs for expanding a playlist.
	public static final String EXTRA_FILES_RES_ID =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.TRACK_TYPES_RES_ID";

	// Save after expanding?
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		Audio299925_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PREFIX +
		"extra.SAVE_AFTER_EXPANDING";

	// PREFS

	private static final String PREFS_PLAYLIST_MANAGER =
		"com.example.synthesizersoundboard.Audio299925.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
}
