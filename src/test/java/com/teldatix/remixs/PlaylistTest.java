/*
 * Checks the track list model and Audio315391_PlaylistManager without the screen: cursor moves
 * under repeat and shuffle, expansion of m3u and pls links fetched from a local HTTP server,
 * saving and loading the JSON file, and the manager's load and expand broadcasts. list builds a
 * playlist through PlaylistExpander from bare URIs, walk turns a string of moves into a compact
 * trace of indices, and manage runs one intent through the IntentService and collects the local
 * broadcasts it sends.
 */
package com.teldatix.remixs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Rules the track list rests on: cursor moves, link expansion, the saved file, the manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Actions and broadcasts use this prefix, while extras use the different EXTRA prefix.
     */
    private static final String MANAGER = "com.teldatix.remixs.Audio315391.PlaylistManager.";
    private static final String EXTRA = "com.teldatix.remixs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist list(String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
        // Each URI also serves as its title and description, and every track is typed remote.
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        expander.setTracks(uris, uris, uris, types);
        return expander.build();
    }

    /** Moves the cursor: a = next(AUTOMATIC), m = next(MANUAL), p = previous(); "!" marks a refused move. */
    private static String walk(Playlist playlist, String moves) {
        StringBuilder trace = new StringBuilder();
        for (char move : moves.toCharArray()) {
            boolean moved = move == 'a' ? playlist.next(Playlist.AdvanceMode.AUTOMATIC)
                    : move == 'm' ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            // Each move appends the index after it, with "!" in front when the move returned
            // false.
            trace.append(moved ? "" : "!").append(playlist.getCurrentIndex());
        }
        return trace.toString();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist playlist = list("a", "b", "c");
        // OFF from 0: a to 1, a to 2, a refused at the end and staying on 2, m wraps to 0 anyway,
        // p wraps back to 2.
        assertEquals("12!202", walk(playlist, "aaamp"));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps automatic moves on track 2, while a manual move still goes on, wrapping
        // to 0.
        assertEquals("220", walk(playlist, "aam"));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("120", walk(playlist, "aaa"));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        // From index 0 in order [2,0,1]: a to 1; a refused because 1 is last; p to 0; p to 2; p
        // from the first slot wraps to 1; m from the last slot wraps to 2.
        assertEquals("1!10212", walk(playlist, "aapppm"));
        // An empty list refuses the move and reports index -1.
        assertEquals("!-1", walk(list(), "a"));

        // Same URIs in the same order are needed; order, length and null each make a difference.
        assertTrue(list("a", "b").hasSameTracks(list("a", "b")));
        assertFalse(list("a", "b").hasSameTracks(list("b", "a")));
        assertFalse(list("a", "b").hasSameTracks(list("a")));
        assertFalse(list("a").hasSameTracks(null));
    }

    @Test
    public void builderPutsTheEntriesOfEachLinkInItsPlace() throws Exception {
        // Port 0 makes the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        // The m3u gives one relative entry; the pls lists File2 before File1 and uses one absolute
        // URL.
        Map<String, String> files = Map.of("/a.m3u", "#EXTM3U\n#EXTINF:2,One\none.mp3\n",
                "/b.pls", "[playlist]\nFile2=" + base + "two.mp3\nTitle2=Two\nFile1=three.mp3\nTitle1=Three\n");
        server.createContext("/", exchange -> {
            byte[] body = files.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes();
            // Unknown paths get 404 and -1, meaning no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String[] uris = {"morning.mp3", base + "a.m3u", base + "b.pls", base + "gone.m3u"};
            Playlist playlist = new Playlist.Builder("id", "name").addTracks(uris,
                    new String[] {"Morning", "A", "B", "Gone"}, new String[4],
                    new String[] {"asset", "playlist", "playlist", "playlist"}).build();
            StringBuilder items = new StringBuilder();
            for (AudioItem item : playlist.items) {
                // The base is replaced by "/" so the expected text does not depend on the port.
                items.append(item.uri.replace(base, "/")).append(' ').append(item.title).append(' ').append(item.type).append('|');
            }
            // Each link is replaced in place by its entries, with titles taken from EXTINF and
            // Title lines; pls entries follow their numbers rather than file order, relative ones
            // resolve against the server, and the unreachable gone.m3u stays as a PLAYLIST item.
            assertEquals("morning.mp3 Morning ASSET|/one.mp3 One REMOTE_FILE|/three.mp3 Three REMOTE_FILE|"
                    + "/two.mp3 Two REMOTE_FILE|/gone.m3u Gone PLAYLIST|", items.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileHandlerSavesAndLoads() throws Exception {
        Playlist playlist = list("a", "b");
        // The current index is saved too and comes back on load.
        playlist.setCurrentIndex(1);
        new Playlist.FileHandler(playlist).save(app, "list.json");
        Playlist.FileHandler loader = new Playlist.FileHandler();
        loader.load(app, "list.json");
        Playlist loaded = new Playlist(loader, app);
        assertEquals(playlist.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        // Loading a file that was never saved throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.FileHandler().load(app, "none.json"));
    }

    /** Runs intent through the manager as the host does: its broadcasts and their status. */
    private String manage(Intent intent) {
        StringBuilder got = new StringBuilder();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Records the broadcast name without its prefix, then its STATUS extra, which
                // prints as null when absent.
                got.append(broadcast.getAction().replace(MANAGER + "broadcast.", ""))
                        .append(' ').append(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it holds every category of the broadcast, so DEFAULT is
        // included to let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // handleIntent runs the work on this thread; idling the main looper then delivers the
        // local broadcasts it queued.
        Robolectric.buildIntentService(Audio315391_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps a later manage call from recording into this builder.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return got.toString();
    }

    @Test
    public void managerChecksTheAgeAndReportsErrors() throws Exception {
        new Playlist.FileHandler(list("a")).save(app, "list.json");
        Intent load = new Intent(MANAGER + "action.LOAD", null, app, Audio315391_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "list.json");
        // A plain load broadcasts PLAYLIST_LOADED with no status.
        assertEquals("PLAYLIST_LOADED null", manage(load));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age set next.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", manage(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // The stale status is also stored, where readStatus reads it.
        assertEquals(PlaylistStatus.STALE, Audio315391_PlaylistManager.readStatus(app));
        Audio315391_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, the intent from createLoadIntent loads the file and the status
        // becomes FRESH.
        assertEquals("PLAYLIST_LOADED null", manage(Audio315391_PlaylistManager.createLoadIntent(app, "list.json")));
        assertEquals(PlaylistStatus.FRESH, Audio315391_PlaylistManager.readStatus(app));
        assertEquals("a", Audio315391_PlaylistManager.getCurrentPlaylist().getTrackUri(0));

        // The reused intent now has an empty file name, which reports ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", manage(load.putExtra(EXTRA + "FILENAME", "")));
        Audio315391_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND with no current playlist and no resource arrays reports ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", manage(new Intent(MANAGER + "action.EXPAND", null, app,
                Audio315391_PlaylistManager.class)));
    }
}
