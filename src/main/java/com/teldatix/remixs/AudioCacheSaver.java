package com.teldatix.remixs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of the app's files, in the
 * foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.teldatix.remixs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, notification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        try {
            // With no map registered under the name there is nothing to write: an ERROR.
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            Log.w("AudioCacheSaver", "Could not save " + filename, e);
        }
        Intent broadcast = new Intent("com.teldatix.remixs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /**
     * Writes map to the app's file filename through a temp file renamed over it at the end.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] json = map.toJson().getBytes("UTF-8");
        String temp = filename + ".tmp";
        try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
            out.write(json);
        }
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Could not rename " + temp + " to " + filename);
        }
    }

    /**
     * The notification the cache services show while they run in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
