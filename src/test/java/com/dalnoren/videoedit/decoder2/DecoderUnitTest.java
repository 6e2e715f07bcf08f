/*
 * Plays the audio clip of a sample video through a decoder2 AudioDecoder by polling until it
 * reports that it has ended. It then seeks back to 0, as a loop does, and checks that the ended
 * flag is cleared.
 */
package com.dalnoren.videoedit.decoder2;

import static org.junit.Assert.assertFalse;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.timeline.TrackSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoderUnitTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    // Played to its end, then sought back to the start as a loop does: the clip is not ended.
    @Test
    public void seekBackAfterTheEndClearsEnded() throws Exception {
        TimelineEditor editor = new TimelineEditor();
        editor.addMedia(Device.video("sbs_testsrc_320x120.mp4"));
        TrackSet media = editor.buildProject().media;
        DecoderUnit unit = new AudioDecoder("A", media.getTracks(TrackType.AUDIO)[0].getClips().get(0),
                media.getTransform(TrackType.AUDIO));
        // Each poll returns at most one frame, which is released at once so the test holds none.
        // The loop stops when isEnded is true, within 60 s.
        Device.waitFor("the end", 60000, () -> {
            Frame frame = unit.poll();
            if (frame != null)
                frame.release();
            return unit.isEnded();
        });
        // The seek to 0 must reset the state that isEnded reports.
        unit.seekTo(0);
        assertFalse(unit.isEnded());
        unit.release(true);
    }
}
