/*
 * Runs one audio screen. It shows a playlist in a RecyclerView with play, pause, previous, next,
 * shuffle and repeat controls, binds to AudioService for playback and to AudioCacheService for
 * downloads, and listens on a LocalBroadcastManager for player, playlist and ringtone broadcasts.
 * The playlist is built straight from string-array resources, or, when Playlist.isExpandable says
 * so, by Audio315391_PlaylistManager, which loads, expands and saves it in the background and
 * answers through PlaylistManagerReceiver. The fields playlist and audioService are compared with
 * hasSameTracks to decide whether a control commands the service or only moves the local list.
 * onStart binds the services and registers the receivers, and onStop undoes both, so every
 * callback must cope with a null audioService.
 */
package com.teldatix.remixs;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Activity to play audio files.
 */
public class Audio315391
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener
{
    /**
     * A static helper for this class that supplies common code needed to determine whether
     * this activity can be reached through the parent hierarchy of the activity that
     * started it.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Ids for the framework's managed dialogs (showDialog, removeDialog, onCreateDialog,
     * onPrepareDialog). A track-info request always shows DIALOG_PROGRESS first and replaces it
     * with DIALOG_TRACK once a loader callback or failure handler reports.
     */
    private static final int DIALOG_TRACK = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Return whether this activity is reachable from a given parent class, using
     * {@link com.teldatix.remixs.AndromoActivity.ParentHelper#isReachable(AndromoActivity, String)}.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper and passes a fixed key for this activity's parent
        // lookup.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The entries are simple class names. onCreate prefixes each with the package name and
        // compares it with getClass().getName() to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Return the title of this activity for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same title resource is also put on the toolbar in onCreate, so the screen and the
		// analytics share one title.
		return getString(R.string.Audio315391_activity_title);
	}

    /**
     * Set the activity content from a layout resource.
     */
    @Override
    protected void setContentView()
    {
        // Every later findViewById expects ids from this layout, or from music_controls, which
        // onCreate inflates into the ViewStub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Null until serviceConnection connects, and null again after onDestroy. Because onStop drops
     * the binding, almost every method checks it before use.
     */
    private AudioService audioService; // The AudioService instance that manages the audio player.
    /**
     * Set each time onCreateDialog builds DIALOG_TRACK. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView; // The view corresponding to the track info dialog when it is being shown.

    // Some variables to save the state of the track info view which will persist across screen
    // rotation in order to populate a new track info view.
    int trackInfoScrollY;
    /**
     * These fields are filled on the main thread by showTrackInfo or LocalTrackCallback, saved and
     * restored through the instance Bundle, and copied into the dialog by onPrepareDialog. A null
     * or empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set from the moment a track-info request starts until its callback, failure handler or the
     * progress dialog's cancel clears it. It is saved in the Bundle, so when a recreated activity
     * restores DIALOG_PROGRESS, onPrepareDialog can start the lookup again.
     */
    AudioItem pendingItem; // Saved state for the item being retrieved, if any.
    TrackInfoTask pendingTask; // Current task to retrieve track info in the background.
    /**
     * Holds the URI of the live stream whose last lookup returned null info. isNewHtml compares
     * against it, so the next info request for that stream skips the loader and shows only title
     * and description.
     */
    volatile String lastBadHtml; // The HTML from URI that throw an exception while getting track info.

    private boolean alarmAllowed = true;    // True if user can set current alarm sound.
    private boolean autoPlayPending;        // True if we should start playing immediately after creating playlist.
    private boolean configChanging;         // True if configuration is changing, as opposed to the app being stopped.
    private Playlist playlist;              // The playlist to play.
    /**
     * Reused by showToast, so quick taps on shuffle or repeat replace the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh item. It is set true only for
     * expandable playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, onRestart reloads or re-expands the playlist and onStop saves it. It comes from
     * Playlist.isExpandable or from the saved Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Seek bar to track position.
     */
    private SeekBar seekBar;

    /**
     * Text view of current track title.
     */
    private TextView titleView;

    /**
     * Builds the controls and the list, restores dialog and status state, then requests or builds
     * the playlist. The order matters: the playlist branch reads showingTrackInfo and the stored
     * shuffle and repeat modes, which must be set first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because the receivers registered in onStart and unregistered in onStop go
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio315391_activity_title);

		// Inflates the control bar into the stub. With NO_ID as the inflated id, the inflated root
		// keeps whatever id its own layout gives it. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached here, and are looked up lazily again in
		// setPlayButtonVisible, which shows one and hides the other.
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

		// Previous, next, shuffle and repeat all go to onClick, which dispatches on the view id. A
		// missing view simply gets no listener.
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // All list items have the same size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the index of this activity in the list of parent classes.
        if (parentIndex == -1) {
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String savePackageClass = getClass().getName();
            String packageBase = getPackageName() + ".";
            String parentPackageClass = null;
            int n = parentClasses.length;
            for (int i = 0; i < n; ++i) {
                parentPackageClass = packageBase + parentClasses[i];
                if ( savePackageClass.equals(parentPackageClass) ) {
                    parentIndex = i;
                    break;
                }
            }
        }

        // showTrackInfo is true when the dialog was open or a lookup was in flight before
        // recreation. Here it only decides how old a saved playlist may be.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status through setTrackTitle also caches titleView. updateControls
            // checks that view before it overwrites the title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // startProgressWhenReady records a spinner request made before the options menu
            // existed, and onCreateOptionsMenu replays it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // An index of 0 or more is played once both the playlist and the service are ready.
            // Whichever of refreshPlaylistView or serviceConnection runs with both present serves
            // it, then resets it to -1.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Obtain the playlist from the PlaylistManager service.
	if (!Audio315391_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Reached only when the manager is neither loading nor expanding. If it were busy, its
	        // broadcast would deliver the playlist and no new request would be made.
	        playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
	        	// A saved playlist is accepted if it is up to one day old: 24*60*60*1000 =
	        	// 86,400,000 ms. When track info was showing or being fetched, 0 is passed
	        	// instead.
	        	long storageMillisecs = 24*60*60*1000;
	        	if (showingTrackInfo || showTrackInfo) {
	        		storageMillisecs = 0;
	        	}
	        	loadPlaylist(storageMillisecs);
			} else {
				// Build the playlist from the track resources.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

	            // Same key as the skeleton playlist built in expandPlaylist, so both paths
	            // describe the same playlist.
	            expander.key = "Audio315391/playlist_0";
		        expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
				Resources res = this.getResources();
	            expander.setTracks(
		                    res.getStringArray(R.array.Audio315391_track_files),
		                    res.getStringArray(R.array.Audio315391_track_titles),
		                    res.getStringArray(R.array.Audio315391_track_descriptions),
		                    res.getStringArray(R.array.Audio315391_track_types));
	            // Shuffle and repeat come from the stored preferences, so a freshly built list
	            // starts in the user's last modes.
	            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = getRepeatMode();
	            expander.activityClassName = this.getClass().getName();
				// Building synchronously lets the adapter be created at once. When the service
				// binds later, serviceConnection either adopts the service's matching playlist or
				// hands this one over.
				playlist = expander.build();
		        refreshPlaylistView();
			}
		} else {
				// On a fresh start while the manager is busy, the expandable flag is computed here
				// because the other branch was skipped. After recreation it came from the Bundle
				// instead.
				if (savedInstanceState == null) {
					needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
				}
				// Show the progress in the refresh action while expanding.
				if (Audio315391_PlaylistManager.isExpanding(this)) {
					// Shows the refresh spinner while an expansion runs. If the menu is not built
					// yet, showRefreshAction defers it through startProgressWhenReady.
					showRefreshAction();
				}
		}

	// Setup the volume controls to change the audio stream we are playing.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into R.id.contentAdLayout, and onDelayedAdLoad repeats this same call.
        AdManager.showContentAds(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
	        lastRotation = display.getRotation();
	    }
        // -1 tells applyToolbarColors to derive the primary tint from the toolbar theme rather
        // than use a given color.
        applyToolbarColors(-1);
    }

    /**
     * Palette color last applied to the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Tints the controls. primaryColor goes to play, pause, previous, next and the three text
     * views. secondaryColor, a muted blend of the toolbar color and the primary, goes to the
     * shuffle and repeat indicators. A defaultPrimary of -1 derives the primary from the toolbar
     * theme's contrast color, and if the theme attribute is 0 the previous primaryColor is kept.
     */
    private void applyToolbarColors(int defaultPrimary)
    {
        if (defaultPrimary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int defaultColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
                primaryColor = ThemeUtils.getContrastColor(defaultColor);
            }
        } else {
            primaryColor = defaultPrimary;
        }

        // The secondary color starts equal to the primary, so the indicators still get a tint when
        // no toolbar theme is set.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int defaultColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getMutedColor(defaultColor, primaryColor);
        }

        ImageView playLink = findViewById(R.id.play);
        if (playLink != null) {
            playLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseLink = findViewById(R.id.pause);
        if (pauseLink != null) {
            pauseLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevLink = findViewById(R.id.prev);
        if (prevLink != null) {
            prevLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextLink = findViewById(R.id.next);
        if (nextLink != null) {
            nextLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleLink = findViewById(R.id.indicator_shuffle);
        if (shuffleLink != null) {
            shuffleLink.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatLink = findViewById(R.id.indicator_repeat);
        if (repeatLink != null) {
            repeatLink.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * A paletteColor of -1 leaves the control bar background unchanged. The tints are reapplied in
     * every case, using defaultPrimary.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int defaultPrimary)
    {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            // The view with id music_controls is cast to LinearLayout here, so it must be one.
            LinearLayout toolbarLinear = findViewById(R.id.music_controls);
            if (toolbarLinear != null) {
                toolbarLinear.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultPrimary);
    }

    private int lastRotation = -1;

    /**
     * Lowercases the literal, giving "audio_event".
     */
    private static String buildEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls. onStop
     * releases exactly these. The flag and null checks keep a repeated onStart from binding or
     * registering twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackType = PodcastPreferences.getStreamType(this);

        // bindingPending blocks a second bind while the first connection is still on its way.
        // serviceBound is set only when the connection arrives, and onStop clears both.
        if ( !serviceBound && !bindingPending) {
            // Bind to the AudioService that will manage the audio player.
            bindingPending = true;
            // Binds with the START action and player type 0 in the intent. BIND_AUTO_CREATE
            // creates the service if it is not running, and serviceConnection receives it.
            Intent startIntent =
                new Intent(
                    "com.teldatix.remixs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.teldatix.remixs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds with a plain intent. cacheConnection sets cacheServiceBound and starts the cache
        // sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive actions communicated back from the AudioService.
        if (audioReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver, and it drops them unless
            // the service plays this activity's tracks.
            IntentFilter filter = new IntentFilter("com.teldatix.remixs.broadcast.STATE_CHANGED");
            filter.addAction("com.teldatix.remixs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldatix.remixs.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldatix.remixs.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldatix.remixs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, started by startSetRingtoneService, arrive here and
            // are shown as long toasts.
            IntentFilter filter = new IntentFilter("com.teldatix.remixs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldatix.remixs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Each playlist manager action carries the Audio315391 prefix, so only this screen's
            // load, non-load, save, expansion and error results are received.
            IntentFilter filter = new IntentFilter("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service has bound, so the controls start in their idle state.
        // serviceConnection calls it again once audioService is set.
        updateControls();
    }

    /**
     * When the activity comes back from stopped with an expandable playlist, the manager's status
     * decides what happens. EXPANDED asks for a new expansion, SAVED reloads the saved list if it
     * is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio315391_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms is 24 hours, the same age limit onCreate uses.
                loadPlaylist(86400000L); //one day
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position, current track and player state on every pause, so
        // restoreListPosition can return there later.
        saveListState();
        configChanging = false;
    }

    /**
     * Places content ads again in the same slot onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAds(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves the playlist, cancels the cache sync, unbinds both services and
     * unregisters the receivers, then drops the cached seek bar and title view so they are looked
     * up again after the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skips saving while the manager is already saving or expanding, so a second write is not
        // started while one is under way.
        if (playlistExpandable && !Audio315391_PlaylistManager.isSavingOrExpanding(this)) {
            // If there is a playlist and it isn't being saved then save it now.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) makes the doInBackground loop stop at its next isCancelled check and
            // keeps onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService since we are done it (but the service
        // continues to run).
        if (serviceBound) {
            // Playback started through startService goes on after unbinding. Only the binding ends
            // here.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Clearing these forces updateControls and setTrackTitle to look the views up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any deferred spinner request.
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info loader and drops its item before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any outstanding task getting track information.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Remember that the configuration is changing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every value onCreate reads back. The scroll offset is measured only while the track
     * dialog is open. Otherwise it is not stored, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is parcelable. Storing it lets a recreated activity restart an interrupted
        // track-info lookup.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring happens in onCreate from the same Bundle. This override only calls super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fields for the playlist window.
     */
    private CacheEventListener pendingLoader;
    /**
     * A new task is created each time the cache service connects, and it is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept. Null means a spinner request
     * must be deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while a spinner request waits for refreshMenuItem to exist.
     */
    private boolean startProgressWhenReady;

    /**
     * Fields for player controls.
     */
    /** Text view of current play time.*/
    private TextView currentTimeView;

    /** Text view of total play time.*/
    private TextView totalTimeView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /**
     * True only when the service is bound and plays the same tracks as the local playlist.
     * Controls use it to choose between commanding the service and just moving the local list. The
     * null checks come first because hasSameTracks is called on the local playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs()
    {
        // Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE. The list scroll
        // position is stored separately, in the activity's own getPreferences file.
        return getSharedPreferences("com.teldatix.remixs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Remembers the ringtone request code (1 ringtone, 2 notification, 3 alarm) and the row index
     * across the permission dialogs and the settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Index of this activity in the list of parent classes.
     */
    int parentIndex = -1;

    /**
     * Fields for the track info window.
     */
    boolean showingTrackInfo;         // True if track info is being shown.

    /**
     * Fields for the player window.
     */
    private StreamType playbackType = StreamType.STREAM; // Last selected type of audio stream.
    /**
     * Default tint before the theme is read: white with alpha 0xDF, which is 223 of 255, about 87
     * percent opaque.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean serviceBound = false;     // True if we are bound to AudioService.
    private boolean bindingPending = false;     // True if we are in process of binding to AudioService.
    private boolean ringtoneAllowed = true;   // True if user may set a ringtone containing the current song.
    private boolean notificationAllowed = true; // True if user may set a notification containing the current song.
    private boolean shareAllowed = true;    // True if user can share a track with another app.
    private boolean shareMenuAllowed = true;    // True if the share item is shown in the options menu.
    private String statusText;                  // Current text for status panel.

    /**
     * Show a temporary Toast message.
     *
     * @param message String to display in toast.
     */
    private void showToast(String message)
    {
        // Null or empty messages are dropped. One toast is created lazily and then has its text
        // replaced, so only the latest message shows.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives status broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The type extra defaults to TYPE_RINGTONE. getRingtoneTypeName throws for any value
            // other than ringtone, notification or alarm, so the sender must use one of those.
            if ("com.teldatix.remixs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.teldatix.remixs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.teldatix.remixs.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.teldatix.remixs.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder cacheBinder)
        {
            // The binder exposes the service through serviceReference, and this cast requires the
            // bound service to be AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceReference.get();
            cacheServiceBound = true;

            // Switches the cache service to the shared audio_cache.dat. If a cache is loaded under
            // another non-empty file name, that cache is registered and saved before switching.
            // With no current file, or no loaded cache, the file is simply set.
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                if (cacheService.cache != null) {
                    if ( !fileName.equals(cacheService.currentFile) ) {
                        // Register and save the previous cache before switching to this file.
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(fileName, true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCurrentFile(fileName, false);
                        }
                    }
                } else {
                    // Just set the file. This will load the cache or create an empty one.
                    cacheService.setCurrentFile(fileName, false);
                }
            }

            // Starts AudioCacheLoader to merge this activity's own cache file into the shared
            // cache and delete it. This is skipped if the cache service marked that file not
            // found, or if it already is the current file.
            String saveFile = "Audio315391_cache.dat";
            if (saveFile.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, saveFile) &&
                    !saveFile.equals(cacheService.currentFile)) {
                // Merge the activity's own cache file into the current cache and delete it.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.teldatix.remixs.extra.FILENAME", saveFile);
                intent.putExtra("com.teldatix.remixs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Each connection runs a new sync, which reconciles the playlist rows with cache and
            // playback state off the main thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio315391.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /**
         * On a successful connection to the AudioService retrieve a handle to the running
         * service instance, then get the state of any playing audio and populate the view.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder)
        {
            // Keeps a direct reference to the running service. serviceBound becomes true only
            // here, not when bindService is called.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls, and if the service is paused on this playlist, starts
            // blinking the current time.
            updateControls();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                blinkWhilePaused();
            }

            // If the service is playing the same tracks then keep using its playlist.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist with the same tracks, the
                // activity adopts that instance. If the service holds none or an empty one, it
                // gets the activity's playlist. If its non-empty playlist has other tracks,
                // neither side changes. In the first two cases autostart is turned off and
                // startupType is set to 0.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0 ) {
                    if ( playlist.hasSameTracks(servicePlaylist) ) {
                        // From here on the service and this activity share one playlist object, so
                        // index and mode changes made here act on what the service plays.
                        playlist = servicePlaylist;
                        audioService.startupType = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startupType = 0;
                    audioService.setAutoStart(false);
                }
                // Serves a pending autoplay when the playlist arrived before the service.
                // refreshPlaylistView serves it in the other order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the effective modes from getShuffleMode and getRepeatMode.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private boolean titleBlinkOn = false;
    /**
     * Each run of the toggle flips currentTimeView between visible and invisible. blinkWhilePaused
     * starts it and startTitleBlink stops it.
     */
    private DelayedToggle titleBlinker = new DelayedToggle(
        new Runnable() { @Override public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }}
    );

    /**
     * Polls the service while it plays. It sets the seek bar progress and the current time text,
     * then reposts itself after 1000 ms only while isPlaying is true, so pausing or stopping ends
     * the loop. A position of -1 shows 0:00. It does nothing once seekBar is null, as after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if ( audioService != null ) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
   };

    /**
     * Handle clicks on the player controls.
     * @param v
     */
    @Override //implements View.OnClickListener
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        // Dispatches on the view id. Play, pause and stop send intents through startService, so
        // playback goes on after unbinding. Previous and next command the service only when it
        // plays this list, and otherwise move the local list.
        int viewId = v.getId();
        if (viewId == R.id.play) {
        	if (audioService != null) {
        		// Hands the service this activity's playlist first, then asks it to play the
        		// playlist's current index, or 0 when there is no playlist.
        		audioService.setPlaylist(playlist);
                audioService.startupType = 0;
                Intent playIntent =
                    new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(
                    "com.teldatix.remixs.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(
                    "com.teldatix.remixs.extra.PLAYER_TYPE",
                    0);
                startService(playIntent);

                buildEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
        	if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
        	if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
        	// When the service is not playing this list, previous only moves the local current
        	// index and redraws the rows. No audio starts.
        	if (isPlayingPlaylist()) {
                Intent prevIntent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
        	} else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else if (viewId == R.id.next) {
        	// Same split as previous: the service's NEXT action when it plays this list, otherwise
        	// a manual local advance and a redraw.
        	if (isPlayingPlaylist()) {
                Intent nextIntent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
        	} else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on and turns
            // shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks Audio315391_PlaylistManager to rebuild the playlist from the same resource arrays
     * onCreate uses and to save it as Audio315391_playlist.json. A skeleton playlist with the
     * shared key and the current modes is set as the manager's current playlist before the service
     * starts. The result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.teldatix.remixs.Audio315391.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio315391_PlaylistManager.class);

        // Use default resources for this case.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio315391/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio315391_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set up what resources to use to expand the default playlist.
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315391_track_files);
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315391_track_titles);
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315391_track_descriptions);
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315391_track_types);
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.FILENAME", "Audio315391_playlist.json");
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Tell the service to start expanding (asynchronously) and show the progress.
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * position. With a bound service, a pending autoplay starts only if the service is stopped, or
     * paused on other tracks. Paused on these same tracks leaves it alone. Either way the request
     * is consumed. With no request pending it returns right after scrolling.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            // Update the adapter with the new playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameTracks = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play the track in the playlist at the given index.
     * @param trackIndex
     */
    private void playTrack(int trackIndex)
    {
        // Moves the local index first, so the playlist handed to the service already points at the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter's item at trackIndex gates the request. A null item, or no adapter yet,
        // means nothing is sent to the service.
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = (AudioItem)adapter.getItem(trackIndex);
        }
        boolean goodToGo = (newItem != null);

        if (goodToGo && audioService != null) {
            // The service gets this playlist instance with autostart off, then a play intent
            // carrying the index. startService keeps playback running after unbinding.
            audioService.setPlaylist(playlist);
            audioService.startupType = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.teldatix.remixs.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            titleView = null; // Make sure a new view is allocated for the new track.

            // If not yet bound, the same play intent is used to bind, and updateControls then runs
            // from serviceConnection. If already bound, the controls are refreshed at once.
            if ( !serviceBound ) {
                // Bind to the AudioService.
                bindingPending = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, and stores the
     * mode's name under REPEAT_MODE. It uses a synchronous commit, so the next getRepeatMode reads
     * the new value. Menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the local playlist, then gives the service's playlist the same order when the sizes
     * allow, so both sides agree on what plays next. Example: a local shuffleOrder of 12 entries
     * and a service list of 12 items copies the order. A service list of 10 items is reshuffled on
     * its own. A null or empty service list accepts the copy. If both are the same object, the
     * shuffle runs once and the copy replaces the order with an equal list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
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
                boolean usePlaylist = false;
                if ( playlist != null ) {
                    // Copy the shuffle order of the active playlist to the service's playlist.
                    if (playlist != null && playlist.shuffleOrder != null) {

                        // Allow an item count of 0 to match any count.
                        if (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            usePlaylist = true;
                            servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                        }
                    }
                }
                if ( !usePlaylist ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. The playlist, service and OFF fallbacks apply only when
     * loadRepeatModePref returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            // Since nothing was saved then check the modes on the
            // active or restored playlist without modifying them.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            // Since nothing was saved then check the modes on the
            // active or restored playlist without modifying them.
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
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if the
     * stored text is not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. A stored text that names no ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListState, or to 0 if nothing was
     * recorded.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, plus the playlist's player state and current index. Nothing is written when layoutManager
     * is null. commit writes synchronously.
     */
    private void saveListState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar when allowed, and removed otherwise. The refresh item is
     * kept only for expandable playlists, and a spinner request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeping the item lets showRefreshAction and hideRefreshAction expand or collapse its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Tick the radio buttons appropriate to the current play mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens and checks the submenu radio items matching the current
        // modes. SEQUENTIAL maps to shuffle_mode_off and any other mode to shuffle_mode_on. An
        // unlisted repeat mode falls back to repeat_mode_off.
        if ( shuffleItem != null ) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if ( shuffleMenu != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if ( repeatMenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem item = repeatMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        // Repeat items act only when there is a playlist, and otherwise fall through to super.
        // Shuffle items apply even without a playlist but leave handled false, so super also
        // receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track if its index is valid, and otherwise tells
                // the user there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
			    }
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
			    }
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
			    }
				break;
			case R.id.shuffle_mode_off:
     	        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
    	        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            case R.id.refresh:
        		// Expand the playlist again.
                saveListState();
        		expandPlaylist();

				buildEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
                // Builds the share text. With a prepared service, it uses the now-playing text
                // (unless that is the no_track string), plus the item's URI for a remote item.
                // Otherwise it uses the local current item's details. Failing both, the activity
                // title fills the listening_to template. Example: now-playing text X from a remote
                // item gives the listening_to text for X, a space, then the URI.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ?
                        getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex)) :
                        text;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

    	if (!handled) {
            return super.onOptionsItemSelected(item);
    	}
        return true;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored. Any other position is played through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Create the context menu for the track at the given index.
     *
     * @param menu
     * @param index
     */
    @Override
    public final void onCreateContextMenu(
        ContextMenu menu,
        int index
    )
    {
        // Builds the long-press menu for one row. Each entry's item id is the row index and its
        // group id selects the action, so onContextItemSelected recovers both from the MenuItem.
        // Groups 1 to 4 are ringtone, notification, alarm and share, 6 is track info, and 11 to 19
        // are download, playback and cache actions. A missing playlist or an out-of-range index
        // gives no entries.
        if (playlist == null || !playlist.isValidIndex(index)) {
            // Missing or out of range index.
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // Set the menu title to the track name.
            menu.setHeaderTitle(item.title);

            // Track info is offered only for a real item. Its group 6 is handled before the switch
            // in onContextItemSelected.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio. hasTelephony counts a missing TelephonyManager
        // as present.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        if (item == null) {
            return;
        }

        // Download cache and playback entries, each offered exactly when its handler in
        // onContextItemSelected acts on this row.
        CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
        // inProgress covers queued and downloading items. It replaces the download entries with a
        // cancel entry.
        boolean inProgress = cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
        // The download entries need a cacheable, non-live item that is neither downloaded nor in
        // progress.
        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.downloaded && !inProgress) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (inProgress) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // current is true only when the service plays this playlist and this row is its current
        // track. It gates resume, pause and stop. A paused current row offers Resume (15) instead
        // of Play (14), and both end in playTrack.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
        if (current && audioService.isPaused()) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind appears for the current row, or for any row when a cache service can reset the
        // saved position.
        if (audioService != null && (current || cacheService != null)) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        if (cacheItem.downloaded) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Handle context menu for list item.
     *
     * @param item  Item selected from context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row chosen in onCreateContextMenu. An id of -1 is passed to
        // super unchanged.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item in pendingItem and shows DIALOG_PROGRESS. onPrepareDialog for
        // that dialog starts the actual lookup.
        if (groupId == 6) {
            // Get track title, artist, etc.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        // Groups 1 to 3 set the ringtone, notification or alarm sound. On API 23 and later the app
        // must first be allowed to write system settings. setRingtoneWithPermission then checks
        // WRITE_EXTERNAL_STORAGE.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares the row's listening-to text as plain text. A missing playlist or item
                // shows an error toast and starts nothing.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String text = getListeningToText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, parentIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play. Builds a PLAY intent for AudioService carrying the row index,
            // player type 0, playlist id, manager prefix, an optional title, and a PendingIntent
            // that reloads the saved playlist. That intent is wrapped in a PendingIntent and
            // passed with the download request.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, an existing
                        // PendingIntent for an equal intent would otherwise be returned with its
                        // old extras.
                        int requestCode = RequestCodeGenerator.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.teldatix.remixs.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.teldatix.remixs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.teldatix.remixs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.teldatix.remixs.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.teldatix.remixs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio315391_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.teldatix.remixs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio315391_PlaylistManager.createLoadIntent(this,
                                "Audio315391_playlist.json");
                        playIntent.putExtra("com.teldatix.remixs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null) {
                            // Uses the bound cache service directly when present. Otherwise it
                            // starts AudioCacheService with a DOWNLOAD intent carrying the URI and
                            // the same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.teldatix.remixs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldatix.remixs.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.teldatix.remixs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldatix.remixs.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            buildEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download. Same fallback to a DOWNLOAD intent, this time with autoplay false.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.teldatix.remixs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.teldatix.remixs.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.teldatix.remixs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Re-reads the live cache status, so a download that finished after the menu opened is
            // not cancelled. The cancel goes to FileDownloader with the URI, the current time and
            // the cache file name.
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        String uri = trackItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.teldatix.remixs.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.teldatix.remixs.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.teldatix.remixs.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.teldatix.remixs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Play and Resume both restart through playTrack for this row.
            case 14:
            case 15:
                playTrack(index);
                buildEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track, the same test that showed these entries.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startupType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startupType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0 and any saved position is reset. For
            // other rows, only the cache's saved position is set to 0. The rows are redrawn when
            // either happened.
            case 18:
                // Rewind the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startupType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.savePosition(playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.savePosition(playlist.getTrackUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or else through a DELETE intent.
            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.teldatix.remixs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.teldatix.remixs.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Below API 23 this permission is granted at install, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if ( !Settings.System.canWrite(this) ) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Second step of setting a sound. It remembers the type and row, then checks
     * WRITE_EXTERNAL_STORAGE. Without that permission, a rationale dialog or the system request
     * follows, with the ringtone type (1 to 3) as request code so onRequestPermissionsResult knows
     * which sound to set. With it, the service starts at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                        DialogInterface dialog,
                        int which
                    )
                    {
                        // The negative button and any other button drop the request. Only OK asks
                        // the system, reusing the remembered type as request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio315391.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                        DialogInterface dialog
                    )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Maps the menu group to the RingtoneManager type. Any other value starts nothing but
            // still clears the pending pair.
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument. Back or a
        // touch outside goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 match the ringtone types used in setRingtoneWithPermission. An
        // empty grantResults array, as when the request is interrupted, counts as denied. The
        // pending pair is cleared afterwards in every case, including codes passed to super.
        switch (requestCode) {
            case 1:
                // If request is granted, then save the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is granted, then save the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is granted, then save the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step on API 23 and later. It asks the user, and on OK opens the system write-settings
     * screen for this package with request code 50, where onActivityResult resumes. The OK branch
     * leaves the pending pair set for that; the other outcomes clear it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                DialogInterface dialog,
                int which
            )
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldatix.remixs"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(
                DialogInterface dialog
            )
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            onClickListener, onCancelListener);
    }

    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    )
    {
        // Request 50 is the write-settings screen. The result code is not used; permission is
        // checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With permission now granted, the flow continues at the storage-permission step
                // with the remembered type and row.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone, so the ringtone option stays.
        // PHONE_TYPE_NONE marks a device without a voice radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startSetRingtoneService(int index, int ringtoneType)
    {
        // Final checks before handing an item to SetRingtoneService: writable external storage, a
        // playlist, a valid index with an item, not a live stream, and a phone radio for
        // ringtones. Each failure shows its own toast and returns. An index of -1 fails
        // isValidIndex and gives the could-not-get-item toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type. Its result comes back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldatix.remixs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.teldatix.remixs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.teldatix.remixs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Any other type throws IllegalArgumentException, so every caller, including the toasts
        // above, must pass one of the three RingtoneManager types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Read-only storage does not count here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Build the "listening to" text for sharing the given item.
     */
    private String getListeningToText(AudioItem item)
    {
        // Formats the title with "(artist, album, year)", leaving out empty parts, and leaves out
        // the parentheses when all three are empty. Remote items get a space and the URI appended.
        // An item without a title uses its URI alone. Examples: title T with artist A and year Y
        // gives "T (A, Y)", and title T with only album B gives "T (B)". The result is always
        // passed through the listening_to template, so a null item yields the template with an
        // empty argument.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a remote item always gets a space before
                // its URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Broadcast receiver class to receive status messages from the audio service.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        	// Broadcasts are ignored unless the service plays this activity's tracks, so playback
        	// started from another screen does not move these controls.
        	if ( !isPlayingPlaylist() ) {
        		return;
        	}

            if ("com.teldatix.remixs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.teldatix.remixs.extra.STATE");
                intent.getIntExtra("com.teldatix.remixs.extra.PLAYER_TYPE", 0);
                // A null or unknown state extra makes valueOf throw.
                AudioService.State audioState = AudioService.State.valueOf(stateString);
                // Preparing and Playing show the pause button and stop the blinking. Paused shows
                // the play button and starts blinking. Stopped resets the bar, shows the play
                // button, and blanks the title unless it already reads no_track. Preparing also
                // takes the service's now-playing text and resets the time to 0:00.
                switch (audioState) {
                    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
				        setPlayButtonVisible(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
						setPlayButtonVisible(true);
                        startTitleBlink();
                        break;
                    case Paused:
						setPlayButtonVisible(false);
                        blinkWhilePaused();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so they follow the service.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldatix.remixs.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions use the same scale as the seek bar's max, which updateControls takes
                // from getDuration.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.teldatix.remixs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.teldatix.remixs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and some other title
                // is shown, non-empty text is blanked instead, matching what the Stopped case
                // leaves on screen.
                String text = intent.getStringExtra("com.teldatix.remixs.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.State.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {

                    // Allow text to be empty when stopped if there is some text
                    // other than "No Tracks" set.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.teldatix.remixs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.teldatix.remixs.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged. Otherwise the message
                // replaces it.
                String errorString = intent.getStringExtra("com.teldatix.remixs.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Fields for catching broadcasts from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    // Index of the track to play automatically, or -1.
    private int autoPlayTrack = -1;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        /**
         * Process the notifications from the PlaylistManager that a playlist was loaded,
         * expanded or saved, or that an error occurred.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Loaded and expanded playlists replace the local one. sameTracks is computed against
            // the old playlist before the swap, the stored modes are reapplied, syncPlaylist
            // carries the service's position over, and the view is rebuilt. A loaded list is also
            // saved back. Expansion hides the spinner, and a failed load triggers expandPlaylist.
            String action = intent.getAction();
            boolean sameTracks = false;

            if ("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A bound service with no playlist counts as having the same tracks, so it simply
                // receives the new list.
                sameTracks = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio315391_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // savePlaylist also publishes this list as the manager's current playlist
                    // before asking for the write.
                    Audio315391.this.savePlaylist();

                    // Give the service the new playlist instance if it plays the same tracks.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startupType = 0;
                    }
                    updateControls();
                    // Restarts the paused-time blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        blinkWhilePaused();
                    }
                }
            } else if ("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist wasn't loaded, so expand it.
                expandPlaylist();
            } else if ("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded list, taken before playlist is replaced below.
                sameTracks = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio315391_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Give the service the new playlist instance if it plays the same tracks.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startupType = 0;
                    }
                }
                hideRefreshAction();
            } else if("com.teldatix.remixs.Audio315391.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner. A status text
                // that names no PlaylistStatus constant makes valueOf throw.
                String errorType = intent.getStringExtra("com.teldatix.remixs.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorType);
                    switch (error) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                        }
                    }
                }
		    }
	    }

    private AudioCacheService cacheService; // The AudioCacheService instance that manages downloaded audio.
    private boolean cacheServiceBound; // True if we are bound to AudioCacheService.

    /**
     * Handler used to post track info results to the main thread.
     */
    private final Handler handler =
        new Handler();

    private class RemoteTrackCallback implements TrackInfoCallback
    {
        private Audio315391 activity;
        private AudioItem item;

        public RemoteTrackCallback(Audio315391 newActivity, AudioItem newItem)
        {
            activity = newActivity;
            item = newItem;
        }

        @Override
        public void onInfoComplete(final StreamInfo info)
        {
            // Hands the loader's stream info to the activity together with the item this callback
            // was created for.
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Fill in the track info of a stream and show the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the request state right away, then does the dialog work in a Runnable posted to
        // the handler created with the activity.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    // Null info and the empty StreamInfo both give the title only. Otherwise the
                    // song title is added after two line breaks, and a five-line stream summary is
                    // built: online or offline from status, then current and unique listeners,
                    // peak, maximum and bitrate.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                            getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // There is no album, artist or year for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio315391.this.showDialog(DIALOG_TRACK);
                    // Only a null result records the URI. The next request for this stream then
                    // skips the loader, because isNewHtml returns false.
                    if (info == null) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private class LocalTrackCallback implements LocalTrackInfoCallback
    {
        private Audio315391 activity;
        private AudioItem item;

        public LocalTrackCallback(Audio315391 newActivity, AudioItem newItem)
        {
            activity = newActivity;
            item = newItem;
        }

        @Override
        public void onInfoComplete(final LocalTrackInfo info)
        {
            // Clears the request state, then fills the fields on the handler's thread. Album,
            // artist and year come from the local track info, a null info leaves them empty, and
            // stream statistics are cleared.
            activity.pendingTask = null;
            activity.pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                        trackInfoTitle = item.title;
                        trackInfoAlbum = info != null ? info.getAlbum() : "";
                        trackInfoArtist = info != null ? info.getArtist() : "";
                        trackInfoYear = info != null ? info.getYear() : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK);
                    }
                });
            }
        }
    }

    private class AssetFailureHandler implements Runnable
    {
        Audio315391 activity;
        AudioItem audioItem;
        public AssetFailureHandler(Audio315391 newActivity, AudioItem item)
        {
            activity = newActivity;
            audioItem = item;
        }
        @Override public void run() {
            // Removes the progress dialog and shows the item with null info. showTrackInfo then
            // also records the item's URI in lastBadHtml.
            removeDialog(DIALOG_PROGRESS);
            activity.showTrackInfo(audioItem, null);
        }
    }

    private class EmptyItemHandler implements Runnable
    {
        private Audio315391 activity;

        public EmptyItemHandler(Audio315391 newActivity) {
            activity = newActivity;
        }

        @Override public void run() {
            // Only closes the progress dialog. onPrepareDialog posts it when DIALOG_PROGRESS is
            // prepared with no pending item.
            activity.removeDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Return true if the given html differs from the last known bad html.
     *
     * @param html  New html to check.
     */
    private boolean isNewHtml(String html)
    {
        // A null URI is never new, so a live item without a URI goes straight to showTrackInfo
        // with empty info.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Start the task that retrieves the track info for the given item.
     */
    private void startTrackInfoTask(AudioItem item)
    {
        // Picks the loader by source. Live streams use RemoteTrackLoader on the URI. Assets are
        // opened through the AssetManager and read by AssetTrackLoader. Other items go to
        // FileTrackLoader by URI. pendingItem and pendingTask are set before execute, so the
        // progress dialog's cancel can stop the task.
        if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
                pendingItem = item;
                RemoteTrackLoader task = new RemoteTrackLoader(new RemoteTrackCallback(this, item));
                pendingTask = task;
                task.execute(item.uri);
            } else {
                // Show a track info window with just the item's title and description.
                showTrackInfo(item, StreamInfo.empty());
            }
        } else {
            pendingItem = item;
            LocalTrackCallback callback = new LocalTrackCallback(this, item);
            if (item.isAsset()) {
                AssetTrackLoader task = new AssetTrackLoader(callback);
                pendingTask = task;
                try {
                    String filePathname = item.uri;
                    String folder = playlist.folder;
                    // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null or empty
                    // folder uses the URI as it is. The asset path reads playlist.folder, so
                    // playlist must be non-null here.
                    if (folder != null && !"".equals(folder)) {
                        filePathname = folder + "/" + filePathname;
                    }

                    AssetFileDescriptor afd = getAssets().openFd(filePathname);
                    task.execute(afd);
                } catch (IOException ioe) {
                    // A missing asset clears the request and posts the failure handler, which
                    // closes the spinner and shows the title and description only.
                    ioe.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new AssetFailureHandler(this, item));
                    }
                }
            } else {
                FileTrackLoader task = new FileTrackLoader(callback);
                pendingTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        // DIALOG_TRACK inflates a new info view each time it is created and keeps it in
        // trackInfoView for onPrepareDialog. Closing it with OK or by cancelling clears
        // showingTrackInfo. DIALOG_PROGRESS is an indeterminate spinner whose cancel stops the
        // pending loader and removes the dialog, so the dialog is built again next time.
        switch (dialogId) {
            case DIALOG_TRACK:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                // Set the dialog title.
                builder.setTitle(R.string.track_info_dialog_title);

                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };
                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // Runs before every show, including when the framework restores a managed dialog after
        // recreation. DIALOG_TRACK copies the saved fields into the view, and DIALOG_PROGRESS
        // starts the lookup for pendingItem, so a restored spinner restarts its lookup.
        switch (dialogId) {
            case DIALOG_TRACK:
                // Each section's heading, separator and text follow one rule: shown, with the text
                // set, when the field is non-empty, and GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTextBox = trackInfoView.findViewById(R.id.title_text);
                    if (trackTextBox != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTextBox.setText(trackInfoTitle);
                        } else {
                            trackTextBox.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextBox = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextBox != null) {
                            artistTextBox.setText(trackInfoArtist);
                            artistTextBox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextBox != null) {
                            artistTextBox.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextBox = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextBox != null) {
                            albumTextBox.setText(trackInfoAlbum);
                            albumTextBox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextBox != null) {
                            albumTextBox.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextBox = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextBox != null) {
                            yearTextBox.setText(trackInfoYear);
                            yearTextBox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextBox != null) {
                            yearTextBox.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextBox =
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextBox != null) {
                            shoutcastTextBox.setText(trackInfoShoutcast);
                            shoutcastTextBox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextBox != null) {
                            shoutcastTextBox.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextBox =
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextBox != null) {
                            descriptionTextBox.setText(trackInfoDescription);
                            descriptionTextBox.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted Runnable, after the
                            // new text has been laid out, because ScrollView clamps scrollTo to
                            // its current content height. It is restored only when there is a
                            // description.
                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the saved scroll position.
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
                        if (descriptionTextBox != null) {
                            descriptionTextBox.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // With no pending item, EmptyItemHandler is posted and removes the spinner after
                // this call returns.
                if (pendingItem != null) {
                    startTrackInfoTask(pendingItem);
                } else if (handler != null) {
                    handler.post(new EmptyItemHandler(this));
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Broadcast receiver for ringtone status messages from the service.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {
    	}

    	@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed does not
     * appear once the work is done.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // Looks up the seek bar each time because onStop drops it. Without a service playing this
        // playlist, everything returns to idle: the bar is disabled, the play button shows, both
        // times read 0:00, the title reads no_track, and blinking stops.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                // Reset the widget's state.
                seekBar.setProgress(0);
                setPlayButtonVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A prepared service sets the bar's max, the position and the total time, with -1
            // shown as 0:00, and starts the poller if playing. An unprepared one just sets the
            // progress to 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
				// The title is replaced only if no view is cached yet or it still reads no_track.
				// A blank or error message set by the receiver therefore stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                	setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

				int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
				@Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			    {
					// Only the user's drags seek, and only while the service plays this playlist.
					// The time label follows the thumb either way.
					if (!fromUser || audioService == null) {
					     return;
					}
					if (isPlayingPlaylist()) {
						audioService.seekTo( progress );
					}
			        setCurrentTimeText(TimeFormatter.formatTime(progress));
			    }

				@Override
			    public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
			    public void onStopTrackingTouch(SeekBar seekBar) {}
			});
            // Shows the pause button while playing and the play button otherwise.
            // setPlayButtonVisible also requires isPlayingPlaylist.
            setPlayButtonVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager for the saved JSON file with a maximum age. The reply is PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long millisecs) {
        Intent intent = new Intent(
            "com.teldatix.remixs.Audio315391.PlaylistManager.action.LOAD",
            null, this, Audio315391_PlaylistManager.class);
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.FILENAME", "Audio315391_playlist.json");
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * The playlist is published with setCurrentPlaylist before the SAVE request, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.teldatix.remixs.Audio315391.PlaylistManager.action.SAVE",
            null, this, Audio315391_PlaylistManager.class);
        intent.putExtra("com.teldatix.remixs.PlaylistManager.extra.FILENAME", "Audio315391_playlist.json");
        Audio315391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carry the current track and player state of the service's playlist over to the given
     * playlist and hand it to the service.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Keeps the service's place when the activity's playlist object is replaced. If the
        // playlist field is neither the service's playlist nor equal to it in all ten fields, and
        // the service's tracks match newPlaylist, the service's current index is kept while it
        // still points at the service's current item. Otherwise that item is searched in
        // newPlaylist, first with equals, then by case-insensitive URI. If the tracks differ, it
        // returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.startupType, current.startupType)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Example: the service plays the item with URI x, and newPlaylist holds x at
                    // index 5, so index 5 becomes current. If x is not found, index stays -1,
                    // fails isValidIndex, and the current index is left as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Once a service playlist exists, newPlaylist takes the service's player state.
                // The service gets newPlaylist even when it had none before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startupType = 0;
        }
    }

    private void updateModeIcons()
    {
        // Reapplies both indicators from the effective modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void resetSeekBar()
    {
        // Looks up the bar again if onStop dropped it. The time label is reset even when no bar is
        // found.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Start blinking the current time while playback is paused.
     */
    private void blinkWhilePaused()
    {
        // Starts the toggle once by posting its Runnable after its delay. The running flag keeps
        // repeated calls from posting again until startTitleBlink stops it.
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.toggleRunnable, titleBlinker.delayMillis);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Return true if the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        // Null or empty names and an unbound cache service count as absent. Otherwise the file at
        // the service's cache path must exist.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * currentTimeView is also what the blinker toggles, and startTitleBlink does nothing until
     * this lazy lookup has found it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setPlayButtonVisible(boolean visible) {
    	// A true argument, when the service plays this playlist, hides play and shows pause. Any
    	// other case shows play and hides pause, so one of the two buttons is visible afterwards.
    	boolean playingList = isPlayingPlaylist();
        if (visible && playingList) {
            visible = true;
        } else {
            visible = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // On uses primaryColor and off uses secondaryColor. Only the off case sets the drawable
        // again.
        ImageButton shuffleLink = findViewById(R.id.indicator_shuffle);
        if (shuffleLink != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleLink.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleLink.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // ONE_TRACK shows the repeat-one drawable, and ALL_TRACKS and OFF show the plain repeat
        // drawable. The two on modes are tinted with primaryColor and OFF with secondaryColor.
        ImageView repeatLink = findViewById(R.id.indicator_repeat);
        if (repeatLink != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatLink.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatLink.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int rightColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatLink.setColorFilter(rightColor);
                    repeatLink.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatLink.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatLink.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText mirrors the shown title, so it survives recreation and lets handlers compare
        // it with no_track. The view is looked up lazily and cached.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startTitleBlink()
    {
        // Stops the blinker and makes the current time visible again. It is skipped until
        // currentTimeView has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected String getActivityTypeForAnalytics()
		{ return "Audio"; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Task that brings the cache status of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. doInBackground reaches the playlist and both
         * services through it.
         */
        Audio315391 activity;

        /**
         * Redraws the list only if the task was not cancelled and some cache or play status
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles each row's cache entry with storage and playback. A downloaded entry
            // whose file is gone, or whose storage is unavailable, is unpinned. An entry with
            // status DOWNLOADED but not flagged downloaded is pinned if its file exists, and
            // otherwise reset to NONE. It returns whether anything changed, and checks isCancelled
            // on each row.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable =
                        Environment.MEDIA_MOUNTED.equals(externalStorageState)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkChecker.isAvailable();
                if (activity.audioService != null) {
                    // With the service bound, queued items are downloaded when the network is
                    // available. PLAYING or STREAMING marks on rows that are not the service's
                    // current item become STOPPED. The current row gets STREAMING, PLAYING or
                    // PAUSED from the service.
                    boolean samePlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getTrackCount();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Both URIs go through AudioItem.normalizeUri and are compared
                                // ignoring case, so differently cased spellings of the same track
                                // still match.
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the storage checks run. Queued downloads and play
                    // marks are left as they are.
                    int count = activity.playlist.getTrackCount();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
