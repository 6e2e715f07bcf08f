package com.dalnoren.videoedit.editUI;

import com.dalnoren.videoedit.timeline.TimelineEditor;

import java.util.List;

/**
 * One <Video> element of a project file: the child tags in FIELD_NAMES order, all kept as text.
 * Times are milliseconds; adjust0..adjust5 are brightness, contrast, saturation, sharpness,
 * white balance and vignette, and with adjustHorizontal/adjustVertical they run from -1 to 1.
 */
public class ClipInfo {
    public static final String FIELD_NAMES[] = new String[]{"path", "totalTime", "trimStart", "trimEnd", "speed", "adjust0", "adjust1", "adjust2", "adjust3", "adjust4", "adjust5", "adjustHorizontal", "adjustVertical"};
    private String path;
    private String totalTime;
    private String trimStart;
    private String trimEnd;
    private String speed;
    private String adjust0;
    private String adjust1;
    private String adjust2;
    private String adjust3;
    private String adjust4;
    private String adjust5;
    private String adjustHorizontal;
    private String adjustVertical;

    public ClipInfo(String path, String totalTime, String trimStart, String trimEnd, String speed, String adjust0, String adjust1, String adjust2, String adjust3, String adjust4, String adjust5, String adjustHorizontal, String adjustVertical) {
        this.path = path;
        this.totalTime = totalTime;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.speed = speed;
        this.adjust0 = adjust0;
        this.adjust1 = adjust1;
        this.adjust2 = adjust2;
        this.adjust3 = adjust3;
        this.adjust4 = adjust4;
        this.adjust5 = adjust5;
        this.adjustHorizontal = adjustHorizontal;
        this.adjustVertical = adjustVertical;
    }

    public String getPath() {
        return path;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public String getTrimStart() {
        return trimStart;
    }

    public void setTrimStart(String trimStart) {
        this.trimStart = trimStart;
    }

    public String getTrimEnd() {
        return trimEnd;
    }

    public void setTrimEnd(String trimEnd) {
        this.trimEnd = trimEnd;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getAdjust0() {
        return adjust0;
    }

    public String getAdjust1() {
        return adjust1;
    }

    public String getAdjust2() {
        return adjust2;
    }

    public String getAdjust3() {
        return adjust3;
    }

    public String getAdjust4() {
        return adjust4;
    }

    public String getAdjust5() {
        return adjust5;
    }

    public String getAdjustHorizontal() {
        return adjustHorizontal;
    }

    public String getAdjustVertical() {
        return adjustVertical;
    }

    /**
     * Adds each clip's media to editor and gives the clips it accepts their trim, colour, 3D and
     * speed settings. Trims are stored in milliseconds, so a start of 1500 becomes 1,500,000 µs,
     * and a value that is not a number throws NumberFormatException. A clip is configured at its
     * timeline index, the number of clips added before it, so a clip whose media is missing leaves
     * the next one its own settings.
     */
    public static void addToTimeline(TimelineEditor editor, List<ClipInfo> clips) {
        int clipIndex = 0;
        for (ClipInfo clip : clips) {
            if (editor.addMedia(clip.getPath())) {
                editor.trimClip(clipIndex, Long.parseLong(clip.getTrimStart()) * 1000L, Long.parseLong(clip.getTrimEnd()) * 1000L);
                editor.setBrightness(clipIndex, Float.parseFloat(clip.getAdjust0()));
                editor.setContrast(clipIndex, Float.parseFloat(clip.getAdjust1()));
                editor.setSaturation(clipIndex, Float.parseFloat(clip.getAdjust2()));
                editor.setSharpness(clipIndex, Float.parseFloat(clip.getAdjust3()));
                editor.setWhiteBalance(clipIndex, Float.parseFloat(clip.getAdjust4()));
                editor.setVignette(clipIndex, Float.parseFloat(clip.getAdjust5()));
                editor.setDisparity(clipIndex, Float.parseFloat(clip.getAdjustHorizontal()), Float.parseFloat(clip.getAdjustVertical()));
                editor.setClipSpeed(clipIndex, Float.parseFloat(clip.getSpeed()));
                clipIndex++;
            }
        }
    }
}
