/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, so they can reach a
 * job that is already running. Each job records its progress through setStatus, which keeps a
 * volatile field and a shared-preferences entry in step, so other components can query the status
 * through the static helpers without a service instance. Results go out as local broadcasts whose
 * action names start with getPrefix(). A loaded or expanded playlist replaces the static
 * currentPlaylist, which SAVE and later EXPAND requests read.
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

public class Audio620415_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist shared by all instances: LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    // shared between the worker thread and onStartCommand
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the most recent load or save. onStartCommand and onDestroy mark it CANCELLED
     * from the main thread, so it is assigned before its load or save begins.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder from the most recent expand, kept so a cancel or onDestroy can stop it, and so a
     * later LOAD on this instance still sees its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL action; once true it stays true for this instance, so any LOAD or
     * EXPAND handled afterwards reports a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast goes through it, so results reach receivers in this
     * app's process only.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio620415_PlaylistManager() {
        super(Audio620415_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent for the given file. Its max age of 0 makes loadPlaylist accept the
     * saved file however old it is, whereas an intent without that extra gets a one-day limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getPrefix() + "action.LOAD",
                null, context,
                Audio620415_PlaylistManager.class);
        result.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns the file's playlist only when it is fresh, and also passes it to
     * AudioService.onPlaylistLoaded. It returns null on cancel, failure, missing file or stale
     * data, leaving the reason in status; on a cancel the status is still LOADING, for the caller
     * to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured against the moment the load began
                // rather than when it ended.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {
                    // A cancel is reported by the caller; a file with no saved playlist is an error.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Only an age between 0 and maxAge counts as fresh. With maxAge 86,400,000 (24 h),
                // a file loaded 2 h ago is FRESH and one loaded 25 h ago is STALE. A savedTimeMillis
                // later than now gives a negative age, which is STALE.
                long age = now - playlistLoader.savedTimeMillis;
                // A maxAge of zero or less turns the age check off, which is what createLoadIntent
                // relies on.
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // cache too old
                    setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException exc) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException exc) {
                exc.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the last status written by any instance, so any context can ask; with nothing stored
     * the answer is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = aContext.getSharedPreferences("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name with no matching constant;
                // writeStatus only ever stores a constant's name().
                result = PlaylistStatus.valueOf(statStr);
            }
        }
        return result;
    }

    /**
     * Common prefix, ending in a dot, for every action and broadcast name used here, e.g.
     * getPrefix() + "action.LOAD".
     */
    public static String getPrefix() {
        return "com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
     * or empty name, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
     * name. For example, a SAVE while currentPlaylist is null reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String myPlaylistFileName) {
        if (playlist != null && myPlaylistFileName != null
                && !"".equals(myPlaylistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy sees it; onDestroy leaves it running while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, myPlaylistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(myPlaylistFileName);
                return;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(myPlaylistFileName, null);
    }

    /**
     * Updates the in-memory status and the stored copy together. commit writes synchronously, so a
     * static query made right afterwards sees the new value. broadcastError reads status, so
     * callers set it first.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        writeStatus("STATUS", aStatus);
    }

    private void broadcastSaved(String myPlaylistFileName) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME",
                myPlaylistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus aValue) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev781143.app1039984.Audio620415.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, aValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR carrying the current status name, so the status must be set before
     * this call. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String aPlaylistFileName, String aPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS", status.name());
        if (aPlaylistFileName != null) {
            intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME",
                    aPlaylistFileName);
        }
        if (aPlaylistId != null) {
            intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID",
                    aPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the stored status, so it works from any component
     * even while no service instance is running.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        PlaylistStatus myStatus = readStatus(aContext);
        boolean result = (myStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus myStatus = readStatus(aContext);
        boolean result = (myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus myStatus = readStatus(aContext);
        boolean result = (myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not cut off; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // we do not cancel a playlist in the middle of saving
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread one intent at a time, so a LOAD, EXPAND or SAVE queued
     * behind another waits for it to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOAD PLAYLIST
                setStatus(PlaylistStatus.LOADING);
                String myPlaylistFileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Without this extra the limit is one day (86,400,000 ms); createLoadIntent always
                // passes 0, which disables the limit.
                long maxAge = intent.getLongExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (myPlaylistFileName != null && !"".equals(myPlaylistFileName)) {
                    playlist = loadPlaylist(myPlaylistFileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(myPlaylistFileName, null);
                    return;
                }
                // The cancel check comes first because loadPlaylist returns null on a cancel
                // without setting a status. The expander check also catches a cancel of an earlier
                // EXPAND on this instance.
                if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(myPlaylistFileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one that SAVE and EXPAND work on.
                        currentPlaylist = playlist;
                        response.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME",
                                myPlaylistFileName);
                        response.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.playlistId);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    // A null playlist without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
                    // which the receiver reads from the STATUS extra.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME",
                            myPlaylistFileName);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND PLAYLIST
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                // Expanding needs a current playlist, set by a prior LOAD, EXPAND or
                // setCurrentPlaylist; without one the job ends in ERROR_EXPANDING with no filename
                // or id.
                Playlist currentPlaylist = Audio620415_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.playlistId;
                    // These four ids name string-array resources, read as parallel lists of files,
                    // titles, descriptions and track types; an absent extra yields 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME");
                    // A null name also passes this test, so saveAfterExpanding may be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes the current playlist's id, title and folder
                            // fields, so the built playlist replaces the current one under the
                            // same id and holds the tracks from the resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.baseFolder = currentPlaylist.baseFolder;
                                playlistExpander.folderName = currentPlaylist.folderName;
                                playlistExpander.sourceDir = currentPlaylist.sourceDir;
                                playlistExpander.sourceName = currentPlaylist.sourceName;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a cancel from onStartCommand can arrive while
                    // addTracks or build is running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    // Order: the status becomes EXPANDED, AudioService is told, and the static
                    // playlist is replaced and broadcast. Then the optional save moves the status
                    // on to SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio620415_PlaylistManager.currentPlaylist = playlist;
                            response.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                            broadcastManager.sendBroadcast(response);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current, i.e. the result of the latest LOAD or
                // EXPAND, or the one given to setCurrentPlaylist.
                Playlist playlist = Audio620415_PlaylistManager.getCurrentPlaylist();
                String myPlaylistFileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, myPlaylistFileName);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, because onHandleIntent runs queued intents one
            // after another and would see CANCEL only after the running job ended. Marking the
            // loader and expander stops the running job; super still queues the CANCEL intent, and
            // onHandleIntent ignores it.
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
