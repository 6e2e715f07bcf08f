package com.dalnoren.videoedit.editUI;

/**
 * Told when K4LVideoTrimmer's video is prepared and the trim range is shown.
 */
public interface OnK4LVideoListener {

    void onVideoPrepared();
}
