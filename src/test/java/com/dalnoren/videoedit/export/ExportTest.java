/*
 * Drives export from start to finish. One path runs through the list's row menu, the style screen,
 * and a MainActivity that shows progress until the file reaches DCIM/3DClip. Other tests run
 * Exporter directly through the export helper, then inspect the written file with read. The shared
 * callback increments stops, and export() waits for that count to rise past its earlier value.
 * Each activity controller a test builds goes into started, so tearDown can take it down.
 */
package com.dalnoren.videoedit.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.MainActivityTest;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.StereoMode;
import com.dalnoren.videoedit.editUI.ExportActivity;
import com.dalnoren.videoedit.editUI.VideoXmlManager;
import com.dalnoren.videoedit.host.MediaHost;
import com.dalnoren.videoedit.timeline.TimelineEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Every controller built in a test is added here so tearDown can close it, even when an
     * assertion fails first.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * It is volatile so the test thread, polling in Device.waitFor, sees increments made when
     * Exporter calls onStopped.
     */
    private volatile int stops;
    // Exporter holds its callback weakly, so the test keeps it.
    private final Exporter.ExporterCallback callback = new Exporter.ExporterCallback() {
        @Override
        public void onStopped() {
            stops++;
        }

        @Override
        public void onProgress(float p) {
        }
    };

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Each activity is taken down in lifecycle order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    /** The file's video format and, per track (video, audio), its sample count and last sample time. */
    private static MediaFormat read(File mp4, long[] counts, long[] lastUs) throws Exception {
        // Samples of every selected track arrive interleaved. Slot 0 of counts and lastUs counts
        // the video track, and slot 1 counts every other track. The maximum time is kept, not the
        // last one, because sample times need not rise in read order.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(mp4.getPath());
        MediaFormat video = null;
        int videoTrack = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // Every track is selected so that advance() walks the samples of all of them.
            extractor.selectTrack(i);
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                video = extractor.getTrackFormat(i);
                videoTrack = i;
            }
        }
        // getSampleTrackIndex returns -1 once no samples remain, which ends the loop.
        for (; extractor.getSampleTrackIndex() >= 0; extractor.advance()) {
            int kind = extractor.getSampleTrackIndex() == videoTrack ? 0 : 1;
            counts[kind]++;
            lastUs[kind] = Math.max(lastUs[kind], extractor.getSampleTime());
        }
        extractor.release();
        return video;
    }

    /** Runs Exporter on one clip of the video, trimmed to its first trimUs, and waits until it stops. */
    private File export(String video, long trimUs, StereoMode mode) throws Exception {
        // With trimUs of 0 the clip is left whole. Otherwise trimClip(0, 0, trimUs) keeps only its
        // first trimUs microseconds.
        TimelineEditor editor = new TimelineEditor();
        editor.addMedia(video);
        if (trimUs > 0) {
            editor.trimClip(0, 0, trimUs);
        }
        // The file name includes the mode, so each style writes its own file.
        File out = new File(Device.dcim(), "export_" + mode + ".mp4");
        // The callback is shared by every export in a test: eachStyleGetsItsOutputSize runs eight.
        // The wait must therefore look for a rise past this value, not for any stop at all.
        int stopsBefore = stops;
        Exporter exporter = new Exporter(editor.buildProject(), out.getPath(), callback, mode);
        exporter.finishInput();
        Device.waitFor("the export of " + mode, 60000, () -> stops > stopsBefore);
        // Exporter and editor are released only after the stop has been seen.
        exporter.release();
        editor.release();
        return out;
    }

    @Test
    public void theRowMenuExportsATwoClipProjectToDcim3DClip() throws Exception {
        Device.project("Beach", "sbs_wide_480x180.mp4");
        Device.project("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        VideoXmlManager trip = new VideoXmlManager("Trip", null, 0);
        // Clip 0 is trimmed to 500..2500 and clip 1 is set to speed 2. The check at the end
        // rebuilds the same edits in microseconds: 500000..2500000 and speed 2f.
        trip.updateVideo("trimStart", 0, "500");
        trip.updateVideo("trimEnd", 0, "2500");
        trip.updateVideo("speed", 1, "2");
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(list);

        // Choosing save_to_gallery on row 1 starts ExportActivity. Its intent is taken from the
        // list activity as the next started activity.
        MainActivityTest.clickRowMenu((RecyclerView) list.get().findViewById(R.id.recycler_view), 1, R.id.save_to_gallery);
        ActivityController<ExportActivity> styles = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        started.add(styles);
        styles.get().findViewById(R.id.half_sbs_16_9).performClick();
        // OK starts a MainActivity, and that intent is used to build the activity that runs the
        // export.
        styles.get().findViewById(R.id.btOK).performClick();
        ActivityController<MainActivity> exporting = Robolectric.buildActivity(MainActivity.class,
                shadowOf(styles.get()).getNextStartedActivity());
        started.add(exporting);
        // Only create() runs at this point, so the watcher is attached before start and resume.
        // Progress text set after that is recorded in shown.
        final TextView progress = (TextView) exporting.create().get().findViewById(R.id.export_progress);
        final List<Float> shown = new ArrayList<>();
        progress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is a number followed by " % ". Removing that suffix leaves a value
                // Float.parseFloat accepts.
                shown.add(Float.parseFloat(s.toString().replace(" % ", "")));
            }
        });
        exporting.start().postCreate(null).resume().visible();
        // Done means the progress view is hidden and the media scanner has recorded at least one
        // path.
        Device.waitFor("the export", 60000, () -> progress.getVisibility() == View.GONE
                && !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        File[] files = new File(Device.dcim(), "3DClip").listFiles();
        assertEquals(1, files.length);
        // The expected name is the style, then 8 digits, an underscore, 6 digits, and .mp4.
        assertTrue(files[0].getName(), files[0].getName().matches("HSBS_16_9_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(files[0].getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals("export project success", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, exporting.get().findViewById(R.id.export_background).getVisibility());
        assertEquals(100f, shown.get(shown.size() - 1), 0f);
        for (int i = 1; i < shown.size(); i++) {
            // Progress shown must never go backwards.
            assertTrue(shown.toString(), shown.get(i - 1) <= shown.get(i));
        }

        // The project's edited duration: clip 1 trimmed to 0.5..2.5 s, clip 2 at twice its speed.
        TimelineEditor edited = new TimelineEditor();
        // The expected duration is computed by a fresh TimelineEditor on the copies in
        // DCIM/Camera, with the same trim and speed as the project.
        edited.addMedia(new File(Device.dcim(), "Camera/sbs_testsrc_320x120.mp4").getPath());
        edited.addMedia(new File(Device.dcim(), "Camera/sbs_bars_320x120.mp4").getPath());
        edited.trimClip(0, 500000, 2500000);
        edited.setClipSpeed(1, 2f);
        long durationUs = edited.getDuration();
        edited.release();
        long[] counts = new long[2];
        long[] lastUs = new long[2];
        MediaFormat video = read(files[0], counts, lastUs);
        // Integer division: at 30 fps a frame lasts 1000000 / 30 = 33333 µs.
        long frameUs = 1000000 / video.getInteger(MediaFormat.KEY_FRAME_RATE);
        // The last video sample starts one frame before the end, so adding one frame period should
        // give the duration, within one frame.
        assertEquals(durationUs, lastUs[0] + frameUs, frameUs);
        assertEquals(durationUs / frameUs, counts[0], 1);
        // The audio track must end within 50 ms of the edited duration.
        assertEquals(durationUs, lastUs[1], 50000);
        // This is the expected frame size of the half side-by-side 16:9 output for these 320x120
        // sources.
        assertArrayEquals(new int[]{213, 119}, new int[]{video.getInteger(MediaFormat.KEY_WIDTH), video.getInteger(MediaFormat.KEY_HEIGHT)});
    }

    @Test
    public void cancelReturnsToTheListWithNothingExported() throws Exception {
        Device.project("Trip", "sbs_testsrc_320x120.mp4");
        // ExportActivity is opened straight on project position 0, without going through the row
        // menu.
        ActivityController<ExportActivity> styles = Robolectric.buildActivity(ExportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtra("Project_Position", 0)).setup();
        started.add(styles);
        styles.get().findViewById(R.id.output_2d).performClick();
        styles.get().findViewById(R.id.btCancel).performClick();
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class,
                shadowOf(styles.get()).getNextStartedActivity()).setup();
        started.add(list);

        // After a cancel the list shows no progress, still holds its one project, and DCIM/3DClip
        // was never created.
        assertEquals(View.GONE, list.get().findViewById(R.id.export_progress).getVisibility());
        assertEquals(1, ((RecyclerView) list.get().findViewById(R.id.recycler_view)).getChildCount());
        assertFalse(new File(Device.dcim(), "3DClip").exists());
    }

    @Test
    public void exporterWritesTheClipsVideoAndAudioSamples() throws Exception {
        String video = Device.video("sbs_bars_320x120.mp4");
        TimelineEditor clip = new TimelineEditor();
        clip.addMedia(video);
        // The expected duration is that of the untrimmed clip, because export() is called with
        // trimUs 0 below.
        long durationUs = clip.getDuration();
        clip.release();

        long[] counts = new long[2];
        long[] lastUs = new long[2];
        MediaFormat format = read(export(video, 0, StereoMode.SBS), counts, lastUs);

        long frameUs = 1000000 / format.getInteger(MediaFormat.KEY_FRAME_RATE);
        assertEquals(durationUs, lastUs[0] + frameUs, frameUs);
        assertEquals(durationUs / frameUs, counts[0], 1);
        assertEquals(durationUs, lastUs[1], 50000);
        // An AAC frame holds 1024 samples: 23,220 us at 44.1 kHz.
        assertEquals(durationUs / 23220, counts[1], 2);
    }

    @Test
    public void releasingTheMuxerRightAfterItsTracksStopsItsThread() throws Exception {
        final int[] stopped = new int[1];
        MovieMuxer.MuxListener listener = new MovieMuxer.MuxListener() {
            @Override
            public void onMuxStarted() {
            }

            @Override
            public void onProgress(float p) {
            }

            @Override
            public void onMuxStopped() {
                stopped[0]++;
            }

            @Override
            public void onMuxSucceeded() {
            }
        };
        MovieMuxer muxer = new MovieMuxer(new File(Device.dcim(), "mux.mp4").getPath(), 1000000, listener);
        muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 120));
        muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        // release() follows straight after the second addTrack. onMuxStopped must then be reported
        // exactly once.
        muxer.release();

        assertEquals(1, stopped[0]);
    }

    @Test
    public void eachStyleGetsItsOutputSize() throws Exception {
        // 480x180: two 240x180 (4:3) views side by side.
        String video = Device.video("sbs_wide_480x180.mp4");
        StereoMode[] styles = {StereoMode.SBS, StereoMode.HSBS_4_3, StereoMode.HSBS_16_9, StereoMode.Left2D};
        // Worked from 480x180. SBS keeps 480x180. HSBS_4_3 gives 180·4/3 = 240 wide. HSBS_16_9
        // gives 180·16/9 = 320 wide. Left2D keeps one 240x180 view.
        int[][] sizes = {{480, 180}, {240, 180}, {320, 180}, {240, 180}};
        // On a device whose encoder takes at most 200 pixels a row, the width is capped and the
        // height keeps each style's aspect.
        int[][] capped = {{200, 75}, {200, 150}, {200, 112}, {200, 150}};
        for (int i = 0; i < styles.length; i++) {
            // Each export is trimmed to its first 0.2 s to keep the eight runs short.
            MediaFormat format = read(export(video, 200000, styles[i]), new long[2], new long[2]);
            assertArrayEquals(styles[i].toString(), sizes[i],
                    new int[]{format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)});
        }
        // reset() clears the registered codecs, so the narrow encoder added below is the one the
        // exports find.
        ShadowMediaCodecList.reset();
        MediaFormat narrow = new MediaFormat();
        narrow.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        narrow.setInteger(MediaFormat.KEY_WIDTH, 16);
        // The encoder's advertised format caps the row width at 200 pixels.
        narrow.setInteger("max-width", 200);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("narrow.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(narrow)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        MediaHost.install();
        for (int i = 0; i < styles.length; i++) {
            MediaFormat format = read(export(video, 200000, styles[i]), new long[2], new long[2]);
            assertArrayEquals(styles[i].toString(), capped[i],
                    new int[]{format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)});
        }
    }
}
