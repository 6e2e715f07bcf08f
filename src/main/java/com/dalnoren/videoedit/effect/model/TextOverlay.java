/*
 * Extends the overlay with a text string, a colour and an optional font name, and gives it a real
 * hit test. The text is never null: the constructor rejects null and setText ignores it. A null
 * font name makes the hit test measure with the font cache's default font. equals adds text and
 * colour to the base checks, and the Parcel fields follow the base ones in the order text, style,
 * fontName.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.processing.effect.Rgba;

public class TextOverlay extends Overlay {

    private String text;

    private Rgba style;

    private String fontName;

    public static final Creator<TextOverlay> CREATOR = new Creator<TextOverlay>() {
        public TextOverlay createFromParcel(Parcel source) {
            return new TextOverlay(source);
        }

        public TextOverlay[] newArray(int size) {
            return new TextOverlay[size];
        }
    };

    public TextOverlay(long inPointUs, long outPointUs, String text) {
        // Defaults to white and a null font name.
        this(inPointUs, outPointUs, text, Rgba.white(), null);
    }

    public TextOverlay(long inPointUs, long outPointUs, String text, Rgba style, String fontName) {
        super(EffectType.TEXT, inPointUs, outPointUs);

        if (text == null)
            throw new IllegalArgumentException("Text is null");

        this.text = text;
        this.style = new Rgba(style);
        this.fontName = fontName;
    }

    public TextOverlay(Parcel parcel) {
        super(parcel);
        this.text = parcel.readString();
        this.style = parcel.readParcelable(Rgba.class.getClassLoader());
        this.fontName = parcel.readString();
    }

    public void setColor(float r, float g, float b, float a) {
        this.style.set(r, g, b, a);
    }

    public void setText(String text) {
        if (text != null)
            this.text = text;
    }


    public boolean hitTest(float x, float y) {
        // Looks the font up on each call; with no font found, no point hits.
        TextFont font = fontName != null ?
                TextFontCache.getInstance().get(fontName) : TextFontCache.getInstance().getDefault();

        if (font == null)
            return false;

        // Box height scales with the overlay: 0.1 at scale 1, 0.2 at scale 2.
        float fontSize = 0.1f * scale;

        // Half extents of the text's bounding box around its position
        float halfSize = 0.5f * fontSize;
        // Text width in line-spacing units times halfSize gives half the box width; at scale 1
        // with a width of 4 line spacings, the box spans x ± 0.2 and y ± 0.05.
        float textWidth = (font.measureWidth(text) / font.getLineSpacing()) * halfSize;

        // All comparisons are inclusive, so points on the edges count as hits.
        return x >= this.x - textWidth &&
                x <= this.x + textWidth &&
                y >= this.y - halfSize &&
                y <= this.y + halfSize;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (getClass() != obj.getClass())
            return false;

        TextOverlay other = (TextOverlay) obj;
        return super.equals(other) && this.text.equals(other.text) && this.style.equals(other.style);
    }

    public String getText() {
        return text;
    }

    public Rgba getStyle() {
        return style;
    }

    public String getFontName() {
        return fontName;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(text);
        // Written after the base fields; the Parcel constructor reads back text, style and
        // fontName in this order.
        parcel.writeParcelable(style, flags);
        parcel.writeString(fontName);
    }
}
