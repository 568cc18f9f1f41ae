/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand handles cancel requests at once,
 * before the queue reaches them, by setting flags on the shared loader and expander. loadPlaylist
 * and savePlaylist go through a Playlist.FileHandler, and expansion goes through a
 * Playlist.Builder fed from string-array resources. Every status change goes through setStatus,
 * which keeps it in a volatile field and in shared preferences, so other components can poll it
 * through the static helpers. The static currentPlaylist carries the result of a load into a later
 * expand or save request.
 */
package com.teldatix.remixs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio315391_PlaylistManager extends IntentService {

    /**
     * Prefix for the intent actions and broadcast actions below; it differs from the extra prefix,
     * so receivers must filter on this one.
     */
    private static final String ACTION_PREFIX = (
        "com.teldatix.remixs.Audio315391.PlaylistManager."
    );

    private static final String EXTRA_PREFIX = (
        "com.teldatix.remixs.PlaylistManager."
    );

    /**
     * Lets receivers build matching IntentFilters without the action constants being public.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Queued to onHandleIntent; a missing max-age extra there defaults to 24 hours.
     */
    private static final String ACTION_LOAD = (
        ACTION_PREFIX + "action.LOAD"
    );

    private static final String ACTION_EXPAND = (
        ACTION_PREFIX + "action.EXPAND"
    );

    private static final String ACTION_SAVE = (
        ACTION_PREFIX + "action.SAVE"
    );

    /**
     * Cancel is handled in onStartCommand, on the caller's side of the queue, so it can interrupt
     * a load or expand that is already running.
     */
    private static final String ACTION_CANCEL = (
        ACTION_PREFIX + "action.CANCEL"
    );

    private static final String BROADCAST_PLAYLIST_LOADED = (
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"
    );

    /**
     * Sent with the status name when loading ends without a playlist and without being cancelled,
     * for example STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"
    );

    private static final String BROADCAST_PLAYLIST_EXPANDED = (
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"
    );

    private static final String BROADCAST_PLAYLIST_SAVED = (
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"
    );

    private static final String BROADCAST_ERROR = (
        ACTION_PREFIX + "broadcast.ERROR"
    );

    private static final String EXTRA_STATUS = (
            EXTRA_PREFIX + "extra.STATUS"
    );

    private static final String EXTRA_FILENAME = (
            EXTRA_PREFIX + "extra.FILENAME"
    );

    private static final String EXTRA_FILES_RES_ID = (
        EXTRA_PREFIX + "extra.FILES_RES_ID"
    );

    private static final String EXTRA_TITLES_RES_ID = (
        EXTRA_PREFIX + "extra.TITLES_RES_ID"
    );

    private static final String EXTRA_DESCRIPTIONS_RES_ID = (
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"
    );

    private static final String EXTRA_TRACK_TYPES_RES_ID = (
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"
    );

    private static final String EXTRA_SAVE_AFTER_EXPANDING = (
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"
    );

    private static final String EXTRA_MAX_AGE_MILLISECS = (
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"
    );

    private static final String EXTRA_PLAYLIST_ID = (
        EXTRA_PREFIX + "extra.PLAYLIST_ID"
    );

    /**
     * Shared preferences file holding only the persisted status under the STATUS key.
     */
    private static final String PREFERENCES_NAME = (
        "com.teldatix.remixs.Audio315391.PlaylistManager"
    );

    private static final String STATUS = (
        "STATUS"
    );

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reused for both loading and saving, so at any time it points at whichever file operation
     * started last.
     */
    private volatile Playlist.FileHandler loader;

    private volatile Playlist.Builder expander;

    /**
     * Once set by a cancel request it is never cleared in this class, so later loads and expands
     * on this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and carries a loaded playlist into a later
     * expand or save request.
     */
    private static Playlist
    currentPlaylist;

    static void
    setCurrentPlaylist(
        Playlist playlist
    ) {
        currentPlaylist = playlist;
    }

    static Playlist
    getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Creates a Audio315391_PlaylistManager.
     */
    public
    Audio315391_PlaylistManager() {

        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super(
            "Audio315391_PlaylistManager"
        );
    }

    @Override
    public void
    onCreate() {

        super.onCreate();

        // Must run before any request is handled, because every broadcast method uses this field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy() {

        // A loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not flag a save that is already running.
        if (
            (status != PlaylistStatus.SAVING)
            && (loader != null)
            && (
                (loader.state == Playlist.FileHandler.State.STARTED)
                || (loader.state == Playlist.FileHandler.State.RUNNING)
            )
        ) {

            loader.state = Playlist.FileHandler.State.CANCELLED;
        }

        if (
            (expander != null)
            && (
                (expander.state == Playlist.Builder.State.STARTED)
                || (expander.state == Playlist.Builder.State.RUNNING)
            )
        ) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int
    onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {

        // Runs on the main thread before the intent is queued, so cancel flags are set while the
        // worker may still be busy with an earlier request.
        if (
            (intent != null)
            && ACTION_CANCEL.equals(
                intent.getAction()
            )
        ) {

            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.FileHandler.State.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // The cancel intent is still passed to the superclass, so onHandleIntent later
            // receives it and does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void
    onHandleIntent(
        Intent intent
    ) {
        if (intent == null) {

            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                EXTRA_FILENAME
            );

            // When the extra is missing, playlists older than 86400000 ms are reported STALE;
            // createLoadIntent passes 0 to accept any age.
            final long maxAgeMilliseconds = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 86400000 // 24 hours
            );

            // Status is set before broadcastError because the broadcast reads the status field.
            if ( (filename == null) || ("".equals(filename)) ) {

                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            final Playlist playlist = loadPlaylist(
                filename,
                maxAgeMilliseconds
            );

            // Cancellation is checked before the result, so a cancelled run reports
            // CANCELLED_LOADING even if a playlist came back.
            if (
                cancelled
                || (
                    (loader != null)
                    && loader.isCancelled()
                )
                || (
                    (expander != null)
                    && expander.isCancelled()
                )
            ) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);
            }
            else if (playlist != null) {

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // No setStatus here: loadPlaylist already set FRESH when it built the playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(broadcastIntent);
            }
            else {

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported FAILED.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so a concurrent change to the static field does not mix two
            // playlists in one expansion.
            final Playlist unexpandedPlaylist = currentPlaylist;

            String
            playlistId = (unexpandedPlaylist != null)
                ? unexpandedPlaylist.id
                : null;

            // A missing resource-id extra defaults to 0, which is passed straight to
            // getStringArray.
            final int filesResId = intent.getIntExtra(
                EXTRA_FILES_RES_ID, 0
            );

            final int titlesResId = intent.getIntExtra(
                EXTRA_TITLES_RES_ID, 0
            );

            final int descriptionsResId = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0
            );

            final int trackTypesResId = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID, 0
            );

            final String filename = intent.getStringExtra(
                EXTRA_FILENAME
            );

            // Trace: filename "" gives false; a null filename passes this test if the extra is
            // true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (
                !( "".equals(filename) )
                && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false
                )
            );

            if (unexpandedPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            Playlist expandedPlaylist = null;

            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, unexpandedPlaylist.id);
            }
            else {

                Resources resources = getResources();

                if (resources != null) {

                    // The builder is stored in the field before tracks are added, so a cancel
                    // arriving during addTracks can reach it.
                    expander = new Playlist.Builder(
                        unexpandedPlaylist.id, unexpandedPlaylist.name
                    );

                    if (expander != null) {

                        final String[] filePaths = resources.getStringArray(
                            filesResId
                        );

                        final String[] trackTitles = resources.getStringArray(
                            titlesResId
                        );

                        final String[] trackDescriptions = resources.getStringArray(
                            descriptionsResId
                        );

                        final String[] trackTypes = resources.getStringArray(
                            trackTypesResId
                        );

                        // Metadata is copied from the loaded playlist; only the tracks come from
                        // the resources.
                        expander.title = (
                            unexpandedPlaylist.title
                        );

                        expander.subtitle = (
                            unexpandedPlaylist.subtitle
                        );

                        expander.description = (
                            unexpandedPlaylist.description
                        );

                        expander.author = (
                            unexpandedPlaylist.author
                        );

                        expandedPlaylist = expander.addTracks(
                            filePaths,
                            trackTitles,
                            trackDescriptions,
                            trackTypes
                        ).build();
                    }
                }
            }

            // Checked before the result, so cancellation wins even when build() returned a
            // playlist.
            if (
                (expander != null)
                && expander.isCancelled()
            ) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcaster.sendBroadcast(broadcastIntent);

                // Runs after the expanded broadcast, so receivers see EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {

                    savePlaylist(
                        expandedPlaylist, filename
                    );
                }
            }
            else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(
                EXTRA_FILENAME
            );

            // Saves whatever the last load or expand left in the static field; a null playlist or
            // filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {

            // Handled in onStartCommand().
        }
    }

    /**
     * Loads the playlist.
     *
     * @param   filename            name of playlist file to be loaded
     *
     * @param   maxAgeMilliseconds  load only if playlist file is fresh enough
     *                              (0 means a stale playlist file is O.K.)
     *
     * @return  loaded playlist, if loading is successful
     *          ...null, if loading did not succeed
     */
    private Playlist
    loadPlaylist(
        final String filename,
        final long maxAgeMilliseconds
    ) {
        // Stays null on every failure path, so onHandleIntent treats null as "not loaded" and
        // reads the reason from status.
        Playlist loadedPlaylist = null;

        loader = new Playlist.FileHandler();

        if (loader != null) {

            try {

                // The time is taken before load() so that the time load() takes does not count
                // toward the file's age.
                final long nowMilliseconds = System.currentTimeMillis();

                loader.load(
                    this, filename
                );

                // A FAILED or cancelled loader leaves the status untouched, at LOADING, and
                // returns null.
                if (
                    !loader.isCancelled()
                    && (loader.state != Playlist.FileHandler.State.FAILED)
                ) {

                    final long ageMilliseconds = (
                        nowMilliseconds - loader.timestamp
                    );

                    // Example with maxAge 86400000: a timestamp one hour old gives age 3600000,
                    // which is FRESH; a timestamp in the future gives a negative age, which is
                    // STALE; maxAge 0 accepts any age.
                    if (
                        (maxAgeMilliseconds <= 0)
                        || (
                            (ageMilliseconds >= 0)
                            && (ageMilliseconds <= maxAgeMilliseconds)
                        )
                    ) {
                        loadedPlaylist = new Playlist(
                            loader, this
                        );

                        setStatus(
                            PlaylistStatus.FRESH
                        );

                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(
                            loadedPlaylist
                        );
                    }
                    else {

                        setStatus(
                            PlaylistStatus.STALE
                        );
                    }
                }
            }
            catch (FileNotFoundException fnfe) {

                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param   playlist                      Playlist to be saved
     *
     * @param   filename                      Name of the playlist file to be saved
     */
    private void
    savePlaylist(
        final Playlist playlist,
        final String filename
    ) {

        // Any rejected input falls through to the ERROR_SAVING path at the end, because only a
        // successful save returns early.
        if (
            (playlist != null)
            && (filename != null)
            && !(
                "".equals(filename)
            )
        ) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader, so cancel or onDestroy during a save act on this saving
            // handler.
            loader = new Playlist.FileHandler(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);

                    // The early return keeps a successful save from reaching the error path below.
                    return;
                }
                catch (IOException ioe) {

                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(
            filename, null
        );
    }

    private void
    setStatus(
        final PlaylistStatus newStatus
    ) {
        // The field is written first, so broadcasts see the new value even if the preferences
        // write fails.
        status = newStatus;

        persistStatus(STATUS, newStatus);
    }

    private void
    persistStatus(
        final String key,
        final PlaylistStatus value
    ) {
        SharedPreferences sharedPreferences = getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE
        );

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString(key, value.name());

                // commit writes synchronously, so other components calling readStatus see the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus
    readStatus(
        final ContextWrapper contextWrapper
    ) {
        // Returned as is when no status has ever been saved, which is the state before the first
        // request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE
        );

        if (
            (sharedPreferences != null)
            && sharedPreferences.contains(STATUS)
        ) {
            final String statusName = sharedPreferences.getString(
                STATUS,
                PlaylistStatus.UNKNOWN.name()
            );

            // The stored string is always an enum name written by persistStatus, so valueOf maps
            // it back.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the running service.
     */
    static boolean
    isExpanding(
        final ContextWrapper contextWrapper
    ) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean
    isLoadingOrExpanding(
        final ContextWrapper contextWrapper
    ) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (
            (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * SAVING also covers the SAVING status set at the start of an expand-then-save run.
     */
    static boolean
    isSavingOrExpanding(
        final ContextWrapper contextWrapper
    ) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (
            (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING)
        );
    }

    static Intent
    createLoadIntent(
        final Context context,
        final String filename
    ) {
        final Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            (
                Audio315391_PlaylistManager.class
            )
        );

        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero disables the age check in loadPlaylist, so a playlist started from this intent
        // loads however old its file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void
    broadcastSaved(
        final String filename
    ) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void
    broadcastError(
        final String filename,
        final String playlistId
    ) {
        // The status extra reflects the last setStatus call, so callers must set the status first
        // to say why the request failed.
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when known; for example, expand errors carry an
        // id but no filename.
        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
}
