package com.teldatix.remixs;

/**
 * How audio is played: streamed by the player.
 */
public enum StreamType {
    STREAM
}
