// Stand-in for the remote side of the app (a media host and a Shoutcast radio), which is not rebuilt
// here: a small JDK HTTP server on localhost that serves the files of stubs/media and a live stream.
package com.teldatix.remixs.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in media server for the app's remote tracks, playlist links and live stream.
 * Settings (system properties): media.server.port (8765), media.server.root (stubs/media),
 * media.server.max (32) and media.server.bitrate (128, kbit/s; the stream is sent at this pace).
 * Paths: /media/&lt;name&gt; (a file of the folder), /stream (the radio), /7.html (Shoutcast status).
 */
public class MediaServer {

    private static final int CHUNK_SIZE = 4096;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;
    private final int maxListeners = Integer.getInteger("media.server.max", 32);
    private final int bitrate = Integer.getInteger("media.server.bitrate", 128);

    // Live state of the radio, reported by /7.html.
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile boolean serving;

    private MediaServer(int port) throws IOException {
        root = new File(System.getProperty("media.server.root", "stubs/media")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads, so a host that embeds the server is never kept alive by a listener.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/media/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    /** Starts a server on the given port of localhost. */
    public static MediaServer start(int port) throws IOException {
        MediaServer mediaServer = new MediaServer(port);
        mediaServer.server.start();
        mediaServer.serving = true;
        return mediaServer;
    }

    /** Stops the server and ends every stream still being sent. */
    public void stop() {
        serving = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Runs the server alone on the port of media.server.port until the process is ended. */
    public static void main(String[] args) throws Exception {
        MediaServer mediaServer = start(Integer.getInteger("media.server.port", 8765));
        System.out.println("Media server on http://localhost:" + mediaServer.port() + "/ serving " + mediaServer.root);
        Thread.currentThread().join();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(root, name);
        // Only the files directly in the folder are served.
        if (name.isEmpty() || !file.isFile() || !root.equals(file.getParentFile())) {
            sendNotFound(exchange);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        if (file == null) {
            sendNotFound(exchange);
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        // Pause between chunks so that the stream flows at the configured bitrate.
        long chunkMillis = Math.max(1, CHUNK_SIZE * 8L / bitrate);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            // The file is sent over and over until the listener goes away or the server stops.
            while (serving) {
                for (int offset = 0; offset < audio.length && serving; offset += CHUNK_SIZE) {
                    out.write(audio, offset, Math.min(CHUNK_SIZE, audio.length - offset));
                    out.flush();
                    Thread.sleep(chunkMillis);
                }
            }
        } catch (IOException | InterruptedException disconnected) {
            // The listener went away (or the server is stopping): the stream ends.
        } finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File file = streamFile();
        String songTitle = file == null ? "" : file.getName().replaceFirst("\\.[^.]*$", "");
        int status = serving && file != null ? 1 : 0;
        String page = "<html><body>" + currentListeners.get() + "," + status + "," + peakListeners.get() + ","
                + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The first .mp3 of the folder whose name starts with "stream", or null. */
    private File streamFile() {
        File[] files = root.listFiles((dir, name) -> name.startsWith("stream") && name.endsWith(".mp3"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return "application/octet-stream";
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
