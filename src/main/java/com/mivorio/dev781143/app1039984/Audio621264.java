/*
 * An activity that shows a list of audio tracks and drives playback through a bound AudioService,
 * with a bound AudioCacheService keeping each row's download and play state in step. The playlist
 * is built straight from resource arrays, or, when those tracks are expandable, loaded and
 * expanded by the Audio621264_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new list. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, cancels the cache pass, unbinds and unregisters, so
 * each start pairs with one stop. Transport buttons, the seek bar, shuffle and repeat modes (kept
 * in shared preferences) and row context menus act on that playlist. The track info dialog and the
 * ringtone, notification and alarm permission chain keep their progress in fields that survive
 * recreation.
 */
package com.mivorio.dev781143.app1039984;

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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport and mode buttons, and as the row click and
 * context menu listener that PlaylistAdapter calls back.
 */
public class Audio621264 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids: showDialog(IDD_GETTING_TRACK_INFO) opens a progress dialog whose
	 * onPrepareDialog starts the metadata load, and the result later swaps it for IDD_TRACK_INFO.
	 */
	static final int IDD_GETTING_TRACK_INFO = 3;
	static final int IDD_TRACK_INFO = 2;
	private static boolean debugEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when it gets a background color other than -1, and used
	 * there as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
	 * in instance state and compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every use null-checks it, because
	 * the screen works before the connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return value in onStart and from the connection callback, and cleared
	 * in onStop, so onStart binds the cache only once per start.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started once the cache service connects; onStop cancels it, and its loop checks isCancelled
	 * on each row.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by fillTrackInfo, read by onPrepareDialog and saved in
	 * onSaveInstanceState, so a recreated activity can show the same dialog again without
	 * reloading.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up, and saved as
	 * a parcelable so onCreate can tell that a load was in flight.
	 */
	AudioItem pendingItem;
	LoadTask metadataTask;
	/**
	 * URL of a stream whose status request got no status line; hasNewHtml reports false for it, so
	 * the stream is not asked again. Being volatile, a write from another thread is seen by the
	 * main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource tracks go through the playlist manager; it makes onStop save the
	 * playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and the playlist are present;
	 * onServiceConnected and refreshPlaylistView consume it and reset it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view shows progress while the playlist expands.
	 * startProgressWhenReady remembers a request made before the menu existed, and refreshNeeded
	 * decides whether the item stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be open; the dialog's OK and cancel handlers reset
	 * it, and onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's own list; onServiceConnected swaps in the service's instance when both describe
	 * the same list, so the screen and the player then share one object.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks up the app label resource; share texts use it when they have no
	 * track to name.
	 */
	int appLabelResId;
	/**
	 * Request code (1, 2 or 3) and row index held across the permission prompts; -1 in both means
	 * no request is waiting.
	 */
	private int pendingRequestCode;
	private int pendingItemIndex;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode;
	private Toast toast;
	/**
	 * Both start as white with 0xdf alpha until applyToolbarColors replaces them: highlightColor
	 * tints the transport controls and times, iconColor the shuffle and repeat indicators in their
	 * off state.
	 */
	private int highlightColor;
	private int iconColor;
	/**
	 * bindRequested turns true as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice and onStop unbinds even when the connection never came.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * The flags gate which context menu entries are added and which selections act; the
	 * constructor sets all of them to true.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Visibility the next blink tick applies to the current time label; false at first, so the
	 * first tick hides it.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, on the thread that constructs it, so runnables posted to it reach
	 * the dialogs on that thread.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotationValue;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. The first of
	 * onServiceConnected or refreshPlaylistView that sees both service and playlist consumes it.
	 */
	private int autoPlayTrack;

	/**
	 * Sets the -1 sentinels for "not looked up" and "nothing pending", the streaming player mode,
	 * the default colors, and every context menu feature on.
	 */
	public Audio621264() {
		appLabelResId = -1;
		pendingRequestCode = -1;
		pendingItemIndex = -1;
		playerMode = PlayerMode.STREAM;
		toast = null;
		highlightColor = 0xdfffffff;
		iconColor = 0xdfffffff;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;

		//
		// Handlers
		//
		handler = new Handler();
		lastRotationValue = -1;
		autoPlayTrack = -1;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service is taken from the reference held by the binder; the steps below still
			// null-check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Redraws seek bar, times and title at once, now that the service state can be read.
			updateSeekBar();
			if (audioService != null && isServicePlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// With a non-empty list in the service, the screen adopts the service's instance only
			// when isSameAs matches, keeping the player's current index and state; a different
			// list in the service is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no list or an empty one, so it takes ours without autostart
					// and from position 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the intent wins over autoPlayPending, and both are
				// consumed here so refreshPlaylistView does not play the track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Modes may come from the service when no preference and no playlist exist, so the
			// icons are redrawn after connecting.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Points the service at the shared cache file first, then hands it the older
			// per-screen cache file through mergeAndDelete, before the sync pass reads cache
			// entries.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio621264_cache.dat");
			// Reconciles the rows with the cache once it is reachable; onStop cancels the pass.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio621264.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Losing the connection only clears the flags; cacheService itself is cleared in
			// onStop.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick shows or hides the label and flips the flag, so two ticks make one
				// blink cycle.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop; updateSeekBar and the Playing broadcast start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time label then shows
					// 0:00 instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio621264.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a row. With title "Song", artist "A", no album and year "1999" the
	 * label is "Song (A, 1999)"; a shareable item then gets " " and its uri added. With no title
	 * the uri alone is used, and shareability is not checked. The label is always wrapped in the
	 * listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				label = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}
				if (item.isShareable()) {
					if (label.length() > 0) {
						label += " ";
					}
					label = label + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(com.mivorio.dev781143.app1039984.R.string.listening_to, label);
	}

	/**
	 * requestCode 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The code and
	 * index stay in the pending fields while the permission prompt is open. The result callback
	 * consumes them, and a declined or cancelled dialog clears them.
	 */
	private void setAsSoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// On API 23 and up the storage permission must be granted at run time; earlier versions
		// grant it at install and reach the switch below directly.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal the app explains itself in a choice dialog first, and only
			// OK leads to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showChoiceDialog(getString(com.mivorio.dev781143.app1039984.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// The request reuses pendingRequestCode as its code, so
									// onRequestPermissionsResult can map 1, 2 or 3 to the sound
									// type.
									ActivityCompat.requestPermissions(Audio621264.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									return;
								}
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// The pending fields stay set here. onRequestPermissionsResult reads
			// pendingItemIndex and then clears both.
			ActivityCompat.requestPermissions(this, new String[]{
					"android.permission.WRITE_EXTERNAL_STORAGE"
			}, requestCode);
			return;
		}
		// Permission is already held, so the sound is set now and the pending fields are cleared
		// at once.
		switch (requestCode) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which starts a fresh expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.action.LOAD", null, this, Audio621264_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio621264_playlist.json");
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcastInfo;
		// A result counts only when it is non-null and not the same object as LoadResult.empty().
		// Example: item title "Radio X" with stream title "Song" gives "Radio X", two line
		// separators, then "Song".
		if (result != null && result != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getStreamTitle().length() > 0
					? item.title + separator + separator + result.getStreamTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.status != 0
							? com.mivorio.dev781143.app1039984.R.string.metadata_status_online
							: com.mivorio.dev781143.app1039984.R.string.metadata_status_offline)).append(separator)
					.append(getString(com.mivorio.dev781143.app1039984.R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(separator)
					.append(getString(com.mivorio.dev781143.app1039984.R.string.metadata_peak_listeners,
							result.peakListeners)).append(separator)
					.append(getString(com.mivorio.dev781143.app1039984.R.string.metadata_max_listeners,
							result.maxListeners)).append(separator)
					.append(getString(com.mivorio.dev781143.app1039984.R.string.metadata_bitrate,
							result.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections for any info shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showShoutcastInfo(final AudioItem item, final LoadResult result) {
		// The request is marked finished at once; the dialog change is posted so it runs after the
		// current callback or prepare call returns.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(IDD_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(IDD_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Bridges for the track-info helpers (TrackInfoFileListener, TrackInfoMetadataCallback,
	 * TrackInfoReloadTask) under the names they call: show a result, clear the finished request,
	 * bind the fields to the info dialog and reset its scroll position.
	 */
	static void showTrackInfo(Audio621264 audio, AudioItem item, LoadResult result) {
		audio.showShoutcastInfo(item, result);
	}

	static void clearLoadState(Audio621264 audio) {
		audio.metadataTask = null;
		audio.pendingItem = null;
	}

	static void bindTrackInfoViews(Audio621264 audio) {
		// Nothing to do ahead: the showDialog(IDD_TRACK_INFO) that follows runs onPrepareDialog,
		// which fills the dialog's views from the trackInfo fields.
	}

	static void prepareTrackInfo(Audio621264 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL restores the plain icon with iconColor; SHUFFLE keeps the current drawable and
	 * only tints it with highlightColor; any other mode gets the plain icon in iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev781143.app1039984.R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = highlightColor;
					break;
				default:
					button.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev781143.app1039984.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the screen's list and the service's list, then stores its name
	 * under PLAYLIST_MODE, where getSavedShuffleMode reads it back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when hasSameOrder reports that it differs from
			// the screen's freshly shuffled list, so a shared instance is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getEffectiveShuffleMode call right after sees
				// the new mode.
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in highlightColor; any other mode falls back to the plain icon in
	 * iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev781143.app1039984.R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev781143.app1039984.R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev781143.app1039984.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev781143.app1039984.R.attr.colorPrimary));
					color = highlightColor;
					break;
				default:
					view.setImageDrawable(getResources()
							.getDrawable(com.mivorio.dev781143.app1039984.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike the shuffle mode, the service gets the repeat mode through its own setter, and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, so callers tell them apart by checking for
		// BUTTON_POSITIVE; the cancel listener covers dismissal by back or outside touch.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and while the service plays this screen's list; in
	 * every other case play is shown. Both buttons are looked up lazily because onStop and
	 * onCreate may leave them unset.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPause = playing && isServicePlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFilePresent(String path) {
		// False without a cache service or with an empty name; otherwise the cache name is turned
		// into a path by the service and the file's existence is checked.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	private boolean hasNewHtml(String url) {
		// False for a null URL or for the URL recorded in lastBadHtml, true for any other.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for this package's write-settings permission with request code 50;
	 * onActivityResult checks the grant and continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showChoiceDialog(getString(com.mivorio.dev781143.app1039984.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev781143.app1039984"));
							startActivityForResult(intent, 50);
							return;
						}
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping the service's current
	 * track selected in it, and copies the playback state over.
	 */
	private void applyPlaylistToService(Playlist audiolist) {
		if (audioService != null && audiolist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service still holds the screen's old list, the index reconciliation is
				// skipped; when it holds some other list that is not the same as the new one, the
				// method returns and the service keeps its list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(audiolist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is playing; otherwise the playing item is looked up in the new list, first
					// as an item and then by uri.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = audiolist.indexOf(currentItem);
							if (index == -1) {
								index = audiolist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// isValidIndex turns away -1 and out-of-range values, so an unmatched track
					// leaves the new list's index unchanged.
					if (audiolist.isValidIndex(index)) {
						audiolist.setCurrentIndex(index);
					}
				}
				audiolist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(audiolist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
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

	/**
	 * A color of -1 means "take it from the toolbar theme's primary color"; if no theme resolves,
	 * highlightColor keeps its old value. iconColor is the theme's secondary color with
	 * highlightColor as fallback. Transport buttons and times get highlightColor, the shuffle and
	 * repeat indicators get iconColor.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev781143.app1039984.R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, themeResId));
				highlightColor = color;
			}
		} else {
			highlightColor = color;
		}
		iconColor = highlightColor;
		int themeResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev781143.app1039984.R.attr.toolbar_theme);
		if (themeResId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, themeResId), highlightColor);
		}
		ImageView playView = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.play);
		if (playView != null) {
			playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(com.mivorio.dev781143.app1039984.R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}
		TextView currentView = (TextView) findViewById(com.mivorio.dev781143.app1039984.R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(highlightColor);
		}
		ImageView prevView = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(com.mivorio.dev781143.app1039984.R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(com.mivorio.dev781143.app1039984.R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(highlightColor);
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, not a live stream and telephony
	 * for ringtones, with a toast for the first check that fails. When all pass,
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; its
	 * result arrives as RINGTONE_SET or ERROR.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(com.mivorio.dev781143.app1039984.R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only TYPE_RINGTONE needs telephony. Notification and alarm sounds are allowed
					// on devices without a phone radio.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(com.mivorio.dev781143.app1039984.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev781143.app1039984.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Selects the row in the screen's list, and only if the adapter has an item there and the
	 * service exists, hands over the list and starts PLAY with the index. Clearing trackTitleView
	 * makes the next updateSeekBar take the title from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// Without a connection the same PLAY intent is used to bind; onServiceConnected then
			// runs updateSeekBar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev781143.app1039984.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Always gives "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other
	 * type throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.mivorio.dev781143.app1039984.R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.mivorio.dev781143.app1039984.R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(com.mivorio.dev781143.app1039984.R.string.alarm_sound);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text survives in instance state even
	 * when the layout has no title view yet.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev781143.app1039984.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gives the manager an empty named playlist carrying the current modes and class name, plus
	 * the resource array ids of files, titles, descriptions and types. The manager expands them,
	 * saves to the JSON file and answers with PLAYLIST_EXPANDED or ERROR; the refresh item shows
	 * progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621264_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio621264/playlist_4";
		playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistBuilder.shuffleMode = getEffectiveShuffleMode();
		playlistBuilder.repeatMode = getEffectiveRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio621264_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev781143.app1039984.R.array.Audio621264_track_files);
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev781143.app1039984.R.array.Audio621264_track_titles);
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev781143.app1039984.R.array.Audio621264_track_descriptions);
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev781143.app1039984.R.array.Audio621264_track_types);
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio621264_playlist.json");
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	private void refreshPlaylistView() {
		if (listView == null) {
			return;
		}
		if (listView.getAdapter() == null) {
			// The first call creates the adapter with this activity as context, click and context
			// listener; later calls only swap the playlist, so the adapter is built once.
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev781143.app1039984.R.layout.audio_list_row_audio621264));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// An explicit track plays only when the service is stopped, or paused on a different
			// list (&& binds before ||), so a list already playing or paused is not interrupted.
			// The request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * App-wide preferences hold the shuffle and repeat modes; the per-activity getPreferences file
	 * holds the scroll and track state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev781143.app1039984.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode yields OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Defaults to OFF's name when the key is missing; valueOf throws IllegalArgumentException for
	 * a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		return repeatMode;
	}

	/**
	 * Defaults to SEQUENTIAL's name when the key is missing; valueOf throws for a stored name that
	 * is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the saved first visible row, 0 when none was saved, so the list reopens where
	 * saveScrollPosition left it.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example with no row fully shown, is stored as 0. The playback state
			// name and current index are saved beside it when a playlist exists.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev781143.app1039984.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The central check for "the player is working on this screen's list"; it is false while
	 * either the service or the playlist is missing.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means a
		// device without a phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only with external
		// storage mounted for reading and writing.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress; without a menu yet,
	 * startProgressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void showRefreshItem() {
		boolean startLater;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(com.mivorio.dev781143.app1039984.R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// With no service, or the service on another list, the controls show a stopped, empty
		// state and the rows are redrawn.
		if (audioService == null || !isServicePlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(com.mivorio.dev781143.app1039984.R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = listView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service's title replaces the shown text only when the title view was reset or
			// the text is empty or no_track, so a now-playing text from a broadcast is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev781143.app1039984.R.string.no_track))) {
				setTrackTitleText(audioService.getTrackTitle());
			}
			int position = audioService.getPosition();
			String positionText;
			if (position != -1) {
				seekBar.setProgress(position);
				positionText = TimeFormat.format(position);
			} else {
				seekBar.setProgress(0);
				positionText = "0:00";
			}
			setCurrentTimeText(positionText);
			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
			if (audioService.isPlaying()) {
				// Starts the once-a-second progressUpdater loop while playing.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek, and only when the service plays this list; the time label
				// follows the drag either way.
				if (fromUser && audioService != null) {
					if (isServicePlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar bar) {
			}
		});
		updatePlayControls(audioService.isPlaying());
	}

	/**
	 * Hands the screen's list to the manager through the static setter, then sends SAVE with the
	 * file name; the PLAYLIST_SAVED reply needs no action from the receiver.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.action.SAVE", null, this, Audio621264_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.FILENAME", "Audio621264_playlist.json");
		Audio621264_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private void stopBlinking() {
		// Stops only when the label exists, and leaves it visible so a hidden phase does not stay
		// after the blink ends.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, com.mivorio.dev781143.app1039984.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev781143.app1039984.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, com.mivorio.dev781143.app1039984.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, com.mivorio.dev781143.app1039984.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, com.mivorio.dev781143.app1039984.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, com.mivorio.dev781143.app1039984.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev781143.app1039984.R.string.Audio621264_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev781143.app1039984.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 returns from the write-settings screen; when granted, the pending request moves
		// on to the storage permission step, otherwise the pending fields are cleared. super
		// always gets the result.
		switch (requestCode) {
			default:
				break;
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case com.mivorio.dev781143.app1039984.R.id.play:
				// Play hands the screen's list to the service and starts PLAY at the list's
				// current index (0 without a list) with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				return;

			case com.mivorio.dev781143.app1039984.R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return;

			case com.mivorio.dev781143.app1039984.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return;

			case com.mivorio.dev781143.app1039984.R.id.prev:
				// When the service plays this list it moves the track; otherwise only the screen's
				// selection moves and the rows are redrawn, without starting playback.
				if (isServicePlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;

			case com.mivorio.dev781143.app1039984.R.id.next:
				if (isServicePlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;

			case com.mivorio.dev781143.app1039984.R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev781143.app1039984.R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev781143.app1039984.R.string.audio_shuffle_is_off));
				return;

			case com.mivorio.dev781143.app1039984.R.id.indicator_repeat:
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					default:
						return;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev781143.app1039984.R.string.repeating_current_song));
						return;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev781143.app1039984.R.string.repeating_all_songs));
						return;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev781143.app1039984.R.string.repeat_is_off));
						return;
				}

			default:
				return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so it goes to super unhandled.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 is the track info entry
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Remembers the item and opens the progress dialog; onPrepareDialog for that
					// dialog starts the actual load.
					pendingItem = audioItem;
					showDialog(IDD_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// On API 23 and up write-settings permission is asked first and the storage
				// permission follows; with write-settings already granted the storage step starts
				// now.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String label = buildTrackLabel(audioItem);
							String shareText = label.length() == 0
									? getString(com.mivorio.dev781143.app1039984.R.string.listening_to,
									AppInfo.getName(this, appLabelResId)) : label;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Two RequestCodes.next() values keep the load PendingIntent and the PLAY
						// PendingIntent apart, since PendingIntents that differ only in extras
						// would otherwise match. The PLAY intent carries track index, playlist id,
						// manager prefix, title and the load intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev781143.app1039984.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_MANAGER_PREFIX",
								Audio621264_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TITLE", title);
						}
						Intent loadIntent = Audio621264_PlaylistManager.createLoadIntent(this, "Audio621264_playlist.json");
						playIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoplayIntent != null) {
							// With the cache bound the download is asked for directly; otherwise
							// the cache service is started with a DOWNLOAD intent that carries the
							// same autoplay intent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Downloads without autoplay, through the bound cache when there is one
						// and by a DOWNLOAD intent otherwise.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Both entries start the row from the beginning through playTrack.
				playTrack(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pauses only when the row is the current track of the list the service plays;
				// other rows do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind the track to the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the track now playing the service seeks to 0 and the saved progress is
					// reset; on another row only the cached progress is reset, and only with a
					// bound cache.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletes through the bound cache, or through a DELETE intent to the cache
						// service when it is not bound.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev781143.app1039984.R.string.Audio621264_activity_title);

		//
		// Set up control buttons
		//
		ViewStub controlsStub = (ViewStub)findViewById(com.mivorio.dev781143.app1039984.R.id.music_controls);
		// The controls layout is inflated into the stub before any button lookup; a failed inflate
		// hides the stub.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(com.mivorio.dev781143.app1039984.R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev781143.app1039984.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev781143.app1039984.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev781143.app1039984.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		//
		// Set up the list
		//
		listView = (RecyclerView) findViewById(com.mivorio.dev781143.app1039984.R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getLabelRes(this);
		}
		boolean showingInfo;
		if (bundle != null) {
			// showingInfo is true if the info dialog was showing or a load was in flight, and
			// decides the accepted playlist age below.
			showingInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only the explicit track from the intent can autoplay after a fresh create.
		autoPlayPending = false;

		//
		// Check for 'internal'/'embedded' tracks
		//
		if (!Audio621264_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable tracks come from a stored playlist file. One day is the age accepted on a
			// normal start. 0 is passed when a track info dialog is being restored.
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_types, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistIfStale(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Tracks that need no expansion are built straight from the four resource arrays
				// with the effective modes and shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio621264/playlist_4";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_files, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_titles, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_descriptions, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getEffectiveShuffleMode();
				trackBuilder.repeatMode = getEffectiveRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (bundle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_types, com.mivorio.dev781143.app1039984.R.array.Audio621264_track_files);
			}
			if (Audio621264_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showInView(this, (LinearLayout) findViewById(com.mivorio.dev781143.app1039984.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		// Colors from the toolbar theme are used until onToolbarSwatchReady supplies swatch
		// colors.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case IDD_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev781143.app1039984.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case IDD_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.mivorio.dev781143.app1039984.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog interrupts the load and removes the
						// dialog, so the next request builds a fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(IDD_GETTING_TRACK_INFO);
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mivorio.dev781143.app1039984.R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(com.mivorio.dev781143.app1039984.R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.mivorio.dev781143.app1039984.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.mivorio.dev781143.app1039984.R.id.share);
		}
		// The refresh item stays only for playlists the manager can expand; progress asked for
		// before the menu existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(com.mivorio.dev781143.app1039984.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev781143.app1039984.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showInView(this, (LinearLayout) findViewById(com.mivorio.dev781143.app1039984.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The load is cancelled with interruption so its result does not arrive after the activity
		// is gone.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case com.mivorio.dev781143.app1039984.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev781143.app1039984.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case com.mivorio.dev781143.app1039984.R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshPlaylistView can restore it.
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.mivorio.dev781143.app1039984.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case com.mivorio.dev781143.app1039984.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case com.mivorio.dev781143.app1039984.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case com.mivorio.dev781143.app1039984.R.id.share:
				String text = "";
				// Prefers the track the service has, adding its uri when shareable; otherwise it
				// uses the label of the list's current item; with neither, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(com.mivorio.dev781143.app1039984.R.string.no_track))) {
						text = getString(com.mivorio.dev781143.app1039984.R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				String playingLabel = text.length() == 0
						? getString(com.mivorio.dev781143.app1039984.R.string.listening_to, AppInfo.getName(this, appLabelResId))
						: text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", playingLabel);
				startActivity(intent);
				handled = true;
				break;

			case com.mivorio.dev781143.app1039984.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case com.mivorio.dev781143.app1039984.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case com.mivorio.dev781143.app1039984.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * The info dialog shows five sections, and each one (heading, divider line, text) is hidden
	 * when its field is empty. The scroll position is posted so it is applied after the dialog has
	 * laid out its text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == IDD_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.mivorio.dev781143.app1039984.R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == IDD_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams ask the server for its status unless the URL is recorded in
				// lastBadHtml.
				if (item.trackType.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						// The listener shows the result, and a server that answers without a status
						// line marks this URL in lastBadHtml, which survives in the saved instance
						// state.
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoFileListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					// Posted like a real load's result, so the progress dialog is dismissed after
					// this prepare call; the info dialog shows the item alone.
					handler.post(new TrackInfoReloadTask(this, item));
					return;
				}
				pendingItem = item;
				// The tags read, or none, go to the info dialog with the item's title and
				// description.
				TrackInfoMetadataCallback loadListener = new TrackInfoMetadataCallback(this, item);
				// Local files are read from the app's assets. Example: folder "tracks" and url
				// "intro.mp3" give "tracks/intro.mp3". An empty or null folder, or no playlist yet,
				// uses the url alone.
				if (item.isAsset()) {
					// The asset is opened as a file descriptor on the calling thread; if opening
					// fails the info dialog still shows the item's title and description.
					AssetMetadataTask assetTask = new AssetMetadataTask(loadListener);
					metadataTask = assetTask;
					try {
						String assetPath = item.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						String fullPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + assetPath : assetPath;
						assetTask.execute(getAssets().openFd(fullPath));
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(IDD_GETTING_TRACK_INFO);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(IDD_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any other item is read from its uri by RemoteTrackInfoTask.
				RemoteTrackInfoTask trackTask = new RemoteTrackInfoTask(loadListener);
				metadataTask = trackTask;
				trackTask.execute(item.uri);
				return;
			}
			// With no pending item, the progress dialog is removed through a post, after this
			// prepare call has returned, and a toast says no track info could be had.
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(com.mivorio.dev781143.app1039984.R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				// Checks the submenu entries that match the effective shuffle and repeat modes; a
				// repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
				MenuItem shuffleOptionItem = shuffleModeSubMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.mivorio.dev781143.app1039984.R.id.shuffle_mode_off
						: com.mivorio.dev781143.app1039984.R.id.shuffle_mode_on);
				if (shuffleOptionItem != null) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(com.mivorio.dev781143.app1039984.R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int repeatModeOption = com.mivorio.dev781143.app1039984.R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeOption = com.mivorio.dev781143.app1039984.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeOption = com.mivorio.dev781143.app1039984.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeOptionItem = repeatModeSubMenu.findItem(repeatModeOption);
				if (repeatModeOptionItem != null) {
					repeatModeOptionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// grantResults can be empty when the request was interrupted, so the length is
				// checked. Code 3 maps to TYPE_ALARM.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared for every result, granted, denied or passed to super.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the list comes from the manager, an expanded state expands again, and a saved state
		// reloads the file if it is no older than a day.
		if (playlistExpandable) {
			AdHelper.reload();
			PlaylistStatus status = Audio621264_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll is read only while it is shown; otherwise the saved value comes
		// from onCreate's earlier restore.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev781143.app1039984.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		// Binding uses the START action with player type 0; bindRequested is set first so a second
		// onStart before the connection does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev781143.app1039984.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside the audio service and unbound with it in onStop.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered on the local broadcast manager only if not already held, and
		// onStop unregisters and clears it, so the registrations stay paired.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev781143.app1039984.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Usually runs before the service connects, showing the stopped state until
		// onServiceConnected redraws.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding, which would write
		// the same file.
		if (playlistExpandable && !Audio621264_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was only requested too, since bindService was already called for it.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchIconColor) {
		// A background of -1 means the swatch has none, so only the colors are applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicContainer = (LinearLayout) findViewById(com.mivorio.dev781143.app1039984.R.id.music_controls);
			if (musicContainer != null) {
				musicContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev781143.app1039984.R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev781143.app1039984.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev781143.app1039984.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// applyToService is decided before the list is replaced: the service gets the new list
			// only when it has none or holds the screen's old list.
			boolean applyToService = true;
			if ("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					applyToService = false;
				}
				// Modes are read before the swap, so the saved preferences override the modes
				// stored in the file.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist audiolist = Audio621264_PlaylistManager.getCurrentPlaylist();
				if (audiolist != null) {
					playlist = audiolist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistToFile();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A playlist the manager could not load is built again from resources by expansion.
			if ("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist audiolist = Audio621264_PlaylistManager.getCurrentPlaylist();
				if (audiolist != null) {
					playlist = audiolist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
				return;
			}
			// Only ERROR actions reach the status check; valueOf throws if the status extra is not
			// a PlaylistStatus name.
			if (!"com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev781143.app1039984.Audio621264.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev781143.app1039984.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a list other than this screen's are ignored.
			if (!isServicePlaylist()) {
				return;
			}
			if ("com.mivorio.dev781143.app1039984.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.STATE");
				intent.getIntExtra("com.mivorio.dev781143.app1039984.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and a PlaybackState name, or valueOf throws.
				// Preparing shows pause and resets the time, Stopped clears the title unless it is
				// no_track, Playing restarts the progress loop, and Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(com.mivorio.dev781143.app1039984.R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev781143.app1039984.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev781143.app1039984.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			if ("com.mivorio.dev781143.app1039984.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, new text blanks the title unless the
				// title already shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.mivorio.dev781143.app1039984.R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(com.mivorio.dev781143.app1039984.R.string.no_track);
				}
				setTrackTitleText(text);
				return;
			}
			// TRACK_CHANGED needs no action here; only ERROR shows its message in the title.
			if (!"com.mivorio.dev781143.app1039984.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev781143.app1039984.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background pass reads the activity's playlist
		 * and services through it.
		 */
		Audio621264 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheUsable = CacheSettings.isCacheAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, and isServicePlaylist being false keeps the current-item
					// branch below from running.
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A locked entry is unlocked when the cache is unusable or its
								// file is gone. An unlocked DOWNLOADED entry is locked when its
								// file exists, and otherwise reset to NONE.
								if (cacheItem.locked) {
									if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setLocked(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setLocked(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// state is read from the snapshot taken before any setState above.
								// With downloads allowed a QUEUED entry starts downloading; a
								// PLAYING or STREAMING entry that is not the current track of the
								// list being played becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other player state it is left unchanged.
							if (isServicePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the lock and DOWNLOADED rules are applied, and
					// changed is set only when one of them alters an entry.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.locked) {
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setLocked(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setLocked(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			// Rows are redrawn only for a pass that was not cancelled and changed something.
			if (!isCancelled() && result && activity.listView != null) {
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
