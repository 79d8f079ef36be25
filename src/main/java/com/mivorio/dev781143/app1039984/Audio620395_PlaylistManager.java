/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and records progress as a PlaylistStatus kept in
 * private SharedPreferences. onHandleIntent dispatches on the action: LOAD reads a saved playlist
 * and rejects it if it is older than the max age, EXPAND rebuilds the current playlist from four
 * string-array resources and may save it, and SAVE writes the current playlist. The static
 * currentPlaylist holds the last loaded or expanded playlist, which EXPAND and SAVE act on. CANCEL
 * is handled in onStartCommand on the main thread, which sets the volatile fields that the worker
 * checks.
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

public class Audio620395_PlaylistManager extends IntentService {

	public Audio620395_PlaylistManager()
	{
		super( "Audio620395_PlaylistManager" );
	}

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL request and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent loader so that onStartCommand and onDestroy can mark it CANCELLED
	 * while it runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every instance and by static callers; it is set on a successful LOAD or EXPAND, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD request with a max age of 0, so the saved playlist is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.LOAD", null, context, Audio620395_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l );
		return intent;
	}

	/**
	 * Returns the playlist only when the loader succeeded and the playlist is in date, and sets
	 * the status to match. It returns null for stale, failed, missing or cancelled loads. Example:
	 * with a max age of one day and a playlist saved two days ago, the age is 172800000 ms, which
	 * exceeds 86400000 ms, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if ( loader != null )
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();

				loader.load( this, filename );

				// A cancelled load sets no status here; onHandleIntent detects the cancellation
				// through the loader and reports CANCELLED_LOADING.
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{

					boolean inDate = true;
					// A negative age means the saved time is later than now, and that also counts
					// as stale when a max age is in force.
					long age = now - loader.savedTimeMillis;
					// a non-positive max age means the playlist never goes stale
					if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
					{
						inDate = false;
					}
					else
					{
						playlist = loader.getPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						// keep AudioService's playlist in step with the loaded one
						AudioService.onPlaylistLoaded( playlist );
					}

					if ( !inDate )
					{
						setStatus( PlaylistStatus.STALE );
					}

				}
				else if ( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException fnf )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside this service can see progress
	 * without a reference to it; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( "STATUS" ) )
			{
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		Audio620395_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING and broadcasts an error when the playlist is null, the filename is null
	 * or empty, or the write throws. Only a successful write sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null )
			{
				return;
			}
			try
			{
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
				return;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );

	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Runs when the service stops, including after the stopSelf call made by a CANCEL request.
	 */
	@Override
	public void onDestroy()
	{

		// a save in progress is left to finish
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.LOAD".equals( action ) )
			{

				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME" );
				// The extra defaults to one day when it is absent; an intent from createLoadIntent
				// carries 0 instead.
				long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

				Playlist playlist = null;
				if ( filename != null && !"".equals( filename ) )
				{
					playlist = loadPlaylist( filename, maxAgeMillis );
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				// Cancellation takes precedence over the load result, so a playlist loaded just
				// before a CANCEL arrived is still discarded.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );

				}
				else if ( playlist == null )
				{
					// Sent for stale, missing or failed loads, with the status telling receivers
					// which of these happened.
					Intent broadcast = new Intent();
					broadcast.setAction( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS", status.name() );
					broadcast.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( broadcast );
				}
				else
				{
					if ( playlist != null )
					{
						Intent broadcast = new Intent();
						broadcast.setAction( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", filename );
						broadcast.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId );
						broadcastManager.sendBroadcast( broadcast );
					}
				}
			}
			else if ( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// Read once into a local copy so that a concurrent setCurrentPlaylist does not
				// change the playlist partway through the expansion.
				Playlist current = currentPlaylist;

				if ( current != null )
				{
					String playlistId = current.playlistId;

					int fileArrayId = intent.getIntExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titleArrayId = intent.getIntExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descArrayId = intent.getIntExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypeArrayId = intent.getIntExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					String filename = intent.getStringExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME" );
					// Saving is requested only when the SAVE_AFTER_EXPANDING extra is true and the
					// filename is not empty. A missing filename does not block the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals( filename ) ? false : intent.getBooleanExtra( 
							"com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.playlistId );

					}
					else if ( current != null )
					{
						Resources resources = this.getResources();
						if ( resources != null )
						{
							// The new builder keeps the current playlist's id and title, and the
							// lines below copy its formats and file path, so the result replaces
							// the same playlist.
							expander = new Playlist.PlaylistBuilder( current.playlistId, current.title );
							if ( expander != null )
							{
								// The four extras default to 0 when absent, so every one of these
								// resource ids is expected to be supplied by the caller.
								String[] files = resources.getStringArray( fileArrayId );
								String[] titles = resources.getStringArray( titleArrayId );
								String[] descs = resources.getStringArray( descArrayId );
								String[] trackTypes = resources.getStringArray( trackTypeArrayId );

								Playlist.PlaylistBuilder builder = expander;
								builder.titleFormat = current.titleFormat;
								builder.descriptionFormat = current.descriptionFormat;
								builder.filesPath = current.filesPath;
								builder.trackTypeFormat = current.trackTypeFormat;
								playlist = builder.addTracks( files, titles, descs, 
										trackTypes ).build();
							}
						}
					}

					// if cancelled, tidy up and return
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}

					if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						// AudioService is given the expanded playlist before receivers hear of it.
						AudioService.onPlaylistExpanded( playlist );

						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcast.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId );
							broadcastManager.sendBroadcast( broadcast );
						}

						if ( save )
						{
							savePlaylist( playlist, filename );
						}

					}
					else if ( !cancelled )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}

				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.SAVE".equals( action ) )
			{
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread before queuing the intent, so a CANCEL takes
	 * effect at once instead of waiting behind the work that is running. The CANCEL intent is
	 * still queued afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.action.CANCEL".equals( action ) )
			{
				cancelled = true;
				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		writeStatus( "STATUS", status );
	}

	/**
	 * commit writes synchronously before returning, so readStatus sees the new value as soon as
	 * setStatus returns.
	 */
	private void writeStatus( String key, PlaylistStatus value )
	{
		SharedPreferences prefs = this.getSharedPreferences( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, value.name() );
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", filename );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either one being absent.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev781143.app1039984.Audio620395.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			intent.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( "com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
}
