/*
 * Pairs a codec output buffer with its BufferInfo, either sharing the buffer or copying the valid
 * region into a new heap buffer.
 */
package com.dalnoren.videoedit.codec.frame;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class CodecBuffer {
    public final MediaCodec.BufferInfo info;
    public final ByteBuffer data;

    public CodecBuffer(final ByteBuffer buffer, final MediaCodec.BufferInfo i, final long firstTimestamp, final boolean needDeepCopy) {
        this(buffer, i, needDeepCopy);
        // This writes into the caller's BufferInfo object, since info is the same object passed
        // in.
        info.presentationTimeUs = firstTimestamp;
    }

    public CodecBuffer(final ByteBuffer buffer, final MediaCodec.BufferInfo i, final boolean needDeepCopy) {
        if (needDeepCopy) {
            buffer.position(i.offset);
            buffer.limit(i.offset + i.size);
            data = ByteBuffer.allocate(buffer.capacity());
            // The copy keeps the source offset, so info.offset and info.size still describe the
            // region in data.
            buffer.get(data.array(), i.offset, i.size);
            data.position(i.offset);
            data.limit(i.offset + i.size);
        } else {
            data = buffer;
        }
        info = i;
    }

    public long getPresentationTimeUs() {
        return info.presentationTimeUs;
    }

    public boolean isEndOfStream() {
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }
}
