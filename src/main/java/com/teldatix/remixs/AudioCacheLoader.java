/*
 * Runs on the IntentService worker thread: reads the file named by the FILENAME extra into an
 * AudioCacheMap, registers it with AudioCacheService, then sends a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the filename and the
 * MERGE_AND_DELETE flag. AudioCacheUpdater also uses read for files with no registered map.
 */
package com.teldatix.remixs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file FILENAME of the app's files into an AudioCacheMap, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.teldatix.remixs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.teldatix.remixs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // read runs before registerCache, so a failed load registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w("AudioCacheLoader", "Unreadable cache file " + filename, e);
            result = "ERROR";
        }
        // For example, result "LOADED" gives the action
        // "com.teldatix.remixs.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.teldatix.remixs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag echoes false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map stored in the app's file filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        StringBuilder json = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                json.append(buffer, 0, count);
            }
        }
        // The default size lasts only until readJson replaces maxEntries with the stored value and
        // trims to it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.readJson(json.toString());
        return map;
    }
}
