/*
 * Runs an AudioDecoder on the audio clip of a sample video under Robolectric. The test pins the
 * decoding thread inside its output listener, requests a stop, starts a seek on another thread and
 * then lets the decoding thread go. Two latches order these steps, and the decoder's seeking flag
 * shows when the seek is blocked.
 */
package com.dalnoren.videoedit.decoder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.TimelineEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaDecoderTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    // A seek that waits while a stop is pending returns once the decoding thread has released.
    @Test
    public void seekAfterStopReturns() throws Exception {
        TimelineEditor editor = new TimelineEditor();
        editor.addMedia(Device.video("sbs_testsrc_320x120.mp4"));
        Clip clip = editor.buildProject().media.getTracks(TrackType.AUDIO)[0].getClips().get(0);
        AudioDecoder decoder = new AudioDecoder("A", clip);
        // offered tells the test that the decoding thread has reached its first frame; gate keeps
        // that thread inside the listener until the test opens it.
        CountDownLatch offered = new CountDownLatch(1), gate = new CountDownLatch(1);
        // Holds the decoding thread on its first frame until the seek waits.
        decoder.setOutputListener(frame -> {
            offered.countDown();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            return false;
        });
        decoder.start();
        // The ten-second bound stops the test from hanging if no frame ever arrives.
        assertTrue(offered.await(10, TimeUnit.SECONDS));

        // The stop is requested while the decoding thread is still held in the listener, so the
        // seek that follows has to wait on that thread.
        decoder.requestStop(false);
        Thread seek = new Thread(() -> decoder.seekToTrackTime(0));
        // As a daemon, a seek that never returns cannot keep the JVM alive after the test.
        seek.setDaemon(true);
        seek.start();
        // The gate opens only once the seek has set seeking, so the seek is known to be waiting
        // when the decoding thread is let go.
        Device.waitFor("the seek", 5000, () -> decoder.seeking);
        gate.countDown();
        // join with a timeout returns even if the seek is stuck; isAlive then tells a hang from a
        // normal return.
        seek.join(5000);
        assertFalse(seek.isAlive());
    }
}
