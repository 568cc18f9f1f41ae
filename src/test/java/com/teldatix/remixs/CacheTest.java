/*
 * Exercises the download cache end to end through Host, which delivers started intents, runs
 * IntentService work and drains the main looper on settle, against the stub media server on port
 * 8765. It covers the row menu on the Audio315391 screen, cancelling a queued FileDownloader job,
 * the AudioCacheService intent actions and their status broadcasts, refusals without network or
 * for an HTML answer, and a completion broadcast aimed at a different cache file.
 */
package com.teldatix.remixs;

import static com.teldatix.remixs.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Job 8, the download cache, through the real screen and services, and the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Served by the stub server from stubs/media/remote-track.mp3, whose bytes the first test
     * compares with the downloaded file.
     */
    private static final String URI = "http://localhost:8765/media/remote-track.mp3";
    /**
     * Key prefixes the services read: actions are built as CACHE + "action." + name, and extras as
     * X + name.
     */
    private static final String X = "com.teldatix.remixs.extra.";
    private static final String CACHE = "com.teldatix.remixs.AudioCache.";

    private Host host;
    private AudioCacheService cache;
    private Audio315391 screen;

    @Before
    public void setUp() throws Exception {
        // Static state the app keeps across tests: the broadcast singleton and the cache registry.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this reset, caches registered by an earlier test (x.dat, audio_cache.dat) would
        // leak into the next one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Starts the server only on the first call in the run; later calls reuse it.
        Host.server();
        host = new Host();
        // Host keeps one instance per service class, so this is the same instance that delivered
        // intents reach, and its state reflects their work.
        cache = host.service(AudioCacheService.class);
    }

    private void startScreen() {
        // setup runs the activity up to resumed, and settle then delivers the services the screen
        // started.
        screen = Robolectric.buildActivity(Audio315391.class).setup().get();
        host.settle();
    }

    /** Long-presses the remote track's row; picks entry when given. Returns the entries offered. */
    private List<String> menu(String entry) {
        // When entry is null it is never among those offered, so the menu is only read and
        // dismissed.
        return host.contextMenu(screen, 2, entry);
    }

    private Intent cacheIntent(String action, String extra, String value) {
        // An explicit intent with no data, aimed at AudioCacheService, carrying one string extra.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + extra, value);
    }

    @Test
    public void downloadsRewindsDeletesAndPlaysFromTheRowMenu() throws Exception {
        startScreen();
        // The click only queues work; the download runs at the next settle.
        List<String> offered = menu("Download");
        assertTrue(offered.contains("Download and play"));
        assertFalse(offered.contains("Delete download"));
        host.settle();
        File file = new File(cache.getFilePath(URI));
        // A byte-for-byte match with the stub's source proves the whole file was copied.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote-track.mp3")), Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(URI).downloaded);
        assertEquals(DOWNLOADED, cache.getItem(URI).status);
        offered = menu(null);
        assertTrue(offered.contains("Delete download"));
        assertFalse(offered.contains("Download") || offered.contains("Download and play"));

        // The position is set directly, so that Rewind visibly resets it to 0.
        cache.savePosition(URI, 5000);
        menu("Rewind");
        assertEquals(0, cache.getItem(URI).position);

        menu("Delete download");
        host.settle();
        assertFalse(file.exists());

        // The file was just deleted, so this downloads it again and then starts playback.
        menu("Download and play");
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Not streaming shows the player reads the downloaded file rather than the URL.
        assertFalse(player.isStreaming());
        assertEquals("Remote track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The cache was saved to audio_cache.dat; a new service (after this one ends) loads it.
        cache.onDestroy();
        host.settle();
        // Registering null drops the in-memory map, so the new service's load must read the saved
        // file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Built outside Host, so this is a second instance separate from cache.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.setCurrentFile("audio_cache.dat", false);
        host.settle();
        assertTrue(loaded.getItem(URI).downloaded);
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() throws Exception {
        startScreen();
        FileDownloader downloader = host.service(FileDownloader.class);
        menu("Download");
        List<String> offered = menu("Cancel download");
        assertTrue(offered.contains("Cancel download"));
        assertFalse(offered.contains("Download"));
        // Both requests reach the downloader before it works, so the download is still queued.
        Looper looper = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(looper).pause();
        // Each call pulls the next recorded start intent, the download and then the cancel from
        // the two menu clicks, and hands it to onStartCommand with start ids 1 and 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        host.settle();
        // A cancelled download leaves no file and ends the foreground state.
        assertEquals(CANCELLED, cache.getItem(URI).status);
        assertFalse(new File(cache.getFilePath(URI)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void serviceIntentsDownloadSaveLoadAndDeleteFromAnyCaller() throws Exception {
        List<String> flow = new ArrayList<>();
        // The receiver matches only if the filter has CATEGORY_DEFAULT as well, since the
        // broadcasts carry it.
        IntentFilter filter = new IntentFilter(CACHE + "broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flow.add(intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", URI));
        host.settle();
        // The statuses must arrive in exactly this order for one download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), flow);
        File file = new File(cache.getFilePath(URI));
        assertTrue(file.exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Writes the current cache to x.dat; clearing the registration and loading then rebuilds
        // the entry from that file alone.
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "x.dat"));
        host.settle();
        AudioCacheService.registerCache("x.dat", null);
        host.app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "x.dat"));
        host.settle();
        CacheItem loaded = AudioCacheService.getRegisteredCache("x.dat").getItem(URI);
        assertTrue(loaded.downloaded);
        assertEquals(DOWNLOADED, loaded.status);

        // Delete removes the file and also clears the entry's downloaded flag.
        host.app.startService(cacheIntent("DELETE", "FROM_URI", URI));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(URI).downloaded);
    }

    @Test
    public void refusesDownloadsWithoutNetworkAndHtmlAnswers() {
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored for the second half.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the download is refused at once and no foreground notification is
        // posted.
        assertFalse(cache.downloadFile(URI));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        String page = "http://localhost:8765/7.html";
        // The page is accepted for download because the network is up; the HTML answer is rejected
        // during the download, leaving status ERROR and neither the final nor the temporary file.
        assertTrue(cache.downloadFile(page));
        host.settle();
        assertEquals(ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists() || new File(cache.getTempPath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        // Stands in for FileDownloader's completion broadcast for other.dat. The entry's file name
        // comes out as "other.mp3", the last part of TO_PATH.
        Intent done = new Intent("com.teldatix.remixs.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", URI)
                .putExtra(X + "TO_PATH", "/cache/other.mp3").putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        host.settle();
        CacheItem item = AudioCacheLoader.read(host.app, "other.dat").getItem(URI);
        assertTrue(item.downloaded);
        assertEquals("other.mp3", item.fileName);
        assertEquals(DOWNLOADED, item.status);
        // The completion belongs to other.dat, so the current cache gains no entry.
        assertFalse(cache.hasEntry(URI));
    }
}
