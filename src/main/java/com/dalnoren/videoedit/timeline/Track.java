/*
 * Keeps the clips of one TrackType in timestamp order, together with a MediaFormat2 that
 * summarises them. Each accepted clip triggers a re-sort, then a merge that extends the track
 * duration and widens the format through fitTo. Parcelling writes label, id, type, clips and
 * format in a fixed order that the Parcel constructor reads back.
 */
package com.dalnoren.videoedit.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline2.TimestampComparator;

import java.util.ArrayList;
import java.util.Collections;

public class Track implements Parcelable {
    /**
     * A single static comparator is shared by every track, and it sorts clips by their Timed
     * timestamp.
     */
    private static final TimestampComparator clipComparator = new TimestampComparator();

    public final String uniqueId;
    private final String label;
    public final TrackType type;

    private ArrayList<Clip> clips;

    private MediaFormat2 format;

    protected Track(Parcel in) {
        label = in.readString();
        uniqueId = in.readString();
        type = TrackType.valueOf(in.readString());
        // Clips are read with Clip.CREATOR, matching writeTypedList in writeToParcel.
        clips = in.createTypedArrayList(Clip.CREATOR);
        format = in.readParcelable(MediaFormat2.class.getClassLoader());
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public Track(TrackType type) {
        this.label = type.toString() + "-Track";
        // The id is the type name plus a nanosecond clock reading.
        this.uniqueId =type.toString() + "-" + System.nanoTime();
        this.type = type;

        this.clips = new ArrayList<>();
        format = new MediaFormat2();
    }

    /**
     * Runs after the sort, so the last clip is the one with the latest start. The track duration
     * grows to that clip's end, then the clip's format widens the track format.
     */
    private void mergeFormat(MediaFormat2 clipFormat) {
        // The track duration follows the latest clip end
        if (clips.size() > 0)
            format.setDuration(Math.max(format.getDuration(), clips.get(clips.size()-1).getEnd()));
        else
            format.setDuration(0);

        // The duration is already set, so the format is never empty here and even the first clip
        // goes through fitTo's comparison branch. There, missing entries read as -1 and any real
        // value wins.
        clipFormat.fitTo(format, type);
    }

    public Clip findClip(String uniqueId) {
        Clip result = null;
        for (Clip clip : clips)
            if (clip.uniqueId.equals(uniqueId)) {
                result = clip;
                break;
            }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(uniqueId);
        dest.writeString(type.toString());
        dest.writeTypedList(clips);
        dest.writeParcelable(format, flags);
    }

    public final MediaFormat2 getFormat() {
        return format;
    }

    public ArrayList<Clip> clipsAt(long time) {
        ArrayList<Clip> output = new ArrayList<>();
        for (Clip clip : clips)
            if (clip.getRange().containsTime(time))
                output.add(clip);
        return output;
    }

    public boolean addClip(Clip clip) {
        // Rejects a clip of another type or one equal to a clip already held, returning false with
        // no change. Clip equality includes id, source, type, timing and speed.
        if (clip.type == type && !clips.contains(clip)) {
            clips.add(clip);
            // The sort must come first: mergeFormat reads the last clip as the one with the latest
            // start.
            Collections.sort(clips, clipComparator);
            mergeFormat(clip.getTrackFormat());
            return true;
        }
        return false;
    }

    public ArrayList<Clip> getClips() {
        // This is the live list, so clips added through it skip the sort and the format merge.
        return clips;
    }
}
