/*
 * Exposes one timestamp so objects can be ordered by time.
 */
package com.dalnoren.videoedit.timeline2;

public interface Timed {
    long getTimestamp();
}
