/*
 * Distinguishes video tracks from audio tracks.
 */
package com.dalnoren.videoedit.common;

public enum TrackType {
    VIDEO,
    AUDIO
}
