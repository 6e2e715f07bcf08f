package com.dalnoren.videoedit.playback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.timeline.TrackSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SampleSchedulerTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    // PacketTiming's grid steps one frame period: a video frame waits until the audio track has
    // been sent up to its time, so video cannot run ahead of late audio.
    @Test
    public void videoDoesNotRunAheadOfLateAudio() throws Exception {
        TimelineEditor editor = new TimelineEditor();
        editor.addMedia(Device.video("sbs_testsrc_320x120.mp4"));
        editor.addMedia(Device.video("sbs_bars_320x120.mp4"));
        TrackSet media = editor.buildProject().media;
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        SampleScheduler scheduler = new SampleScheduler(media, (track, frame) -> sent.add(track + ":" + frame.timestampUs));

        Thread video = feeder(scheduler, 0, 3, media.getTransform(TrackType.VIDEO).getSamplePeriod(), 0);
        Thread audio = feeder(scheduler, 1, 5, media.getTransform(TrackType.AUDIO).getSamplePeriod(), 300);
        video.join(20000);
        audio.join(20000);
        Device.waitFor("all frames sent", 10000, () -> sent.size() == 8);
        scheduler.stop();

        long audioPeriod = (long) media.getTransform(TrackType.AUDIO).getSamplePeriod();
        long videoPeriod = (long) media.getTransform(TrackType.VIDEO).getSamplePeriod();
        assertTrue(sent.toString(), sent.indexOf("0:" + videoPeriod) > sent.indexOf("1:" + audioPeriod));
    }

    // A track type without clips has an empty grid, also once a flush has aligned it to 0.
    @Test
    public void timingWithoutClipsEndsAfterAlign() {
        PacketTiming timing = new PacketTiming("(A)", new TrackSet(), TrackType.AUDIO);
        timing.alignTo(0L);
        assertFalse(timing.advance());
    }

    // Submits count frames one period apart on a track, the frames after the first one late by delayMs.
    private static Thread feeder(SampleScheduler scheduler, int track, int count, double period, long delayMs) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                ByteFrame frame = new ByteFrame(null, 4, 0, 0, (long) (i * period), false, "", "");
                while (!scheduler.submit(track, frame))
                    Thread.yield();
                if (i == 0 && delayMs > 0)
                    try { Thread.sleep(delayMs); } catch (InterruptedException e) { return; }
            }
        });
        t.start();
        return t;
    }
}
