package com.teldatix.remixs;

import java.util.regex.Pattern;

/**
 * Figures of a Shoutcast live stream, read from its server's status page /7.html.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    // Any html tag, whatever its case.
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    public int status;            // 1 when the source is connected (online), 0 when not.
    public int currentListeners;  // Listeners connected now.
    public int uniqueListeners;   // Distinct listeners.
    public int peakListeners;     // Most listeners at once.
    public int maxListeners;      // Listener limit of the server.
    public int bitrate;           // Stream bitrate, kbit/s.
    private final String songTitle;

    public StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
                      int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared empty value (the screen compares it by identity).
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Title of the song playing now; empty when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
     * The song title may hold commas. Returns null for a page with fewer fields or a non-number.
     */
    static StreamInfo parse(String html) {
        String body = TAG.matcher(html).replaceAll("").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamInfo(
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
