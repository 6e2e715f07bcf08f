package com.dalnoren.videoedit.timeline;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.dalnoren.videoedit.common.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    // A long clip from 0 to 5 s, then a short one from 2 s to 3 s: the track still lasts 5 s.
    @Test
    public void trackLastsUntilTheLatestClipEnd() {
        Track track = new Track(TrackType.VIDEO);
        track.addClip(new Clip(source("long.mp4", 5000000), TrackType.VIDEO, 0));
        track.addClip(new Clip(source("short.mp4", 1000000), TrackType.VIDEO, 2000000));
        assertEquals(5000000, track.getFormat().getDuration());
    }

    /** A source with one video track of the given duration, as a parcel brings it. */
    static MediaSource source(String path, long durationUs) {
        MediaFormat2 video = new MediaFormat2();
        video.setDuration(durationUs);
        Parcel parcel = Parcel.obtain();
        parcel.writeString(path);
        parcel.writeInt(1);
        parcel.writeString(TrackType.VIDEO.toString());
        parcel.writeParcelable(video, 0);
        parcel.setDataPosition(0);
        return new MediaSource(parcel);
    }
}
