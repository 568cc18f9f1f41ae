/*
 * Checks the track info dialog opened from a row's context menu and the parsing and loading pieces
 * behind it. Each test starts the media server, a Host and a settled Audio315391 screen;
 * trackInfo() picks the "Track info" entry through host.contextMenu, and shown() settles and
 * flattens the visible texts under the dialog's scroll view into one '|'-separated string.
 * StreamInfo.parse and FileTrackLoader are also called directly, and the last test holds
 * background work back to check that cancelling the progress dialog leaves no pending task.
 */
package com.teldatix.remixs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.*;
import java.util.*;

/** Job 5: Track info from a row's context menu, and the rules its loaders follow. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private Audio315391 screen;

    @Before
    public void setUp() throws Exception {
        Host.server();
        host = new Host();
        screen = Robolectric.buildActivity(Audio315391.class).setup().get();
        host.settle();
    }

    private void trackInfo(int row) {
        host.contextMenu(screen, row, "Track info");
    }

    /** The texts the track info dialog shows, each followed by '|'. */
    private String shown() {
        // Settles first so the lookup behind the progress dialog has finished and the latest
        // dialog is the one with the results.
        host.settle();
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    private static String text(View view) {
        // Visibility is checked on each TextView alone, not inherited from its parents; every
        // visible TextView adds its text and a '|'.
        String text = view.getVisibility() == View.VISIBLE && view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    @Test
    public void assetTrackShowsItsTagsAfterTheProgressDialog() {
        trackInfo(0);
        // Before any settle, the latest dialog is the progress dialog shown while the tags are
        // read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Morning|Artist|Remix Ensemble|Album|Daybreak|Year|2019|"
                + "Description|A short tone bundled with the app.|", shown());
    }

    @Test
    public void liveStreamShowsTheServersFiguresOrOnlyItsTitleWhenDown() throws Exception {
        // A fresh server, so that the one listener below is all it counts.
        Host.stopServer();
        Host.server();
        try {
            // Opens one listener on the stream and reads a first chunk, so the server has counted
            // it before the status is fetched.
            HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
            listener.getInputStream().read(new byte[64]);
            trackInfo(3);
            // With one listener, current, unique and peak are all 1, followed by the server's
            // maximum and bitrate.
            assertEquals("Live radio\n\nstream|Stream|Online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Maximum listeners: 32\nBitrate: 128 kbps|Description|A live stream from the media server.|", shown());
            listener.disconnect();
        } finally {
            Host.stopServer();
        }
        // Once the server is stopped, only the title and the description remain.
        trackInfo(3);
        assertEquals("Live radio|Description|A live stream from the media server.|", shown());
    }

    @Test
    public void statusPageParsing() {
        // Seven comma-separated fields: current listeners, status, peak, maximum, unique
        // listeners, bitrate, then the song title, which keeps its own commas.
        StreamInfo info = StreamInfo.parse("<html><body>3,1,5,32,4,128,Artist, Song, Remix</body></html>");
        assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128, "Artist, Song, Remix"), Arrays.asList(info.currentListeners,
                info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
        // A body without the fields, or one with a non-numeric bitrate such as "high", parses to
        // null.
        assertNull(StreamInfo.parse("<html><body>Not found</body></html>"));
        assertNull(StreamInfo.parse("<html><body>3,1,5,32,4,high,Song</body></html>"));
    }

    @Test
    public void missingTagsAreEmptyAndAnUnreadableFileGivesNull() {
        // The first path has only a title; reading the second makes the retriever throw.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/untagged.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Untagged");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
        List<LocalTrackInfo> results = new ArrayList<>();
        new FileTrackLoader(results::add).execute("/sdcard/untagged.mp3");
        new FileTrackLoader(results::add).execute("/sdcard/broken.mp3");
        // Idling the main looper delivers both results: missing album, artist and year come back
        // as empty strings, the failing file as null.
        shadowOf(Looper.getMainLooper()).idle();
        LocalTrackInfo info = results.get(0);
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(info.getAlbum(), info.getArtist(), info.getYear()));
        assertNull(results.get(1));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        // Background work is queued in held instead of run, so the progress dialog can be
        // cancelled before the lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        // Runs the held work after the cancel; no new dialog may appear, the latest one stays the
        // closed progress dialog, and the screen's pendingTask must be cleared.
        held.forEach(Runnable::run);
        host.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(screen.pendingTask);
    }
}
