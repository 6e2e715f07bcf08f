package com.dalnoren.videoedit.timeline2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes how to map time from output (timeline) to input (source) by playing at given speed.
 * Timeline is output time range.
 * Source is input time range.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Retime implements Parcelable {
    // The first constructor keeps the caller's TrimRange itself, so edits made to that object
    // through either holder are seen by both.
    protected TrimRange sourceRange;
    protected TrimRange timelineRange;
    protected float speed;

    public Retime(TrimRange source, long timelineStart) {
        this.sourceRange = source;
        // A new retime plays at speed 1, so the timeline length equals the source length.
        this.timelineRange = new TrimRange(timelineStart, source.getDuration());
        this.speed = 1.f;
    }

    public Retime(Retime other) {
        // The copy takes fresh TrimRange copies, so editing the copy leaves the other untouched.
        this.sourceRange = new TrimRange(other.getSourceRange());
        this.timelineRange = new TrimRange(other.getTimelineRange());
        this.speed = other.getSpeed();
    }

    /**
     * Get range of original media based on which this segment plays
     *
     * @return source range
     */
    public TimeRange getSourceRange() {
        // Returns the held instance, not a copy.
        return this.sourceRange;
    }

    /**
     * Get range where this retime is placed on timeline
     *
     * @return timeline range
     */
    public TimeRange getTimelineRange() {
        return this.timelineRange;
    }

    /**
     * Return source time coordinates based from position on the timeline
     *
     * @param position position on the timeline
     * @return position on source media coordinates
     */
    public long timelineToSource(long position) {
        // Offset from timeline start times speed, rounded, plus source start. For example,
        // timeline start 1000, source start 500 and speed 2 map 1300 to 1100.
        return Math.round(((double) (position - timelineRange.getStart())) * speed) + sourceRange.getStart();
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Return timeline time coordinates based from position in the source media
     *
     * @param position position in the source media
     * @return position on timeline coordinates
     */
    public long sourceToTimeline(long position) {
        // Inverse of timelineToSource: 1100 maps back to 1300 in the example above. Rounding can
        // make a round trip differ by one unit at non-integer speeds.
        return Math.round(((double) (position - sourceRange.getStart())) / speed) + timelineRange.getStart();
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
            // Because of the getClass check, a Retime never equals an EditableRetime, and speed
            // must match exactly as a float.
            if (getClass() == obj.getClass()) {
                Retime another = (Retime) obj;
                return sourceRange.equals(another.sourceRange)
                        && timelineRange.equals(another.timelineRange)
                        && speed == another.speed;
            }
        }
        return false;
    }

    public static final Creator<Retime> CREATOR = new Creator<Retime>() {
        public Retime createFromParcel(Parcel in) {
            return new Retime(in);
        }

        public Retime[] newArray(int size) {
            return new Retime[size];
        }
    };


    /////////
    // Parcelable implementation

    public Retime(Parcel in) {
        // Reads must follow the order of writeToParcel: source, timeline, speed.
        sourceRange = in.readParcelable(TrimRange.class.getClassLoader());
        timelineRange = in.readParcelable(TrimRange.class.getClassLoader());
        speed = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(sourceRange, flags);
        dest.writeParcelable(timelineRange, flags);
        dest.writeFloat(speed);
    }
}
