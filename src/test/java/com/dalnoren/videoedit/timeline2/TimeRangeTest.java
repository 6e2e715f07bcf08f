package com.dalnoren.videoedit.timeline2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class TimeRangeTest {

    @Test
    public void equalRangesAreOneSetEntry() {
        assertEquals(1, new HashSet<>(Arrays.asList(new TimeRange(100, 50), new TimeRange(100, 50))).size());
    }

    // A drag past the left edge asks for an end before 0: the range stays at 0 with no length.
    @Test
    public void slidingTheEndBelowZeroLeavesAnEmptyRange() {
        TrimRange range = new TrimRange(100, 500);
        range.setEndTime(-50, true);
        assertEquals(0, range.getStart());
        assertEquals(0, range.getDuration());
    }
}
