/*
 * Copies one selected track into a new public audio file, registers it with the MediaStore and
 * makes it the system default sound of the requested type. Each intent is handled on the
 * IntentService worker thread. On API 29 and later the MediaStore row is inserted first and the
 * bytes are streamed into the uri it returns. Earlier releases write the file into the public
 * directory first, then insert a row pointing at its absolute path. copyAudio chooses the source:
 * an asset, the download cache registered under audio_cache.dat, or an HTTP connection. Any
 * IOException or SecurityException on the way ends in one ERROR broadcast instead of a crash.
 */
package com.teldatix.remixs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore with the matching flag and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET with the new sound's uri and type, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * PREFIX namespaces every extra key and action, so they cannot collide with keys of other
     * components in the same intents.
     */
    private static final String PREFIX = "com.teldatix.remixs.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both broadcast actions are sent with CATEGORY_DEFAULT added, so a LocalBroadcastManager
     * receiver's IntentFilter must list that category to match.
     */
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    // Cache file of the downloaded copies, as registered by AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Used as both connect and read timeout, so a stalled server fails with a
     * SocketTimeoutException (an IOException) after 10 s and is reported as an error.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        // The name is given to the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE; any value other than notification or alarm
        // also lands in the Ringtones folder through the switch defaults.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing or unparcelable item goes through the same error broadcast instead of
            // failing later with a NullPointerException.
            if (item == null) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            String name = Uri.parse(item.uri).getLastPathSegment();
            Uri newUri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the public folder and hands
                // out a stream to fill it.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
                // The row must exist before the copy, because only the inserted uri yields an
                // output stream into the new file.
                newUri = addToMediaStore(values, item.title, type);
                // try-with-resources closes the stream, finishing the file, before it becomes the
                // default sound.
                try (OutputStream out = getContentResolver().openOutputStream(newUri)) {
                    copyAudio(item, folder, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
                // The mkdirs result is not checked: an existing directory returns false
                // harmlessly, and a real failure surfaces as a FileNotFoundException from
                // FileOutputStream below.
                dir.mkdirs();
                // A file of the same name is truncated and overwritten.
                File target = new File(dir, name);
                try (OutputStream out = new FileOutputStream(target)) {
                    copyAudio(item, folder, out);
                }
                ContentValues values = new ContentValues();
                // The row is inserted only after the file is written and closed, since DATA points
                // at that path.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                newUri = addToMediaStore(values, item.title, type);
            }
            // If the settings write is not permitted it throws SecurityException, which the catch
            // below reports.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_URI, newUri.toString());
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | SecurityException e) {
            // Some exceptions carry no message; toString then supplies at least the exception
            // class name.
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            Intent error = new Intent(ACTION_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, getTypeName(type), detail));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Copies the track's audio to out: an asset from the playlist folder, a remote file from
     * its downloaded copy in the cache when there is one, else from its URL.
     */
    private void copyAudio(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            // With folder "tracks" and uri "a.mp3" the asset path is "tracks/a.mp3"; a null or
            // empty folder uses the uri alone.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            // A downloaded copy is preferred, so a cached track needs no network.
            File cached = getCachedFile(item.uri);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                in = connection.getInputStream();
            }
        }
        try {
            // Only count bytes are written, because the last read may fill the buffer partly: a
            // 20000-byte track copies as 8192, 8192 and 3616.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Input and connection are released on success and failure alike; out belongs to the
            // caller's try-with-resources.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The downloaded copy of uri, or null when the cache holds none.
     */
    private static File getCachedFile(String uri) {
        // Null when no map is registered under audio_cache.dat in this process.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        if (cache != null && cache.getItem(uri).downloaded) {
            File file = new File(cache.getFilePath(uri));
            // The map may still mark an entry downloaded after its file is gone; the file is then
            // ignored and the track is fetched from its URL.
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Adds the sound whose place values give to the MediaStore, flagged as a sound of the given
     * type only.
     */
    private Uri addToMediaStore(ContentValues values, String title, int type) throws IOException {
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Every sound is recorded as audio/mpeg, whatever the source.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one flag is true for the three known types: TYPE_ALARM sets IS_ALARM only. The
        // sound is also marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri newUri = getContentResolver().insert(contentUri, values);
        // The provider returns null when it refuses the insert; turning that into an IOException
        // sends it down the error path.
        if (newUri == null) {
            throw new IOException(getString(R.string.error_media_store_refused));
        }
        return newUri;
    }

    /**
     * Maps the sound type to its standard public directory name, which serves as RELATIVE_PATH on
     * API 29+ and as the directory on earlier releases.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Localized name of the sound type, used in the error message; unknown types read as ringtone,
     * matching getDirectoryType.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
