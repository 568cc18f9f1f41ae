/*
 * Sets tracks as ringtone, notification sound or alarm sound through a playlist row's context
 * menu, against a small in-memory media store registered under MediaStore.AUTHORITY. Each check
 * sets the write-settings app op and the storage permission as needed, picks an entry, then reads
 * the default sound back through RingtoneManager and the store's rows and files. confirm answers
 * the screen's dialogs and grantStorage answers the permission request it starts, so the
 * permission flow can be driven one step at a time. The refusal cases check the toasts and that no
 * default sound was set.
 */
package com.teldatix.remixs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Job 6: a track as ringtone, notification sound or alarm sound, from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Entries in the same order as the types and folders below; dropping the first 7 characters
     * ("Set as ") gives the kind named in the toast, such as "ringtone".
     */
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};

    private Host host;
    private Audio315391 screen;

    /** The device's media store (host's part): rows in memory, files on external storage. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row ids are 1-based: the row at index i has id i + 1.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // The file path is built from the relative folder and display name under external
            // storage, so the folder shows the sound's kind.
            row.put(DATA, Environment.getExternalStorageDirectory() + "/" + values.get(RELATIVE_PATH) + "/" + values.get(DISPLAY_NAME));
            rows.add(row);
            // The size after adding is the new row's id, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // Turns the 1-based id back into a list index; an unknown id throws.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        /**
         * The selection and order are ignored: the cursor holds the one row the URI's id names.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : columns) {
                Object value = row(uri).get(column);
                // Booleans become 1 or 0 so a reader can use getInt on the flag columns.
                out.add(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(row(uri).getAsString(DATA));
            // Parent folders are created so a write to a new folder succeeds.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.server();
        host = new Host();
        // Registering under MediaStore.AUTHORITY sends the screen's media store calls to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        screen = Robolectric.buildActivity(Audio315391.class).setup().get();
        host.settle();
    }

    private void choose(int n, String entry) {
        host.contextMenu(screen, n, entry);
        host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Denied is MODE_ERRORED rather than an ignored mode.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the confirm dialog's message and presses OK. */
    private void confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.settle();
    }

    /** The user grants the storage permission the screen asked for. */
    private void grantStorage() {
        // The permission request shows up as a started activity carrying the asked names; it must
        // ask for storage only before the grant and an OK result with GRANTED are delivered.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent(asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        host.settle();
    }

    private Uri sound(int type) {
        // The default set in system settings for the type, or null when none is set.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The asset's bytes, for comparing with each saved copy.
        byte[] asset = host.app.getAssets().open("morning.mp3").readAllBytes();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            choose(0, ENTRIES[i]);
            assertEquals("The " + ENTRIES[i].substring(7) + " is set", ShadowToast.getTextOfLatestToast());
            try (Cursor row = host.app.getContentResolver().query(sound(types[i]),
                    new String[] {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM, DATA}, null, null, null)) {
                row.moveToFirst();
                for (int flag = 0; flag < 3; flag++) {
                    // Only the flag of the chosen kind is set.
                    assertEquals(flag == i ? 1 : 0, row.getInt(flag));
                }
                File file = new File(row.getString(3));
                // Each copy lands in the standard folder of its kind, such as the ringtones
                // folder.
                assertEquals(folders[i], file.getParentFile().getName());
                // The saved file holds the exact bytes of the track's asset.
                assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionAreAskedFor() {
        allowWriteSettings(false);
        choose(0, ENTRIES[1]);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Without write-settings access, a dialog comes first, then the settings screen opened
        // with request code 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + 50, settings.intent.getAction() + settings.requestCode);
        allowWriteSettings(true);
        // The result arrives after access is granted, so the flow goes on to ask for storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage();
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // With the permission taken back and a rationale due, the rationale comes first.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, ENTRIES[2]);
        confirm(R.string.file_save_permission_request);
        grantStorage();
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));

        // The remote track, with no downloaded copy and the server down, cannot be copied.
        Host.stopServer();
        // Row 2 is the remote track.
        choose(2, ENTRIES[0]);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to set the ringtone: "));
    }

    @Test
    public void refusals() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, which is refused for every kind of sound.
        choose(3, ENTRIES[2]);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With external storage removed, the copy is refused before anything is saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, ENTRIES[0]);
        assertEquals("No external storage to save the ringtone on", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        // Neither refusal left a default sound behind.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        // A device with no phone type offers no ringtone entry, though the notification entry
        // stays.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A null entry only collects the titles the menu offers.
        List<String> offered = host.contextMenu(screen, 0, null);
        assertFalse(offered.contains(ENTRIES[0]));
        assertTrue(offered.contains(ENTRIES[1]));
    }
}
