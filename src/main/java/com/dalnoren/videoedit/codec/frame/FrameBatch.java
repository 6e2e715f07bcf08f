/*
 * Groups frames under one timestamp and end-of-stream flag; getFrame returns null for an index
 * outside the list, and release releases each frame then empties the list, which is the caller's
 * own list object.
 */
package com.dalnoren.videoedit.codec.frame;

import java.util.ArrayList;

public class FrameBatch<D extends Frame> {

    public final ArrayList<D> frames;

    public final long timestampUs;
    public final boolean endOfStream;

    public FrameBatch(ArrayList<D> list, long timestamp, boolean eos) {
        frames = list;
        timestampUs = timestamp;
        endOfStream = eos;
    }

    public int size() {
        return frames.size();
    }

    public D getFrame(int i) {
        return (i < 0 || i >= frames.size()) ? null : frames.get(i);
    }

    public void release() {
        for (D frame : frames) {
            frame.release();
        }
        frames.clear();
    }

    @Override
    public String toString() {
        return "[" + timestampUs + " " + endOfStream + "]";
    }

}
