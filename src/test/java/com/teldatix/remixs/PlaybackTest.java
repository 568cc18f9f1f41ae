/*
 * Drives playback through the real screen and through intents sent to AudioService, on a
 * Robolectric host whose clock moves only when a check calls advance or settle. setUp resets the
 * cache registry and takes the service from Host, so no saved position carries from one check to
 * the next. The screen helpers find a row, button or toolbar entry, act on it, then settle, so
 * each assertion sees the state after the service and the screen have caught up. slowDecoder gives
 * each prepare a one-second delay, which is what tells a resume from a restart.
 */
package com.teldatix.remixs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Jobs 3 (play) and 7 (share) through the screen, and the rules of AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Third track of every list built here and the only one typed remote; it is made to fail, to
     * stream, to be cached and to be shared.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote-track.mp3";
    private Host host;
    private AudioService service;
    private Audio315391 screen;

    @Before
    public void setUp() throws IOException {
        Host.server();
        // Saved positions live in the static cache registry; each test starts without them.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host();
        // Service-level checks read state from this instance after each intent sent through
        // host.app.
        service = host.service(AudioService.class);
    }

    @Test
    public void screenPlaysPausesResumesSkipsSeeksAdvancesStopsAndShowsErrors() {
        // With the one-second prepare, the first 3.5 s below give about 2.5 s of actual playback.
        slowDecoder();
        open();
        tap(0);
        host.advance(Duration.ofMillis(3500));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // shown() packs title, elapsed and total; 3500 ms less the 1000 ms prepare leaves 2500 ms,
        // which displays as 0:02, and progress is at least 2000.
        assertEquals("Morning 0:02/0:30", shown());
        assertTrue(shows(R.id.pause) && !shows(R.id.play) && bar.getProgress() >= 2000);
        click(R.id.pause);
        // The position at pause; after the resume it must match within 100 ms.
        int left = service.getCurrentPosition();
        host.advance(Duration.ofMillis(600));
        // While paused, the elapsed-time view is hidden even after 600 ms have passed.
        assertTrue(shows(R.id.play) && !shows(R.id.time_current));
        click(R.id.play);
        // A resume plays at once, where a restart would prepare the track again.
        assertTrue(shows(R.id.pause) && service.isPlaying());
        // The position did not reset, so the service resumed rather than restarting from 0.
        assertEquals(left, service.getCurrentPosition(), 100);
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        // The title is read only after one second, the length of the slow prepare.
        host.advance(Duration.ofSeconds(1));
        assertEquals("Morning", text(R.id.track_title));
        // Calls the seek bar's listener as a user drag (fromUser true) to 29.5 s, half a second
        // before the 0:30 end shown above.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 29_500, true);
        host.settle();
        assertEquals(29_500, service.getCurrentPosition());
        // One more second runs past the end, so the list advances to Evening by itself.
        host.advance(Duration.ofSeconds(1));
        assertEquals("Evening", text(R.id.track_title));
        menu(R.id.stop);
        // After stop the title is blank, so the text begins with a space, and elapsed is 0:00.
        assertTrue(shown().startsWith(" 0:00/"));
        assertTrue(shows(R.id.play) && bar.getProgress() == 0);
        // ShadowMediaPlayer throws IOException when this source is set, so tapping the remote row
        // takes the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        tap(2);
        assertEquals("Unable to play Remote track", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void shareSaysWhatPlaysElseTheCurrentTrackElseTheScreenTitle() {
        // Nothing plays and nothing is chosen yet, so the text falls back to the screen title.
        screen = Robolectric.buildActivity(Audio315391.class).setup().get();
        menu(R.id.share);
        assertEquals("Listening to Remixes", shared());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter's first item is edited in place; its artist and year then appear in
        // parentheses.
        AudioItem first = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        first.artist = "Ann";
        first.year = "2001";
        menu(R.id.share);
        assertEquals("Listening to Morning (Ann, 2001)", shared());
        // Once the track plays, the text is the now-playing title without the item's artist and
        // year.
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Morning", shared());
        tap(2);
        menu(R.id.share);
        // For the remote track the share text also carries its URI.
        assertEquals("Listening to Remote track " + REMOTE, shared());
        // Share from a row's context menu names that row, even while row 2 is the current track.
        host.contextMenu(screen, 1, "Share");
        host.settle();
        assertEquals("Listening to Evening", shared());
    }

    @Test
    public void atTheListsEndTheRepeatModeDecides() {
        // Each mode starts the last track (index 2) again and lets 31 s pass, long enough for it
        // to end.
        service.setPlaylist(list("p"));
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send("PLAY", 2);
            host.advance(Duration.ofSeconds(31));
            // OFF stops at the end; ONE_TRACK repeats the remote track and ALL_TRACKS wraps to
            // index 0, so both keep playing.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? AudioService.State.Stopped
                    : AudioService.State.Playing, service.getState());
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? "morning.mp3" : REMOTE,
                    service.getCurrentItem().uri);
        }
    }

    @Test
    public void playResumesAPausedTrackAndRestartsAStoppedOneWhereItWasLeft() {
        service.setPlaylist(list("p"));
        slowDecoder();
        // Starts Evening; a negative index below sends no TRACK_INDEX, so the service acts on its
        // current track.
        send("PLAY", 1);
        host.advance(Duration.ofSeconds(6));
        send("PAUSE", -1);
        int left = service.getCurrentPosition();
        send("PLAY", -1);
        assertTrue(service.isPlaying());
        assertEquals(left, service.getCurrentPosition(), 100);
        send("STOP", -1);
        send("PLAY", -1);
        // After STOP, PLAY prepares the track again, which the slow decoder keeps visible for a
        // second.
        assertEquals(AudioService.State.Preparing, service.getState());
        host.advance(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getNowPlayingText());
        // The stopped track restarts at the position it was left at, within 100 ms.
        assertEquals(left, service.getCurrentPosition(), 100);
    }

    @Test
    public void aRemoteFilePlaysItsDownloadedCopyElseStreams() throws IOException {
        service.setPlaylist(list("p"));
        send("PLAY", 2);
        // No local copy yet, so the remote track is streamed.
        assertTrue(service.isPlaying() && service.isStreaming());
        AudioCacheMap cache = host.service(AudioCacheService.class).cache;
        cache.setFileName(REMOTE, "copy.mp3");
        cache.setPinned(REMOTE, true);
        // getFilePath gives where the copy must be; a pinned entry plus an empty file there is
        // enough for the next PLAY to use the file.
        File copy = new File(cache.getFilePath(REMOTE));
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        send("PLAY", 2);
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndThenPlays() throws IOException {
        service.setPlaylist(list("p"));
        new Playlist.FileHandler(list("q")).save(host.app, "q.json");
        Intent load = Audio315391_PlaylistManager.createLoadIntent(host.app, "q.json");
        // PLAY for playlist q carries a PendingIntent that starts the manager's load of q.json;
        // the service plays index 1 of q once it is loaded.
        host.app.startService(intent("PLAY", 1).putExtra("com.teldatix.remixs.extra.PLAYLIST_ID", "q")
                .putExtra("com.teldatix.remixs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertEquals("q", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getNowPlayingText());

        // No saved file: the PLAY waits until an expand (here without a save) hands the list over.
        load = Audio315391_PlaylistManager.createLoadIntent(host.app, "absent.json");
        // Index 4 of playlist r, whose load intent names a file that was never saved.
        host.app.startService(intent("PLAY", 4).putExtra("com.teldatix.remixs.extra.PLAYLIST_ID", "r")
                .putExtra("com.teldatix.remixs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        // The load fails, so the service keeps q.
        assertEquals("q", service.getPlaylist().id);
        Audio315391_PlaylistManager.setCurrentPlaylist(list("r"));
        String extra = "com.teldatix.remixs.PlaylistManager.extra.";
        // The expand builds the list from the four resource arrays, after which the waiting PLAY
        // takes r and starts index 4 of it.
        host.app.startService(new Intent("com.teldatix.remixs.Audio315391.PlaylistManager.action.EXPAND", null,
                host.app, Audio315391_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Audio315391_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio315391_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio315391_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio315391_track_types));
        host.settle();
        assertEquals("r", service.getPlaylist().id);
        assertEquals("Remix one", service.getNowPlayingText());
    }

    /** The host's decoder taking a second to prepare: a restart shows, where a resume plays at once. */
    private static void slowDecoder() {
        // MediaInfo(duration, preparationDelay): every source reports Host.TRACK_MS and needs 1000
        // ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 1000));
    }

    private Playlist list(String id) {
        // Two asset tracks and the remote one, with empty descriptions; the id is used as both id
        // and name.
        return new Playlist.Builder(id, id).addTracks(new String[] {"morning.mp3", "evening.mp3", REMOTE},
                new String[] {"Morning", "Evening", "Remote"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "remote"}).build();
    }

    private Intent intent(String action, int index) {
        Intent intent = new Intent("com.teldatix.remixs.audio.action." + action, null, host.app, AudioService.class);
        // A negative index leaves the TRACK_INDEX extra out.
        return index < 0 ? intent : intent.putExtra("com.teldatix.remixs.extra.TRACK_INDEX", index);
    }

    private void send(String action, int index) {
        host.app.startService(intent(action, index));
        // Settling lets the service handle the intent before any state is read.
        host.settle();
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio315391.class).setup().get();
        host.settle();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView lays out only visible rows, and findViewByPosition returns null for a row
        // off screen, so the row is scrolled in and settled first.
        list.scrollToPosition(position);
        host.settle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private String shared() {
        // Each call consumes one started activity, so every share needs its own call, and that
        // activity must be ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shown() {
        // Gives text such as "Morning 0:02/0:30".
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total);
    }
}
