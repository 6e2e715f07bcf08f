/*
 * Builds an MP4 whose only track is a single video frame copied from a sample clip, then checks
 * that MediaSource opens it. Opening runs on a daemon thread joined for up to 5 s. A constructor
 * that hangs or throws therefore leaves opened[0] null, and the assertion fails instead of the run
 * stalling.
 */
package com.dalnoren.videoedit.timeline;

import static org.junit.Assert.assertNotNull;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dalnoren.videoedit.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    // A file whose video track holds just the first frame of a sample video.
    @Test
    public void singleFrameVideoOpens() throws Exception {
        MediaExtractor in = new MediaExtractor();
        in.setDataSource(Device.video("sbs_testsrc_320x120.mp4"));
        int track = 0;
        // This steps to the first track whose MIME type starts with video/.
        while (!in.getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("video/"))
            track++;
        in.selectTrack(track);
        // A 1 MiB buffer is allocated to hold the first sample.
        ByteBuffer sample = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The single sample is flagged as a key frame.
        info.set(0, in.readSampleData(sample, 0), 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        File one = new File(Device.dcim(), "one.mp4");
        MediaMuxer muxer = new MediaMuxer(one.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int out = muxer.addTrack(in.getTrackFormat(track));
        muxer.start();
        muxer.writeSampleData(out, sample, info);
        muxer.release();
        in.release();

        MediaSource[] opened = new MediaSource[1];
        Thread open = new Thread(() -> {
            try {
                opened[0] = new MediaSource(one.getPath());
            } catch (IOException ignored) {
            }
        });
        // As a daemon, a thread stuck opening the file cannot keep the JVM alive.
        open.setDaemon(true);
        open.start();
        open.join(5000);
        assertNotNull(opened[0]);
    }
}
