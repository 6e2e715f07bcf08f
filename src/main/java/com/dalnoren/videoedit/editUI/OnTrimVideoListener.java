package com.dalnoren.videoedit.editUI;

/**
 * Results of K4LVideoTrimmer: the picked range in milliseconds, a cancel, or a playback error.
 */
public interface OnTrimVideoListener {

    void cancelAction();

    void onTrimFinished(int startMs, int endMs, int durationMs);

    void onError(String message);
}
