/*
 * Lists four stereo layouts, each given an integer code from 1 to 4.
 */
package com.dalnoren.videoedit.common;

public  enum StereoMode{
    SBS(1),
    HSBS_4_3(2),
    HSBS_16_9 (3),
    Left2D(4);
    private int code=0;
    // 枚举的构造函数默认为 private，无需显式声明
    StereoMode(int code) {
        this.code = code;
    }
    /**
     * Maps a code back to its layout; any code other than 1 to 4 gives null.
     */
    static public StereoMode fromCode(int code) {
        StereoMode stereoMode = null;
        switch (code) {
            case 1:
                stereoMode = StereoMode.SBS;
                break;
            case 2:
                stereoMode = StereoMode.HSBS_4_3;
                break;
            case 3:
                stereoMode = StereoMode.HSBS_16_9;
                break;
            case 4:
                stereoMode = StereoMode.Left2D;
                break;
        }
        return stereoMode;
    }

}
