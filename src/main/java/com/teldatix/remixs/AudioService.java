package com.teldatix.remixs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Callers start it with the audio actions
 * below and bind it to read its state; it reports every change through local broadcasts.
 * Remote files play from their downloaded copy in the download cache when there is one, and the
 * cache keeps each track's position when playback leaves it, so the track starts there next time.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "com.teldatix.remixs.audio.action.START";
    private static final String ACTION_PLAY = "com.teldatix.remixs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.teldatix.remixs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.teldatix.remixs.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.teldatix.remixs.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.teldatix.remixs.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.teldatix.remixs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.teldatix.remixs.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.teldatix.remixs.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.teldatix.remixs.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.teldatix.remixs.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.teldatix.remixs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.teldatix.remixs.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.teldatix.remixs.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.teldatix.remixs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.teldatix.remixs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.teldatix.remixs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.teldatix.remixs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.teldatix.remixs.broadcast.ERROR";

    /**
     * The running instance, set in onCreate. The playlist manager's static calls reach it through
     * this reference, on the main thread.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Set by callers; setPlaylist copies it to the playlist it is given. */
    public int startupType;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;

    /** The track loaded into the player. Its position is saved under its uri. */
    private AudioItem loadedItem;

    /** True while the loaded track plays from its URL rather than from a local copy. */
    private boolean streaming;

    /** True when setPlaylist starts the playlist's current track without waiting for PLAY. */
    private boolean autoStart;

    /** PLAYER_TYPE of the last intent, sent back with each state change. */
    private int playerType;

    private LocalBroadcastManager broadcastManager;

    /**
     * A PLAY for a playlist this service does not hold waits here (the playlist id and the track)
     * until onPlaylistLoaded hands that playlist over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    /** The download cache, once bound: downloaded copies and saved positions. */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The position is saved while the cache is still bound.
        releasePlayer(true);
        unbindService(cacheConnection);
        cacheService = null;
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // START only keeps the service running. Any other request replaces a PLAY that still
        // waits for its playlist, so that PLAY cannot start later over what was asked since.
        if (!ACTION_START.equals(action)) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY with a track index plays that track (resuming it when it is the paused one); without
     * one it resumes a paused track or starts the current one. A PLAY naming a playlist that this
     * service does not hold asks for that playlist to be loaded and waits for it.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            sendLoadIntent();
        } else if (index >= 0) {
            if (isPaused() && playlist != null && AudioItem.areSame(playlist.getItem(index), loadedItem)) {
                playlist.setCurrentIndex(index);
                resume();
            } else {
                play(index);
            }
        } else if (isPaused()) {
            resume();
        } else if (isStopped()) {
            startTrack(-1);
        }
    }

    /** Plays the given track of the held playlist, or its current one (the first if none) for -1. */
    private void startTrack(int index) {
        if (playlist != null) {
            play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    /** Sends the waiting PLAY's load intent to the playlist manager. */
    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent cannot be sent again; the PLAY waits for a load from elsewhere.
                pendingLoadIntent = null;
            }
        }
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist. When a
     * PLAY waits for that playlist, the service takes it and plays the track the PLAY asked for.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null) {
                    service.takeLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread once it has expanded a playlist. A PLAY
     * waiting for that playlist's id takes the expanded list, as from onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
            playlist = loaded;
            playlist.startupType = startupType;
            startTrack(pendingTrackIndex);
        }
    }

    /**
     * Loads the track at index of the held playlist into a new player and prepares it; playback
     * starts in onPrepared. The track that was loaded before is left (its position saved).
     */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        releasePlayer(true);
        playlist.setCurrentIndex(index);
        loadedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = setSource(player, item);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    /**
     * Gives the player the track's data: an asset from the playlist's folder, a remote file from
     * its downloaded copy when the cache holds one, anything else from its URL.
     *
     * @return true when the track is streamed from its URL
     */
    private boolean setSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(
                    (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return false;
        }
        String copy = (item.type == AudioItem.Type.REMOTE_FILE) ? downloadedCopy(item.uri) : null;
        if (copy != null) {
            mp.setDataSource(copy);
            return false;
        }
        mp.setDataSource(item.uri);
        return true;
    }

    /** Path of the downloaded copy of a remote file, or null when the cache holds none. */
    private String downloadedCopy(String uri) {
        if (cacheService != null && cacheService.getItem(uri).downloaded) {
            String path = cacheService.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The track starts where playback last left it.
        int position = (cacheService != null) ? cacheService.getItem(loadedItem.uri).position : 0;
        if (position > 0 && position < mp.getDuration()) {
            mp.seekTo(position);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track starts from its beginning next time.
        savePosition(0);
        releasePlayer(false);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            setStopped();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** The loaded track could not be opened or played: stop, then report it with its title. */
    private void fail() {
        String title = loadedItem.title;
        releasePlayer(false);
        setStopped();
        // Sent after the stop, so the message is what the title shows last.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer(true);
        setStopped();
    }

    private void setStopped() {
        streaming = false;
        setState(State.Stopped);
        broadcastNowPlayingText();
    }

    /** Releases the player, first saving the loaded track's position when asked and known. */
    private void releasePlayer(boolean savePosition) {
        if (player != null) {
            if (savePosition && isPrepared()) {
                savePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    /** Saves the loaded track's position in the download cache (a live stream has none). */
    private void savePosition(int ms) {
        if (cacheService != null && !loadedItem.type.isLiveStream()) {
            cacheService.savePosition(loadedItem.uri, ms);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play. With auto start on, a stopped service starts the
     * playlist's current track at once; otherwise it waits for PLAY.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.startupType = startupType;
            if (autoStart && isStopped()) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the player holds a prepared track (playing or paused). */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Title of the loaded track, or the no-track text when none is loaded. */
    public String getNowPlayingText() {
        return isStopped() ? getString(R.string.no_track) : loadedItem.title;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
