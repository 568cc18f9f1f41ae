package com.teldatix.remixs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    private static final String KEY_STREAM_TYPE = "stream_type";

    /** Return the stored stream type (its name under "stream_type"), STREAM when unset. */
    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
