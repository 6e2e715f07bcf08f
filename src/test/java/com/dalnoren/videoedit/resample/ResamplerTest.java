package com.dalnoren.videoedit.resample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.MediaSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResamplerTest {
    private final List<byte[]> out = Collections.synchronizedList(new ArrayList<byte[]>());
    private AudioResampler resampler;

    @After
    public void tearDown() {
        resampler.stop(true);
    }

    // 8 kHz mono into 8 kHz stereo with 1 ms buffers: each input sample goes to the left channel.
    @Test
    public void monoSourceFillsTheLeftChannel() throws Exception {
        start(1, 1000);
        feed(packet(0, 8, 1));
        Device.waitFor("a buffer", 5000, () -> out.size() >= 1);
        byte[] expected = new byte[32];
        for (int i = 0; i < 8; i++)
            expected[4 * i] = (byte) i;
        assertArrayEquals(expected, out.get(0));
    }

    // Buffers of 8 frames (1000 µs) on a 1010 µs grid let the output run ahead of a long packet;
    // realigning skips input forward and never replays it.
    @Test
    public void outputAheadOfInputNeverReplaysInput() throws Exception {
        start(2, 1010);
        feed(packet(0, 200, 2));
        Device.waitFor("20 buffers", 5000, () -> out.size() >= 20);
        for (int i = 1; i < 20; i++)
            assertTrue("buffer " + i, (out.get(i)[0] & 0xff) > (out.get(i - 1)[0] & 0xff));
    }

    // A flush that comes while the loop ends on a stop returns.
    @Test
    public void flushDuringStopReturns() throws Exception {
        start(2, 1000);
        feed(packet(0, 8, 2));
        resampler.stop(false);
        Thread flush = new Thread(resampler::flush);
        flush.start();
        flush.join(3000);
        assertFalse(flush.isAlive());
    }

    /** Resamples an 8 kHz source with the given channels into 8 kHz stereo steps of periodUs. */
    private void start(int channels, double periodUs) {
        MediaFormat2 in = new MediaFormat2();
        in.setSampleRate(8000);
        in.setChannelCount(channels);
        in.setDuration(1000000);
        Parcel parcel = Parcel.obtain();
        parcel.writeString("tone.mp4");
        parcel.writeInt(1);
        parcel.writeString(TrackType.AUDIO.toString());
        parcel.writeParcelable(in, 0);
        parcel.setDataPosition(0);
        MediaFormat2 format = new MediaFormat2();
        format.setSampleRate(8000);
        format.setChannelCount(2);
        format.setSamplePeriod(periodUs);
        resampler = new AudioResampler("A", new Clip(new MediaSource(parcel), TrackType.AUDIO, 0), format);
        resampler.setSink(packet -> out.add(((ByteFrame) packet).getBytes()));
        resampler.start();
    }

    /** Enqueues the packet once the resampler's loop runs. */
    private void feed(ByteFrame packet) throws Exception {
        Device.waitFor("the loop", 5000, () -> resampler.enqueue(packet));
    }

    /** frames 16-bit frames whose first sample holds the frame's number. */
    private static ByteFrame packet(long timestampUs, int frames, int channels) {
        byte[] bytes = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++)
            bytes[i * channels * 2] = (byte) i;
        return new ByteFrame(bytes, bytes.length, 8000, channels, timestampUs, false, "", "");
    }
}
