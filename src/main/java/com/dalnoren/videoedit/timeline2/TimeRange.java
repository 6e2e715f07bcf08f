package com.dalnoren.videoedit.timeline2;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TimeRange implements Parcelable {

    // End is derived as start plus duration. containsTime treats the range as half-open, [start,
    // end).
    protected long start;
    protected long duration;

    public TimeRange(long start, long duration) {
        // Negative inputs are clamped to 0 here only. The copy and Parcel constructors take values
        // as they come.
        this.start = Math.max(start, 0);
        this.duration = Math.max(duration, 0);
    }

    public TimeRange(TimeRange other) {
        this.start = other.getStart();
        this.duration = other.getDuration();
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public long getEnd() {
        return start + duration;
    }

    /**
     * Return intersection with another range
     *
     * @param other range to go with
     * @return null if ranges does not intersect or the new range
     */
    public TimeRange intersect(TimeRange other) {
        TimeRange res = null;
        // Returns null when there is no overlap. Otherwise the result runs from the later start to
        // the earlier end.
        if (overlaps(other)) {
            long start = Math.max(other.start, this.start);
            long end = Math.min(other.getEnd(), getEnd());
            res = new TimeRange(start, end - start);
        }
        return res;
    }

    public boolean overlaps(TimeRange other) {
        // True when the usual overlap test holds (other starts before this ends and ends after
        // this starts) or when one range contains the other. Ranges that only touch at an end,
        // such as [0,100) and [100,200), do not overlap. Containment lets some zero-length ranges
        // count as overlapping, and then intersect returns a zero-duration range.
        int cond1 = other.start <= start ? -1 : 1;
        int cond2 = other.start < getEnd() ? -1 : 1;
        int cond3 = other.getEnd() <= start ? -1 : 1;
        int cond4 = other.getEnd() >= getEnd() ? 1 : -1;

        return cond1 * cond4 < 0 || cond2 * cond3 < 0;
    }


    /**
     * Check if time is inside range
     *
     * @param time position to check
     * @return true if position is inside
     */
    public boolean containsTime(long time) {
        // Start is inclusive and end is exclusive.
        return contains(time, true, false);
    }

    /**
     * Check if time is inside range
     *
     * @param time      position to check
     * @param startIncl is start inclusive
     * @param endInc    is end inclusive
     * @return true if position is inside
     */
    public boolean contains(long time, boolean startIncl, boolean endInc) {
        long end = start + duration;
        return ((startIncl ? time >= start : time > start) && (endInc ? time <= end : time < end));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (this == obj) {
                return true;
            }
            if (getClass() == obj.getClass()) {
                TimeRange another = (TimeRange) obj;
                // Exact equality. Through getClass, a TrimRange never equals a TimeRange with the
                // same values.
                return start == another.start && duration == another.duration;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (int) (start ^ (start >>> 32)) + (int) (duration ^ (duration >>> 32));
    }

    public static final Creator<TimeRange> CREATOR = new Creator<TimeRange>() {
        public TimeRange createFromParcel(Parcel in) {
            return new TimeRange(in);
        }

        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    };


    /////////
    // Parcelable implementation

    public TimeRange(Parcel in) {
        // Reads must follow the order of writeToParcel: start, then duration.
        start = in.readLong();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start);
        dest.writeLong(duration);
    }
}
