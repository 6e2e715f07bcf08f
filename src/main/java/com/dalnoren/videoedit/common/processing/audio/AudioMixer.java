/*
 * Mixes the frames of one batch into a single 16-bit frame, scaling each frame by the volume of
 * the track named by its sourceTag at the batch timestamp. As a ProcessThread it receives batches
 * on its worker thread and outputs the mixed frame; prepare and cleanup have nothing to do.
 */
package com.dalnoren.videoedit.common.processing.audio;

import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.ProcessThread;
import com.dalnoren.videoedit.timeline.AudioMix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioMixer extends ProcessThread {

    /**
     * Each frame's track is looked up here on the worker thread, once per batch, to read its
     * volume.
     */
    private AudioMix trackGroup;

    public AudioMixer(AudioMix trackGroup) {
        this.trackGroup = trackGroup;
    }

    @Override
    protected void prepare() { }

    @Override
    protected void cleanup() { }

    @Override
    protected Frame process(FrameBatch frameBatch) {
        return mixAudio(frameBatch);
    }

    /**
     * Samples are read as little-endian 16-bit values, so an odd trailing byte is ignored. The
     * output is as long as the shortest frame: inputs of 1024 and 960 samples give 960 samples, or
     * 1920 bytes. Sample rate and channel count come from the first frame only.
     */
    protected ByteFrame mixAudio(FrameBatch<ByteFrame> frameBatch) {
        ByteFrame front = frameBatch.getFrame(0);

        short[][] buffers = new short[frameBatch.size()][];

        int mixBufferLength = Integer.MAX_VALUE;
        for (int i = 0; i < buffers.length; i++) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(frameBatch.getFrame(i).getBytes());
            ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            buffers[i] = new short[shortBuffer.capacity()];
            shortBuffer.get(buffers[i]);

            if (buffers[i].length < mixBufferLength) {
                mixBufferLength = buffers[i].length;
            }
        }

        short[] outBuffer = new short[mixBufferLength];

        // Mixing audio
        for (int i = 0; i < buffers.length; i++) {
            float volume = trackGroup.getTrack(frameBatch.getFrame(i).sourceTag).getVolumeAt(frameBatch.timestampUs);
            for (int j = 0; j < outBuffer.length; j++) {
                // The sum is clipped to the short range before it is narrowed, and any fraction is
                // truncated: 30000 + 10000 becomes 32767.
                outBuffer[j] = (short) MathUtils.clamp(outBuffer[j] + buffers[i][j] * volume, Short.MIN_VALUE, Short.MAX_VALUE);
            }
        }

        byte bytes[] = new byte[outBuffer.length * 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        shortBuffer.put(outBuffer);

        // The mixed frame carries the batch timestamp and end-of-stream flag.
        return new ByteFrame(bytes, bytes.length, front.sampleRate, front.channelCount, frameBatch.timestampUs, frameBatch.endOfStream, null, null);
    }
}
