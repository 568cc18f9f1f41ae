/*
 * Runs a background service that owns the current audio cache map, starts downloads and cache load
 * or save jobs in helper services, and turns their local broadcasts into AudioCache.broadcast
 * events for the rest of the app. Work goes out through startService or startForegroundService,
 * and results come back through four receivers registered in onCreate. Those receivers update
 * shared state: the current map, currentFile, loadingFile, savingFile, queuedFile, the
 * pendingDownloads set and the activeDownloads counter. download() must enter the foreground and
 * bump the counter, and a matching DOWNLOADED, CANCELLED or ERROR event must bring it back down.
 * When the counter reaches zero, the service saves any unsaved change and leaves the foreground. A
 * static registry maps cache file paths to maps so a loaded or saved file can be found by path.
 */
package com.teldatix.remixs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach it by binding, which returns a ServiceBinder around this instance, or by start
 * intents whose action picks the work in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Assigned in onCreate before any receiver is registered. Every receiver registration and
     * every outgoing broadcast in this class goes through it, so events stay inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE set, the loaded file is a side
     * cache that gets folded into the current map and then discarded. Without it, the event only
     * matters when it names currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.teldatix.remixs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.teldatix.remixs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean handled = false;
                        // Only a file other than the current one that already has a registry entry
                        // is merged. For any other file, handled stays false and nothing is
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap tempCache = getRegisteredCache(filename);
                            if (tempCache != null) {
                                if (tempCache != null) {
                                    // The merged-in map takes over as the live cache, so its
                                    // delete and status events must report through this service's
                                    // callbacks.
                                    tempCache.deleteListener = mapCallback;
                                    tempCache.statusListener = itemCallback;
                                    if (tempCache != cache) {
                                        if (cache != null) {
                                            // The merge has to run before cache is reassigned on
                                            // the next line; otherwise the previous map's entries
                                            // would no longer be reachable.
                                            tempCache.mergeFrom(cache);
                                        }
                                    }
                                    cache = tempCache;
                                    // The registry entry for the current file now points at the
                                    // merged map, so setCurrentFile and startSaver find it under
                                    // that path.
                                    registerCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The side file is deleted on a FileDeleteTask,
                                // and its result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the side file as not found and dropping its registry
                                // entry keeps it from being merged a second time.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // setCurrentFile with isCurrent true merges the live map into the
                            // registered map for this path when they are different objects, then
                            // makes that map the live one.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFile lets loadCache accept this path again, because
                            // loadCache refuses a path equal to loadingFile.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.teldatix.remixs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                // Only a cancel for the load in flight is reported. A stale cancel for another
                // file is ignored and leaves loadingFile unchanged.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.teldatix.remixs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.teldatix.remixs.extra.MERGE_AND_DELETE", false);
                // A missing side file is only recorded in preferences. No error is broadcast,
                // since no caller is waiting on that load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.teldatix.remixs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.teldatix.remixs.extra.MERGE_AND_DELETE", false);
                // Errors while loading a side file are dropped; only the tracked load reports an
                // error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Relays FileDownloader events. AUDIO_CACHE_FILENAME is the cache file that was current when
     * the download started, so filenameMatch tells whether the event belongs to the map now in
     * use. Events for another file still count if the live map tracks their URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra("com.teldatix.remixs.extra.AUDIO_CACHE_FILENAME");
            boolean filenameMatch = audioFilename != null && audioFilename.equals(currentFile);

            if ("com.teldatix.remixs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (filenameMatch || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.teldatix.remixs.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The URI is marked pending even when this service did not start the download,
                    // so its later DOWNLOADED event is treated as a completion.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.teldatix.remixs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameMatch || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldatix.remixs.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the live map.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.teldatix.remixs.extra.AUTOPLAY", false)) {
                            // The caller's PendingIntent is fired only when AUTOPLAY was
                            // requested. A canceled PendingIntent is skipped without an error
                            // broadcast.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldatix.remixs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // completed must be read before removePending clears the URI. With the
                        // order reversed, a non-matching event would never end the foreground
                        // state.
                        boolean completed = filenameMatch || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (completed) {
                            finishDownload();
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!filenameMatch) {
                        String toPath = intent.getStringExtra("com.teldatix.remixs.extra.TO_PATH");
                        startUpdater(audioFilename, fromUri, toPath, intent);
                    }
                }
                // Each action ends in return, so the remaining checks are skipped once an action
                // has been handled.
                return;
            }
            if ("com.teldatix.remixs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (filenameMatch || cache.isTracked(fromUri))) {
                    // Missing extras default to 0. For example, a total of 4000000 and progress of
                    // 1000000 bytes draw a bar a quarter full; both values are cast to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra("com.teldatix.remixs.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.teldatix.remixs.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.teldatix.remixs.extra.TO_PATH");
                    String fileName = toPath != null ? getFileName(toPath) : "";
                    Notification notification = getNotificationBuilder().setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as the foreground notification, so progress replaces
                    // the text and bar of the notification already shown.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.teldatix.remixs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (filenameMatch || cache.isTracked(fromUri))) {
                    // Only a download this service is waiting on (matching file or pending URI)
                    // ends through finishDownload; otherwise only the status changes.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (filenameMatch || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.teldatix.remixs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (filenameMatch || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMsg = intent.getStringExtra("com.teldatix.remixs.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra of an ERROR broadcast. With no
                    // message, broadcastError sends an ERROR broadcast whose FILE is "".
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.teldatix.remixs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.teldatix.remixs.extra.FILE", errorMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (filenameMatch || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the download bookkeeping for AudioCacheUpdater results, keyed by the KEY extra that
     * startUpdater sets to the source URI. Each branch removes a pending key and decrements
     * activeDownloads the same way removePending and finishDownload do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if ("com.teldatix.remixs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String key = intent.getStringExtra("com.teldatix.remixs.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.teldatix.remixs.extra.PATH");
                        boolean autoplay = intent.getBooleanExtra("com.teldatix.remixs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldatix.remixs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; only a key that was pending
                        // also counts down activeDownloads.
                        boolean completed = isPending(key);
                        if (completed) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            // Clamped at zero as in finishDownload. Reaching zero saves unsaved
                            // changes and removes the foreground notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                } else if ("com.teldatix.remixs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.teldatix.remixs.extra.KEY");
                    if (key != null && key.length() > 0) {
                        // A cancel only does bookkeeping for a pending key; no broadcast is sent
                        // to listeners.
                        boolean completed = isPending(key);
                        if (completed) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else if ("com.teldatix.remixs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.teldatix.remixs.extra.KEY");
                    if (key != null && key.length() > 0) {
                        // An updater error is handled like a cancel: no broadcast, only release of
                        // the pending key and counter.
                        boolean completed = isPending(key);
                        if (completed) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reacts to saver results for the path in savingFile. After any outcome, the save slot is
         * free, so a load queued in queuedFile is started.
         */
        public class AudioCacheSaverReceiver extends BroadcastReceiver {
            public AudioCacheSaverReceiver() {
            }

            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if ("com.teldatix.remixs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(savingFile)) {
                            // lastSaveTime moves only on success, so after a cancel or error
                            // hasUnsavedChanges stays true and a later saveIfChanged tries again.
                            lastSaveTime = System.currentTimeMillis();
                            broadcastSaved(filename);
                            // savingFile is cleared before the queued load starts, so startSaver
                            // accepts the same path again later.
                            savingFile = "";
                            if (queuedFile == null || queuedFile.length() <= 0) {
                                return;
                            }
                            // loadCache clears queuedFile itself when it accepts the path. The
                            // next line also clears it when loadCache refused because that path
                            // was already loading.
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                } else if ("com.teldatix.remixs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                    if (filename != null && filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                } else if ("com.teldatix.remixs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                    if (filename != null && filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
        }

        /**
         * Static, so it is shared by every instance in the process and keeps its entries after
         * onDestroy. It is created lazily as a ConcurrentHashMap on the first registerCache call.
         */
        private static Map<String, AudioCacheMap> cacheRegistry;

        /**
         * Turns a map delete result into a DELETED broadcast, or into an ERROR broadcast whose
         * message is the formatted unable_to_delete_file string with the path.
         */
        private AudioCacheMap.MapDeleteListener mapCallback = new AudioCacheMap.MapDeleteListener() {
            @Override
            public final void onDelete(String key, String path, boolean completed) {
                if (completed) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        /**
         * The set is created on first use. Since it is a set, marking the same URI twice leaves
         * one entry, and one removePending clears it.
         */
        private void markPending(String key) {
            if (pendingDownloads == null) {
                pendingDownloads = new ArraySet<>();
            }
            pendingDownloads.add(key);
        }

        /**
         * One builder is kept and reused, so text and progress set by one call carry into later
         * build() calls; download() resets the content text to "" for that reason. The channel id
         * must match the channel created in onCreate on API 26 and later.
         */
        private NotificationCompat.Builder getNotificationBuilder() {
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
            }
            return notificationBuilder;
        }

        /**
         * Announces that FileDownloader reported a started transfer, with source URI and target
         * path.
         */
        private void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FROM_URI", fromUri);
            intent.putExtra("com.teldatix.remixs.extra.TO_PATH", toPath);
            this.broadcastManager.sendBroadcast(intent);
        }

        /**
         * Sent both for downloads handled here and for updater saves of downloads that belong to
         * another cache file.
         */
        final void broadcastDownloaded(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FROM_URI", fromUri);
            intent.putExtra("com.teldatix.remixs.extra.TO_PATH", toPath);
            broadcastManager
                    .sendBroadcast(intent);
        }

        /**
         * Sent instead of downloading when the entry exists and its file is on disk.
         */
        private void broadcastAlreadyInCache(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FROM_URI", fromUri);
            intent.putExtra("com.teldatix.remixs.extra.TO_PATH", toPath);
            broadcastManager
                    .sendBroadcast(intent);
        }

        /**
         * Sent only after a successful save of the path in savingFile.
         */
        private void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FILENAME", fileName);
            broadcastManager
                    .sendBroadcast(intent);
        }

        /**
         * Used both after a normal load of the current file and after a side cache has been
         * merged.
         */
        final void broadcastLoaded(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FILENAME", fileName);
            broadcastManager
                    .sendBroadcast(intent);
        }

        /**
         * Shared by loader and saver cancellations; listeners get only the file name, not which
         * job was cancelled.
         */
        final void broadcastCancelled(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FILENAME", fileName);
            broadcastManager
                    .sendBroadcast(intent);
        }

        /**
         * Reports a removed cached file; the FROM_URI extra carries the cache key.
         */
        final void broadcastDeleted(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FROM_URI", fromUri);
            intent.putExtra("com.teldatix.remixs.extra.TO_PATH", toPath);
            broadcastManager
                    .sendBroadcast(intent);
        }

        /**
         * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra, for failures
         * with no detail.
         */
        final void broadcastError() {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.FILE", "");
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Unlike broadcastError, this fills ERROR_MESSAGE and sets FILE to the cache key or path
         * involved.
         */
        final void broadcastErrorMessage(String file, String errorMessage) {
            Intent intent = new Intent();
            intent.setAction("com.teldatix.remixs.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldatix.remixs.extra.ERROR_MESSAGE", errorMessage);
            intent.putExtra("com.teldatix.remixs.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
        }

        private NotificationManager notificationManager;

        private NotificationCompat.Builder notificationBuilder;

        /**
         * Order matters: broadcastManager must be set before any receiver registers, and on API 26
         * and later the notification channel must exist before any notification uses it. Each
         * receiver is registered only while its field is null, so repeated setup does not register
         * it twice.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            this.broadcastManager = LocalBroadcastManager.getInstance(this);
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26){
                NotificationChannel channel = new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                // The channel is low importance, hidden on the lock screen, with no badge, lights
                // or vibration, since it only carries download progress.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                this.notificationManager.createNotificationChannel(channel);
            }
            // A missing or EMPTY map is replaced with a fresh one of the default size, so the
            // receivers always have a map to write to.
            if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
                this.cache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
            }
            // itemCallback is declared after cache, so the field initializer at the cache
            // declaration cannot attach it. It is attached here instead.
            this.cache.statusListener = itemCallback;
            if (this.downloaderReceiver == null) {
                IntentFilter fileDownloaderBroadcastFilter = new IntentFilter("com.teldatix.remixs.FileDownloader.broadcast.DOWNLOADED");
                fileDownloaderBroadcastFilter.addAction("com.teldatix.remixs.FileDownloader.broadcast.DOWNLOADING");
                fileDownloaderBroadcastFilter.addAction("com.teldatix.remixs.FileDownloader.broadcast.PROGRESS");
                fileDownloaderBroadcastFilter.addAction("com.teldatix.remixs.FileDownloader.broadcast.CANCELLED");
                fileDownloaderBroadcastFilter.addAction("com.teldatix.remixs.FileDownloader.broadcast.ERROR");
                fileDownloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.downloaderReceiver = new FileDownloaderReceiver();
                if (this.downloaderReceiver != null) {
                    this.broadcastManager.registerReceiver(this.downloaderReceiver, fileDownloaderBroadcastFilter);
                }
            }
            if (this.saverReceiver == null) {
                IntentFilter saverFilter = new IntentFilter("com.teldatix.remixs.AudioCacheSaver.broadcast.SAVED");
                saverFilter.addAction("com.teldatix.remixs.AudioCacheSaver.broadcast.CANCELLED");
                saverFilter.addAction("com.teldatix.remixs.AudioCacheSaver.broadcast.ERROR");
                saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.saverReceiver = new AudioCacheSaverReceiver();
                if (this.saverReceiver != null) {
                    this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                    // No save is in progress on a fresh start, so startSaver will not reject any
                    // path.
                    this.savingFile = "";
                }
            }
            if (this.loaderReceiver == null) {
                IntentFilter loaderFilter = new IntentFilter("com.teldatix.remixs.AudioCacheLoader.broadcast.LOADED");
                loaderFilter.addAction("com.teldatix.remixs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                loaderFilter.addAction("com.teldatix.remixs.AudioCacheLoader.broadcast.CANCELLED");
                loaderFilter.addAction("com.teldatix.remixs.AudioCacheLoader.broadcast.ERROR");
                loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.loaderReceiver = new AudioCacheLoaderReceiver();
                if (this.loaderReceiver != null) {
                    this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                    // No load is in progress, so loadCache accepts any non-empty path.
                    this.loadingFile = "";
                }
            }
            if (this.updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.teldatix.remixs.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.teldatix.remixs.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.teldatix.remixs.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.updaterReceiver = new AudioCacheUpdaterReceiver();
                if (this.updaterReceiver != null) {
                    this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
                }
            }
        }

        /**
         * START does nothing beyond starting the service, and SET_ITEM is accepted and ignored.
         * START_NOT_STICKY means the system does not restart the service with these intents after
         * killing it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            String action = intent.getAction();
            if (!action.equals("com.teldatix.remixs.AudioCache.action.START")) {
                if (action.equals("com.teldatix.remixs.AudioCache.action.SAVE_CACHE")) {
                    String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                    // An empty or missing FILENAME falls back to currentFile. If both are empty,
                    // startSaver gets an empty path and does nothing.
                    if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                        filename = this.currentFile;
                    }
                    // With ONLY_IF_CHANGED true, a save runs only if lastChangeTime is later than
                    // lastSaveTime; for example, a change at 1500 and a save at 1200 causes a
                    // save.
                    if (!intent.getBooleanExtra("com.teldatix.remixs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                        saveCache(filename);
                    }
                } else if (action.equals("com.teldatix.remixs.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.teldatix.remixs.extra.FILENAME");
                    // Same fallback as SAVE_CACHE; loadCache ignores an empty result.
                    if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                        filename = this.currentFile;
                    }
                    loadCache(filename);
                } else if (!action.equals("com.teldatix.remixs.AudioCache.action.SET_ITEM")) {
                    if (action.equals("com.teldatix.remixs.AudioCache.action.DOWNLOAD")) {
                        download(intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI"),
                                intent.getBooleanExtra("com.teldatix.remixs.extra.OVERWRITE", false),
                                intent.getBooleanExtra("com.teldatix.remixs.extra.AUTOPLAY", false),
                                intent.getParcelableExtra("com.teldatix.remixs.extra.AUTOPLAY_INTENT"));
                    } else if (action.equals("com.teldatix.remixs.AudioCache.action.DELETE")) {
                        deleteCachedFile(intent.getStringExtra("com.teldatix.remixs.extra.FROM_URI"));
                    }
                }
            }
            return START_NOT_STICKY;
        }

        /**
         * Incremented only in startForegroundNotification. It is decremented by finishDownload and
         * by the updater receiver, and it never goes below zero.
         */
        private int activeDownloads;

        /**
         * Null whenever it holds no keys, because removePending resets it to null. Readers go
         * through isPending, which handles that.
         */
        private Set<String> pendingDownloads;

        /**
         * Every call posts under the same notification id, so one notification stands for all
         * running downloads while the counter counts them.
         */
        private void startForegroundNotification(Notification notif) {
            this.activeDownloads++;
            startForeground(R.id.audio_download_notification, notif);
        }

        /**
         * Millisecond timestamps compared by hasUnsavedChanges. Both start at 0, so a fresh
         * service has nothing to save until a change is recorded.
         */
        private long lastChangeTime;

        private long lastSaveTime;

        /**
         * Holds the path being saved, or "" when no save is running; startSaver refuses a second
         * save of the same path.
         */
        private String savingFile;

        /**
         * When set, it gets each status change after the STATUS_CHANGE broadcast has been sent.
         */
        private CacheEventListener.ItemStatusListener listener;

        /**
         * The path whose load is in flight; loadCache refuses to start it again until a receiver
         * clears it.
         */
        private String loadingFile;
        String currentFile = "";

        /**
         * A path to load once the current save finishes; "" means none.
         */
        private String queuedFile = "";

        /**
         * mapCallback is declared earlier in the class, and field initializers run in text order,
         * so the callback is already set when this map is built.
         */
        AudioCacheMap cache = new AudioCacheMap(1024, mapCallback);

        /**
         * Every status change marks the cache as changed, so the next saveIfChanged persists it.
         * It also sends STATUS_CHANGE with the enum name and the source URI.
         */
        private CacheEventListener.ItemStatusListener itemCallback = new CacheEventListener.ItemStatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.teldatix.remixs.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.teldatix.remixs.extra.STATUS", status.name());
                intent.putExtra("com.teldatix.remixs.extra.FILE", fromUri);
                broadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        };

        /**
         * Saves under currentFile. startSaver skips an empty currentFile or a save of the same
         * path already running.
         */
        private void saveIfChanged() {
            if (hasUnsavedChanges()) {
                System.currentTimeMillis();
                startSaver(this.currentFile, this.cache);
            }
        }

        /**
         * Saves the live map under any path, not only currentFile, and registers it under that
         * path.
         */
        final void saveCache(String path) {
            startSaver(path, this.cache);
        }

        private void startSaver(String path, AudioCacheMap itemCache) {
            // A null or empty path, a null map, or a path already being saved is ignored without
            // any broadcast.
            if (path != null && path.length() > 0 && itemCache != null && !path.equals(savingFile)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the saver starts, so getRegisteredCache(path)
                // already returns it when the saver runs.
                registerCache(path, itemCache);
                saver.putExtra("com.teldatix.remixs.extra.FILENAME", path);
                this.savingFile = path;
                // startForegroundService is used because the saver runs as a foreground service on
                // newer Android versions.
                ContextCompat.startForegroundService(this, saver);
            }
        }

        final void loadCache(String path) {
            // An empty path, or the path already loading, is ignored, so repeated LOAD_CACHE
            // intents for one file start a single load.
            if (path != null && path.length() > 0 && !path.equals(loadingFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.teldatix.remixs.extra.FILENAME", path);
                loadingFile = path;
                startService(loader);
                if (path.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }

        /**
         * The same capacity the cache field initializer uses.
         */
        static int getDefaultCacheSize() {
            return 1024;
        }

        /**
         * Passing a null map removes the entry; an empty path changes nothing. For example,
         * registerCache("a", null) drops any map stored for "a".
         */
        public static void registerCache(String path, AudioCacheMap itemCache) {
            if (path != null && path.length() > 0) {
                if (cacheRegistry == null) {
                    cacheRegistry = new ConcurrentHashMap<>();
                }
                if (cacheRegistry != null) {
                    if (itemCache != null) {
                        cacheRegistry.put(path, itemCache);
                        return;
                    }
                    cacheRegistry.remove(path);
                }
            }
        }

        /**
         * Returns null for a null or empty path or before anything has been registered, so callers
         * null-check the result.
         */
        public static AudioCacheMap getRegisteredCache(String path) {
            if (path == null || path.length() <= 0 || cacheRegistry == null) {
                return null;
            }
            return cacheRegistry.get(path);
        }

        /**
         * With no registered map, a fresh empty map is registered under the path and loading
         * starts. With one registered, it takes the service callbacks and becomes live; when
         * isCurrent is true it first merges in the previous live map.
         */
        final void setCurrentFile(String path, boolean isCurrent) {
            AudioCacheMap found = getRegisteredCache(path);
            if (found == null) {
                this.cache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
                this.cache.statusListener = itemCallback;
                registerCache(path, this.cache);
                loadCache(path);
            } else {
                found.deleteListener = mapCallback;
                found.statusListener = itemCallback;
                if (isCurrent) {
                    if (cache != null && found != cache) {
                        found.mergeFrom(cache);
                    }
                }
                cache = found;
            }
            this.currentFile = path;
        }

        private boolean hasUnsavedChanges() {
            // True only when the last change is strictly later than the last successful save.
            return this.lastChangeTime > this.lastSaveTime;
        }

        final boolean isPending(String key) {
            return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
        }

        /**
         * Resets the set to null once empty, to keep the null-when-empty rule isPending depends
         * on.
         */
        private void removePending(String key) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
        }

        // Leaves the foreground state once no download is running
        private void finishDownload() {
            // A completion that was marked pending by a DOWNLOADING event, without download()
            // having incremented the counter, would take it from 0 to -1. The clamp puts it back
            // to 0, and the save and stopForeground run anyway.
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        /**
         * Cache file name, key and path must all be non-empty, or nothing starts. All extras of
         * the source event are copied first; the three puts after them override any same-named
         * copied values.
         */
        private void startUpdater(String cacheFilename, String key, String path, Intent source) {
            if (cacheFilename != null && !cacheFilename.isEmpty()) {
                if (key != null && !key.isEmpty()) {
                    if (path != null && !path.isEmpty()) {
                        Intent updater = new Intent("com.teldatix.remixs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (source != null) {
                            updater.putExtras(source.getExtras());
                        }
                        updater.putExtra("com.teldatix.remixs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updater.putExtra("com.teldatix.remixs.extra.KEY", key);
                        updater.putExtra("com.teldatix.remixs.extra.PATH", path);
                        ContextCompat.startForegroundService(this, updater);
                    }
                }
            }
        }

        /**
         * Takes the text after the last '/', and checks '\\' only when there is no '/'. For
         * example, "/music/a.mp3" gives "a.mp3", "C:\\x\\b.ogg" gives "b.ogg", and "plain" is
         * returned unchanged.
         */
        static String getFileName(String path) {
            if (path == null) {
                return "";
            }
            int separator = path.lastIndexOf('/');
            if (separator < 0) {
                separator = path.lastIndexOf('\\');
            }
            if (separator >= 0) {
                return path.substring(separator + 1);
            }
            return path;
        }

        /**
         * Downloads without forcing a fresh copy and without autoplay.
         */
        public final boolean downloadFile(String fromUri) {
            return download(fromUri, false, false, null);
        }

        /**
         * Returns true when the URI is already pending, already cached on disk, or a download was
         * started. Returns false for no map, an empty URI or no network.
         */
        public final boolean download(String fromUri, boolean redownload, boolean autoplay, PendingIntent autoplayIntent) {
            String firstCachedFilename;
            // Checked before the null checks; isPending tolerates a null key, so a duplicate
            // request returns early without touching the map.
            if (isPending(fromUri)) {
                return true;
            }
            if (cache == null || fromUri == null || fromUri.length() <= 0) {
                return false;
            }
            if (!redownload && cache.hasEntry(fromUri)) {
                firstCachedFilename = cache.getFilePath(fromUri);
                // An entry whose file is gone falls through and is downloaded again.
                if (new File(firstCachedFilename).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, firstCachedFilename);
                    return true;
                }
            }
            if (!NetworkChecker.isAvailable()) {
                return false;
            }
            // The entry is queued and given a fresh file name before the downloader starts, so
            // TO_PATH below is the new target path.
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            firstCachedFilename = cache.newFileName(fromUri);
            cache.setFileName(fromUri, firstCachedFilename);
            Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.teldatix.remixs.extra.FROM_URI", fromUri);
            downloader.putExtra("com.teldatix.remixs.extra.TO_PATH", cache.getFilePath(fromUri));
            downloader.putExtra("com.teldatix.remixs.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.teldatix.remixs.extra.AUTOPLAY", autoplay);
            // Records the cache file current at start. If currentFile changes before the download
            // ends, the receiver sees a mismatch and hands the result to startUpdater.
            downloader.putExtra("com.teldatix.remixs.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            downloader.putExtra("com.teldatix.remixs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloader.putExtra("com.teldatix.remixs.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloader.putExtra("com.teldatix.remixs.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Asks the downloader to refuse HTML responses.
            unacceptableMimeTypes.add("text/html");
            downloader.putStringArrayListExtra("com.teldatix.remixs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Only a download that starts enters the foreground and increments activeDownloads;
            // its DOWNLOADED, CANCELLED or ERROR event leaves it again.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // The foreground notification is started before the downloader, and the URI is marked
            // pending right after, so a repeat request returns early.
            startService(downloader);
            markPending(fromUri);
            return true;
        }

        public final boolean deleteCachedFile(String key) {
            // Returns false without network, for an empty key or for a key the map has no entry
            // for, even when the file is local.
            if (cache == null || key == null || key.length() <= 0 || !NetworkChecker.isAvailable() || !cache.hasEntry(key)) {
                return false;
            }
            final String filepath = cache.getFilePath(key);
            // An entry with an empty file path needs no deletion; the call still returns true.
            if (filepath == null || filepath.length() <= 0) {
            } else if (new File(filepath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onDeleteResult(boolean success) {
                        // On success the entry is unpinned, set back to READY and DELETED is
                        // broadcast. On failure an error with the path is broadcast and the entry
                        // keeps its pin.
                        if (success) {
                            cache.setPinned(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, filepath);
                            return;
                        }
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                    }
                }).execute(filepath);
            } else {
                // A file already missing from disk is handled synchronously: unpinned and READY,
                // with no DELETED broadcast.
                cache.setPinned(key, false);
                cache.setStatus(key, CacheItem.CacheStatus.READY);
            }
            return true;
        }

        /**
         * Returns "" once cache is null, as after onDestroy.
         */
        public final String getCacheDirectory() {
            if (this.cache != null) {
                return this.cache.getDirectory();
            }
            return "";
        }

        public final String getCachePath(String fileName) {
            // With no map this yields a path from the root, for example "" + "/" + "a.mp3" gives
            // "/a.mp3".
            return getCacheDirectory() + "/" + fileName;
        }

        // A new position counts as a change, so the next save keeps it.
        public final void savePosition(String uri, int ms) {
            if (this.cache != null) {
                this.cache.setPosition(uri, ms);
                lastChangeTime = System.currentTimeMillis();
            }
        }

        /**
         * Returns CacheItem.empty() instead of null when there is no map.
         */
        public final CacheItem getItem(String key) {
            if (this.cache != null) {
                return this.cache.getItem(key);
            }
            return CacheItem.empty();
        }

        public final boolean isTracked(String key) {
            if (this.cache != null) {
                return this.cache.isTracked(key);
            }
            return false;
        }

        public final boolean hasEntry(String key) {
            if (this.cache != null) {
                return this.cache.hasEntry(key);
            }
            return false;
        }

        /**
         * These pass-through setters do nothing once cache is null, so calls after onDestroy are
         * dropped.
         */
        public final void setPinned(String key, boolean pinned) {
            if (this.cache != null) {
                this.cache.setPinned(key, pinned);
            }
        }

        public final void setSize(String key, int size) {
            if (this.cache != null) {
                this.cache.setSize(key, size);
            }
        }

        public final void setStatus(String key, CacheItem.CacheStatus status) {
            if (this.cache != null) {
                this.cache.setStatus(key, status);
            }
        }

        public final void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
            if (this.cache != null) {
                this.cache.setSizeAndStatus(key, size, status);
            }
        }

        public final String getFilePath(String key) {
            if (this.cache != null) {
                return this.cache.getFilePath(key);
            }
            return "";
        }

        public final String getTempPath(String key) {
            if (this.cache != null) {
                return this.cache.getTempPath(key);
            }
            return "";
        }

        /**
         * Stores the flag under "notfound_" plus the name in the "AudioCacheService" preferences;
         * for example "mix.dat" becomes key "notfound_mix.dat". apply() writes in the background.
         */
        private static void markNotFound(Context context, String filename) {
            if (filename != null && filename.length() > 0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }

        /**
         * Reads the flag markNotFound writes; an unmarked or empty name gives false.
         */
        static boolean isMarkedNotFound(Context context, String filename) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            return notFound;
        }

        /**
         * Each field is non-null exactly while its receiver is registered, which onCreate and
         * onDestroy check before registering or unregistering.
         */
        private AudioCacheSaverReceiver saverReceiver;
        private AudioCacheLoaderReceiver loaderReceiver;
        private FileDownloaderReceiver downloaderReceiver;
        private AudioCacheUpdaterReceiver updaterReceiver;

        @Override
        public void onDestroy() {
            // Receivers are unregistered first so no event touches the map while it is torn down.
            if (downloaderReceiver != null) {
                broadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            if (saverReceiver != null) {
                broadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                savingFile = "";
            }
            if (loaderReceiver != null) {
                broadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFile = "";
            }
            if (updaterReceiver != null) {
                broadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }
            // A final save of unsaved changes. The saver receiver is already gone, so its result
            // does not update savingFile or lastSaveTime here.
            saveIfChanged();
            if (cache != null) {
                // The callbacks are detached because the map can still be reached through the
                // static registry after this service is gone.
                cache.statusListener = null;
                cache.deleteListener = null;
            }
            cache = null;
            super.onDestroy();
        }

        @Override
        public boolean onUnbind(Intent intent) {
            // Returning true makes the system call onRebind, not onBind, when a client binds
            // again.
            return true;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Each bind gets a new ServiceBinder wrapping this service instance.
            return new ServiceBinder<>(this);
        }
    }
