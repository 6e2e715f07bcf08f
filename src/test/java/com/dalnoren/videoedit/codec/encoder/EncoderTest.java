/*
 * Runs AacEncoder under Robolectric with the media host Device.setUp installs, feeding ByteFrame
 * packets through queuePacket and collecting each CodecBuffer the encoder hands to its sink. One
 * test checks that a packet larger than an input buffer comes out as two buffers whose timestamps
 * follow the samples already fed; the other checks that after requestStop the encoder refuses
 * packets.
 */
package com.dalnoren.videoedit.codec.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.CodecBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
    /**
     * Appended to as the encoder produces output while waitFor reads it on the test thread, hence
     * a copy-on-write list.
     */
    private final List<CodecBuffer> outputs = new CopyOnWriteArrayList<>();
    // The encoder holds its sink weakly, so the test keeps it.
    private final Encoder.OutputSink sink = outputs::add;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private AacEncoder start() {
        // At 44100 Hz stereo with 4 bytes per sample frame, 65536 bytes are 16384 samples, which
        // fixes the second buffer's timestamp.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        AacEncoder encoder = new AacEncoder(format);
        // Set before start, so the sink is in place for the first output.
        encoder.setOutputListener(sink);
        encoder.start();
        return encoder;
    }

    @Test
    public void aPacketLargerThanTheInputBufferIsEncodedWhole() throws Exception {
        AacEncoder encoder = start();
        // The stand-in encoder's input buffers hold 65536 bytes, 16384 stereo samples (371,519 us).
        encoder.queuePacket(new ByteFrame(null, 65536 + 4096, 0, 0, 0, true, null, null));
        Device.waitFor("the end of stream", 10000, () -> !outputs.isEmpty() && outputs.get(outputs.size() - 1).isEndOfStream());

        long[] times = new long[outputs.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = outputs.get(i).getPresentationTimeUs();
        }
        // 16384 / 44100 s is 0.3715192 s, truncated to 371519 us; only two outputs arrive, the
        // second carrying the end of stream.
        assertArrayEquals(new long[]{0, 371519}, times);
    }

    @Test
    public void aStopReleasesTheRunningEncoder() throws Exception {
        AacEncoder encoder = start();
        encoder.queuePacket(new ByteFrame(null, 4096, 0, 0, 0, false, null, null));
        // Waits until the encoder has taken the packet off its queue, so the stop arrives while
        // the encoder is running.
        Device.waitFor("the encoder to take the packet", 10000, encoder.inputQueue::isEmpty);
        encoder.requestStop(true);

        // Only the release state makes the encoder refuse packets.
        assertFalse(encoder.queuePacket(new ByteFrame(null, 4096, 0, 0, 0, false, null, null)));
    }
}
