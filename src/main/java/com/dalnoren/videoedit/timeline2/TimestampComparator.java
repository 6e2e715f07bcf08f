/*
 * Orders Timed objects by ascending timestamp; compare casts both arguments, so any non-Timed
 * argument throws ClassCastException.
 */
package com.dalnoren.videoedit.timeline2;

import java.util.Comparator;

public class TimestampComparator implements Comparator {
    public int compareTimestamps(Timed left, Timed right) {
        return left.getTimestamp() > right.getTimestamp() ? 1 : (left.getTimestamp() < right.getTimestamp() ? -1 : 0);
    }

    @Override
    public int compare(Object left, Object right) {
        return compareTimestamps((Timed) left, (Timed) right);
    }
}
