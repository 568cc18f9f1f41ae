package com.teldatix.remixs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.teldatix.remixs.stub.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part under Robolectric, for the start and the tests alike: each started
 * service intent goes to the real service (one instance per service class), IntentServices run
 * their work, the AudioService and AudioCacheService binders are handed to bindService, and the
 * main looper delivers what was posted. The media decoder is the host's too: every media source
 * plays for TRACK_MS, and the metadata retriever reads the ID3 tags of the bundled assets.
 */
public final class Host {

    /** Length the host's decoder gives every media source. */
    public static final int TRACK_MS = 30_000;

    private static MediaServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Host() {
        // AsyncTasks run where they are executed; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // An asset's descriptor is named by its place in the resources apk, so each openFd of one
        // asset is the same source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The device has mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String asset : new String[] {"morning.mp3", "evening.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                registerTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        afd.createInputStream());
            } catch (IOException e) {
                throw new IllegalStateException("unreadable asset " + asset, e);
            }
        }
        // The stub server's files, as the retriever meets them: by their URL.
        for (File file : new File("stubs/media").listFiles((dir, name) -> name.endsWith(".mp3"))) {
            try {
                registerTags(DataSource.toDataSource("http://localhost:"
                        + Integer.getInteger("media.server.port", 8765) + "/media/" + file.getName()),
                        new FileInputStream(file));
            } catch (IOException e) {
                throw new IllegalStateException("unreadable " + file, e);
            }
        }
        // The cache service is bound with a plain intent; any other bind reaches the AudioService.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** The stub media server of stubs/, started once for the whole run on its port setting. */
    public static synchronized MediaServer server() throws IOException {
        if (server == null) {
            server = MediaServer.start(Integer.getInteger("media.server.port", 8765));
        }
        return server;
    }

    /** Stops the stub media server; the next server() starts a new one. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Runs everything that is due now: started intents, IntentService work, main-looper messages. */
    public void settle() {
        for (int round = 0; round < 10_000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!isBind(intent)) {
                deliver(intent);
            }
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /**
     * The user long-presses row n of the screen's list and picks entry from its context menu when
     * it is offered, else closes the menu. Returns the entries offered.
     */
    public List<String> contextMenu(Activity screen, int row, String entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Lays the scrolled list out; services get nothing new from a scroll.
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            offered.add(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()));
        }
        if (offered.contains(entry)) {
            shadowOf(menu).clickOnItem(offered.indexOf(entry));
        } else {
            menu.dismiss();
        }
        return offered;
    }

    /** Lets the clock run for the given time, doing the host's part along the way. */
    public void advance(Duration duration) {
        settle();
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Robolectric records each bindService as a started service too; a bind starts nothing. */
    private boolean isBind(Intent intent) {
        return intent.filterEquals(new Intent(app, AudioCacheService.class))
                || intent.filterEquals(new Intent("com.teldatix.remixs.audio.action.START", null, app, AudioService.class));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = controller(type);
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        }
    }

    /** Gives the metadata retriever the ID3v2 text tags of an audio file. */
    private static void registerTags(DataSource source, InputStream audio) throws IOException {
        try (InputStream in = audio) {
            byte[] head = new byte[10];
            if (in.read(head) < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
                return;
            }
            int tagSize = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f);
            byte[] tag = in.readNBytes(tagSize);
            for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
                String id = new String(tag, at, 4, StandardCharsets.ISO_8859_1);
                int size = ((tag[at + 4] & 0xff) << 24) | ((tag[at + 5] & 0xff) << 16)
                        | ((tag[at + 6] & 0xff) << 8) | (tag[at + 7] & 0xff);
                if (head[3] == 4) {
                    size = (tag[at + 4] & 0x7f) << 21 | (tag[at + 5] & 0x7f) << 14 | (tag[at + 6] & 0x7f) << 7 | (tag[at + 7] & 0x7f);
                }
                Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                        StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                String text = size > 1 ? new String(tag, at + 11, size - 1, encodings[tag[at + 10] & 3])
                        .replace("\u0000", "").trim() : "";
                int key = id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                        : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                        : id.equals("TYER") || id.equals("TDRC") ? MediaMetadataRetriever.METADATA_KEY_YEAR
                        : id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE : -1;
                if (key != -1) {
                    ShadowMediaMetadataRetriever.addMetadata(source, key, text);
                }
                at += 10 + size;
            }
        }
    }

    /**
     * Android prepares a managed dialog each time showDialog shows it; Robolectric's activity
     * shadow prepares it only when it creates it, and forgets a removed one without dismissing it.
     * This shadow (robolectric.properties) does as Android does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog == null) {
                return super.showDialog(id, args);
            }
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }

        /** Android dismisses a managed dialog that it removes; the shadow only forgets it. */
        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }
}
