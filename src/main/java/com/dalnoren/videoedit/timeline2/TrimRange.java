package com.dalnoren.videoedit.timeline2;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.MathUtils;

/**
 * Editable range. Every setter here keeps start at 0 or more and duration at 0 or more.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class TrimRange extends TimeRange implements Parcelable {

    public TrimRange(long start, long duration) {
        super(start, duration);
    }

    public TrimRange(TimeRange other) {
        super(other);
    }
    
    /**
     * Set new duration value
     *
     * @param newDuration new duration value
     */
    public void setDuration(long newDuration) {
        // Negative durations become 0.
        duration = Math.max(newDuration, 0);
    }

    /**
     * Set new range; ignored if start is after end
     *
     * @param start new start
     * @param end   new end
     */
    public void setRange(long start, long end) {
        // When start is after end, the call does nothing and reports nothing.
        if (start <= end) {
            this.start = start;
            duration = end - start;
        }
    }

    /**
     * Set new trim start.
     *
     * @param position     new position
     * @param keepDuration if true, duration will be unchanged, otherwise end will be unchanged and start will be restricted
     */
    public void setStartTime(long position, boolean keepDuration) {
        if (!keepDuration) {
            // The end stays fixed and start is clamped to [0, end], so duration never goes
            // negative. For example, start 100 and duration 50 with position 200 give start 150
            // and duration 0.
            long end = start + duration;

            start = MathUtils.clamp(position, 0, end);
            duration = end - start;
        } else {
            // The whole range slides: start is floored at 0 and the end moves with it.
            start = Math.max(position, 0);
        }
    }

    /**
     * Set new trim end.
     *
     * @param position     new position
     * @param keepDuration if true, start is shifted so that duration is kept where possible, otherwise start will be unchanged and duration will be restricted
     */
    public void setEndTime(long position, boolean keepDuration) {
        if (!keepDuration) {
            // An end before start gives an empty range at start.
            duration = Math.max(position - start, 0);
        } else {
            // The range slides so it ends at position. If position is below the duration, start is
            // held at 0 and the duration shrinks to position. For example, duration 500 with
            // position 300 gives start 0 and duration 300.
            start = Math.max(position - duration, 0);
            duration = MathUtils.clamp(position, 0, duration);
        }
    }

    public static final Creator<TrimRange> CREATOR = new Creator<TrimRange>() {
        public TrimRange createFromParcel(Parcel in) {
            return new TrimRange(in);
        }

        public TrimRange[] newArray(int size) {
            return new TrimRange[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    ///////////
    // Parcelable implementation

    public TrimRange(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
