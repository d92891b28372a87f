/*
 * Shows a playlist of tracks in a RecyclerView under a playback bar with play/pause,
 * previous/next, a seek bar, a title and shuffle and repeat indicators, and drives a bound
 * AudioService by sending it start-service intents whose actions come from the service itself. The
 * playlist is either built at once from resource arrays or, when those arrays need expanding,
 * obtained from a separate playlist manager service that loads, expands and saves a JSON file and
 * answers with local broadcasts. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so broadcast-driven screen
 * updates arrive only between those two calls. Shuffle and repeat choices persist in shared
 * preferences, and per-track context menu entries set system sounds after permission checks, share
 * text, show a track info dialog and manage cached downloads.
 */
package com.miritix.michaelbolton;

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
 * Serves as the click listener for the control bar and as the adapter's item-click and
 * context-menu listener; refreshAdapter passes this activity three times to the PlaylistAdapter
 * constructor for those roles.
 */
public class Audio540813 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
	// Navigation helper
	static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	static private boolean isEnabled = true;
	@Override protected boolean isDetailActivity() { return false; } 
	@Override protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material"); }
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); }

	private SeekBar seekBar;
	private String statusText;
	private TextView trackTitleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Holds the swatch color from onToolbarSwatchReady, which paints the control bar background;
	 * it stays 0 until a swatch other than -1 arrives.
	 */
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the name resource has not been looked up yet; onCreate fills it once, and both
	 * share paths use it to build the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Together with pendingTrackIndex, keeps a sound request alive across the permission dialog,
	 * the system permission prompt and the write-settings screen. Value 1 means ringtone, 2
	 * notification and 3 alarm, and the same value doubles as the runtime permission request code;
	 * -1 means nothing is pending, and every path that finishes or abandons a request sets both
	 * fields back to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	// whether we've queued the AudioService to start, but haven't bound to it yet
	private boolean serviceStarting = false;
	private PlayerType playerType = PlayerType.STREAM;

	private final Handler handler = new Handler();
	private Toast toast = null;
	/**
	 * Starting value only; applyToolbarColors replaces it from the toolbar theme or the swatch
	 * text color, and it tints the buttons, labels and the active state of the indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Muted partner of primaryColor, used for the shuffle and repeat indicators when their mode is
	 * off.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Feature switches read by onCreateItemContextMenu and onContextItemSelected; each one adds or
	 * honors one context menu entry, and shareInMenu decides whether the toolbar share action is
	 * kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	// Receives broadcasts from AudioService
	private AudioServiceReceiver audioReceiver;
	// Receives broadcasts from SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;
	// Receives broadcasts from Audio540813_PlaylistManager
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist the list shows, shared by nearly every method here. It is replaced when the
	 * manager broadcasts a loaded or expanded playlist, and onServiceConnected swaps in the
	 * service's own instance when both describe the same playlist, so later edits to modes or the
	 * current index then reach the service's object directly.
	 */
	private Playlist currentPlaylist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheController cacheController;
	/**
	 * Set only by the playback connection callback and cleared by the disconnect callback or
	 * onStop; playTrackAt checks it to decide whether it must bind again.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	// Task to get track info
	TrackInfoTask infoTask;
	/**
	 * True when the track arrays need the playlist manager to expand them; it turns on loading in
	 * onCreate, reloading in onRestart and saving in onStop, and is carried through instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of refreshAdapter and onServiceConnected runs first with both a
	 * playlist and a service plays track 0 and clears it; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * A URL compared by hasChangedHtml; while it equals a live stream's URI, the info dialog skips
	 * the network fetch for that stream. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu honors it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * played once, by onServiceConnected or refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Track whose info dialog is being prepared or fetched. It goes into instance state, so a
	 * recreated activity treats the info dialog as still pending.
	 */
	AudioItem pendingInfoItem;
	private boolean blinkVisible = false;
	/**
	 * The fields from here to trackInfoScrollY hold the contents of the track info dialog; they
	 * are written by showTrackInfo and round-trip through onSaveInstanceState and onCreate so the
	 * dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();
	private PlaybackServiceConnection playbackConnection = new PlaybackServiceConnection();
	// Task to blink the current time label when paused
	private ProgressBlinkTask progressBlinker = new ProgressBlinkTask(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Lower-cases the literal and appends the suffix, giving "audio_event".
	 */
	static private String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	@Override protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio540813_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekTo = audioService.getCurrentPosition();
			if (seekTo != -1) {
				seekBar.setProgress(seekTo);
				setCurrentTimeText(TimeFormatter.format(seekTo));
			}
			else {
				seekBar.setProgress(seekTo);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio540813_activity_title);

		// The control bar is inflated from a stub; with NO_ID the inflated root keeps the id
		// written in its own layout instead of taking the stub's id.
		ViewStub stubBar = findViewById(R.id.music_controls);
		if (stubBar != null) {
			stubBar.setLayoutResource(R.layout.music_controls);
			stubBar.setInflatedId(View.NO_ID);
			View inflated = stubBar.inflate();
			if (inflated == null) {
				stubBar.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// later; every lookup is null-checked so a layout without a control leaves that control
		// unwired.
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
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Initialize the RecyclerView
		recyclerView = findViewById(R.id.recycler);

		// If we know that changes in content do not change the
		// layout size of the RecyclerView, this setting can help
		// improve performance.
		recyclerView.setHasFixedSize(true);

		// Use a LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only while still -1, so the name resource is resolved once per instance.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// Did the user exit with a Track Info dialog up?
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// Any restored track info state counts as pending; a saved pendingInfoItem means a
			// fetch was in progress and also sets it, which later stops the saved playlist from
			// being loaded with a one-day age limit.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState, or the values
			// silently come back as null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown at once, before the service connects and updateSeekBar
				// replaces it.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// get the intent's extras
		if (intent != null) {
			// -1 means no track is to start automatically; the index is played once the service is
			// connected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Does the playlist manager have any pending loads or
		// expands?
		if (!Audio540813_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio540813_track_types,
				R.array.Audio540813_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless
				// track info is being restored
				long maxAge = !this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// The name matches the one expandPlaylist gives the manager, so both routes
				// produce a playlist with the same name and owner class.
				Playlist.Builder builder =
					new Playlist.Builder(this);
				builder.name = "Audio540813/playlist_1";
				Playlist.Builder tracksBuilder =
					builder.addTracks(this,
					R.array.Audio540813_track_files,
					R.array.Audio540813_track_titles,
					R.array.Audio540813_track_descriptions,
					R.array.Audio540813_track_types);
				// The shuffle and repeat modes come from preferences, so a freshly built list
				// starts in the mode last chosen.
				tracksBuilder.type = Playlist.Type.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClass = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				// The service is not bound yet at this point, so refreshAdapter only creates the
				// adapter and restores the scroll position; any autoplay waits for
				// onServiceConnected.
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the restored flags from the
				// bundle are kept.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio540813_track_types,
					R.array.Audio540813_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Is the manager still expanding the playlist?
			if (Audio540813_PlaylistManager.isExpanding(this)) {
				// The menu usually does not exist yet here, so this normally just sets
				// progressWhenReady for onCreateOptionsMenu.
				showRefreshProgress();
			}
		}

		// Volume keys adjust the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdsHelper.loadContentAd(this, layout);
		// The rotation is stored in displayRotation, which stays -1 if no display is returned.
		final Display display = ((WindowManager)this.getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Apply default colors
		applyToolbarColors(-1);
	}

	// Give AndromoActivity an opportunity to apply swatch
	// colors to seek bar and other controls
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		// -1 means no swatch color was produced; the background is then left alone but the title
		// text color is still applied to the controls.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			final LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleTextColor);
	}

	// -1 takes the text color from the toolbar theme, if there is one
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResId = ThemeAttrs.resolveResourceId(this,
				R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this,
					toolbarThemeResId));
				primaryColor = textColor;
			}
		}
		else {
			primaryColor = textColor;
		}
		tintColor = primaryColor;
		int toolbarThemeResId = ThemeAttrs.resolveResourceId(this,
			R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintColor = ThemeAttrs.getMutedColor(ThemeAttrs.getThemedContext(this,
				toolbarThemeResId), primaryColor);
		}
		ImageView buttonView = findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		buttonView = findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checked before setting any system sound, since that requires external storage in the
	 * MEDIA_MOUNTED state.
	 */
	static private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Returns true when no TelephonyManager is returned as well, so only a device reporting
	 * PHONE_TYPE_NONE counts as lacking telephony; that case hides the ringtone menu entry and
	 * rejects ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		return telephony == null ||
			telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Mirrors the service's state, position, now-playing text and errors onto the control bar.
	 * Broadcasts arriving while the service plays some other playlist, or before it is bound, are
	 * dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Ignore anything playing from a different playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.miritix.michaelbolton.broadcast.STATE_CHANGED".equals(intentAction)) {
				// The extra must hold the exact name of an AudioService.State constant, because
				// valueOf throws on any other string.
				String stateName = intent.getStringExtra("com.miritix.michaelbolton.extra.STATE");
				intent.getIntExtra("com.miritix.michaelbolton.extra.PLAYER_TYPE", 0);
				AudioService.State state =
					AudioService.State.valueOf(stateName);
				switch (state) {
				case Preparing:
					// While preparing, the bar shows the pause button and a zeroed position and
					// stops any pause blinking.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTimeLabel();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						// onStop nulls seekBar, so it is looked up again here before being reset.
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					updatePlayPauseButtons(false);
					showCurrentTimeLabel();
					// The title is cleared after a stop unless it already shows the no-track text,
					// which stays in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateSeekBar sets the seek bar's maximum to the new duration and reposts
					// progressUpdater.
					updateSeekBar();
					updatePlayPauseButtons(true);
					showCurrentTimeLabel();
					break;
				case Paused:
					// progressUpdater stops rescheduling itself once isPlaying is false, and the
					// blinker marks the paused position instead.
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.startBlinking();
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows, so each row re-binds against the service's
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.miritix.michaelbolton.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.miritix.michaelbolton.extra.SEEK_POSITION", 0);
					// The position comes from the extra, defaulting to 0, and is formatted the
					// same way progressUpdater formats it.
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.format(seekTo));
				}
			}
			else if ("com.miritix.michaelbolton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.miritix.michaelbolton.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() ==
						AudioService.State.Stopped &&
						statusText != null &&
						!statusText.equals(getString(
						R.string.no_track))) {
					// Ignore now-playing text that arrives after a stop
					text = "";
				}
				// setTrackTitle also records the text in statusText, which is saved and compared
				// against elsewhere.
				setTrackTitle(text);
			}
			else if (!"com.miritix.michaelbolton.broadcast.TRACK_CHANGED".equals(intentAction) &&
					"com.miritix.michaelbolton.broadcast.ERROR".equals(intentAction)) {
				// Errors are shown in place of the track title; an error broadcast without a
				// message changes nothing.
				String errorMessage = intent.getStringExtra(
					"com.miritix.michaelbolton.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and compared; the view is looked up lazily because onStop and playTrackAt null the cached
	 * reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	private void showCurrentTimeLabel() {
		// Stop blinking and show the time label
		if (progressBlinker != null && currentTimeText != null) {
			progressBlinker.stopBlinking();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.miritix.michaelbolton.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			}
			else if ("com.miritix.michaelbolton.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * On connect the cache service first selects the shared cache file and then merges this
	 * activity's own cache file into it; the order matters because the merge works on the cache
	 * selected first. The binder is cast to ServiceBinder and read through serviceRef.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio540813_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and the controller; the cacheService reference itself is kept.
			cacheBound = false;
			cacheController = null;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Whether the service was playing the previous playlist
				boolean playingStateMatch = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				// Modes are read first and copied onto the new list, so the user's saved shuffle
				// and repeat choices override whatever the loaded file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylistNew =
					Audio540813_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylistNew != null) {
					currentPlaylist = currentPlaylistNew;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// Carries the service's current track and state into the new list before the
					// adapter shows it.
					syncPlayingPlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Hands the list back to the manager's shared slot and asks it to rewrite the
					// file.
					savePlaylist();

					if (playingStateMatch) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					// Refreshes the bar against the new list, and restarts the blinking if the
					// service is paused on this playlist.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						if (progressBlinker != null) {
							progressBlinker.startBlinking();
						}
					}
				}
			}
			else if ("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// The playlist wasn't loaded. For example:
				// it didn't exist.
				expandPlaylist();
			}
			else if ("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Whether the service was playing the previous playlist
				boolean playingStateMatch = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylistNew =
					Audio540813_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylistNew != null) {
					currentPlaylist = currentPlaylistNew;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlayingPlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingStateMatch) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			}
			else if (!"com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction) &&
					"com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR_EXPANDING affects the screen, by ending the refresh progress; other
				// statuses and PLAYLIST_SAVED broadcasts are ignored, and a status name that is
				// not a PlaylistStatus constant makes valueOf throw.
				String statusName = intent.getStringExtra(
					"com.miritix.michaelbolton.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Passes the playlist to the AudioService, keeping the track and
	// state of the list it is playing
	private void syncPlayingPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.checkConsistency();
				if (!playingPlaylist.matches(currentPlaylist)) {
					if (!playingPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Try using the current track index first
					int ix = playingPlaylist.getCurrentIndex();
					if (ix == -1 ||
							!AudioItem.areSame(playingPlaylist.getItem(ix),
							audioService.getCurrentItem())) {
						// If that failed, look up the current track
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							ix = playlist.indexOf(currentItem);
							if (ix == -1) {
								ix = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							ix = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the list's own current
					// index unchanged.
					if (playlist.isValidIndex(ix)) {
						playlist.setCurrentIndex(ix);
					}
				}
				playlist.state = audioService.getState();
			}
			// Reached even when the service had no playlist, so an idle service always receives
			// this one.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles cache records for every track with the files on disk and with the service's
	 * playback, on a worker thread; the activity field must be assigned before execute, since
	 * doInBackground reads the playlist and both services through it. The Boolean result says
	 * whether any record changed, and onPostExecute redraws the list only in that case and only if
	 * not cancelled; onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio540813 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.currentPlaylist == null ||
					activity.cacheService == null) {
				// With no playlist or no bound cache service there is nothing to reconcile, and
				// false comes back.
				return changed;
			}
			boolean allowDownloads = NetworkUtils.isDownloadAllowed();
			boolean bufferingAllowed = NetworkUtils.isBufferingAllowed();
			// With a service bound, the loop also keeps playing and streaming states in step with
			// playback; without one, only the saved and downloaded records are checked.
			if (activity.audioService != null) {
				boolean playingCurrentPlaylist =
					activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, the empty item stands in, so isCurrent
				// is evaluated against it instead of a real track.
				AudioItem currentItem = playingCurrentPlaylist?
					activity.audioService.getCurrentItem() :
					AudioItem.empty();
				CacheItem localItem = null;
				int playlistLength = activity.currentPlaylist.size();
				for (int ix = 0; ix < playlistLength && !isCancelled(); ++ix) {
					AudioItem item = activity.currentPlaylist.getItem(ix);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrent = item.sameAs(currentItem);
						if (activity.cacheService.containsItem(uri)) {
							localItem = activity.cacheService.getItem(uri);
							// A saved record whose file is gone is marked unsaved. The file is
							// only checked when downloads are allowed and a file name exists;
							// otherwise exists stays false and the record is marked unsaved too.
							if (localItem.saved) {
								boolean exists = false;
								if (allowDownloads &&
										activity.cacheService != null &&
										localItem.fileName != null &&
										localItem.fileName.length() > 0) {
									File localFile = new File(
										activity.cacheService.getPath(localItem.fileName));
									exists = localFile.exists();
								}
								if (!exists) {
									activity.cacheService.setItemSaved(
										uri, false);
									changed = true;
								}
							}
							else if (localItem.state ==
									CacheItem.CacheItemState.DOWNLOADED) {
								boolean exists = false;
								if (allowDownloads &&
										activity.cacheService != null &&
										localItem.fileName != null &&
										localItem.fileName.length() > 0) {
									File localFile = new File(
										activity.cacheService.getPath(localItem.fileName));
									exists = localFile.exists();
								}
								if (exists) {
									activity.cacheService.setItemSaved(
										uri, true);
								}
								else {
									activity.cacheService.setItemState(
										uri,
										CacheItem.CacheItemState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheItemState state = localItem.state;
							// Queued items start downloading only when buffering is allowed, the
							// item is downloadable and it is not a live stream.
							if (bufferingAllowed &&
									state ==
									CacheItem.CacheItemState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadWithDefaults(
										item.uri);
								}
							}
							else if (state ==
									CacheItem.CacheItemState.PLAYING ||
									state ==
									CacheItem.CacheItemState.STREAMING) {
								// Only the current item may stay playing
								if (!playingCurrentPlaylist || !isCurrent) {
									activity.cacheService.setItemState(
										uri,
										CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
						}
						// Applies whether or not the cache already had a record for the current
						// track: playing becomes STREAMING or PLAYING depending on isStreaming,
						// paused becomes PAUSED, and any other service state leaves the record
						// alone.
						if (playingCurrentPlaylist && isCurrent) {
							CacheItem.CacheItemState newState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState =
										CacheItem.CacheItemState.STREAMING;
								}
								else {
									newState =
										CacheItem.CacheItemState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheItemState.PAUSED;
							}
							if (newState != null) {
								activity.cacheService.setItemState(
									uri, newState);
								changed = true;
							}
						}
					}
				}
			}
			else {
				int playlistLength = activity.currentPlaylist.size();
				for (int ix = 0; ix < playlistLength && !isCancelled(); ++ix) {
					AudioItem item = activity.currentPlaylist.getItem(ix);
					if (item != null) {
						String uri = item.uri;
						if (activity.cacheService.containsItem(uri)) {
							CacheItem localItem = activity.cacheService.getItem(uri);
							boolean exists = false;
							if (localItem.saved) {
								if (allowDownloads &&
										activity.cacheService != null &&
										localItem.fileName != null &&
										localItem.fileName.length() > 0) {
									File localFile = new File(
										activity.cacheService.getPath(localItem.fileName));
									exists = localFile.exists();
								}
								if (!exists) {
									activity.cacheService.setItemSaved(
										uri, false);
									changed = true;
								}
							}
							else if (localItem.state ==
									CacheItem.CacheItemState.DOWNLOADED) {
								if (allowDownloads &&
										activity.cacheService != null &&
										localItem.fileName != null &&
										localItem.fileName.length() > 0) {
									File localFile = new File(
										activity.cacheService.getPath(localItem.fileName));
									exists = localFile.exists();
								}
								if (exists) {
									activity.cacheService.setItemSaved(
										uri, true);
								}
								else {
									activity.cacheService.setItemState(
										uri,
										CacheItem.CacheItemState.NONE);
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
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so the cast and unboxing have a value
			// to work with.
			Boolean changed = (Boolean)result;
			if (!isCancelled() &&
				changed &&
				activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Display rotation when the activity was created
	private int displayRotation = -1;

	/**
	 * Connects the activity to the playback service and reconciles both sides.
	 */
	private class PlaybackServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service) {
			// The binder is cast to ServiceBinder and read through serviceRef; updateSeekBar needs
			// this reference, so it is assigned before anything else.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.State.Paused) {
				if (progressBlinker != null) {
					progressBlinker.startBlinking();
				}
			}

			// An empty or missing service playlist receives this activity's list. For the same
			// playlist the activity adopts the service's instance and gives it to the adapter, so
			// both share one object and the list shows the service's current track. A different
			// playlist in the service is left playing untouched.
			if (currentPlaylist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null ||
						audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				}
				else if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
					currentPlaylist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// An explicit track from the launch intent wins over the generic autoplay, and
				// both flags are cleared so the track starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; onStop still unbinds because serviceStarting stays
			// set from onStart or playTrackAt.
			serviceBound = false;
		}
	}

	/**
	 * Builds the share sentence for a track. With a title, artist, album and year are added in
	 * brackets, skipping empty ones: title "Song", artist "A", empty album and year "1999" give
	 * "Song (A, 1999)". A remote item then gets a space and its URI appended. Without a title the
	 * URI alone is used, and a null item leaves the text empty. The result is always passed
	 * through the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasArtist = false,
					hasAlbum = false,
					hasYear = false;
				hasArtist = item.artist != null &&
					item.artist.length() >
					0;
				hasAlbum = item.album != null &&
					item.album.length() >
					0;
				hasYear = item.year != null &&
					item.year.length() >
					0;
				trackDescription = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += item.artist;
						if (hasAlbum) {
							trackDescription += ", " +
								item.album;
						}
						if (hasYear) {
							trackDescription += ", " +
								item.year;
						}
					}
					else if (hasAlbum) {
						trackDescription += item.album;
						if (hasYear) {
							trackDescription += ", " +
								item.year;
						}
					}
					else if (hasYear) {
						trackDescription += item.year;
					}
					trackDescription += ")";
				}
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
			else if (item.uri != null &&
					item.uri.length() > 0) {
				trackDescription = item.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	private void setSoundWithPermission(int soundType, int trackIndex) {
		// The pending fields are set before any dialog or prompt, because the permission result
		// arrives in a separate callback that reads pendingTrackIndex.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first, then request
				// the permission if they agree.
				String message = getString(R.string.file_save_permission_request);
				// showPermissionDialog attaches this listener to both buttons, so the switch tells
				// them apart: positive requests the permission with pendingSoundType as the
				// request code, and anything else abandons the request.
				DialogInterface.OnClickListener okListener =
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio540813.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				// The soundType is the requestCode
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else {
			// With storage permission already granted, the sound is set at once and the pending
			// request cleared; a type outside 1 to 3 does nothing.
			switch (soundType) {
			case 1:
				setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request code for the system write-settings screen; it is distinct from the permission
	 * request codes 1 to 3.
	 */
	static final private int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Explains why the system sound needs write-settings access and, on OK, opens the system
	 * screen for this package. onActivityResult re-checks canWriteSettings and continues into
	 * setSoundWithPermission, which may still ask for storage permission, so a single request can
	 * pass through two prompts.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener =
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.miritix.michaelbolton"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, okListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Continues only when access was granted and both pending values survived; denial clears
		// them. Other request codes go straight to the superclass.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One Toast is reused and its text replaced, so rapid mode changes update the visible toast
	 * rather than queueing new ones; empty or null text shows nothing.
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

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play always hands this activity's playlist to the service, replacing whatever it played,
		// and starts at the list's current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, Audio540813.this, audioService.getClass());
				int track = 0;
				if (currentPlaylist != null) {
					track = currentPlaylist.getCurrentIndex();
				}
				playIntent.putExtra("com.miritix.michaelbolton.extra.TRACK_INDEX", track);
				playIntent.putExtra("com.miritix.michaelbolton.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, Audio540813.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, Audio540813.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next act on the service only when it plays this playlist; otherwise
			// they merely move the list's own current index and redraw the rows, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(),
					null, Audio540813.this, audioService.getClass());
				startService(previousIntent);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
					null, Audio540813.this, audioService.getClass());
				startService(nextIntent);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode in a
			// toast.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the toolbar with its own icon when enabled, and removed
		// otherwise.
		if (shareInMenu) {
			MenuItem shareItem =
				menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(
					R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; keeping its reference lets
		// showRefreshProgress expand it later, and a progress request made before the menu existed
		// is applied here.
		if (needRefreshAction) {
			refreshMenuItem =
				menu.findItem(R.id.refresh);
			// Show the indefinite progress widget
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem =
				null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,
			menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu is prepared.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				MenuItem modeMenu = submenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenu != null) {
					modeMenu.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode loopMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (loopMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeMenu = submenu.findItem(resId);
				if (modeMenu != null) {
					modeMenu.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    boolean isValidItem = false;
	    switch (item.getItemId()) {
	    // Share text prefers the service's now-playing text when a track is prepared, even one
	    // from another playlist, and appends the URI for remote items. Otherwise it describes this
	    // playlist's current track, and with nothing to describe it names the app.
	    case R.id.share:
	    	{
		    	isValidItem = true;
		    	String trackDescription = "";
		    	if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += trackItem.uri;
					}
		    	}
		    	else {
			    	if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				    	AudioItem trackItem = currentPlaylist.getCurrentItem();
						trackDescription = describeTrack(trackItem);
					}
				}
		    	// With no track to describe, the share text names the app through appNameResId.
		    	if (trackDescription.length() == 0) {
	    			trackDescription = getString(R.string.listening_to,
				    	AppInfo.getName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
	    	}
	    	break;
	    case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;
	    case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;
	    case R.id.repeat_mode_off:
	    	// The repeat entries count as handled only when a playlist exists; otherwise the
	    	// superclass gets the item.
	    	isValidItem = currentPlaylist != null;
	    	if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
	    	}
	        break;
	    case R.id.repeat_mode_all:
	    	isValidItem = currentPlaylist != null;
	    	if (currentPlaylist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    	}
	        break;
	    case R.id.repeat_mode_single:
	    	isValidItem = currentPlaylist != null;
	    	if (currentPlaylist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    	}
	        break;
		case R.id.goto_current_track:
			isValidItem = true;
			// Scrolls to the current track, or shows a toast when there is none or the layout
			// manager is missing.
			if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 &&
					layoutManager != null) {
				layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.refresh:
			isValidItem = true;
			// The scroll position is saved before expanding, so refreshAdapter's restoreListIndex
			// brings the list back to it after the rebuild.
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			isValidItem = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, Audio540813.this, audioService.getClass());
				startService(stopIntent);
			}
	        break;
	    default:
	    	break;
	    }
	    // Unhandled items, and the shuffle entries which leave isValidItem false, also go to the
	    // superclass.
	    return isValidItem || super.onOptionsItemSelected(item);
	}

	/**
	 * Seeds the manager's shared slot with an empty playlist carrying this activity's name, owner
	 * and modes, then asks the manager to expand the four resource arrays and save the result to
	 * Audio540813_playlist.json. The manager answers with PLAYLIST_EXPANDED or ERROR, whose
	 * handlers hide the progress shown at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.michaelbolton.Audio540813.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio540813_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio540813/playlist_1";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio540813_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio540813_track_files);
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio540813_track_titles);
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio540813_track_descriptions);
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio540813_track_types);
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.FILENAME",
			"Audio540813_playlist.json");
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. An autoplay request starts only when the service is stopped, or
	 * paused on another playlist, so playback already running is not interrupted; the request is
	 * cleared either way. For example, with autoPlayTrack 2 while the service plays, nothing
	 * starts and autoPlayTrack drops to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				currentPlaylist, R.layout.audio_list_row_audio540813));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListIndex();

		Playlist audioPlaylist = null;
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * loadShuffleMode returns SEQUENTIAL when nothing was stored, so the fallbacks to the
	 * playlist, the service and SEQUENTIAL are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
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
	 * Resolves the same way as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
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

	/**
	 * Holds the PLAYLIST_MODE and REPEAT_MODE keys; the scroll index lives separately in the
	 * activity's own preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(
			"com.miritix.michaelbolton.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * An active shuffle keeps the current drawable and takes primaryColor; sequential and any
	 * other mode restore the shuffle icon with the muted tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(
			R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in primaryColor;
	 * OFF and any other mode show the repeat icon in the muted tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode loopMode) {
		ImageView loopIndicator = findViewById(
			R.id.indicator_repeat);
		if (loopIndicator != null) {
			switch (loopMode) {
			case ONE_TRACK:
				loopIndicator.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				loopIndicator.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				loopIndicator.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				loopIndicator.setColorFilter(
					ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				loopIndicator.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				loopIndicator.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				loopIndicator.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				loopIndicator.setImageDrawable(
					getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				loopIndicator.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's list first, reshuffling it when shuffle is on, then to
	 * the service's list, redraws the indicator and rows, and persists the mode name with a
	 * synchronous commit. With no current playlist, the service's list is reshuffled
	 * unconditionally when shuffle is turned on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle unless the playing playlist already
				// shares the current playlist's order
				if (currentPlaylist == null || !playingPlaylist.hasSameOrder(
						currentPlaylist)) {
					playingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor =
				prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
					shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service receives the mode through its setter and the local list through its field; the
	 * choice persists under REPEAT_MODE and is announced only when toast text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode loopMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(loopMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = loopMode;
		}
		updateRepeatIndicator(loopMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor =
				prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE",
					loopMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Returns OFF when nothing is stored; a stored string that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String loopName = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(loopName);
		}
		return null;
	}

	/**
	 * Same as loadRepeatMode with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleName);
		}
		return null;
	}

	// Restore the saved scroll position of the main list
	private void restoreListIndex() {
		SharedPreferences prefs =
			getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when no index has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state name and current index; called from onPause and before a refresh.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor =
					prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						prefsEditor.putString("playerState",
							currentPlaylist.state.name());
						prefsEditor.putInt("currentTrack",
							currentPlaylist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	// Determine if the AudioService is playing the
	// current playlist
	private boolean isPlayingCurrentPlaylist() {
		// The gate used throughout for acting on the service: it needs both objects and the same
		// playlist identity.
		return audioService != null && currentPlaylist != null &&
			currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.miritix.michaelbolton.Audio540813.PlaylistManager.action.LOAD", null, this,
			Audio540813_PlaylistManager.class);
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.FILENAME",
			"Audio540813_playlist.json");
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.miritix.michaelbolton.Audio540813.PlaylistManager.action.SAVE", null, this,
			Audio540813_PlaylistManager.class);
		intent.putExtra("com.miritix.michaelbolton.PlaylistManager.extra.FILENAME",
			"Audio540813_playlist.json");
		// The intent carries only the file name, so the list must be placed in the manager's
		// shared slot before the service starts.
		Audio540813_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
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
		// Marks that a configuration change is retaining state; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdsHelper.loadContentAd(this,
			findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position for the next refreshAdapter.
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback cannot post a dialog to a destroyed
		// activity; the service reference is dropped here, while unbinding already happened in
		// onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Managed dialog ids used with showDialog, removeDialog and onPrepareDialog.
	 */
	final static public int TRACK_INFO_DIALOG = 2;
	final static public int GETTING_TRACK_INFO_DIALOG = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The indeterminate progress dialog shown while track info is fetched; cancelling it
		// aborts the task and drops the pending item.
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progress;
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position; both buttons clear showingTrackInfo
			// so a closed dialog is not restored.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case TRACK_INFO_DIALOG:
			// A prepare while no info is being shown leaves the previous contents untouched.
			if (!showingTrackInfo) {
				break;
			}
			if (trackInfoView != null) {
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or missing title is replaced by the no-title string.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				boolean showAlbumLabel = false;
				boolean showArtistLabel = false;
				boolean showYearLabel = false;
				boolean showShoutcastLabel = false;
				boolean showDescriptionLabel = false;

				// Artist, album, year, stream status and description each follow one pattern: when
				// the value is non-empty, its heading, divider line and text are shown and the
				// text set; otherwise all three are hidden.
				if (trackArtist != null && trackArtist.length() > 0) {
					showArtistLabel = true;
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View fieldLine = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (showArtistLabel) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				if (trackAlbum != null && trackAlbum.length() > 0) {
					showAlbumLabel = true;
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				fieldLine = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (showAlbumLabel) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				if (trackYear != null && trackYear.length() > 0) {
					showYearLabel = true;
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				fieldLine = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (showYearLabel) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					showShoutcastLabel = true;
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				fieldLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (showShoutcastLabel) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				if (trackDescription != null && trackDescription.length() > 0) {
					showDescriptionLabel = true;
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				fieldLine = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (showDescriptionLabel) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
			 			}
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (fieldLine != null) {
						fieldLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG:
			{
			// The item is taken from pendingInfoItem, set by the context menu or restored from
			// instance state.
			final AudioItem trackItem = pendingInfoItem;
			if (trackItem == null) {
				// Without an item the progress dialog is removed on the next pass through the
				// handler instead of from inside this prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}

			// For live streams, a URI equal to lastBadHtml is shown at once with empty metadata;
			// any other stream URI is fetched, and the result arrives through the listener.
			if (trackItem.type.isLiveStream()) {
				if (!hasChangedHtml(trackItem.uri)) {
					showTrackInfo(trackItem, TrackMetadata.emptyMetadata());
					break;
				}
				pendingInfoItem = trackItem;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackMetadata trackInfo) {
						showTrackInfo(trackItem, trackInfo);
					}
				};
				ShoutcastFetchTask task = new ShoutcastFetchTask(listener);
				infoTask = task;
				task.execute(new String[]{trackItem.uri});
				break;
			}
			pendingInfoItem = trackItem;
			TrackInfoListener listener = new TrackInfoListener() {
				@Override
				public void onTrackInfo(final TrackMetadata trackInfo) {
					showTrackInfo(trackItem, trackInfo);
				}
			};
			if (trackItem.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				infoTask = task;
				try {
					String filename = trackItem.uri;
					// Requires currentPlaylist to be set. With asset folder "sounds" and URI
					// "a.mp3", the opened file is "sounds/a.mp3"; a null or empty folder leaves
					// the URI as the file name.
					String assetFolder = currentPlaylist.assetFolder;
					if (assetFolder != null &&
							!"".equals(assetFolder)) {
						filename = assetFolder +
							"/" + filename;
					}
					AssetFileDescriptor afd = getAssets().openFd(filename);
					task.execute(new AssetFileDescriptor[]{afd});
				}
				catch (IOException e) {
					// When the asset cannot be opened, the task and pending item are cleared and
					// the progress dialog is removed, so no info dialog appears.
					e.printStackTrace();
					infoTask = null;
					pendingInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
			}
			else {
				// Any other track has its info read from its URI by a stream info task.
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{trackItem.uri});
			}
			break;
			}
		}
	}

	/**
	 * False for a null URL and for the URL stored in lastBadHtml; true for any other.
	 */
	final private boolean hasChangedHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Fills in the track info fields and shows the track info dialog
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackInfo) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						String trackInfoBodyText = "";
						if (trackInfo != null &&
								trackInfo != TrackMetadata.emptyMetadata()) {
							String eol = System.getProperty("line.separator");
							String songTitle = trackInfo.getSongTitle();
							if (songTitle.length() > 0) {
								trackInfoTitle = trackItem.title +
									eol + eol + trackInfo.getSongTitle();
							}
							else {
								trackInfoTitle = trackItem.title;
							}
							trackInfoBodyText = getString(trackInfo.status != 0?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								eol +
								getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners) +
								eol +
								getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners) +
								eol +
								getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners) +
								eol +
								getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
						}
						else {
							trackInfoTitle = trackItem.title;
						}
						trackShoutcast = trackInfoBodyText;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						hasChangedHtml(trackItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared whether or not the item existed, so a deferred request cannot show progress
		// after the refresh finished.
		progressWhenReady = false;
	}

	// For the track info callbacks (ShoutcastInfoListener, TrackInfoDialogCallback,
	// BasicTrackInfoRunnable and TrackInfoFailedRunnable)
	boolean trackInfoReady;
	/**
	 * Static helpers that let other classes reach these private fields and methods of a given
	 * activity.
	 */
	static void hideRefreshProgress(Audio540813 activity) { activity.hideRefreshProgress(); }
	static void updateTrackViews(Audio540813 activity) { activity.showingTrackInfo = true; }
	static void clearTrackFields(Audio540813 activity) {
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoScrollY = 0;
	}
 
	@Override
	protected void onRestart() { 
		super.onRestart(); 
		// After returning from the background, an expandable playlist is refreshed from the
		// manager's last status: EXPANDED triggers a new expansion, SAVED a load accepting files
		// up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdsHelper.reset();
			PlaylistStatus status = Audio540813_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} 
		} 
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match those read in onCreate. The scroll position is read from the live
		// dialog view only while the info dialog is showing; otherwise the last stored
		// trackInfoScrollY is kept.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		boolean permissionGranted = false;
		// Request codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification
		// and alarm. An empty grant array, as when the prompt is interrupted, counts as denied.
		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		switch (requestCode) {
		case 1:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				setRingtoneForItem(pendingTrackIndex,
					RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				setRingtoneForItem(pendingTrackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				setRingtoneForItem(pendingTrackIndex,
					RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream, and that a ringtone is only set on a device with telephony; each failure
	 * shows a toast and stops. The work itself is left to SetRingtoneService, which gets the item,
	 * the asset folder and the RingtoneManager type.
	 */
	private void setRingtoneForItem(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem trackItem = null;
		if (currentPlaylist.isValidIndex(trackIndex)) {
			trackItem = currentPlaylist.getItem(trackIndex);
		}
		if (trackItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (trackItem.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() &&
				ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this,
			SetRingtoneService.class);
		intent.putExtra("com.miritix.michaelbolton.SetRingtoneService.AUDIO_ITEM",
			trackItem);
		intent.putExtra("com.miritix.michaelbolton.SetRingtoneService.AUDIO_FOLDER",
			currentPlaylist.assetFolder);
		intent.putExtra("com.miritix.michaelbolton.SetRingtoneService.RINGTONE_TYPE",
			ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other value
	 * throws, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	/**
	 * The same click listener serves both buttons, so callers distinguish them by the button id
	 * passed to onClick.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarting blocks a second bind while the first one is still connecting; onStop
		// clears it together with serviceBound. BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startAudioIntent = new
				Intent("com.miritix.michaelbolton.audio.action.START",
				null,
				this,
				AudioService.class);
			startAudioIntent.putExtra("com.miritix.michaelbolton.extra.PLAYER_TYPE",
				0);
			bindService(startAudioIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, pairing one registration with
		// each unregistration in onStop.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.miritix.michaelbolton.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.miritix.michaelbolton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.miritix.michaelbolton.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.miritix.michaelbolton.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.miritix.michaelbolton.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setFilter = new IntentFilter("com.miritix.michaelbolton.SetRingtoneService.RINGTONE_SET");
			setFilter.addAction("com.miritix.michaelbolton.SetRingtoneService.ERROR");
			setFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
				"com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.miritix.michaelbolton.Audio540813.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Until the service connects, this shows the idle state: disabled seek bar, zero times and
		// the no-track title.
		updateSeekBar();
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. When the service plays
	 * this playlist and is prepared, the maximum is the duration, the position and total are
	 * shown, the title is filled if it still shows no track, and progressUpdater is scheduled
	 * while playing. A change listener is installed on each call; user drags seek the service only
	 * while it still plays this playlist, but always update the time label. Any other case resets
	 * the bar to its idle state and redraws the rows.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// Show the now-playing text if no track title is shown yet
				if (trackTitleText == null || statusText == null ||
						statusText.equals(getString(
						R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekTo = audioService.getCurrentPosition();
				if (seekTo != -1) {
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.format(seekTo));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				// A duration of -1 shows "0:00" as the total.
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTimeLabel();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The play button shows unless this playlist is actually playing, and the pause button
		// takes the opposite visibility. For example, isPlaying true while the service plays
		// another playlist still shows play.
		boolean showPlay = !isPlaying || !isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The label is looked up lazily and cached for later calls.
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is still saving or expanding.
		if (playlistExpandable &&
				!Audio540813_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceStarting is reset together with the binding so that onStart binds again; a bind
		// still pending, or one whose service has disconnected, is released as well.
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// The cached views are dropped so the next lookups find them again after a restart.
		trackTitleText = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReadyPlaceholderGuard() {
	}

	@Override
	public void onPlaylistItemClicked(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the list's current index first, so the row is selected even when the service is not
	 * available and the method returns early. The item comes from the adapter, so a position the
	 * adapter cannot resolve does nothing further. Otherwise the playlist is handed over from its
	 * beginning and the play action sent; an unbound activity also binds with the same intent, and
	 * a bound one refreshes the bar at once.
	 */
	private void playTrackAt(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null? adapter.getItem(position) : null;
		if (trackItem != null) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, Audio540813.this, audioService.getClass());
			playIntent.putExtra("com.miritix.michaelbolton.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleText = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Each menu entry's group id selects the action and its item id carries the track position,
	 * which onContextItemSelected decodes. Ringtone needs the feature flag and telephony;
	 * notification, alarm and share need only their flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist == null ||
				!currentPlaylist.isValidIndex(position)) {
			return;
		}
		AudioItem trackItem = currentPlaylist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateItemContextMenu; -1 marks an entry that
		// is not tied to a track.
		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (groupId) {
		case 1: // Ringtone
			if (!ringtoneEnabled) {
				break;
			}
			// Setting a system sound needs write-settings access first, then storage permission;
			// for example, group 2 with item 5 requests the notification sound for track 5.
			if (canWriteSettings()) {
				setSoundWithPermission(1, trackIndex);
			}
			else {
				requestWriteSettingsPermission(1, trackIndex);
			}
			break;
		case 2: // Notification sound
			if (!notificationEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setSoundWithPermission(2, trackIndex);
			}
			else {
				requestWriteSettingsPermission(2, trackIndex);
			}
			break;
		case 3: // Alarm sound
			if (!alarmEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setSoundWithPermission(3, trackIndex);
			}
			else {
				requestWriteSettingsPermission(3, trackIndex);
			}
			break;
		case 4: // Share
			{
				if (!shareEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (currentPlaylist != null) {
					AudioItem trackItem = currentPlaylist.getItem(trackIndex);
					if (trackItem != null) {
						// If the described text is empty, the app name is shared instead.
						String trackDescription = describeTrack(trackItem);
						if (trackDescription.length() == 0) {
							trackDescription = getString(R.string.listening_to,
								AppInfo.getName(this, appNameResId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: // Track info
			if (currentPlaylist != null) {
				AudioItem trackItem = currentPlaylist.getItem(trackIndex);
				if (trackItem != null) {
					// Storing the item before showDialog lets onPrepareDialog start the right
					// fetch.
					pendingInfoItem = trackItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Builds a play intent for the track that also carries the playlist id, the manager's
		// action prefix, the title and a nested PendingIntent to reload the playlist file. Each
		// PendingIntent gets a fresh request code from PendingIntentIds, so neither one reuses an
		// earlier one. The cache service fires the play intent after downloading, directly when
		// bound, otherwise through a queued DOWNLOAD intent.
		case 11: // Download and play
			if (currentPlaylist != null) {
				AudioItem cacheTrack = currentPlaylist.getItem(trackIndex);
				if (cacheTrack == null || !cacheTrack.isDownloadable() || cacheTrack.type.isLiveStream()) {
					break;
				}
				int requestCode = PendingIntentIds.next();
				Playlist currentPlaylistRef = currentPlaylist;
				String itemTitle = cacheTrack.title;
				Intent playIntent = new Intent(
					"com.miritix.michaelbolton.audio.action.PLAY",
					null, this,
					AudioService.class);
				playIntent.putExtra("com.miritix.michaelbolton.extra.TRACK_INDEX",
					trackIndex);
				playIntent.putExtra("com.miritix.michaelbolton.extra.PLAYER_TYPE",
					0);
				if (currentPlaylistRef != null) {
					playIntent.putExtra("com.miritix.michaelbolton.extra.PLAYLIST_ID",
						currentPlaylistRef.id);
				}
				playIntent.putExtra("com.miritix.michaelbolton.extra.PLAYLIST_MANAGER_PREFIX",
					Audio540813_PlaylistManager.getActionPrefix());
				if (itemTitle != null && !itemTitle.isEmpty()) {
					playIntent.putExtra("com.miritix.michaelbolton.extra.TITLE", itemTitle);
				}
				Intent loadIntent = Audio540813_PlaylistManager.makeLoadIntent(
					this, "Audio540813_playlist.json");
				playIntent.putExtra("com.miritix.michaelbolton.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(
					this, PendingIntentIds.next(),
					loadIntent,
					0));

				PendingIntent requestIntent = PendingIntent.getService(
					this, requestCode, playIntent, 0);
				if (requestIntent == null) {
					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				}
				else {
					if (cacheService != null) {
						cacheService.download(
							cacheTrack.uri, false, true, requestIntent);
					}
					else {
						// Queue the request for the cache service
						Intent queueIntent = new Intent(
							"com.miritix.michaelbolton.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI",
							cacheTrack.uri);
						queueIntent.putExtra("com.miritix.michaelbolton.extra.AUTOPLAY",
							true);
						queueIntent.putExtra("com.miritix.michaelbolton.extra.AUTOPLAY_INTENT",
							requestIntent);
						this.startService(queueIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12: // Download for later
			if (currentPlaylist != null) {
				AudioItem cacheTrack = currentPlaylist.getItem(trackIndex);
				// Non-downloadable items and live streams are ignored; a bound cache service
				// downloads with its defaults, otherwise a DOWNLOAD intent without autoplay is
				// queued.
				if (cacheTrack == null || !cacheTrack.isDownloadable() || cacheTrack.type.isLiveStream()) {
					break;
				}
				if (cacheService != null) {
					cacheService.downloadWithDefaults(cacheTrack.uri);
				}
				else {
					// Queue the request for the cache service
					Intent queueIntent = new Intent(
						"com.miritix.michaelbolton.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					queueIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI",
						cacheTrack.uri);
					queueIntent.putExtra("com.miritix.michaelbolton.extra.AUTOPLAY",
						false);
					this.startService(queueIntent);
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs a bound cache service; without one the entry does nothing.
			if (currentPlaylist != null && cacheService != null) {
				AudioItem cacheTrack = currentPlaylist.getItem(trackIndex);
				if (cacheTrack != null) {
					cacheService.cancelDownload(cacheTrack.uri);
				}
			}
			break;
		case 14:
		case 15: // Play
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			// Pause and stop act only when the service plays this playlist and the chosen track is
			// its current one.
			if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					currentPlaylist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setRestorePosition(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					Audio540813.this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17: // Stop
			if (audioService != null && currentPlaylist != null &&
					currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					currentPlaylist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setRestorePosition(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, Audio540813.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18: // Reset the saved position
			if (audioService != null && currentPlaylist != null) {
				boolean updateView = false;
				// For the playing track, playback seeks to 0 and the cached position is cleared;
				// for any other track only the cached position is cleared, which requires a bound
				// cache service. Rows are redrawn only when something changed.
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
						currentPlaylist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setSavedPosition(currentPlaylist.getUri(trackIndex), 0);
					}
					updateView = true;
				}
				else if (cacheService != null) {
					cacheService.setSavedPosition(currentPlaylist.getUri(trackIndex), 0);
					updateView = true;
				}
				if (updateView) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete cache file
			if (currentPlaylist != null) {
				AudioItem cacheTrack = currentPlaylist.getItem(trackIndex);
				if (cacheTrack != null) {
					// Without a bound cache service the delete is queued as an intent to the cache
					// service.
					if (cacheService == null) {
						// Queue the request for the cache service
						Intent queueIntent = new Intent(
							"com.miritix.michaelbolton.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						queueIntent.putExtra("com.miritix.michaelbolton.extra.FROM_URI",
							cacheTrack.uri);
						this.startService(queueIntent);
					}
					else {
						cacheService.deleteFile(cacheTrack.uri);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Below API 23, write-settings access needs no runtime grant, so true is returned; from API 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

}
