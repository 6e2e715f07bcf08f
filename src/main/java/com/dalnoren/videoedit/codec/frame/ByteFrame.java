/*
 * Holds a copy of PCM audio bytes with their sample rate and channel count, taken from an array or
 * from a codec output buffer; after release, getData returns null.
 */
package com.dalnoren.videoedit.codec.frame;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class ByteFrame extends Frame<byte[]> {
    public final int sampleRate, channelCount;

    private byte[] bytes;

    public ByteFrame(byte[] data, int size, int rate, int channels,
                     long timestamp, boolean endOfStream, String tag, String debug) {
        super(timestamp, endOfStream, tag, debug);
        // The array always has length size; all of data.length is copied, so data must fit in it.
        this.bytes = new byte[size];
        if (data != null) {
            System.arraycopy(data, 0, bytes, 0, data.length);
        }

        sampleRate = rate;
        channelCount = channels;
    }

    public ByteFrame(ByteBuffer rawBuffer, MediaCodec.BufferInfo bufferInfo, int size, int rate, int channels,
                     long timestamp, boolean endOfStream, String tag, String debug) {
        super(timestamp, endOfStream, tag, debug);

        sampleRate = rate;
        channelCount = channels;
        bytes = new byte[size];

        // Only bufferInfo.size bytes from bufferInfo.offset are read; afterwards position and
        // limit go back to that region so the codec buffer reads as before.
        if (bufferInfo.size > 0) {
            rawBuffer.limit(bufferInfo.offset + bufferInfo.size);
            rawBuffer.position(bufferInfo.offset);
            rawBuffer.get(bytes, 0, bufferInfo.size);
        }
        rawBuffer.position(bufferInfo.offset);
        rawBuffer.limit(bufferInfo.offset + bufferInfo.size);

    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void release() {
        bytes = null;
    }

    @Override
    public byte[] getData() {
        return getBytes();
    }

}
