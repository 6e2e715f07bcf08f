/*
 * Describes one effect of a given type over a time range, stored as a start and a duration in a
 * TrimRange, and writes it to an Android Parcel as its type code followed by the range. Whether
 * the effect is visual is derived from its type in both constructors. Two comparators order clips
 * by start time or by type code.
 */
package com.dalnoren.videoedit.common.processing.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.timeline2.TimeRange;
import com.dalnoren.videoedit.timeline2.TrimRange;

import java.util.Comparator;

// An effect clip is an effect spanning a time range
public class EffectClip implements Parcelable {
    /**
     * Each type has a fixed one-byte code, which serves as its Parcel form and as the sort key of
     * TypeComparator.
     */
    public enum EffectType {
        BRIGHTNESS(0xFF),
        CONTRAST(0xFE),
        SATURATION(0xFD),
        WHITE_BALANCE(0xFC),
        FILTER(0xEF),
        SHARPNESS(0xDF),
        VIGNETTE(0xDE),
        STICKER(0xCF),
        TEXT(0xBF),
        DISPARITY(0x00);
        private int code = 0;

        EffectType(int code) {
            this.code = code;
        }

        /**
         * Inverse of the codes above; any code not listed gives null.
         */
        public static EffectType fromCode(int code) {
            switch (code) {
                case 0xFF: return BRIGHTNESS;
                case 0xFE: return CONTRAST;
                case 0xFD: return SATURATION;
                case 0xFC: return WHITE_BALANCE;
                case 0xEF: return FILTER;
                case 0xDF: return SHARPNESS;
                case 0xDE: return VIGNETTE;
                case 0xCF: return STICKER;
                case 0xBF: return TEXT;
                case 0x00: return DISPARITY;
                default: return null;
            }
        }
    }

    public final EffectType type;
    public final boolean visual; // Whether this effect has visual appearance
    protected TrimRange range;

    /**
     * The range is built from a start and a length: start 2000 and end 5000 give duration 3000.
     * Only STICKER and TEXT are marked not visual; the default branch keeps the final field
     * assigned on every path.
     */
    public EffectClip(EffectType type, long start, long end) {
        this.type = type;
        this.range = new TrimRange(start, end - start);

        switch (type) {
            case BRIGHTNESS: case CONTRAST: case SATURATION: case WHITE_BALANCE: case FILTER:
            case SHARPNESS: case VIGNETTE: case DISPARITY: this.visual = true; break;
            case STICKER: case TEXT: this.visual = false; break;
            default: this.visual = false; break;
        }
    }

    /**
     * Reads what writeToParcel writes and derives visual the same way as the other constructor.
     */
    protected EffectClip(Parcel in) {
        type = EffectType.fromCode(in.readInt());
        range = in.readParcelable(TrimRange.class.getClassLoader());

        switch (type) {
            case BRIGHTNESS: case CONTRAST: case SATURATION: case WHITE_BALANCE: case FILTER:
            case SHARPNESS: case VIGNETTE: case DISPARITY: this.visual = true; break;
            case STICKER: case TEXT: this.visual = false; break;
            default: this.visual = false; break;
        }
    }

    public int getTypeCode() {
        return type.code;
    }

    public long getStart() {
        return range.getStart();
    }

    // Every caller (TimelineEditor's "collapse this region") passes a new duration, so the start
    // stays and the end moves.
    public void setDuration(long duration) {
        range.setDuration(duration);
    }

    public long getEnd() {
        return range.getEnd();
    }

    public long getDuration() {
        return range.getDuration();
    }

    /**
     * Returns the clip's own range object, not a copy.
     */
    public TimeRange getRange() { return range; }

    public void setRange(long start, long end) {
        range.setRange(start, end);
    }

    /**
     * These setters pass the scaling flag through to TrimRange unchanged.
     */
    public void setStartLocked(long start, boolean scaling) {
        range.setStartTime(start, scaling);
    }

    public void setEndLocked(long end, boolean scaling) {
        range.setEndTime(end, scaling);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Clips are equal when their type and range are equal; the visual flag follows from the type.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null) {
            if (this == object) {
                return true;
            } else if (getClass() == object.getClass()) {
                EffectClip that = (EffectClip) object;
                if (this.type == that.type &&
                    this.range.equals(that.range)) {
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its code so that fromCode can restore it.
        dest.writeInt(type.code);
        dest.writeParcelable(range, flags);
    }

    public static final Parcelable.Creator<EffectClip> CREATOR = new Parcelable.Creator<EffectClip>() {
        @Override
        public EffectClip createFromParcel(Parcel in) {
            return new EffectClip(in);
        }

        @Override
        public EffectClip[] newArray(int size) {
            return new EffectClip[size];
        }
    };

    /**
     * Compares with < and > instead of subtracting, because the difference of two long times need
     * not fit in an int.
     */
    public static class StartTimeComparator implements Comparator {
        // NOTE: parameters must be of the same type as in below compare()
        public int compareStart(EffectClip clip1, EffectClip clip2) {
            return (clip1.range.getStart() > clip2.range.getStart()) ? 1 : (
                (clip1.range.getStart() < clip2.range.getStart()) ? -1 : 0);
        }

        @Override
        public int compare(Object object1, Object object2) {
            // An argument that is not an EffectClip throws ClassCastException here.
            return compareStart((EffectClip) object1, (EffectClip) object2);
        }
    }

    public static class TypeComparator implements Comparator {
        // NOTE: parameters must be of the same type as in below compare()
        public int compareType(EffectClip clip1, EffectClip clip2) {
            // Sorts by code in descending order; subtraction is safe because codes lie in 0..255.
            // BRIGHTNESS (0xFF) sorts before TEXT (0xBF), since compareType gives 0xBF - 0xFF =
            // -64.
            return clip2.getTypeCode() - clip1.getTypeCode();
        }

        @Override
        public int compare(Object object1, Object object2) {
            // An argument that is not an EffectClip throws ClassCastException here.
            return compareType((EffectClip) object1, (EffectClip) object2);
        }
    }
}
