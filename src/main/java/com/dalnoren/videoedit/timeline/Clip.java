/*
 * Models one piece of a timeline: one track type of a MediaSource, placed on the timeline through
 * an EditableRetime that maps a trimmed source range to a timeline range. Start, end, duration and
 * the Timed timestamp all come from that retime's timeline range. Trimming methods clamp the new
 * bounds against the source before passing them on, while setOffset passes its value unchecked.
 * The copy constructor shares the source but gets its own timing, and parcelling writes and reads
 * the fields in one fixed order.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline2.EditableRetime;
import com.dalnoren.videoedit.timeline2.Retime;
import com.dalnoren.videoedit.timeline2.TimeRange;
import com.dalnoren.videoedit.timeline2.Timed;
import com.dalnoren.videoedit.timeline2.TrimRange;

public class Clip implements Parcelable, Timed {

    private final MediaSource source;
    public final TrackType type;
    /**
     * Holds both the source trim and the timeline placement, and speed changes go here too, so
     * getPlaybackSpeed reads from it.
     */
    private EditableRetime timing;
    private float speed;
    private float volume;
    public final String uniqueId;

    public Clip(MediaSource source, TrackType type, long startOffset) {
        // Only clips built here are checked, so for them getTrackFormat returns the source's
        // format for this type.
        if (!source.hasTrack(type))
            throw new IllegalArgumentException("Source does not contain required track");

        // The id is the type name plus a nanosecond clock reading. Copies and parcel round trips
        // keep it, so it takes part in equals.
        this.uniqueId = type.toString() + "-" + System.nanoTime();
        this.source = source;
        this.type = type;
        // The initial trim covers the whole source, from 0 to the source's shortest usable
        // duration, and is placed at startOffset on the timeline.
        this.timing = new EditableRetime(new TrimRange(0, source.getDuration()), startOffset);
        this.speed = 1;
        this.volume = 1;
    }

    public final MediaSource getSource() {
        return source;
    }

    public void setSpeed(float speed) {
        // Speeds outside 0.25 to 4 are dropped without notice. The value reaches only the timing
        // object.
        if (speed < 0.25f || speed > 4) return;

        timing.setSpeed(speed);
    }

    public void setStartOffset(long offset) {
        // Clamps the new trim start into 0 up to the current source range end: for a range of 1000
        // to 5000, a request of 7000 becomes 5000.
        offset = MathUtils.clamp(offset, 0, timing.getSourceRange().getEnd());
        timing.setStartTime(offset, false);
    }

    public final String getSourceName() {
        return this.source.getPath();
    }

    /**
     * Reads in the order writeToParcel writes: id, source, type name, timing, speed, volume.
     */
    public Clip(Parcel in) {
        uniqueId = in.readString();
        source = in.readParcelable(MediaSource.class.getClassLoader());
        type = TrackType.valueOf(in.readString());
        this.timing = in.readParcelable(EditableRetime.class.getClassLoader());
        this.speed  = in.readFloat();
        this.volume = in.readFloat();
    }

    public Clip(Clip other) {
        uniqueId = other.uniqueId;
        source = other.source;
        type = other.type;
        // A new EditableRetime lets trimming the copy leave the original's timing unchanged.
        this.timing = new EditableRetime(other.timing);
        this.speed = other.speed;
        this.volume = other.volume;
    }

    public void setEndOffset(long offset) {
        // Clamps the new trim end between the current source range start and the source duration.
        offset = MathUtils.clamp(offset, timing.getSourceRange().getStart(), source.getDuration());
        timing.setEndTime(offset, false);
    }

    public final MediaFormat2 getTrackFormat() {
        return source.getTrackFormat(type);
    }

    public void setOffset(long offset) {
        timing.setStart(offset);
    }

    public long getDuration() {
        return timing.getTimelineRange().getDuration();
    }

    public static final Creator<Clip> CREATOR = new Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel in) {
            return new Clip(in);
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Retime getTiming() {
        return timing;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;

        final Clip other = (Clip)obj;
        // Volume does not take part in equality.
        if (!source.equals(other.source) || type != other.type || !uniqueId.equals(other.uniqueId) ||
                !timing.equals(other.timing) || speed != other.speed)
            return false;

        return true;
    }

    public TimeRange getRange() {
        return timing.getTimelineRange();
    }

    public float getPlaybackSpeed() {
        return timing.getSpeed();
    }


    public float getSpeed() {
        return speed;
    }

    /**
     * Gain of an overlay audio clip, 0..1; the main audio under it plays at 1 - volume.
     */
    public float getVolume() {
        return volume;
    }

    public void reset() {
        // The start is set before the end, so the trim covers 0 up to the full source duration
        // again.
        timing.setStartTime(0, false);
        timing.setEndTime(source.getDuration(), false);
    }

    @Override
    public long getTimestamp() {
        return getStart();
    }

    public long getStart() {
        return timing.getTimelineRange().getStart();
    }

    public long getEnd() {
        return timing.getTimelineRange().getEnd();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueId);
        dest.writeParcelable(source, flags);
        // The type is stored by its enum name and read back with valueOf, so renaming a TrackType
        // constant breaks reading older parcels.
        dest.writeString(type.toString());
        dest.writeParcelable(timing, flags);
        dest.writeFloat(speed);
        dest.writeFloat(volume);
    }
}
