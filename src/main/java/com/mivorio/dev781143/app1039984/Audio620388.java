/*
 * Runs a playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and toolbar
 * actions, with playback done by a bound AudioService that takes commands as service intents.
 * onCreate builds the playlist from resource arrays or asks Audio620388_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver handles the answers. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes both, so the two must stay
 * paired. AudioServiceReceiver and a one-second poll feed playback state to the views, and
 * CacheSyncTask reconciles cached rows. Row menus set ringtones after a permission chain, share,
 * manage downloads or fetch track info into dialogs 3 and 2.
 */
package com.mivorio.dev781143.app1039984;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Listens to its own transport buttons and to the adapter's row clicks and row context menus. Each
 * route ends either in an intent to AudioService or in a change to the local playlist, which is
 * then redrawn through the adapter.
 */
public class Audio620388 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Label resource used to name the app in fallback share text. -1 means it has not been looked
     * up yet, and onCreate resolves it only in that case.
     */
    int appLabelRes = -1;
    /**
     * Ringtone request in flight: 1 is ringtone, 2 notification sound and 3 alarm, matching the
     * context-menu group ids. Together with requestTrackIndex it survives the trip to the system
     * write-settings screen and the storage permission prompt. -1 in both means nothing is
     * pending, and the paths that complete or abandon the request put both back to -1.
     */
    private int requestType = -1;
    private int requestTrackIndex = -1;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances through the static field; isParentReachable asks it whether the
     * parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is kept and re-texted by showToast, so quickly cycling shuffle or repeat replaces
     * the shown message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and skip buttons, the title and the times. secondaryColor is used
     * for the shuffle and repeat indicators in their off state. Both start values are overwritten
     * by applyToolbarColors, which onCreate and onToolbarSwatchReady call.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last title colour from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack reads it to
     * decide between binding and just refreshing the views. playTrack also raises bindRequested
     * when it binds, so onStop unbinds on that path too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share rows of the context menu. Each is
     * checked when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuShown = true;
    /**
     * Current phase of the paused-time blink. The blinker flips it on each tick, hiding and
     * showing the current-time label in turn.
     */
    private boolean blinkState = false;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so command paths check it first; onStop and
     * onServiceDisconnected leave it set.
     */
    private AudioService audioService;
    /**
     * Text last shown as the track title. setTrackTitle sets it even when the view is absent, so
     * onSaveInstanceState can carry it over and several checks can compare it with the no_track
     * string.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Main-thread handler used to defer dialog removal and info display until the current dialog
     * callback has returned.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track to start once both the playlist and the service exist, read from the launching
     * intent's AutoPlayTrack extra; -1 means none. refreshAdapter or onServiceConnected consumes
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation, started by cacheServiceConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of dialog 2's content. It is inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState, and stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Track-info fields for dialog 2. showTrackInfo fills them, onPrepareDialog(2) shows them, and
     * onSaveInstanceState saves them so the dialog can be refilled after recreation. An empty or
     * null field hides its section; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * and a restored non-null value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled and cleared when dialog 3 is cancelled or the activity
     * is destroyed, and cleared again when a result is shown.
     */
    LoadTask infoTask;
    /**
     * URI compared by differsFromLastHtml; a live stream with this URI is not fetched again. It is
     * volatile so a write from another thread is seen here, and it is carried through saved state
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio620388_PlaylistManager rather than straight from
     * resource arrays. It enables the refresh action, the save in onStop and the reload in
     * onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected start track 0 once and clear the flag;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean resumeFlag;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu is not built yet or was built without it.
     * While it is null, startRefreshAnimation falls back to startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation request made before refreshItem existed, so onCreateOptionsMenu can
     * start the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both of the dialog's dismiss paths clear it, it
     * is saved across recreation, and onPrepareDialog checks it before filling the views.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It can be replaced by the service's own instance when both
     * are the same playlist, or by the manager's freshly loaded one, so code should not hold on to
     * an older reference.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily on first use. onStop drops seekBar and titleView so the next use
     * looks them up again, and a null seekBar also ends the progress poll.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bound cache service, null until cacheServiceConnection runs and after onStop. Several
     * context actions fall back to start-service intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingService;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio620388_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( requestType != -1 && requestTrackIndex != -1 ) {
                    setRingtoneWithPermission(requestType, requestTrackIndex);
                }
            } else {
                requestType = -1;
                requestTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view does nothing.
        if ( v == null ) return;
        int id = v.getId();
        // Play hands the activity's playlist to the service, resets the start position and asks it
        // to play the current index, or 0 without a playlist. Nothing happens before the service
        // has connected.
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if ( id == R.id.prev ) {

            // When the service is playing this playlist, the service takes the step. Otherwise
            // only the local current index moves and the rows are redrawn to mark it, with no
            // sound started. recyclerView is assumed set, since onCreate assigns it.
            if ( isPlayingPlaylist() ) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if ( id == R.id.next ) {

            // Same split as prev, using advance with MANUAL as the reason.
            if ( isPlayingPlaylist() ) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if ( playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if ( id == R.id.indicator_shuffle ) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
            // getShuffleMode, and shows the matching toast.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if ( id == R.id.indicator_repeat ) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a saved
            // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch ( repeatMode ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used to register the three receivers in onStart and unregister
        // them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620388_activity_title);
        // The controls are inflated in place of the stub. With NO_ID as the inflated id, the new
        // root keeps the id from its own layout. If inflation yields null, the stub is hidden.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if ( playerStub != null ) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerView = playerStub.inflate();
            if ( playerView == null ) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The fields may already be set; they are looked up only when null, and each button found
        // reports to onClick.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if ( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if ( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( button != null ) {
            button.setOnClickListener(this);
        }

        // The RecyclerView is required here: it is used without a null check, as are later calls
        // to its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Updates do not affect width or height

        layoutManager = new LinearLayoutManager(this);  // The RecyclerView.LayoutManager defines how the elements (AudioItems) are laid out.
        recyclerView.setLayoutManager(layoutManager);

        if ( appLabelRes == -1 ) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // Marks that a track-info fetch was in progress before recreation; it forces the playlist
        // load below to use a maximum age of 0.
        boolean trackInfoPending = false;
        // Recreation restores dialog 2's fields, the pending info item, the title text and the
        // refresh and expandable flags written by onSaveInstanceState.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once rather than waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no new request is sent and PlaylistManagerReceiver
        // waits for the answer. The expandable check runs only on a fresh start, since recreation
        // restored the flag. The refresh animation runs only while the manager is expanding.
        if ( Audio620388_PlaylistManager.isLoading(this) ) {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620388_track_types, R.array.Audio620388_track_files);
                needRefreshAction = playlistExpandable;
            }
            if ( Audio620388_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from its saved file. Example: a normal start passes
            // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, while a start with dialog 2 showing or an
            // info fetch pending passes 0.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620388_track_types, R.array.Audio620388_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Otherwise the playlist is built directly from the four resource arrays, with the
                // saved shuffle and repeat modes and the class name as id, and handed to the
                // adapter.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio620388/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio620388_track_files, R.array.Audio620388_track_titles, R.array.Audio620388_track_descriptions, R.array.Audio620388_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showInView(this, linearLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to read the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info and 3 is the progress dialog shown while info is
        // fetched. Other ids go to the base activity.
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog can fill it each
                // time dialog 2 is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not bring
                // the dialog back.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the fetch, drops the pending item so it is not saved,
                // and removes the dialog so a fresh one is created next time. Nothing happens if
                // no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with the share icon; when shareMenuShown is
        // false it is removed instead.
        if ( shareMenuShown ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A deferred animation
        // request is honoured now that the item exists.
        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh); // Stop animation in onStop()
            if ( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and its item id carries the row position, which onContextItemSelected decodes.
        // Nothing is added for an invalid position.
        if ( playlist != null && playlist.isValidIndex(itemPosition) ) {
            AudioItem selectedItem = playlist.getItem(itemPosition);

            // A null item still gets a generic header and the sound and share entries, but no info
            // entry.
            if ( selectedItem != null ) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if ( ringtoneEnabled && hasPhoneService() ) {
                menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    public void onItemClick(int itemPosition) {

        // Negative positions are ignored; other positions start that track through playTrack.
        if ( itemPosition < 0 ) return;

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position; -1 marks an entry with no row and goes to the base
        // activity.
        int itemPosition = item.getItemId();
        if ( itemPosition == -1 ) {
            return super.onContextItemSelected(item);
        }

        switch ( item.getGroupId() ) {
            // Groups 1 to 3 first need the write-settings permission. Without it the request is
            // recorded and the user is sent to the system screen, and onActivityResult resumes the
            // request. With it, setRingtoneWithPermission checks storage permission next.
            case 1:
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                break;

            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                break;

            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                break;

            case 4:
                // Share sends the item's description as plain text with ACTION_SEND. An unknown
                // item or a missing playlist shows an error toast and nothing is sent.
                if ( shareEnabled ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if ( selectedItem != null ) {
                            String desc = describeItem(selectedItem);
                            if ( desc.length() == 0 ) {
                                desc = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Info stores the item and shows dialog 3; onPrepareDialog(3) then starts the fetch
            // that fits the item.
            case 6:
                if ( playlist != null ) {
                    AudioItem infoItem = playlist.getItem(itemPosition);
                    if ( infoItem != null ) {
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play builds a play intent for AudioService carrying the row index,
            // player type 0, the playlist id, the manager's action prefix, the title when
            // non-empty, and a PendingIntent for the manager's load intent on the playlist file.
            // The play intent is wrapped in an immutable PendingIntent and handed to the cache
            // service with the download request: by a direct call when bound, or as
            // AUTOPLAY_INTENT on a DOWNLOAD intent. Live streams and items that cannot be
            // downloaded are skipped.
            case 11:
                if ( playlist != null ) {
                    AudioItem downloadItem = playlist.getItem(itemPosition);
                    if ( downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream() ) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one and carry its extras.
                        int pendingRequestCode = RequestCodes.next();
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev781143.app1039984.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
                        if ( playlist != null ) {
                            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_MANAGER_PREFIX", Audio620388_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio620388_PlaylistManager.createLoadIntent(this, "Audio620388_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if ( pendingIntent != null ) {
                            if ( cacheService != null ) {
                                cacheService.download(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playback: a direct call when the cache service is bound, otherwise
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if ( playlist != null ) {
                    AudioItem downloadItem = playlist.getItem(itemPosition);
                    if ( downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream() ) {
                        Intent cacheIntent = null;
                        if ( cacheService != null ) {
                            cacheService.downloadFile(downloadItem.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false);
                        }
                        if ( cacheIntent != null ) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent path for it.
            case 13:
                if ( playlist != null && cacheService != null ) {
                    AudioItem downloadItem = playlist.getItem(itemPosition);
                    if ( downloadItem != null ) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, as a row click does.
            case 14:
            case 15:
                playTrack(itemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist is this one. Auto start is switched off first.
            case 16:
                if ( audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if ( audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind differs by row. For the service's current row, playback seeks to 0 and the
            // stored progress is reset when the cache is bound. For any other row only the stored
            // progress is reset, which needs the cache service. Rows are redrawn only if something
            // changed.
            case 18:
                if ( audioService != null && playlist != null ) {
                    boolean doUpdate = false;
                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if ( cacheService != null ) {
                            String uri = playlist.getUri(itemPosition);
                            cacheService.setProgress(uri, 0);
                        }
                        doUpdate = true;
                    } else if ( cacheService != null ) {
                        String uri = playlist.getUri(itemPosition);
                        cacheService.setProgress(uri, 0);
                        doUpdate = true;
                    }
                    if ( doUpdate ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting a cached copy goes straight to the bound cache service or, when it is not
            // bound, through a DELETE intent.
            case 19:
                if ( playlist != null ) {
                    AudioItem deleteItem = playlist.getItem(itemPosition);
                    if ( deleteItem != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its checks let nothing
        // happen.
        return true;

    }

    @Override
    public void onDelayedAdLoad() {
        // Refills the ad container once the base activity's delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showInView(this, linearLayout);
    }

    @Override
    public void onDestroy() {
        // Stops an info fetch that is still running. The services were already unbound in onStop,
        // so only the reference is dropped here.
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int resourceId = item.getItemId();
        boolean handled = true;

        switch ( resourceId ) {
            // Shuffle items apply the mode with no toast and leave handled false, so the base
            // activity also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items apply only when a playlist exists. Without one the mode is left
            // unchanged and the item goes to the base activity.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share text prefers the service's track: listening_to with its title, unless the
                // title is empty or no_track, then a space and the item's URI when shareable.
                // Without a service track, the current playlist row is described instead. If the
                // text is still empty, it names the app through listening_to.
                String desc = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getTrackTitle();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null ) {
                        if ( currentItem.isShareable() ) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += currentItem.uri;
                        }
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                if ( desc.length() == 0 ) {
                    desc = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Refresh stores the scroll position first, because the expanded playlist is rebound
            // and restoreListPosition reads the position back.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // The base activity gets the item only when handled is false.
        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        // Stores the scroll position and playback details each time the screen leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        resumeFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if ( id == 2 ) {
            // Show track information
            if ( !showingTrackInfo || trackInfoView == null ) {
                return;
            }

            // Fill in the track info

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if ( textView != null ) {
                // An empty or null title falls back to track_has_no_title.
                String info = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                textView.setText(info);
            }

            View infoView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description follow one pattern. Heading,
            // divider and text are shown together when the value is non-empty and hidden together
            // otherwise, so an empty string and null look the same.
            if ( trackArtist != null && trackArtist.length() > 0 ) {
                if ( infoView != null ) {
                    infoView.setVisibility(View.VISIBLE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( infoView != null ) {
                    infoView.setVisibility(View.GONE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ( trackAlbum != null && trackAlbum.length() > 0 ) {
                if ( infoView != null ) {
                    infoView.setVisibility(View.VISIBLE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( infoView != null ) {
                    infoView.setVisibility(View.GONE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ( trackYear != null && trackYear.length() > 0 ) {
                if ( infoView != null ) {
                    infoView.setVisibility(View.VISIBLE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( infoView != null ) {
                    infoView.setVisibility(View.GONE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if ( infoView != null ) {
                    infoView.setVisibility(View.VISIBLE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( infoView != null ) {
                    infoView.setVisibility(View.GONE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if ( infoView != null ) {
                    infoView.setVisibility(View.VISIBLE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if ( textView != null ) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted because the ScrollView has not yet laid out the new
                    // description; scrolling at once would be limited by the old content height.
                    // trackInfoScrollY is 0 after a fresh showTrackInfo and the saved offset after
                    // recreation.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if ( infoView != null ) {
                    infoView.setVisibility(View.GONE);
                }
                if ( lineView != null ) {
                    lineView.setVisibility(View.GONE);
                }
                if ( textView != null ) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if ( id == 3 ) {
            // Dialog 3 chooses the fetcher. Live streams use StreamInfoTask, assets read metadata
            // from the packaged file, and anything else uses RemoteTrackInfoTask on the item URI.
            // The Audio620388_TrackInfo helpers passed in deliver the result through the static
            // bridges further down.
            final AudioItem selectedItem = pendingItem;
            if ( selectedItem != null ) {
                if ( selectedItem.trackType.isLiveStream() ) {
                    // A live stream whose URI equals lastBadHtml is not fetched again and shows its
                    // item alone. A null URI is treated the same way.
                    if ( differsFromLastHtml(selectedItem.uri) ) {
                        pendingItem = selectedItem;
                        // A live stream is asked for its status; the listener wraps the answer and
                        // the item for display.
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio620388_TrackInfoFileListener(this, selectedItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ selectedItem.uri });
                    } else {
                        // Only the title and description show, without stream details. Posted, as
                        // dialog 3 cannot be removed while it prepares.
                        handler.post(new Audio620388_TrackInfoReloadTask(this, selectedItem));
                    }
                    return;
                }

                pendingItem = selectedItem;
                MetadataCallback callback = new Audio620388_TrackInfoMetadataCallback(this, selectedItem);
                // Asset items are opened through the AssetManager, and the descriptor goes to the
                // background task.
                if ( selectedItem.isAsset() ) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = selectedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". A
                        // null or empty folder, or no playlist yet, opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // On failure the task is dropped and the dialog is removed, with a toast,
                        // through the handler, after onPrepareDialog has returned.
                        if ( handler != null ) {
                            handler.post(new Audio620388_TrackInfoErrorTask(this));
                        }
                    }
                    return;
                }
                // Other items are fetched from their URI.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{ selectedItem.uri });
            } else {
                // With no pending item, for example a restored dialog whose fetch was cleared, the
                // dialog is removed after this callback returns, using the same deferral as above.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle submenu entry that matches the current mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if ( menuItem != null ) {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if ( menuItem != null ) {
            SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry; ALL_TRACKS and ONE_TRACK pick their own
                // entries.
                int resId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if ( menuItem != null ) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used in setRingtoneWithPermission. A storage
        // grant maps them to RingtoneManager constants for the recorded row. For example, code 3
        // becomes TYPE_ALARM, whose value is 4, so the two numberings differ. A denied or empty
        // result does nothing.
        switch ( requestCode ) {
            case 1: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(requestTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(requestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(requestTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // The recorded request is cleared whatever the outcome, including codes passed to the base
        // activity.
        requestType = -1;
        requestTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only an expandable playlist is refreshed when the screen returns.
        if ( !playlistExpandable ) return;

        AdHelper.reload();
        // An EXPANDED status rebuilds the playlist from resources, and SAVED reloads the file with
        // a one-day maximum age. Other statuses leave the current list in place.
        PlaylistStatus status = Audio620388_PlaylistManager.getStatus(this);
        if ( status == PlaylistStatus.EXPANDED ) {
            expandPlaylist();
        } else if ( status == PlaylistStatus.SAVED ) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumeFlag = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so a restore without it reads null.
        if ( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written even when null, so the comparison in differsFromLastHtml carries over as it was.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from dialog 2's ScrollView only while the dialog shows.
        // Otherwise the key is absent and onCreate restores 0.
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info fields are saved whether or not dialog 2 is up, so a pending fetch's result can
        // still be shown after recreation.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The refresh flags are saved so the menu built after recreation keeps or drops the
        // refresh item as before.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Lets onCreate put the same title back before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Bind to the audio service and register the broadcast receivers.

        playerType = PodcastPreferences.getPlayerMode(this);

        Intent intent = null;

        // bindRequested keeps a second bindService from going out while a connection is pending.
        // onStop unbinds and clears it, whether or not the connection has arrived.
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            intent = new Intent("com.mivorio.dev781143.app1039984.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside the audio service and unbound with it in onStop.
        if ( !cacheBound ) {
            Intent cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null. onStop unregisters and nulls them,
        // so each start registers them once.
        if ( audioServiceReceiver == null ) {
            // Playback broadcasts from AudioService: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1039984.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Result actions of SetRingtoneService.
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Answers from Audio620388_PlaylistManager to load, expand and save requests.
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start the service has usually not connected yet, so this shows the stopped
        // state; onServiceConnected runs it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager to save, unless a save is already under
        // way.
        if ( playlistExpandable && !Audio620388_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even before the connection arrived. audioService
        // itself keeps its reference.
        if ( serviceBound || bindRequested ) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( cacheBound ) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next use look them up again, and a null seekBar ends
        // progressRunnable.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred start.
        stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int statusBarColor) {
        // -1 means no title colour, and the controls' background is left as it was.
        if ( titleColor != -1 ) {
            toolbarColor = titleColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if ( linearLayout != null ) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Maps RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void startSetRingtone(int itemPosition, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast. On
        // success, the item, playlist folder and type go to SetRingtoneService, whose RINGTONE_SET
        // and ERROR actions are what setRingtoneReceiver listens for.
        if ( isStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem selectedItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
                if ( selectedItem != null ) {
                    if ( selectedItem.trackType.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE  ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is the step after write-settings. The request is recorded, then storage permission is
     * checked. Without it, the permission prompt is shown, preceded by an explanation when the
     * platform advises one, and onRequestPermissionsResult continues; the ringtone type doubles as
     * the request code.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int itemPosition) {
        requestType = ringtoneType;
        requestTrackIndex = itemPosition;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permission != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative, any other button and cancel drop the recorded request. Only
                        // positive asks the system, using requestType, which equals ringtoneType
                        // here.
                        switch ( which ) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestType = -1;
                                requestTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620388.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        requestType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        requestType = -1;
                        requestTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value
        // starts nothing.
        switch ( ringtoneType ) {
            case 1:
                startSetRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        // With permission already held the request finishes here, so nothing remains recorded.
        requestType = -1;
        requestTrackIndex = -1;
    }

    /**
     * Records the request and asks the user before opening the system write-settings screen for
     * this app under request code 50, which onActivityResult handles. Declining or cancelling
     * clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int itemPosition) {
        requestType = ringtoneType;
        requestTrackIndex = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        requestType = -1;
                        requestTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev781143.app1039984"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                requestType = -1;
                requestTrackIndex = -1;
            }
        });
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, stores it under
     * REPEAT_MODE with a synchronous commit, and shows status when non-empty. Menu callers pass
     * null, so they get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {

        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( status != null && status.length() > 0 ) {
            showToast(status);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {

        // The local playlist is reordered when shuffle is switched on.
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled only if its order differs from the local one. When
        // both are the same object, the local shuffle has already reordered it, and a second
        // shuffle is skipped. Without a local playlist it is shuffled unconditionally.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // Stored under PLAYLIST_MODE, which loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( status != null && status.length() > 0 ) {
            showToast(status);
        }

    }

    /**
     * The text is kept in statusText even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ( titleView == null ) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Carries the audio service's current track and state over to a freshly loaded playlist.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded playlist. With no service playlist, the
        // loaded one is installed directly.
        if ( audioService != null && loaded != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.beginSync();
                // If the service still plays the activity's previous playlist, only its playback
                // state is copied over. If it plays an unrelated playlist, the method returns
                // without touching the service.
                if ( !servicePlaylist.isEqualTo(playlist) ) {
                    if ( !servicePlaylist.isSameAs(loaded) ) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is searched in the loaded list, first by equality
                    // and then by URI. Example: service index 3 no longer matches and the current
                    // item is found at 5, so the loaded playlist's current index becomes 5; an
                    // index the loaded list rejects leaves its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null ) {
                            index = loaded.indexOf(current);
                            if ( index == -1 ) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( loaded.isValidIndex(index) ) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copied so the rows of the loaded list show what the service is doing.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // The loaded playlist replaces the service's, starting from position 0.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache service's per-URI states with the files on disk and with what
     * AudioService is playing. It runs on a background thread that reads the activity's fields
     * directly, and onPostExecute redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio620388 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // result is the Boolean from doInBackground; a cancelled task redraws nothing.
            Boolean updated = (Boolean)result;
            if ( !isCancelled() ) {
                // updated is true only when doInBackground changed a state or a lock.
                if ( updated && activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed turns true on any state or lock update and decides whether rows are redrawn.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if ( playlist != null && activity.cacheService != null ) {
                // Cache availability gates the file checks. With it off, localFileExists is false,
                // so locked entries are unlocked and DOWNLOADED entries are reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownloadEnabled = CacheSettings.isDownloadEnabled();

                if ( activity.audioService != null ) {
                    boolean serviceOnThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentMatch is only consulted together with serviceOnThisPlaylist, so the placeholder
                    // item changes no outcome. When the service plays another playlist, every
                    // PLAYING or STREAMING entry becomes STOPPED and no entry gets a new playback
                    // state.
                    AudioItem current = serviceOnThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled, and null items are skipped.
                    for ( int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) continue;

                        String url = item.uri;
                        boolean currentMatch = item.matches(current);

                        if ( activity.cacheService.hasItem(url) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A locked entry whose file is gone is unlocked. A DOWNLOADED entry is
                            // locked if its file exists and reset to NONE if not; both count as a
                            // change.
                            if ( cacheItem.locked ) {
                                // A file counts as present only when caching is available, the
                                // entry names a non-empty file, and that file exists under the
                                // service's path.
                                boolean localFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if ( !localFileExists ) {
                                    activity.cacheService.setLocked(url, false);
                                    changed = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean localFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if ( localFileExists ) {
                                    activity.cacheService.setLocked(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, an entry still QUEUED is started again,
                            // unless it is a live stream or cannot be downloaded.
                            if ( autoDownloadEnabled && state == CacheItem.CacheState.QUEUED ) {
                                // Start downloading an earlier queued item
                                if ( item.isDownloadable() && !item.trackType.isLiveStream() ) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                // Stream is no longer in progress
                                if ( !serviceOnThisPlaylist || !currentMatch ) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves the row as set above.
                        if ( serviceOnThisPlaylist && currentMatch ) {
                            if ( activity.audioService.isPlaying() ) {
                                CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setState(url, state);
                                changed = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no audio service
                    for ( int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++ ) {
                        // Without a service only locks and downloaded states are checked, and
                        // playback states are left as they are. A locked entry whose file is
                        // present is skipped.
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) continue;
                        String url = item.uri;

                        if ( activity.cacheService.hasItem(url) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if ( cacheItem.locked ) {
                                boolean localFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if ( localFileExists ) {
                                    continue;
                                }
                                activity.cacheService.setLocked(url, false);
                                changed = true;
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean localFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                if ( localFileExists ) {
                                    activity.cacheService.setLocked(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Handles the manager's answers; the local broadcast manager delivers them on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ( "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Decided before the playlist is replaced: the service should follow when it has
                // no playlist or plays the one this screen showed.
                boolean isSyncWithAudioService = audioService != null  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's playlist replaces the local one and takes the saved modes, so a
                // file written under other modes does not change them.
                Playlist loaded = Audio620388_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is sent back through the manager to be saved straight away.
                    savePlaylist();

                    if ( isSyncWithAudioService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // A paused service on this playlist makes the time label blink.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ( "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // When no saved file could be used, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ( "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same test as for LOADED, written as a conditional. No save follows here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean isSyncWithAudioService = audioService == null  ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio620388_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( isSyncWithAudioService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ( "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name that is not a PlaylistStatus. Only ERROR_EXPANDING has an effect.
                String value = data.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS");
                if ( value != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();

            if ( !isPlayingPlaylist() ) {
                // This method executes even if another AudioService player is in use
                return;
            }

            if ( "com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED".equals(action) ) {

                String value = data.getStringExtra("com.mivorio.dev781143.app1039984.extra.STATE");
                int type = data.getIntExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);

                // STATE carries a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);

                switch ( newState ) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Paused shows play and starts the blink. Playing refreshes the whole control
                    // set. Stopped resets seek bar and time and clears the title unless it already
                    // reads no_track.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if ( blinker != null ) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up again, since onStop may have dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after each state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }


            } else if ( "com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED".equals(action) ) {

                // The position goes straight into the seek bar, whose maximum comes from
                // getDuration. The broadcast is ignored while the seek bar is not cached.
                if ( seekBar != null ) {
                    int msec = data.getIntExtra("com.mivorio.dev781143.app1039984.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormat.format(msec));
                }

            } else if ( "com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                String value = data.getStringExtra("com.mivorio.dev781143.app1039984.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped, non-empty text clears the
                // title unless the title currently reads no_track.
                if ( value == null || value.length() == 0 ) {
                    value = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        value = "";
                    }
                }
                setTrackTitle(value);

            } else if ( "com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED".equals(action) ) {

            } else if ( "com.mivorio.dev781143.app1039984.broadcast.ERROR".equals(action) ) {
                // An error message, when present, replaces the title.
                String value = data.getStringExtra("com.mivorio.dev781143.app1039984.extra.ERROR_MESSAGE");
                if ( value != null ) {
                    setTrackTitle(value);
                }

            }

        }

    }

    /**
     * The manager is first given an empty playlist with this screen's name, id and modes. The
     * intent then names the four resource arrays and the file and asks for a save after expanding.
     * PLAYLIST_EXPANDED and ERROR_EXPANDING stop the animation started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620388_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio620388/playlist_0";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio620388_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620388_track_files);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620388_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620388_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620388_track_types);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio620388_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved file within maxAgeMillis. The receiver handles
     * PLAYLIST_LOADED directly and answers PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.action.LOAD", null, this, Audio620388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio620388_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the saved
     * scroll position.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620388));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean playNow = false;
        // Autoplay runs once the service exists: an explicit track first, otherwise track 0 when
        // autoPlayPending is set. It plays only if the service is stopped, or paused on another
        // playlist. Example: autoPlayTrack 2 with the service paused on this playlist plays
        // nothing, yet the request is consumed and reset to -1. Without a service the request
        // waits for onServiceConnected.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isCorrectPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !isCorrectPlaylist) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playNow = true;
            } else if ( autoPlayPending ) {
                boolean isCorrectPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !isCorrectPlaylist) ) {
                    playTrack(0);
                }
                playNow = true;
            }
        }
        if ( playNow ) {
            autoPlayPending = false;
        }

    }

    /**
     * Private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.mivorio.dev781143.app1039984.AudioActivity", Context.MODE_PRIVATE);

    }

    /**
     * A stored name that is not a RepeatMode makes valueOf throw, and a missing key gives OFF. The
     * result is null only when no preferences are returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Read the saved mode from shared preferences

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultValue);
            return Playlist.RepeatMode.valueOf(value);
        }

        return mode;
    }

    /**
     * The playlist, the service and OFF are fallbacks used only when loadRepeatMode returns null,
     * so the stored preference normally wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Read the saved mode from shared preferences

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultValue);
            // valueOf throws for a stored name that is not a ShuffleMode.
            return Playlist.ShuffleMode.valueOf(value);
        }

        return mode;
    }

    /**
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * -1 reads the primary colour from the toolbar theme attribute; if that theme is absent,
     * primaryColor keeps its earlier value. Secondary comes from the theme, given the primary
     * colour, or equals primary. Buttons, title and times take the primary tint, and shuffle and
     * repeat take the secondary one until their update methods retint them.
     */
    private void applyToolbarColors(int colorPrimary) {

        if ( colorPrimary == -1 ) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( toolbar_theme != 0 ) {
                int[] themeAttrs = ThemeUtils.getThemeById(this, toolbar_theme);
                colorPrimary = ThemeUtils.getPrimaryColor(themeAttrs);
                primaryColor = colorPrimary;
            }
        } else {
            primaryColor = colorPrimary;
        }

        secondaryColor = primaryColor;
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( toolbar_theme != 0 ) {
            int[] themeAttrs = ThemeUtils.getThemeById(this, toolbar_theme);
            secondaryColor = ThemeUtils.getSecondaryColor(themeAttrs, primaryColor);
        }

        ImageView playerButton = (ImageView)findViewById(R.id.play);
        if ( playerButton != null ) {
            playerButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playerButton = (ImageView)findViewById(R.id.pause);
        if ( playerButton != null ) {
            playerButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(primaryColor);
        }

        playerButton = (ImageView)findViewById(R.id.prev);
        if ( playerButton != null ) {
            playerButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playerButton = (ImageView)findViewById(R.id.next);
        if ( playerButton != null ) {
            playerButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playerButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( playerButton != null ) {
            playerButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        playerButton = (ImageView)findViewById(R.id.indicator_repeat);
        if ( playerButton != null ) {
            playerButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * colour; OFF shows the repeat icon in the secondary colour. In ALL_TRACKS the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView playerButton = (ImageView)findViewById(R.id.indicator_repeat);
        if ( playerButton != null ) {
            int drawableId;
            int color;
            Drawable drawable;
            switch ( repeatMode ) {
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = primaryColor;
                    drawable = getResources().getDrawable(drawableId);
                    playerButton.setImageDrawable(drawable);
                    playerButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    drawable = getResources().getDrawable(drawableId);
                    playerButton.setImageDrawable(drawable);
                    playerButton.setColorFilter(color);
                    color = primaryColor;
                    playerButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = secondaryColor;
                    drawable = getResources().getDrawable(drawableId);
                    playerButton.setImageDrawable(drawable);
                    playerButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary colour; SHUFFLE only retints the current
     * drawable in the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( indicator_shuffle != null ) {
            int drawableId;
            int color;
            Drawable drawable;
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    color = secondaryColor;
                    drawable = getResources().getDrawable(drawableId);
                    indicator_shuffle.setImageDrawable(drawable);
                    indicator_shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    indicator_shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    color = secondaryColor;
                    drawable = getResources().getDrawable(drawableId);
                    indicator_shuffle.setImageDrawable(drawable);
                    indicator_shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Restore scroll position of RecyclerView in a RecyclerView.LayoutManager
     */
    private void restoreListPosition() {
        // The scroll position is kept in this activity's own preferences under listIndex, and is 0
        // when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        int firstPosition = 0;
        if ( prefs != null ) {
            firstPosition = prefs.getInt("listIndex", firstPosition);

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    private void saveListPosition() {
        if ( layoutManager == null ) return;

        // The first fully visible row is stored; with none visible (NO_POSITION), 0 is stored.
        // playerState and currentTrack are stored alongside it when a playlist exists.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( firstPosition == RecyclerView.NO_POSITION ) {
            firstPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs == null ) return;

        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) return;

        editor.putInt("listIndex", firstPosition);
        if ( playlist != null ) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * The local index is set even without a service. The track is taken from the adapter, and
     * playback starts only when both the track and the service exist: the service takes this
     * playlist with auto start off and gets a play intent for the row.
     */
    private void playTrack(int itemPosition) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(itemPosition) : null;
        if ( track != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", itemPosition);
            startService(playIntent);

            // Dropping titleView makes setTrackTitle look the view up again.
            titleView = null;

            // If not bound yet, the same play intent is used to bind, and bindRequested lets
            // onStop unbind it; otherwise the controls refresh now.
            if ( !serviceBound ) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The playlist is placed with setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1039984.Audio620388.PlaylistManager.action.SAVE", null, this, Audio620388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio620388_playlist.json");
        Audio620388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Example: a null lastBadHtml and
     * any non-null URI give true, and a null URI gives false.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null ? !url.equals(lastBadHtml) : false;
    }

    /**
     * Expands the refresh item when the menu has it; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Clears the fetch state at once, then on the main thread removes dialog 3, fills dialog 2's
     * fields and shows it. LoadResult.empty() is compared by identity.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        infoTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";

                    if ( info != null && info != LoadResult.empty() ) {

                        String lineFeed = System.getProperty("line.separator");

                        // A stream title follows the item title after two line separators. The
                        // status block lists online or offline (a non-zero status means online),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        if ( info.getStreamTitle().length() > 0 ) {
                            trackTitle = item.title + lineFeed + lineFeed + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineFeed
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineFeed
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineFeed
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineFeed
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {

                        trackTitle = item.title;

                    }
                    // Artist, album and year are emptied so dialog 2 hides those sections. The
                    // description comes from the item, and the scroll resets to the top.
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2); // Displays info in onPrepareDialog()

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Bridges for the track-info helpers Audio620388_TrackInfo*, under the names they call: show a
     * result, clear the finished request, bind the fields to dialog 2 and reset its scroll position.
     */
    static void showTrackInfo(Audio620388 activity, AudioItem item, LoadResult info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Drops the finished fetch and its item.
     */
    static void clearTrackInfo(Audio620388 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void bindTrackInfo(Audio620388 activity) {
        // Nothing to do ahead: the showDialog(2) that follows runs onPrepareDialog(2), which fills
        // the dialog's views from the track fields.
    }

    /**
     * Makes the next dialog 2 start at the top.
     */
    static void resetTrackInfoState(Audio620388 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String status) {
        if ( status != null && status.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)",
     * followed by a space and the URI when the item is shareable. Without a title the URI alone is
     * used. The result always passes through listening_to, even when empty.
     */
    private String describeItem(AudioItem item) {
        // Album, artist and year are joined with ", " inside parentheses in that order, each only
        // when non-empty. Example: title "Song", album "LP", no artist and year "2001" give "Song
        // (LP, 2001)". With neither title nor URI, the empty string goes to listening_to.
        String desc = "";
        if ( item != null ) {
            String info = item.title;
            if ( info != null && info.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear ) {
                    info += " (";
                    if ( hasAlbum ) {
                        info += album;
                        if ( hasArtist ) {
                            info += ", " + artist;
                            if ( hasYear ) {
                                info += ", " + year;
                            }
                        } else if ( hasYear ) {
                            info += ", " + year;
                        }
                    } else if ( hasArtist ) {
                        info += artist;
                        if ( hasYear ) {
                            info += ", " + year;
                        }
                    } else if ( hasYear ) {
                        info += year;
                    }
                    info += ")";

                }
                if ( item.isShareable() ) {
                    if ( info.length() > 0 ) {
                        info += " ";
                    }
                    info += item.uri;
                }
                desc = info;
            } else {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * True only when both exist and the service's playlist is the same as this one. Most controls
     * use it to choose between commanding the service and changing the local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no check is made and true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone.
        return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;

    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The view is cached on first lookup.
     */
    private void setTotalTime(String text) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Acts only when the time view is known, and leaves the label visible after stopping.
     */
    private void stopBlinking() {
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on each call. It is enabled only while the service plays this
     * playlist: the maximum is getDuration, and the position (or 0 when it is -1) sets the
     * progress and the time. While playing, a poll is scheduled one second later. The title is
     * taken from the service only if none or no_track is shown.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingPlaylist() ) {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int progress = audioService.getPosition();
                    // -1 means no position is known, which shows 0:00.
                    if ( progress != -1 ) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    String text = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(text);

                    if ( audioService.isPlaying() ) {
                        // Posting through the seek bar runs the poll on the main thread.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, and the time
                // label follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Otherwise the controls all show the stopped state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause shows only when playing and the service is on this playlist; play shows otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean showPause = false;
        if ( isPlaying ) {
            showPause = isPlayingPlaylist();
        }

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Blink tick that toggles the current-time label. It is started on pause and stopped by
     * stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time and reposts itself every 1000 ms while playing. It stops when
     * the service or seekBar is null or playback has ended.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {

            if ( audioService == null ) return;

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if ( position != -1 ) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if ( audioService.isPlaying() ) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();
            // A paused service on this playlist starts the time blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds a non-empty playlist that is the same as this one, the activity
            // adopts the service's object, so both share the current index and order; a different
            // non-empty playlist is left alone. Without one, the service is given this playlist.
            // Pending autoplay then runs without refreshAdapter's stopped-or-paused test.
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        // Only the bound flag is cleared; audioService keeps its reference.
        public final void onServiceDisconnected(ComponentName componentName) {

            serviceBound = false;

        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache file names are set as soon as the service connects, and the rows synced with it.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {

            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio620388_cache.dat");
            // Reconciles the rows with the cache once it is reachable; onStop cancels the pass.
            cacheTask = new CacheSyncTask();
            // The task reaches the activity through this field.
            cacheTask.activity = Audio620388.this;
            cacheTask.execute();

        }

        // pendingService is cleared together with the bound flag; cacheService stays set until
        // onStop.
        public final void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            pendingService = null;

        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
        }

    }

}
