package com.dalnoren.videoedit.codec.frame;

/**
 * Timestamp, key flag and tags of one frame; D is the payload type returned by getData.
 */
public abstract class Frame<D> {
    public final long timestampUs;
    public final boolean endOfStream;
    public final String sourceTag;
    public final String debugInfo;

    public Frame(long timestamp, boolean isEndOfStream, String tag, String debug) {
        timestampUs = timestamp;
        endOfStream = isEndOfStream;
        sourceTag = tag;
        debugInfo = debug;
    }

    /**
     * Release all resources associated to this frame.
     * Client code should not use this frame anymore after calling this, otherwise
     * app may crash or have undefined behavior.
     */
    public abstract void release();

    /**
     * Frame data, defined as a generic type to allow for any
     * possible data type.
     *
     * @return data encapsulated by this frame
     */
    public abstract D getData();

    @Override
    public String toString() {
        // Leaves out the source tag and debug info.
        return "[" + timestampUs + " " + endOfStream + "]";
    }

}
