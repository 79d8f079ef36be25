/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The static currentPlaylist links these steps: a load
 * sets it, an expand reads and replaces it, and a save writes it to a file. Every status change
 * goes through setStatus, which keeps it in a field and in SharedPreferences so that static
 * helpers can query progress from other components. A cancel request is caught in onStartCommand
 * on the main thread, so it can stop a load or expand that is already running on the worker.
 */
package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621264_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.";
	/**
	 * Requests the service accepts; CANCEL also reaches onHandleIntent but is ignored there.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent broadcast actions
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1039984.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Zero or a negative value turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Shared preferences keys
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance for as long as the process runs.
	 */
	private static Playlist currentPlaylist;

	public Audio621264_PlaylistManager() {
		super("Audio621264_PlaylistManager");
		// The field starts at UNKNOWN, but nothing is written to preferences until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write is not cut short; a load is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day if the extra is missing; createLoadIntent sends 0, which
				// removes the limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);

				} else {

					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel takes precedence, so even a loaded playlist is reported as
					// CANCELLED_LOADING.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {

							Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(successIntent);
						}
					} else {
	
						// Carries the status that loadPlaylist chose, such as STALE or NOT_FOUND.
						Intent failIntent = new Intent();
						failIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failIntent.putExtra(EXTRA_STATUS, status.name());
						failIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failIntent);
					}
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read into a local once, so a setCurrentPlaylist call during the build does not
				// change which playlist is expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String expandingPlaylistID = playlistToExpand.playlistId;

					// All four ids are required; 0 is not a valid resource id, so getStringArray
					// throws Resources.NotFoundException when an extra is missing.
					final int arrayResIDFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int arrayResIDTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int arrayResIDDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int arrayResIDTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// Already cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.playlistId);
						playlist = null;
						
					} else {
						
						// Build the new playlist
						if (playlistToExpand != null) {
							Resources resources = this.getResources();
							if (resources != null) {

								// Assigned to the field before building so that a cancel from
								// onStartCommand can reach it while addTracks runs.
								expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.title);
								if (expander != null) {
									String[] files = resources.getStringArray(arrayResIDFiles);
									String[] titles = resources.getStringArray(arrayResIDTitles);
									String[] descriptions = resources.getStringArray(arrayResIDDescriptions);
									String[] trackTypes = resources.getStringArray(arrayResIDTrackTypes);

									expander.coverImage = playlistToExpand.coverImage;
									expander.creator = playlistToExpand.creator;
									
									expander.description = playlistToExpand.description;

									expander.extras = playlistToExpand.extras;

									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							} else
								playlist = null;
						} else
							playlist = null;
					}

					// Also reached after an early cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, expandingPlaylistID);
						
					} else if (playlist != null) {
						// Set before AudioService is notified and before the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
	
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(successIntent);
						}
	
						// savePlaylist sets its own SAVING and then SAVED or ERROR_SAVING,
						// replacing EXPANDED in the stored status.
						if (saveExpandedPlaylist)
							savePlaylist(playlist, filename);
	
					} else if (!cancelled) {
						// The !cancelled guard stops a second error broadcast after the
						// early-cancel branch has already sent one.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, expandingPlaylistID);
					}
				} else {
					// No current playlist exists yet, for example when no LOAD has succeeded, so
					// the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}	
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the cancel takes effect
			// while the worker is still busy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

					if (fileLoader != null)
						fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

					if (expander != null)
						expander.cancel();
				
				// This leads to onDestroy, which repeats the cancellation for a loader or expander
				// that is still active.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, including CANCEL, which is then a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when it is fresh; every other outcome leaves a status explaining the
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				playlist = null;
				// Taken before the load, so the age is measured from when the request started, not
				// from when reading finished.
				long timeNow = System.currentTimeMillis();
				fileLoader.load(this, filename);
				
				// A cancelled load leaves the playlist null for the caller to report; a file with
				// no saved playlist is ERROR_LOADING.
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Don't load playlist if too old
					long diff = timeNow - fileLoader.savedTimeMillis;
					// With a one-day limit (86,400,000 ms) and a save two days old, diff is
					// 172,800,000, so the result is STALE. A negative diff means the save time
					// lies in the future and is also treated as stale.
					if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Called before the LOAD branch checks for cancellation, so AudioService
						// can hear of a playlist that is later reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be told apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 

		return playlist;
	}

	/**
	 * Replaces fileLoader with a saving loader; onDestroy leaves it alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success;
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			success = false;

		} else {
			setStatus(PlaylistStatus.SAVING);
			success = true;

			fileLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (fileLoader == null)
				return;
			else {
				try {
					fileLoader.save(this, filename);
	
				} catch (IOException e) {
		        	e.printStackTrace();
		        	success = false;
		        }
			}
		}
		
		// Both outcomes end in a broadcast, including rejected input.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendErrorBroadcast(String filename, String expandingPlaylistID) {
		Intent failIntent = new Intent();
		failIntent.setAction(ACTION_ERROR);
		failIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field, so callers must call setStatus before sending.
		failIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) failIntent.putExtra(EXTRA_FILENAME, filename);
		if (expandingPlaylistID != null) failIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistID);
		broadcastManager.sendBroadcast(failIntent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent successIntent = new Intent();
		successIntent.setAction(ACTION_PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(successIntent);
	}
	
	/**
	 * Runs on whichever thread calls it, and blocks on the preference write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		writeStatusPreference(PREF_KEY_STATUS, status);
	}
	
	private void writeStatusPreference(String preferenceKey, PlaylistStatus status) {		
		// The file name must match the one in readStatus, or the helpers will read a different
		// file.
		SharedPreferences sharedPref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),   // the action prefix without its trailing "."
			      Context.MODE_PRIVATE);
		
		if (sharedPref != null) {

			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {			

				editor.putString(preferenceKey, status.name());
				// commit writes to disk before returning, unlike apply.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),   // the action prefix without its trailing "."
			      Context.MODE_PRIVATE);

		// valueOf throws on a name that is not a PlaylistStatus constant, so renaming constants breaks
		// reading values written earlier.
		if (sharedPref != null && sharedPref.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(sharedPref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));  
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The explicit component means the intent starts this service no matter what its action string
	 * is.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio621264_PlaylistManager.class);
		serviceIntent.putExtra(Audio621264_PlaylistManager.EXTRA_FILENAME, filename);
		// no age limit
		serviceIntent.putExtra(Audio621264_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  
		return serviceIntent;
	}

	/**
	 * These helpers read the stored status, not the field, so callers need only a context and no
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

}
