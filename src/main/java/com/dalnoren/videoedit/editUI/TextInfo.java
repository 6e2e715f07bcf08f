/*
 * Holds the raw text of one overlay's fifteen fields. EditXmlParser.parseTexts reads the child
 * tags named in FIELD_NAMES and passes them to the constructor by position; nothing is parsed or
 * checked here, and getters return the strings as read.
 */
package com.dalnoren.videoedit.editUI;

/**
 * One <Text> element of a project file: the child tags in FIELD_NAMES order, all kept as text.
 * Times are milliseconds; shift is the 3D depth and colorR..colorA run from 0 to 1.
 */
public class TextInfo {
    /**
     * The order must match the constructor's parameter order, since parseTexts passes v[0] to
     * v[14] by index. Reordering or inserting a name without changing the constructor shifts every
     * later field, for example content would land in fonts.
     */
    public static final String FIELD_NAMES[] = new String[]{"startTime", "endTime", "shift", "colorR", "colorG", "colorB", "colorA", "fonts", "content", "positionX", "positionY", "rotateX", "rotateY", "rotateZ", "scale"};
    private String startTime;
    private String endTime;
    private String shift;
    private String colorR;
    private String colorG;
    private String colorB;
    private String colorA;
    private String fonts;
    private String content;
    private String positionX;
    private String positionY;
    private String rotateX;
    private String rotateY;
    private String rotateZ;
    private String scale;

    /**
     * Arguments are stored unchanged and may be null, because readFields yields null for a tag the
     * element lacks.
     */
    public TextInfo(String startTime, String endTime, String shift, String colorR, String colorG, String colorB, String colorA, String fonts, String content, String positionX, String positionY, String rotateX, String rotateY, String rotateZ, String scale) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.shift = shift;
        this.colorR = colorR;
        this.colorG = colorG;
        this.colorB = colorB;
        this.colorA = colorA;
        this.fonts = fonts;
        this.content = content;
        this.positionX = positionX;
        this.positionY = positionY;
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
        this.scale = scale;
    }

    /**
     * Like every getter here, this may return null for a missing tag, so callers must parse and
     * null-check the value.
     */
    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getShift() {
        return shift;
    }

    public String getColorR() {
        return colorR;
    }

    public String getColorG() {
        return colorG;
    }

    public String getColorB() {
        return colorB;
    }

    /**
     * No range check is made, so a value outside 0 to 1 passes through as written.
     */
    public String getColorA() {
        return colorA;
    }

    public String getFonts() {
        return fonts;
    }

    public String getContent() {
        return content;
    }

    public String getPositionX() {
        return positionX;
    }

    public String getPositionY() {
        return positionY;
    }

    public String getRotateX() {
        return rotateX;
    }

    public String getRotateY() {
        return rotateY;
    }

    public String getRotateZ() {
        return rotateZ;
    }

    public String getScale() {
        return scale;
    }
}
