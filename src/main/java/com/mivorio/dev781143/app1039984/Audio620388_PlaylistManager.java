/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step is recorded by setStatus in the
 * volatile status field, which error broadcasts read, and in private SharedPreferences, which the
 * static getStatus and isLoading/isSaving/isExpanding read for other components. A cancel is
 * caught in onStartCommand on the main thread, which sets flags and cancels the loader or builder
 * the worker is using, hence the volatile fields. The playlist in use lives in a static field that
 * loads and expands replace and saves write out.
 */
package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1039984.Playlist.PlaylistBuilder;
import com.mivorio.dev781143.app1039984.Playlist.PlaylistLoader;
import com.mivorio.dev781143.app1039984.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620388_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts need the service to have
	 * been created.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance and is seen by the next request and by callers
	 * of the static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Audio620388_PlaylistManager()
	{
		super("Audio620388_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio620388_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check; a LOAD intent without this extra gets ONE_DAY
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String prefsFile = "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final long ONE_DAY = 86400000L;

	private static final String PREFIX = "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.";

	public static String getActionPrefix()
	{
		return PREFIX;
	}

	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper cxt)
	{
		// Stays UNKNOWN until setStatus has stored a status.
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cxt.getSharedPreferences(prefsFile, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant.
				final String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				rc = PlaylistStatus.valueOf(s);
			}
		}
		return rc;
	}

	static boolean isExpanding(ContextWrapper cxt)
	{
		return getStatus(cxt) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cxt)
	{
		final PlaylistStatus status = getStatus(cxt);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cxt)
	{
		final PlaylistStatus status = getStatus(cxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A busy loader is marked cancelled, except while status is SAVING, so a write in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty name leaves
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals outranks the load result, so a playlist
					// loaded before the cancel is dropped rather than broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced only on success; a failed or cancelled load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(response);
						}
					}
					else
					{
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(response);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio620388_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					final String currentPlaylistId = currentPlaylist.playlistId;
					// Callers must pass all four array ids; getStringArray throws
					// Resources.NotFoundException for an id, such as the default 0, that names no
					// resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path still passes this test; savePlaylist then reports ERROR_SAVING
					// instead of writing.
					final boolean doSave = !"".equals(savePath)
											&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					// A cancel that arrived before this intent ran is reported at once and skips
					// building.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						playlist = null;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.title);
							if (expander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying creator, image, annotation and info keeps them on the
								// expanded result; the tracks come only from the four arrays.
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;
								expander.annotation = currentPlaylist.annotation;
								expander.info = currentPlaylist.info;
								playlist = expander
										.addTracks(filenames, titles, descs, trackTypes)
										.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					// A builder cancelled mid-build wins over any result it returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist; the static is replaced
						// below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio620388_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs after the broadcast, so listeners hear EXPANDED first and
						// then SAVED or an error from savePlaylist.
						if (doSave)
						{
							savePlaylist(playlist, savePath);
						}
					}
					else if (!cancelled)
					{
						// Reached only when not cancelled, so the early-cancel branch above is not
						// followed by a second, error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the static holds; if none was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL
	 * interrupt work the worker is already doing. The cancel intent is still passed to super, so
	 * it reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf without a start id ends the service even with intents still queued, and
				// onDestroy then cancels what is left.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the loaded playlist, or null with status left as LOADING (cancel), ERROR_LOADING,
	 * STALE or NOT_FOUND; on success sets FRESH and hands the playlist to AudioService before the
	 * caller broadcasts it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist rc = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A cancel is reported by the caller; a file with no saved playlist is an error.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					boolean load = true;
					final long diff = now - loader.savedTimeMillis;
					// A saved time in the future (negative diff) also counts as stale. Example:
					// maxAge ONE_DAY and a file saved 25 hours ago gives diff 90,000,000 >
					// 86,400,000, so STALE.
					if (maxAge > 0 && (diff < 0 || diff > maxAge))
					{
						// cached file is too old, don't load it
						rc = null;
						load = false;
						setStatus(PlaylistStatus.STALE);
					}
					if (load)
					{
						Playlist playlist = loader.getPlaylist(this);
						rc = playlist;
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException, its superclass, to be
				// reported as NOT_FOUND.
				rc = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				rc = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rc;
	}


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves
	 * status from SAVING to SAVED or ERROR_SAVING and broadcasts the outcome.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field so onStartCommand and onDestroy act on the save in progress.
		loader = new PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers must set the status before broadcastError, which copies the status field into
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(prefsFile, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// commit writes synchronously, so other components calling getStatus see the value
				// once this returns.
				prefsEditor.putString(key, value.name()).commit();
			}
		}
	}

	private void broadcastSaved(final String filename)
	{

		Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(response);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known; a receiver must allow for either
		// being absent.
		if (filename != null)
		{
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(response);
	}

}
