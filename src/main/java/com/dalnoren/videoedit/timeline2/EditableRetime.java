/*
 * Adds editing to a Retime: setting the speed or trimming the source recomputes the timeline
 * duration as source duration divided by speed.
 */
package com.dalnoren.videoedit.timeline2;

import android.os.Parcel;
import android.os.Parcelable;

public class EditableRetime extends Retime implements Parcelable {

    public EditableRetime(TrimRange source, long startTimeline) {
        super(source, startTimeline);
    }

    public EditableRetime(Retime other) {
        super(other);
    }

    public void setSpeed(float speed) {
        // Speed is floored at 0.1. A source 10,000 long at speed 2 gets timeline duration 5,000,
        // and speed 0 becomes 0.1, giving 100,000.
        this.speed = Math.max(speed, 0.1f);

        long timelineDuration = (long) ((double) sourceRange.getDuration() / this.speed);
        timelineRange.setDuration(timelineDuration);
    }

    public void setStart(long position) {
        // Moves the clip on the timeline keeping its duration; negative positions become 0.
        timelineRange.setStartTime(position, true);
    }

    public void setStartTime(long position, boolean keepDuration) {
        // Trims the source, then rescales the timeline duration by the current speed.
        sourceRange.setStartTime(position, keepDuration);

        long timelineDuration = (long) ((double) sourceRange.getDuration() / speed);
        timelineRange.setDuration(timelineDuration);
    }


    public void setEndTime(long position, boolean keepDuration) {
        // Same as setStartTime but for the source end; the timeline start stays where it was.
        sourceRange.setEndTime(position, keepDuration);

        long timelineDuration = (long) ((double) sourceRange.getDuration() / speed);
        timelineRange.setDuration(timelineDuration);
    }

    public static final Creator<EditableRetime> CREATOR = new Creator<EditableRetime>() {
        public EditableRetime createFromParcel(Parcel in) {
            return new EditableRetime(in);
        }

        public EditableRetime[] newArray(int size) {
            return new EditableRetime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    ///////////
    // Parcelable implementation

    public EditableRetime(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
