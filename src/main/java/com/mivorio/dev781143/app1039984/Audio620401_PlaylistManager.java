/*
 * Runs playlist work on one background worker thread. Each ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intent is handled in turn by onHandleIntent: a load reads a stored playlist through
 * a PlaylistLoader, an expand rebuilds the last playlist with tracks from string array resources
 * through a PlaylistBuilder, and a save writes a playlist to a file. Progress is kept as a
 * PlaylistStatus in a field and in private shared preferences, so the static checks can read it
 * without a service instance. Expand and save work on the static lastPlaylist, so a successful
 * load or expand must set it first. ACTION_CANCEL is caught in onStartCommand on the main thread,
 * so it can flag a loader or builder while the worker is still busy.
 */
package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio620401_PlaylistManager extends IntentService {
	/**
	 * Names the shared preferences file that holds the status, and prefixes the action and
	 * broadcast strings.
	 */
	static private final String PACKAGE_PREFIX = "com.mivorio.dev781143.app1039984.Audio620401.PlaylistManager";
	
	// Prefix used for the intent extras
	static private final String EXTRA_PREFIX = "com.mivorio.dev781143.app1039984.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	static private final String STATUS_KEY = "STATUS";
	
	static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	
	static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
	
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_SAVE =
			PACKAGE_PREFIX + ".action.SAVE";
	
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	
// Files resource id
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
// Titles resource id
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
// Descriptions resource id
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
// Types resource id
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR =
			PACKAGE_PREFIX + ".broadcast.ERROR";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000; it is used only when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS =
			24 * 60 * 60 * 1000; // 24 hours in Milliseconds
	
	static public String getPackagePrefix() {
		return PACKAGE_PREFIX + ".";
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus state = readStatus(ctx);
		return state == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus state = readStatus(ctx);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus state = readStatus(ctx);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				ctx.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Static, so it outlives a service instance and is shared by loads, expands, saves and callers
	 * of the accessors.
	 */
	static private Playlist lastPlaylist;
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by ACTION_CANCEL and not reset by this code, so once it is set every later load and
	 * expand in this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 means loadPlaylist applies no age limit, so the stored playlist is used
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD,
						null,
						context,
						Audio620401_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	public Audio620401_PlaylistManager() {
		super("Audio620401_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when it is fresh enough; otherwise it returns null with the status
	 * set to STALE, ERROR_LOADING or NOT_FOUND. Example: with maxAgeMillis 86,400,000 and a save
	 * made 90,000,000 ms earlier, the age exceeds the limit and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field so that onStartCommand and onDestroy can mark it CANCELLED while it
		// reads.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
// The stored playlist is only used if it is not older than maxAgeMillis
// (no age limit when maxAgeMillis is 0 or less)
					long ageSinceSaved = currentTime - loader.savedTimeMillis;
					if (maxAgeMillis <= 0l ||
							(ageSinceSaved >= 0l && ageSinceSaved <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here. The loaded broadcast is sent later
						// by onHandleIntent, after its cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, writes nothing and falls through to
	 * ERROR_SAVING. An IOException also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one that wraps the playlist. onDestroy leaves this
			// loader alone because the status is already SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status name comes from the field, so setStatus must run before this call for the
	 * broadcast to carry the new status.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call that follows sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Routing every status change through here keeps the field used in broadcasts equal to the
	 * persisted value read by the static checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts go only to receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// running loader or builder at once instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
// if a loader is active, cancel it
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
// if an expander is active, cancel it
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a loader or expander that is still working; a loader that
		// is saving is left alone
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one intent at a time, so loads, expands and saves
		// never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports it while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is dropped if the service flag, the loader, or a builder left
					// over from an earlier expand reports a cancellation. The status then becomes
					// CANCELLED_LOADING even if the load itself succeeded.
					if (!cancelled && !((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// On a load, lastPlaylist is set only here, and a later expand or
								// save uses it.
								lastPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME, filename);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						} else {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							playlistIntent.putExtra(EXTRA_STATUS, status.name());
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static lastPlaylist. If there is none, the outer else
				// reports ERROR_EXPANDING with no id.
				Playlist playlist = lastPlaylist;
				
				if (playlist != null) {
					// The old id is kept for error broadcasts, because playlist may be set to null
					// below.
					String oldID = playlist.playlistId;
					
					// Each extra must be a string array resource id. The default 0 is not a valid
					// id and makes getStringArray throw Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID =	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes the empty-string check, so a save can be requested
					// without a filename; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.playlistId);
						playlist = null;
					} else if (playlist != null) {
						// The tracks are read from string array resources
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel from onStartCommand can call
							// cancel() on it while it builds.
							expander =
									new Playlist.PlaylistBuilder(playlist.playlistId,
											playlist.title);
							if (expander != null) {
								String[] files_array = res.getStringArray(filesResID);
								String[] titles_array = res.getStringArray(titlesResID);
								String[] descriptions_array = res.getStringArray(descriptionsResID);
								String[] types_array = res.getStringArray(typesResID);
								
								// Carries the old description, image, author and link over to the
								// rebuilt playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								
								playlist =
										expander.
												addTracks(files_array,
														titles_array,
														descriptions_array,
														types_array).
														build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// A cancelled builder takes precedence over a built playlist: the status
					// becomes CANCELLED_EXPANDING and the old id is reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(playlistIntent);
							}
							
							// Saving runs on the same worker thread after the expanded broadcast,
							// using the new playlist.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, oldID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its inputs, so isSavingOrExpanding is
				// true from the start.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
}
