/*
 * Keeps a playback cursor that steps on a fixed grid of the composition's sample period, from 0 up
 * to the end of the last clip of one track type. The first constructor gathers the clips of that
 * type from every track and takes the grid-rounded end. The copy constructor reuses another
 * instance's interval and end but restarts the cursor. Callers alignTo a timestamp and then
 * advance once per step.
 */
package com.dalnoren.videoedit.playback;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.Track;
import com.dalnoren.videoedit.timeline.TrackSet;
import com.dalnoren.videoedit.timeline2.TimestampComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PacketTiming {
    private final String tag;
    private final double interval;
    private double currentTime;
    private double prevTime;
    private final double end;

    public PacketTiming(String tag, TrackSet composition, TrackType trackType) {
        this.tag = "PacketTiming "+tag;
        List<Clip> all = new ArrayList<>();
        for (Track track : composition.getTracks(trackType)) {
            all.addAll(track.getClips());
        }
        // The end comes from whichever clip sorts last under TimestampComparator, not from a
        // search for the largest end.
        Collections.sort(all, new TimestampComparator());
        if(all.size() >= 1) {
            Clip last = all.get(all.size() - 1);
            this.interval = composition.getTransform(trackType).getSamplePeriod();
            // Rounds down onto the grid. Example: an end of 1,000,000 with interval 33,333 gives
            // floor(30.0003) × 33,333 = 999,990.
            this.end = Math.floor((double)last.getEnd() / interval) * interval;
            this.prevTime = -1.0;
            this.currentTime = 0.0;
        } else {
            // With no clips both interval and end are 0, so advance never moves the cursor.
            this.interval = 0.0;
            this.end = 0.0;
            this.prevTime = -1.0;
            this.currentTime = 0.0;
        }
    }

    public PacketTiming(String tag, PacketTiming other) {
        this.tag = "PacketTiming "+tag;
        this.interval = other.interval;
        this.end = other.end;
        this.prevTime = -1.0;
        this.currentTime = 0.0;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public void alignTo(long timestamp) {
        // Rounds up onto the grid. Example: interval 33,333 and timestamp 40,000 give currentTime
        // 66,666 and prevTime 33,333. With no clips (interval 0) the cursor stays at 0.
        currentTime = interval > 0 ? Math.ceil((double)timestamp / interval) * interval : 0.0;
        prevTime = currentTime - interval;
    }

    public boolean isAtEnd() {
        // advance copies the cursor into prevTime before it steps, so the two match only when it
        // refused to step. With interval 0 they already match right after alignTo.
        return prevTime == currentTime;
    }

    public boolean advance() {
        prevTime = currentTime;
        if(currentTime >= end) {
            return false;
        }
        currentTime += interval;
        return true;
    }
}
