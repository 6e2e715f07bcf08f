/*
 * Mixes two tracks whose samples together pass the signed 16-bit range and checks that the result
 * is held at the largest sample instead of wrapping around.
 */
package com.dalnoren.videoedit.common.processing.audio;

import static org.junit.Assert.assertArrayEquals;

import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.timeline.AudioMix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    @Test
    public void twoLoudTracksClipToTheLoudestSample() {
        AudioMix mix = new AudioMix();
        // The track names match the names carried by the two frames below.
        mix.addTrack(new VolumeEnvelope("a"));
        mix.addTrack(new VolumeEnvelope("b"));
        byte[] loud = {0x30, 0x75}; // 30000, little-endian
        ArrayList<ByteFrame> frames = new ArrayList<>();
        frames.add(new ByteFrame(loud, 2, 0, 0, 0, false, "a", null));
        frames.add(new ByteFrame(loud, 2, 0, 0, 0, false, "b", null));

        ByteFrame mixed = new AudioMixer(mix).mixAudio(new FrameBatch<>(frames, 0, false));

        // Two samples of 30000 add up to 60000, which is above 32767. The expected bytes are
        // therefore that maximum, little-endian, and not a wrapped negative value.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x7F}, mixed.getBytes()); // 32767
    }
}
