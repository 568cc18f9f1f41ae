package com.teldatix.remixs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI over HTTP to TO_PATH through a temp file, one request at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. The CANCEL action stops
 * a queued or running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.teldatix.remixs.extra.";
    private static final String BROADCAST = "com.teldatix.remixs.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.teldatix.remixs.FileDownloader.action.CANCEL";
    // Set by onStartCommand: the number of the request, in order of arrival.
    private static final String EXTRA_REQUEST = EXTRA + "REQUEST";
    private static final int PROGRESS_STEP = 64 * 1024;

    private final AtomicInteger requests = new AtomicInteger();

    /**
     * The cancelled URIs, each with the number of its CANCEL request: only downloads requested
     * before it stop, so a late cancel never stops a later download of the same URI.
     */
    private final Map<String, Integer> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, before the queue, so the running download sees it between reads.
     * It is still queued (and ignored there) so that the service stops only after its last intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int request = requests.incrementAndGet();
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.put(uri, request);
            }
        } else {
            intent.putExtra(EXTRA_REQUEST, request);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        int request = intent.getIntExtra(EXTRA_REQUEST, 0);
        File target = new File(toPath);
        if (isCancelled(fromUri, request)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(result(intent, "DOWNLOADED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, getString(R.string.download_error_type, mimeType));
                return;
            }
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    stopped = isCancelled(fromUri, request);
                    if (!stopped) {
                        out.write(buffer, 0, read);
                        progress += read;
                        if (progress - reported >= PROGRESS_STEP) {
                            reported = progress;
                            Intent update = result(intent, "PROGRESS");
                            update.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                            update.putExtra(EXTRA + "TOTAL_BYTES", total);
                            send(update);
                        }
                    }
                }
            }
            if (stopped) {
                temp.delete();
                send(result(intent, "CANCELLED"));
            } else if (temp.renameTo(target)) {
                send(result(intent, "DOWNLOADED"));
            } else {
                temp.delete();
                sendError(intent, getString(R.string.download_error_save, toPath));
            }
        } catch (IOException e) {
            temp.delete();
            sendError(intent, getString(R.string.download_error_io, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, int request) {
        Integer cancelRequest = uri != null ? cancelled.get(uri) : null;
        return cancelRequest != null && cancelRequest > request;
    }

    private void sendError(Intent source, String message) {
        Intent error = result(source, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    /**
     * A broadcast of the given name carrying FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the
     * autoplay extras of the request.
     */
    private Intent result(Intent source, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", source.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", source.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", source.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        copyAutoplay(source, intent);
        return intent;
    }

    /**
     * Copies AUTOPLAY, and AUTOPLAY_INTENT when given, from one intent to another.
     */
    static void copyAutoplay(Intent from, Intent to) {
        to.putExtra(EXTRA + "AUTOPLAY", from.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = from.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            to.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
