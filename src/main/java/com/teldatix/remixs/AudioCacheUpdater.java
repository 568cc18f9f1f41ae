package com.teldatix.remixs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED),
 * in the foreground, and broadcasts SAVED or ERROR with KEY, PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.teldatix.remixs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        if ("com.teldatix.remixs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String result;
            try {
                // The registered map of that file, else the one stored in it, else a new one.
                AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Pin and file name come before the status, so whoever hears of it sees them.
                map.setPinned(key, true);
                map.setFileName(key, AudioCacheService.getFileName(path));
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Log.w("AudioCacheUpdater", "Could not update " + filename, e);
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.teldatix.remixs.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA + "KEY", key);
            broadcast.putExtra(EXTRA + "PATH", path);
            FileDownloader.copyAutoplay(intent, broadcast);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
