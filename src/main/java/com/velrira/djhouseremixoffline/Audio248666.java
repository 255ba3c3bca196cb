/*
 * Presents one fixed audio playlist, plays it through the bound AudioService and tracks its
 * downloads through the bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio248666_PlaylistManager service, whose results come back as broadcasts and replace the
 * playlist field. The same Playlist object is handed to the player service so both sides agree on
 * the current track, and service broadcasts drive the seek bar, buttons and title. onStart binds
 * both services and registers four receivers, and onStop undoes each step in turn. Context-menu
 * actions cover ringtones behind a permission flow, cache downloads and a track-info dialog filled
 * by background fetch tasks.
 */
package com.velrira.djhouseremixoffline;

import android.Manifest;
import android.app.Dialog;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

public class Audio248666 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this screen; only isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Shared preference file holding the shuffle and repeat choices, so they outlive this activity
	 * and are read back by getShuffleMode and getRepeatMode.
	 */
	protected static final String PREF_FILE = "com.velrira.djhouseremixoffline.AudioActivity";
	protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Storage key given to every PlaylistExpander built here, so the synchronous build in onCreate
	 * and the one in expandPlaylist refer to the same stored list.
	 */
	protected static final String PLAYLIST_STORAGE_KEY = "Audio248666/playlist_690359_611519_248666";
	/**
	 * Passed to AudioCacheService.switchCache and matched against the FILENAME extra of cache
	 * LOADED broadcasts, so only this screen's cache triggers a state sync.
	 */
	protected static final String CACHE_FILENAME = "Audio248666_cache.dat";
	/**
	 * File name the playlist manager loads from and saves to; loadPlaylist, expandPlaylist and
	 * savePlaylist all pass it, so they work on one file.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio248666_playlist.json";

	/**
	 * Managed dialog ids: DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog
	 * starts the fetch, DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the string values are
	 * what the Bundle stores, so changing one drops the state saved under the old key.
	 */
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_HTML = "LastBad7Html";
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESC = "TrackInfoDescription";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_PLAYLIST_STATUS = "StatusText";
	
    /**
     * Palette color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared against the
     * no_track placeholder when playback stops.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a list that needs expanding; it picks the
     * PlaylistManager path in onCreate and onRestart and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity starts with no saved state; bindPlaylistList and the player
     * connection each check it, start track 0 at most once, and clear it.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    /**
     * Rotation read from the default display in onCreate; -1 means not read yet.
     */
    private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Resource id of the app label, used in share text; -1 marks it as not read yet.
	 */
	int appLabelId = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and playlist index kept while a
     * permission dialog or the settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    
	private boolean needRefreshAction;  // if new items are added to the playlist
	/**
	 * Refresh menu item, held only when the menu was built with needRefreshAction set; null
	 * otherwise, which makes showRefreshItem defer instead of spinning.
	 */
	private MenuItem refreshItem;
    private boolean startProgressWhenReady;  // initiate a refresh when the onCreateOptionsMenu() method is called

	/**
	 * True while the track-info dialog is up; cleared by its OK button and by cancel, and saved so
	 * a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track-info dialog, saved in onSaveInstanceState
	 * and applied again in updateTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by updateTrackInfo; showTrackInfo fills them and each empty or null one hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it, and it is cleared once a result
	 * or an error is shown.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; it is kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared with a stream's uri by hasNewHtml and carried across recreation; volatile so a
	 * write on one thread is seen by readers on another.
	 */
	volatile String lastHtml;
	
	/**
	 * List this screen shows; it is swapped for the manager's list on load or expand, and may be
	 * the very object the player service holds.
	 */
	private Playlist playlist;
	private CacheLoader playlistLoader;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Most recent cache sync task; onStop cancels it so it stops walking the list once the
	 * activity is hidden.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * Each receiver is non-null only while registered, from onStart until onStop; the null checks
	 * in onStart keep a second registration from happening.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Player type read from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors; the shuffle and repeat indicators use toolbarColor for an
	 * active mode and accentColor for an inactive one.
	 */
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound becomes true once the player connection arrives; serviceStarting is set when a
	 * bind is requested; onStart only binds when both are false, so one bind is outstanding at a
	 * time.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	/**
	 * Each flag controls whether its entry is added to the track context menu and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	
	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown as an always-visible icon
	 * or removed.
	 */
	private boolean showShareAction = true;
	
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * Flipped on every blink tick; while paused the current-time text alternates between visible
	 * and invisible.
	 */
	private boolean blinkOn = false;
	private TextView totalTimeView;
	/**
	 * Created with the activity on the UI thread; background callbacks post to it so dialog and
	 * view work runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows the time if blinkOn is set and hides it otherwise, then flips the flag, so
	 * successive ticks alternate.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Connection to the cache service; once connected it points the service at this screen's cache
	 * file and starts a sync of the list's cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// get AudioCacheService instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			// Must run before isActive below, which checks whether this screen's cache file is the
			// one now in use.
			cacheService.switchCache(CACHE_FILENAME);
			// The sync marks this screen's own cache: when another file is active, this one is
			// loaded later and AudioCacheServiceReceiver runs the sync then.
			if (!cacheService.isActive(CACHE_FILENAME)) {
				return;
			}
			// A new task each time, as an AsyncTask runs only once; the activity field must be set
			// before execute because doInBackground reads through it.
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = Audio248666.this;
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			// Marks the cache as unbound so onStop does not unbind it again.
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Connection to the player service; once connected it reconciles this screen's list with the
	 * service's list and brings the controls and mode indicators up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			// Draws the seek bar, times and buttons from the service's state as soon as it is
			// reachable.
			updateSeekBar();
			
			// A service already paused when this screen connects starts the blinking time at once,
			// as the Paused broadcast has already gone out.
			if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service list is replaced by this screen's list, so the
				// adapter can mark the playing item.
				if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
					// Put the current playlist in the player service, 
					// so the current item can be properly drawn in the list (play and pause indicator)
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A fresh launch plays from the top on the same terms as bindPlaylistList.
				if (initialLoad) {
					// Operator precedence makes this isStopped() || (isPaused() && different
					// list): a stopped player always starts track 0, a paused one only when it was
					// paused on some other list.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					initialLoad = false;
				}

			}
			
			// Indicators are redrawn from the stored modes, not from the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			serviceBound = false;
		}
	};
    
    /**
     * The SHUFFLE case keeps the current drawable and only tints it with toolbarColor; other modes
     * reset the drawable and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Update shuffle indicator
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted
     * toolbarColor, OFF and any other value accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
        
    }
    
    /**
     * Looks the view up only once and keeps it; a missing view leaves the text unset without
     * failing.
     */
    private void setTotalTimeText(String text)
    {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the oldest age in
	 * milliseconds it accepts; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge_ms)
	{
		Intent intent = new Intent("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.LOAD", null, Audio248666.this, Audio248666_PlaylistManager.class);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_ms);
		startService(intent);
	}
	
	/**
	 * -1 asks for the toolbar theme's icon color; any other value is used as given. The accent is
	 * then a dimmed form of that color, and both tint the player controls.
	 */
	private void applyThemeColors(int toolbarColorInt)
	{
		int resourceId;

		if (toolbarColorInt == -1) {
			resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				toolbarColor = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, resourceId));
			}
		} else {
			toolbarColor = toolbarColorInt;
		}

		// Kept equal to toolbarColor when the theme attribute does not resolve, so the accent
		// always has a value.
		accentColor = toolbarColor;
		resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			accentColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, resourceId), toolbarColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
	}
	
	/**
	 * If the menu is not built yet the request is remembered in startProgressWhenReady, and
	 * onCreateOptionsMenu shows the spinner when it finds the item.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears a deferred request, so a menu built later does not start a spinner for work that
	 * has already ended.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

    /**
     * Creates the adapter on first call and only swaps its playlist later, then scrolls to the
     * index stored by saveListState and, on a fresh launch, starts playback from the top.
     */
    private void bindPlaylistList() {
	    if (recyclerView != null) {
	    	if (recyclerView.getAdapter() == null) {
	    		// Create an adapter that attaches the playlist and binds to the list.
	    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248666));
	    	}
	    	else {
	    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
	    	}

	    	// Restore the saved scroll position as best as possible.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// Both the list and the service are needed here; if the service connects later, the
			// player connection does the same check.
			if (initialLoad && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Same precedence as in the player connection: stopped always plays track 0,
				// paused only when paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
	    }
    }
    
    /**
     * The stored preference wins and defaults to OFF; Enum.valueOf throws if the stored name
     * matches no constant. The list, the service and finally OFF are used only when the
     * preferences object is missing.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle choice, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
    }

	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
	 * list's player state and current index; commit writes before returning, so the values are in
	 * place if the process ends after onPause.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {

					ed.putInt("listIndex", listIndex);

					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}
	
	/**
	 * Moves the list's cursor to index, then plays only when the adapter yields an item and the
	 * service is connected; the service gets this list first so the index it receives refers to
	 * it.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			// The service supplies both the action string and its own class, and the track index
			// rides as an extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velrira.djhouseremixoffline.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Force reload of title view the next time the progress updater runs
			titleView = null;
		
			// An unbound service is bound with the play intent; the connection callback redraws
			// the controls, otherwise they are redrawn at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * statusText is recorded even if the view is not found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeStr;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStr = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeStr;
	}
	
	/**
	 * Caches the view on first lookup, as the blink timer and progress updater read
	 * currentTimeView directly.
	 */
	private void setCurrentTimeText(String txt)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(txt);
		}
	}

	/**
	 * Handles the player controls and the shuffle and repeat indicators wired up in onCreate.
	 */
	@Override  //OnClickListener
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();
		switch (id) {
		case R.id.play:
			// Play hands this list to the service and resumes at the list's current index, or
			// index 0 with no list.
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.velrira.djhouseremixoffline.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.velrira.djhouseremixoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}				
			break;
		// If the service plays this list the rewind goes to the service; otherwise only the list's
		// cursor moves and the rows are redrawn, with no playback.
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Same split as prev: skip through the service, or move the local cursor as a manual
		// advance.
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			break;
		// Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current one.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each step.
		case R.id.indicator_repeat:
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));			
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));							
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));										
				break;
			default:
				break;
			}
			break;
		}
	}
	
	/**
	 * True only when both are present and the service's list is this playlist; playback commands,
	 * seek changes and service broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index; onContextItemSelected reads both back.
     */
    @Override  //ContextMenuListener
    public void onTrackContextMenu(ContextMenu menu, int playlistIndex)
    {
    	if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; the notification and alarm entries do not.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
	 * false.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony;
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		hasTelephony = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velrira.djhouseremixoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
    }
    
    /**
     * When the cache service reports that this screen's cache file has loaded, runs the sync that
     * onServiceConnected skipped because another file was active.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			if (cacheService != null && CACHE_FILENAME.equals(intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME"))) {
				cacheStateTask = new CacheStateTask();
				cacheStateTask.activity = Audio248666.this;
				cacheStateTask.execute();
			}
		}
    }
    
    /**
     * Checks in order external storage, a list, a valid index, a non-live item and then telephony
     * for the ringtone type; only when all pass does it start SetRingtoneService with the item,
     * the list's folder and the type. Each failure shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
    	Boolean externalStorageExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	if (externalStorageExists) {
	    	if (playlist != null) {
	        	AudioItem playlistItem = null;
	        	if (playlist.isValidIndex(index)) {
	        		playlistItem = playlist.getItem(index);
	        	}
	        	if (playlistItem != null) {
	        		
	        		if (playlistItem.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
	        		} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	        			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	        			
	        			setRingtoneIntent.putExtra("com.velrira.djhouseremixoffline.SetRingtoneService.AUDIO_ITEM", playlistItem);
	        			setRingtoneIntent.putExtra("com.velrira.djhouseremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        			setRingtoneIntent.putExtra("com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        			startService(setRingtoneIntent);
	        		} else {
	    				Toast.makeText(this, 
	    						R.string.unable_to_set_ringtone_on_wifi, 
	    						Toast.LENGTH_LONG).show();
	        		}
	        	} else {
	        		Toast.makeText(this, 
	        				R.string.error_could_not_get_selected_item, 
	        				Toast.LENGTH_LONG).show();
	        	}
	    	} else {
	    		Toast.makeText(this, 
	    				R.string.error_no_playlist, 
	    				Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, 
    						getRingtoneTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();
    	}
	}
    
    /**
     * The item id holds the playlist index and the group id the action; an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		final int contextMenuItemId = item.getItemId();
        if (contextMenuItemId != -1) { 
        	handled = true;
        	
	        switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// With write-settings access already granted, only storage permission is
					// needed; otherwise the settings screen comes first and onActivityResult
					// continues to the storage step.
					if (canSetRingtone()) {
						requestStoragePermission(1, contextMenuItemId);
					} else {
						requestWriteSettingsPermission(1, contextMenuItemId);
					}
				}
				break;
	        case 2:
				if (notificationAllowed) {
					if (canSetRingtone()) {
						requestStoragePermission(2, contextMenuItemId);
					} else {
						requestWriteSettingsPermission(2, contextMenuItemId);
					}
				}
				break;
	        case 3:
				if (alarmAllowed) {
					if (canSetRingtone()) {
						requestStoragePermission(3, contextMenuItemId);
					} else {
						requestWriteSettingsPermission(3, contextMenuItemId);
					}
				}
				break;

	        // Shares a text built from the item's metadata, or a generic listening text with the
	        // app label when that comes out empty.
	        case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(contextMenuItemId);
						if (playlistItem != null) {
							String listeningText = buildListeningText(playlistItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}
			
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// trackInfoItem must be set before showDialog, as onPrepareDialog reads it to start
			// the matching fetch.
			case 6:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(contextMenuItemId);
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						trackInfoItem = playlistItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Downloads with autoplay through the bound cache service, or by a DOWNLOAD intent
			// that starts the service when it is not bound; live streams and non-downloadable
			// items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(contextMenuItemId);
					if (playlistItem != null) {
						if (playlistItem.isDownloadable() 
								&& !playlistItem.type.isLiveStream()
						) {
							boolean autoPlay = true;
							if (cacheService != null) {
								cacheService.download(playlistItem.uri, false, autoPlay);
							}
							else {
								Intent intent = new Intent("com.velrira.djhouseremixoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", autoPlay);
								startService(intent);
							}

				
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Same as the previous group, but the download does not start playback.
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(contextMenuItemId);
					if (playlistItem != null) {
						if (playlistItem.isDownloadable() 
								&& !playlistItem.type.isLiveStream()
						) {
							boolean autoPlay = false;
							if (cacheService != null) {
								cacheService.download(playlistItem.uri, false, autoPlay);
							}
							else {
								Intent intent = new Intent("com.velrira.djhouseremixoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", autoPlay);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(contextMenuItemId);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start playback at the chosen index.
			case 14:
				playTrackAt(contextMenuItemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(contextMenuItemId);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when the chosen row is the service's current item in this same list;
			// other rows are ignored.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(contextMenuItemId)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}					
				}
				break;
			// Same check as pause, but stops the service.
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(contextMenuItemId)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());				
							startService(intent);
						}
					}
				}
				break;
			// The current item seeks back to 0 and has its cached size reset; any other item only
			// has its size reset, and only when the cache is bound. The rows are redrawn only when
			// something was reset.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean modified = false;

						if (sameList && playlist.isCurrentIndex(contextMenuItemId)) {
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUriAt(contextMenuItemId), 0);
							}
							
							modified = true;
						} else { 
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUriAt(contextMenuItemId), 0);
								modified = true;
							}		
						}

						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the item's cached file through the bound service, or by a DELETE intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(contextMenuItemId);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(playlistItem.uri);
						} else {
				        	Intent intent = new Intent("com.velrira.djhouseremixoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        	intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", playlistItem.uri);
				        	startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
        } else {
        	handled = super.onContextItemSelected(item);
        }
        
		return handled;
    }
    
    /**
     * 50 is the request code used when the system write-settings screen is opened; if access is
     * now granted the pending ringtone request moves on to the storage step, otherwise it is
     * dropped.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canSetRingtone()) {

				if (pendingRequestCode != -1
						&& pendingRequestArg != -1
				) {
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}				
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override  //ItemClickListener
    public void onTrackClick(int position)
    {
		if (position >= 0) {
       		playTrackAt(position);
		
			getEventName();
			getActivityTitleForAnalytics();
		}
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio248666_activity_title);
    }
    
    /**
     * Finds the seek bar again each call; it is enabled only while the service plays this list.
     * Positions and durations are milliseconds and -1 shows as 0:00, e.g. 83000 becomes
     * TimeFormat's text for 83 s.
     */
    private void updateSeekBar()
    {
		// (Re)load seek bar, etc.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if (position != -1) {
					    seekBar.setProgress(position);
					    setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					// Starts the one-second progress loop only while playing; the Playing
					// broadcast calls this method again to restart it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);  //ms
					}
				} else {
					seekBar.setProgress(0);
				}

				// Listen to changes made to the player progress.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {  // Set the player position.
                    		if (isPlayingCurrentPlaylist()) {
                    			audioService.seekTo(progress);
                    		}

							String timeText = TimeFormat.format(progress);
							setCurrentTimeText(timeText);
                        }
                    }

					@Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

					@Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

		        // audioService is non-null here because this branch requires it.
		        updatePlayPauseButtons(audioService.isPlaying());
			} else // All the player controls should be disabled
			{
				seekBar.setEnabled(false);
			}
		}
    }
    
    /**
     * Exactly one of play and pause is visible: pause when playing this list, play otherwise,
     * including when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) 
    {
    	isPlaying = isPlaying && isPlayingCurrentPlaylist();
    	
    	// Update play and pause buttons
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
        if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }        	
    }
    
    /**
     * Reschedules itself every 1000 ms while the service is playing and stops otherwise; a null
     * seek bar, as after onStop, also ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {			
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();  // ms
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormat.format(position);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// Keep updating the seek bar while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);  //ms	
					}
				}
			}
		}		
	};
	
	/**
	 * Order matters: the controls must be inflated before the buttons are looked up and wired, the
	 * list needs its layout manager before binding, and saved state must be read before choosing
	 * how to build the playlist.
	 */
	@Override  //AndromoActivity
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio248666_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep the id from its own XML, which
			// onToolbarSwatchReady looks up as music_controls.
			stub.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden so it takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		} 
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}		
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}				
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}				
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}				
		
		// The layout must contain this RecyclerView; a null result would fail on the next call.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        // -1 marks the app label as not yet read.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(SAVED_STATE_LAST_HTML);
			trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			// True when the dialog was open or a fetch was under way; either one sets the load age
			// to 0 below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_PLAYLIST_STATUS);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		// Only a fresh start, not a recreation, may start playback of track 0.
		initialLoad = savedInstanceState == null;

		// While the manager is already loading or expanding, no new request is sent; the refresh
		// spinner is shown only for expanding.
		boolean playlistLoading = Audio248666_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio248666_track_types,
					R.array.Audio248666_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 h is 24*60*60*1000 = 86,400,000 ms; 0 is passed instead when the track-info
				// dialog is open or being restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;  // refresh every 24 hours
				loadPlaylist(maxAge);  // Use async load to prevent blocking the UI
			} else {
				// A list that needs no expansion is built at once from the resource arrays, with
				// the stored modes applied, and bound straight to the view.
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				e.storageKey = PLAYLIST_STORAGE_KEY;
				Playlist.PlaylistExpander expander = e.fromResources(this,
						R.array.Audio248666_track_files,
						R.array.Audio248666_track_titles,
						R.array.Audio248666_track_descriptions,
						R.array.Audio248666_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				bindPlaylistList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio248666_track_types,
						R.array.Audio248666_track_files);
				// Recomputed only on a fresh start; after recreation the saved value is kept.
				needRefreshAction = playlistExpandable;
			}

			if (Audio248666_PlaylistManager.isExpanding(this)) {
				// Show that the list is being loaded
				showRefreshItem();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
		
		// Starts with theme colors; onToolbarSwatchReady applies them again with the real color
		// later.
		applyThemeColors(-1);
	}

	@Override  //AndromoActivity
	protected void onDestroy() 
	{
        super.onDestroy();

        // The fetch is cancelled so its callback does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
	}
	
	@Override  //AndromoActivity
	protected void onPause() 
	{
		super.onPause();

		// Saved on every pause so bindPlaylistList can scroll back after recreation or return.
		saveListState();

		retainingConfig = false;
	}

	@Override  //AndromoActivity
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status expands again, a SAVED
		// one reloads with a 24 h age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reload();

			PlaylistStatus playlistStatus = Audio248666_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;  // refresh every 24 hours
				loadPlaylist(maxAge);  // Use async load to prevent blocking the UI
			}
		}
    }

	@Override  //AndromoActivity
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override  //android.app.Activity
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override  //AndromoActivity (android.app.Activity)
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		// Put only when a fetch is running, so onCreate reads null and knows there is none.
		if (trackInfoItem != null) {
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(SAVED_STATE_LAST_HTML, lastHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the stored field is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESC, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_PLAYLIST_STATUS, statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Binds the player only when neither bound nor binding, always binds the cache, registers each
	 * receiver once, then draws the controls.
	 */
	@Override  //AndromoActivity
    protected void onStart()
    {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
    	if (!serviceBound && !serviceStarting) {
    		serviceStarting = true;

			Intent intent = new Intent("com.velrira.djhouseremixoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velrira.djhouseremixoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns whether the bind was accepted, so cacheBound stays false and onStop
		// skips unbinding when it was refused.
		cacheBound = bindService(new Intent("com.velrira.djhouseremixoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	
	    if (audioServiceReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED");
    	    filter.addAction("com.velrira.djhouseremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    filter.addAction("com.velrira.djhouseremixoffline.broadcast.POSITION_CHANGED");
    	    filter.addAction("com.velrira.djhouseremixoffline.broadcast.TRACK_CHANGED");
    	    filter.addAction("com.velrira.djhouseremixoffline.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, filter);
        	}
	    }
	    
	    if (ringtoneReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.SetRingtoneService.RINGTONE_SET");
    	    filter.addAction("com.velrira.djhouseremixoffline.SetRingtoneService.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, filter);
        	}
	    }

	    if (playlistReceiver == null) {
    	    IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	    filter.addAction("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	    filter.addAction("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    filter.addAction("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	    filter.addAction("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, filter);
        	}
	    }

	    if (cacheServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.velrira.djhouseremixoffline.AudioCache.broadcast.LOADED");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheServiceReceiver = new AudioCacheServiceReceiver();
	    	registerReceiver(cacheServiceReceiver, filter);
	    }

		// Draws whatever state is known; when the service is not connected yet, the connection
		// callback calls this again.
		updateSeekBar();
    }

	@Override  //AndromoActivity
	protected void onStop() 
	{
		super.onStop();
		
        // Skipped while the manager is saving or expanding, as that run ends with the list written
        // out anyway.
        if (playlistExpandable && !Audio248666_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

		// The sync task is cancelled before the cache service is unbound, as its background loop
		// calls that service.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		// A bind still waiting for its connection is released too.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Cached views are dropped so the next onStart looks them up again.
		titleView = null;
        seekBar = null;

		// Stops the spinner, since the manager broadcasts arriving while stopped are not received.
		hideRefreshItem();
	}

	/**
	 * The share item becomes an always-shown icon or is removed; the refresh item is kept only
	 * when refreshing applies, and a deferred spinner starts here.
	 */
	@Override  //AndromoActivity
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	    
        if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
            menu.removeItem(R.id.share);
        }

	    // Get the Refresh action item for later	    
	    if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
	    } else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
	    }

		boolean success = super.onCreateOptionsMenu(menuInflater, menu, false);
		
		return success;
   }
	
    /**
     * Items whose handled flag stays false, such as the shuffle choices, still go on to the
     * superclass.
     */
    @Override  //AndromoActivity
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
		
    	switch (item.getItemId()) {
    	case R.id.share:
    		String listeningText = "";
			// The share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the item URL when the item shows it. Without a track it falls back
			// to the list's current item, and finally to listening_to with the app label.
			if (audioService != null
					&& audioService.isPrepared() 
			) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null 
						&& nowPlaying.length() > 0 
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isUrl()) {
					if (listeningText.length() > 0) {
						listeningText+= " ";
					}
					listeningText+= current.uri;
				}
			} else {
    			if (playlist != null 
    					&& playlist.getCurrentIndex() != -1) {
	        		listeningText = buildListeningText(playlist.getCurrentItem());
    			}
    		}

    		if (listeningText.length() == 0) {
    			listeningText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
        	}

    		Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            
            share.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(share);
            
    		handled = true;
    		break;
    	// The scroll position is saved before the list is replaced, so the rebind can scroll back.
    	case R.id.refresh:
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
    		break;
    	case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    	case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	// Repeat choices take effect only when a list exists.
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
    	// Scrolls to the list's current index, or shows a toast when there is none.
    	case R.id.goto_current_track:
    		if (playlist != null && playlist.getCurrentIndex() != -1) {
    			layoutManager.scrollToPosition(playlist.getCurrentIndex());
    		} else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		}
    		handled = true;
    		break;
    	case R.id.stop:
    		if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());				
				startService(intent);
    		}
    		
    		handled = true;
    		break;
		default:
			break;
    	}
    	
    	return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Joins the title with artist, album and the writer field in parentheses, then adds the uri
     * for URL items. Example: title T, artist A, no album, writer W gives "T (A, W)". With no
     * title only the uri is used, and the result is always passed through the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        AudioItem playlistItem = item;
        
		if (playlistItem != null) {
			listeningText = playlistItem.title;
			
			if (listeningText != null && listeningText.length() > 0) {
				String artist = playlistItem.artist;
				String album = playlistItem.album;
				String year = playlistItem.writer;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					listeningText += " (";
					if (hasArtist) {
						listeningText += artist;
						if (hasAlbum) {
							listeningText += (", " + album);
						}
						if (hasYear) {
							listeningText += (", " + year);
						}
					} else if (hasAlbum) {
						listeningText += album;
						if (hasYear) {
							listeningText += (", " + year);
						}
					} else if (hasYear) {
						listeningText += year;
					}
					listeningText += ")";
				}

				if (playlistItem.isUrl()) {
					if (listeningText.length() > 0) {
						listeningText+= " ";
					}
					listeningText+= playlistItem.uri;
				}
				
			} else {
				String url = playlistItem.uri;
				if (url != null && url.length() > 0) {
					listeningText = playlistItem.uri;
				} else {
					listeningText = "";
				}
			}
		}
		
		return getString(R.string.listening_to, listeningText);
	}
    
	/**
	 * Sets and shuffles this list, then sets the service's list; that one is shuffled only when
	 * its order differs from this list, so a shared list is not shuffled twice. The mode is stored
	 * and a toast appears only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String warning)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
				) {
					// Only shuffle the service's list if it isn't the one already shuffled above
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}
		
		if (warning != null && warning.length() > 0) {
			showToast(warning);
		}
	}
	
	/**
	 * Updates the service, the list, the indicator and the stored preference, so all of them agree
	 * on the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String warning)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		
		if (warning != null && warning.length() > 0) {
			showToast(warning);
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this list, so another list's playback never
	 * changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if (isPlayingCurrentPlaylist()) {
	        	if ("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.STATE");
					intent.getIntExtra("com.velrira.djhouseremixoffline.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the STATE extra is missing or names no state.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
				        updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
				        }
				       	if (seekBar != null) {
							seekBar.setProgress(0);
				       	}
						setCurrentTimeText("0:00");
						break;
					// On stop the position resets and the title is cleared, unless it already
					// shows the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
				        }
						
						if (statusText != null 
								&& !(statusText.equals(getString(R.string.no_track)))
						) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						
        		        updatePlayPauseButtons(true);
				        
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
				        }
						break;
					// While paused the play button returns and the current time blinks.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
				        }
						break;
					default:
						break;
					}

					// Every state change redraws the rows so the adapter can move its play and
					// pause marks.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.velrira.djhouseremixoffline.broadcast.POSITION_CHANGED".equals(action)) {
					// Track progress of playback
					if (seekBar != null) {
        				int currentPosition = intent.getIntExtra("com.velrira.djhouseremixoffline.extra.SEEK_POSITION", 0);

   						seekBar.setProgress(currentPosition);

						String timeText = TimeFormat.format(currentPosition);
						setCurrentTimeText(timeText);
	        		}
				} else if ("com.velrira.djhouseremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.NOW_PLAYING_TEXT");
					if (text == null
							|| text.length() == 0
					) {
						text = getString(R.string.no_track);
					} else 
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlaybackState.Stopped
							&& statusText != null 
							&& !(statusText.equals(getString(R.string.no_track)))
					) {
						text = "";
					}
					
					setTrackTitle(text);
				} else if (!"com.velrira.djhouseremixoffline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.velrira.djhouseremixoffline.broadcast.ERROR".equals(action)) {
					String error_message = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE");
					if (error_message != null) {
						setTrackTitle(error_message);
					}
				}
        	}
        }
    }

	/**
	 * Codes 1 to 3 are the ringtone kinds passed to requestPermissions; on a grant the stored
	 * index is set as that kind. The pending request is cleared afterward whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	int index = pendingRequestArg;
	            	int ringtoneType = RingtoneManager.TYPE_RINGTONE; 
	        			
					setAsRingtone(index, ringtoneType);	        				
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	int index = pendingRequestArg;
	            	int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
	            	
					setAsRingtone(index, ringtoneType);	        				
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	int index = pendingRequestArg;
	            	int ringtoneType = RingtoneManager.TYPE_ALARM;
	            	
	            	setAsRingtone(index, ringtoneType);	        				
	            }
	            break;
	        }

	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    
	    pendingRequestCode = -1;
	    pendingRequestArg = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void requestStoragePermission(int requestCode, int index)
	{
		// Stored first so the rationale dialog and onRequestPermissionsResult can find the
		// request.
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		int permssionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permssionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says the user denied before, an explanation dialog is shown and the
			// request is made only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed before asking again
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio248666.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: the sound is set at once and the pending request cleared.
			switch (requestCode) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);	        				
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);	        				
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);	        				
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}
	
	/**
	 * Opens the system screen that grants this package write-settings access; the return lands in
	 * onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velrira.djhouseremixoffline"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by which.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}
	
	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as granted.
	 */
	private boolean canSetRingtone() {
        return (
        		Build.VERSION.SDK_INT < 23 
        		|| Settings.System.canWrite(this)
        );
	}
	
	/**
	 * Gives the manager a freshly built list with the stored modes and the ids of the resource
	 * arrays, asks it to save after expanding, and starts the spinner; the result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248666_PlaylistManager.class);
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.storageKey = PLAYLIST_STORAGE_KEY;
		e.loadMode = Playlist.LoadMode.AUTOMATIC;
		e.shuffleMode = getShuffleMode();
		e.repeatMode = getRepeatMode();
		e.activityClassName = getClass().getName();
		Audio248666_PlaylistManager.setCurrentPlaylist(e.build());
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248666_track_files);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248666_track_titles);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248666_track_descriptions);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248666_track_types);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}
	
	/**
	 * The list is passed through the manager's static current-playlist holder rather than the
	 * intent, so it must be set before the service runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.SAVE", null, this, Audio248666_PlaylistManager.class);
		intent.putExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio248666_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Preserve the service's current track and state in the given list if the service
	// plays an equivalent list, then hand the list to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's list is this screen's list, the index lookup is skipped; when
				// it is neither that nor the same playlist as the loaded one, nothing is handed
				// over.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the item playing.
					// Otherwise the playing item is searched in the loaded list, first as an item
					// and then by uri; e.g. a track at 3 that moved to 5 becomes index 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes the service's player state, so the adapter draws the right
				// mark.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * True only when the cache is bound, the url is non-empty and the cache's file for it exists
	 * on disk.
	 */
	private boolean cachedFileExists(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Applies the manager's results: a loaded or expanded list replaces this one and is synced to
	 * the service, a missing saved list triggers expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if ("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Restore existing list from persistent storage.
				boolean wasPlayingPodcast = audioService != null && (
						audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)
				);

				// The stored modes are read before the swap so the new list keeps the user's
				// choices.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingPlaylistMode = getShuffleMode();

				Playlist loadedPlaylist = Audio248666_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingPlaylistMode;

					syncServicePlaylist(playlist);

					bindPlaylistList();
					
					// Refresh appearance of shuffle and repeat mode indicators.
				    updateShuffleIndicator(getShuffleMode());
				    updateRepeatIndicator(getRepeatMode());

				    // Update the file on storage so that AudioService can load the current list
					savePlaylist();
					
					if (wasPlayingPodcast) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					updateSeekBar();
			        
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else 
			if ("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else
			if ("com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingPodcast = audioService != null && (
						audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)
				);

				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingPlaylistMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio248666_PlaylistManager.getCurrentPlaylist(); 
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingPlaylistMode;

					syncServicePlaylist(playlist);
					
					bindPlaylistList();
					
					// Refresh appearance of shuffle and repeat mode indicators.
				    updateShuffleIndicator(getShuffleMode());
				    updateRepeatIndicator(getRepeatMode());
					
					if (wasPlayingPodcast) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

				}

				// The spinner stops even when the manager returned no list.
				hideRefreshItem();
			} else if (!"com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.velrira.djhouseremixoffline.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// Enum.valueOf throws on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

	/**
	 * Stream metadata results go to the same dialog path as file info.
	 */
	void handleStreamInfo(AudioItem item, StreamInfo info)
	{
		showTrackInfo(item, info);
	}

	/**
	 * Ends the fetch before the dialog is filled: a result already taken is not waited for again.
	 */
	void prepareTrackInfo()
	{
		// The scroll is also reset, so the next dialog starts at the top.
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the playlist's artwork above the track info; the image stays hidden when there is none.
	 */
	void loadTrackInfoImage()
	{
		if (trackInfoView != null) {
			ImageView imageView = (ImageView) trackInfoView.findViewById(R.id.track_info_image);
			String artwork = playlist != null ? playlist.artwork : null;
			if (artwork != null && artwork.length() > 0) {
				imageView.setVisibility(View.VISIBLE);
				// Glide loads the image off the UI thread; clear cancels an earlier load into this
				// view before it is hidden.
				Glide.with(this).load(artwork).into(imageView);
			} else {
				Glide.clear(imageView);
				imageView.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
     * trackInfo fields and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			// Called from the background task, so move to the UI thread
			handler.post(new Runnable() {
				
				@Override
				public void run() {
			        removeDialog(DIALOG_GET_TRACK_INFO);
			        
					// The check compares by reference with StreamInfo.empty(), so only that exact
					// object counts as having no data.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A stream title is placed below the item's title after two line breaks.
						if (info.getTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						String shoutcast = ""
								+ (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners),
										Integer.valueOf(info.uniqueListeners))
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(info.peakListeners))
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(info.maxListeners))
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(info.bitrate));
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
			        // These fields are blanked so updateTrackInfo hides the artist, album and year
			        // sections.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        
			        trackInfoDescription = item.description;
			        
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					hasNewHtml(item.uri);
				}
			});
		}
    }
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
	}
	
	/**
	 * True when html is non-null and differs from lastHtml; with lastHtml null, any non-null value
	 * counts as new.
	 */
	private boolean hasNewHtml(String html) {
		boolean result = false;
		
		if (html != null
				&& !html.equals(lastHtml)
		) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Managed dialogs are created once and reused by showDialog until removeDialog drops them;
	 * onPrepareDialog fills them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so updateTrackInfo, loadTrackInfoImage and
			// onSaveInstanceState can reach it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			loadTrackInfoImage();
	    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			// Indeterminate, because none of the fetch tasks report progress.
			ProgressDialog progressDialog = new ProgressDialog(this);

        	dialog = progressDialog;
        	
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					// Cancelling cancels the running fetch and drops the dialog, so the next
					// request builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						trackInfoItem = null;
						
				        removeDialog(DIALOG_GET_TRACK_INFO);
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
		
	/**
	 * Fills the track-info dialog (DIALOG_TRACK_INFO) from the trackInfo fields.
	 */
	void updateTrackInfo()
	{
		// Nothing is filled unless the dialog is marked showing and its view exists. Each section
		// is shown only when its text is non-empty.
		if (showingTrackInfo && trackInfoView != null) {
		
		    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		    if (titleText != null) {
		    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    		titleText.setText(trackInfoTitle);
		    	} else {
		    		titleText.setText(getString(R.string.track_has_no_title));
		    	}
		    }
		    
		    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               		if (artistHeadingView != null) {
               			artistHeadingView.setVisibility(View.VISIBLE);
               		}
    		    	if (artistLineView != null) {
    		    		artistLineView.setVisibility(View.VISIBLE);
            		}
               		if (artistText != null) {
               			artistText.setText(trackInfoArtist);
               			artistText.setVisibility(View.VISIBLE);
               		}
               	} else {
               		if (artistHeadingView != null) {
               			artistHeadingView.setVisibility(View.GONE);
               		}
    		    	if (artistLineView != null) {
    		    		artistLineView.setVisibility(View.GONE);
            		}
               		if (artistText != null) {
               			artistText.setVisibility(View.GONE);
               		}
               	}
		    
		    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		    View albumLineView = trackInfoView.findViewById(R.id.album_line);
               	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               		if (albumHeadingView != null) {
               			albumHeadingView.setVisibility(View.VISIBLE);
               		}
    		    	if (albumLineView != null) {
    		    		albumLineView.setVisibility(View.VISIBLE);
            		}
               		if (albumText != null) {
               			albumText.setText(trackInfoAlbum);
               			albumText.setVisibility(View.VISIBLE);
               		}
               	} else {
               		if (albumHeadingView != null) {
               			albumHeadingView.setVisibility(View.GONE);
               		}
    		    	if (albumLineView != null) {
    		    		albumLineView.setVisibility(View.GONE);
            		}
               		if (albumText != null) {
               			albumText.setVisibility(View.GONE);
               		}
               	}
		    
		    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		    View yearLineView = trackInfoView.findViewById(R.id.year_line);
               	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    	if (yearHeadingView != null) {
		    		yearHeadingView.setVisibility(View.VISIBLE);
            		}
      		    	if (yearLineView != null) {
      		    		yearLineView.setVisibility(View.VISIBLE);
            		}
               		if (yearText != null) {
               			yearText.setText(trackInfoYear);
               			yearText.setVisibility(View.VISIBLE);
               		}
               	} else {
		    	if (yearHeadingView != null) {
		    		yearHeadingView.setVisibility(View.GONE);
            		}
      		    	if (yearLineView != null) {
      		    		yearLineView.setVisibility(View.GONE);
            		}
               		if (yearText != null) {
               			yearText.setVisibility(View.GONE);
               		}
               	}
		    
		    View serverHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    View serverLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               	TextView serverText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               		if (serverHeadingView != null) {
               			serverHeadingView.setVisibility(View.VISIBLE);
               		}
    		    	if (serverLineView != null) {
    		    		serverLineView.setVisibility(View.VISIBLE);
            		}
               		if (serverText != null) {
               			serverText.setText(trackInfoShoutcast);
               			serverText.setVisibility(View.VISIBLE);
               		}
               	} else {
               		if (serverHeadingView != null) {
               			serverHeadingView.setVisibility(View.GONE);
               		}
    		    	if (serverLineView != null) {
    		    		serverLineView.setVisibility(View.GONE);
            		}
               		if (serverText != null) {
               			serverText.setVisibility(View.GONE);
               		}
               	}
		    
               	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    		if (descriptionHeadingView != null) {
               			descriptionHeadingView.setVisibility(View.VISIBLE);
        		}
		       	if (descriptionLineView != null) {
		       		descriptionLineView.setVisibility(View.VISIBLE);
        		}
               		if (descriptionText != null) {
               			descriptionText.setText(trackInfoDescription);
               			descriptionText.setVisibility(View.VISIBLE);

               			// The scroll is posted so it runs after the new text has been laid out;
               			// set at once, it would be clamped to the old height.
               			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               			if (scrollView != null) {
               				scrollView.post(new Runnable() {
							
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
               			}
               		}
               	} else {
               		if (descriptionHeadingView != null) {
               			descriptionHeadingView.setVisibility(View.GONE);
               		}
    		    	if (descriptionLineView != null) {
    		    		descriptionLineView.setVisibility(View.GONE);
            		}
               		if (descriptionText != null) {
               			descriptionText.setVisibility(View.GONE);
               		}
               	}
		}
	}

	/**
	 * Runs on every show. For DIALOG_GET_TRACK_INFO it starts the fetch matching the item: stream
	 * metadata, an asset descriptor or a file path. A missing item posts the error task.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			updateTrackInfo();
			break;
		case DIALOG_GET_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream uri that hasNewHtml does not count as new skips the fetch and shows
					// the dialog with empty info.
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
    		    		MetadataFetchTask.Listener callback = new Audio248666MetadataCallback(this, item);
    		    		MetadataFetchTask task = new MetadataFetchTask(callback);
    		    		trackInfoTask = task;
    		    		task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					
					TrackInfoCallback callback = new Audio248666TrackInfoCallback(this, item);
						
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String url = item.uri;
							String folder = playlist.folder;
							// The list's folder is prefixed when set; e.g. folder "audio" and uri
							// "a.mp3" open "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							
					        if (handler != null) {
					        	handler.post(new Audio248666ShowTrackInfoTask(this, item));
					        }
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio248666ErrorTask(this));
				}
			}
			break;
		}
	}

    /**
     * Ticks the shuffle and repeat choices matching the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Update checked state of menu items
		
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				int shuffleModeItemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItemId = R.id.shuffle_mode_off;
				} else {
					shuffleModeItemId = R.id.shuffle_mode_on;
				}						
				MenuItem menuItem = shuffleSubmenu.findItem(shuffleModeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeItemId;
				switch (mode) {
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				}		
				menuItem = submenu.findItem(repeatModeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
        
        return super.onPrepareOptionsMenu(menu);
    }  
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Class names of parent screens, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNamesArray;
		
		classNamesArray = getResources().getStringArray(R.array.activity_000_classes);

		return classNamesArray;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A swatch of -1 means none, so the controls keep their background; the theme color is applied
	 * either way and -1 there means the theme's own color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int themeColor)
	{
		if (swatch != -1) {
	        toolbarSwatch = swatch;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		
		applyThemeColors(themeColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String typeStr = "Audio";
		return typeStr;
	}
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Brings the cache state of the playlist items in line with the player and the cached files.
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Set before execute; the background work reads the activity's playlist and services
		 * through it, off the UI thread.
		 */
		Audio248666 activity;

		/**
		 * Walks the list and brings cache entries in line with reality. Downloaded flags are
		 * cleared when caching is off or the file is gone, queued items are downloaded again when
		 * queueing is on, and stale PLAYING or STREAMING items become STOPPED. The current item
		 * gets the service's state. It returns whether anything was changed and stops early when
		 * cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty() instead of the playing item.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: an entry marked downloaded with caching enabled but no
								// file on disk loses its downloaded flag.
								if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Setting the current item's state always counts as a change, so a
							// playing or paused current item always causes a redraw.
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the downloaded flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
									&& !(cachingEnabled && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The rows are redrawn only for a finished, uncancelled run that changed something and
			// while the list view exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
