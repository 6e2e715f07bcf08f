package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.Gallery.GalleryActivity;
import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.playback.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    // Times (µs) of the frames the preview's PreviewRenderer accepted, and the PCM bytes the
    // AudioOutput's track received.
    static final List<Long> frames = Collections.synchronizedList(new ArrayList<Long>());
    static final long[] pcm = new long[1];

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        frames.clear();
        pcm[0] = 0;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm[0] += data.length);
    }

    /** Stores a project, then opens it as the user does: a tap on its row in the project list. */
    static ActivityController<EditActivity> open(String title, String... videos) throws Exception {
        Device.project(title, videos);
        return launch();
    }

    static ActivityController<EditActivity> launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        record(EditActivity.player);
        return c;
    }

    /**
     * Waits, running the main looper as a device does, until the players' control threads have
     * handled what the screens asked of them.
     */
    static void settle() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Looper looper = t instanceof HandlerThread && t.getName().equals("Player-Control") ? ((HandlerThread) t).getLooper() : null;
            CountDownLatch handled = new CountDownLatch(1);
            if (looper != null && new Handler(looper).post(handled::countDown))
                Device.waitFor("the player's control thread", 20000, () -> handled.getCount() == 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the frames the player's preview renderer accepts, once the preview is loaded. */
    static void record(PlaybackController player) throws Exception {
        watch(player);
        settle();
    }

    /** Records the frames the player's preview renderer accepts from now on. */
    static void watch(PlaybackController player) {
        final PlaybackController.VideoFrameFilter renderer = player.videoFilter;
        player.videoFilter = frame -> {
            boolean accepted = renderer.onVideoFrame(frame);
            if (accepted)
                frames.add(frame.timestampUs);
            return accepted;
        };
    }

    static boolean frameIn(long fromUs, long toUs) {
        synchronized (frames) {
            for (long t : frames)
                if (t >= fromUs && t < toUs)
                    return true;
        }
        return false;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static boolean visible(Activity activity, int id) {
        return visible(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String xml(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Device.dcim(), "VideoEditor/" + name + ".xml").toPath()), "UTF-8");
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    /** Indexes of the strip's highlighted tiles. */
    static List<Integer> highlighted(RecyclerView strip) {
        List<Integer> on = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++)
            if (visible(strip.getChildAt(i), R.id.thumbnail_selected))
                on.add(i);
        return on;
    }

    // Play shows the pause button; the renderer gets the frames of both clips (the second one
    // trimmed by its first half second) at their times and the audio output PCM; the seek bar and
    // time_0 / time_1 follow the clip now playing; at the end playback stops and rewinds.
    @Test
    public void previewPlaysBothClipsToTheEndAndRewinds() throws Exception {
        Device.project("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        new VideoXmlManager("Trip", null, 0).updateVideo("trimStart", 1, "500");
        ActivityController<EditActivity> c = launch();
        final EditActivity edit = c.get();
        final SeekBar bar = (SeekBar) edit.findViewById(R.id.ui2_seekBar);
        final long clip1 = EditActivity.composition.getClip(1).getStart(), end = EditActivity.composition.getClip(1).getEnd();
        // Each move of the bar, with the labels it finds (set by the previous update).
        final List<String> seen = new ArrayList<>();
        final SeekBar.OnSeekBarChangeListener app = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean user) {
                seen.add(text(edit, R.id.time_1) + " " + progress + " " + text(edit, R.id.time_0));
            }
            public void onStartTrackingTouch(SeekBar b) { app.onStartTrackingTouch(b); }
            public void onStopTrackingTouch(SeekBar b) { app.onStopTrackingTouch(b); }
        });

        edit.findViewById(R.id.play_button).performClick();
        assertTrue(visible(edit, R.id.pause_button));
        assertFalse(visible(edit, R.id.play_button));
        Device.waitFor("the end", 20000, () -> frameIn(end - 100000, end) && !EditActivity.player.isPaused() && visible(edit, R.id.play_button));

        assertEquals(1420000, end - clip1, 50000);
        assertTrue(frames.toString(), frameIn(0, 100000) && frameIn(clip1, clip1 + 100000));
        assertTrue(pcm[0] > 44100 * 2 * 2 * 3);
        String samples = String.join(",", seen);
        assertTrue(samples, samples.matches(".*00:02 [89]\\d 00:02,.*00:01 [0-5]?\\d 00:00,.*00:01 [89]\\d 00:01,.*"));
        assertEquals("00:00", text(edit, R.id.time_0));
        assertEquals("00:02", text(edit, R.id.time_1));
        assertTrue(bar.getProgress() < 10);
        c.pause().stop().destroy();
        Device.playersReleased();
    }

    // Pause stops the preview; dragging the seek bar to a quarter seeks inside the clip playing,
    // not inside the whole project.
    @Test
    public void pauseStopsAndTheSeekBarSeeksWithinTheClip() throws Exception {
        ActivityController<EditActivity> c = open("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        final EditActivity edit = c.get();
        final SeekBar bar = (SeekBar) edit.findViewById(R.id.ui2_seekBar);
        final long clip1 = EditActivity.composition.getClip(1).getStart(), length1 = EditActivity.composition.getClip(1).getDuration();

        edit.findViewById(R.id.play_button).performClick();
        Device.waitFor("the second clip", 20000, () -> frameIn(clip1, clip1 + length1) && "00:01".equals(text(edit, R.id.time_1)));
        edit.findViewById(R.id.pause_button).performClick();
        assertTrue(visible(edit, R.id.play_button));
        Device.waitFor("stopped", 5000, () -> !EditActivity.player.isPaused());

        Device.drag(bar, 25);
        final long quarter = clip1 + length1 / 4;
        Device.waitFor("a quarter into the second clip", 10000, () -> frameIn(quarter - 50000, quarter + 50000));
        frames.clear();
        Thread.sleep(500);
        Device.waitFor("the still frame", 1000, () -> frames.size() > 0);
        assertFalse(frames.toString(), frameIn(0, quarter - 50000) || frameIn(quarter + 50000, Long.MAX_VALUE));
        c.pause().stop().destroy();
        Device.playersReleased();
    }

    // A tap on a tile seeks the preview to that clip and highlights it, and the highlight follows
    // playback into the next clip. The remove mark takes the clip out of the project file, the
    // strip and the preview; removing the first clip moves the project's path in ProjectList.xml.
    @Test
    public void clipStripSeeksHighlightsFollowsAndRemoves() throws Exception {
        ActivityController<EditActivity> c = open("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4", "sbs_testsrc_320x120.mp4");
        final EditActivity edit = c.get();
        final RecyclerView strip = (RecyclerView) edit.findViewById(R.id.recycler_view_clip);
        assertEquals(4, strip.getChildCount());
        assertEquals("00:03", text(strip.getChildAt(0), R.id.text_time));
        assertEquals("00:02", text(strip.getChildAt(1), R.id.text_time));
        assertEquals("", text(strip.getChildAt(3), R.id.text_time));
        final long clip1 = EditActivity.composition.getClip(1).getStart(), clip2 = EditActivity.composition.getClip(2).getStart();

        strip.getChildAt(1).performClick();
        Device.waitFor("the second clip's frame", 10000, () -> frameIn(clip1, clip2));
        assertEquals(Collections.singletonList(1), highlighted(strip));
        assertEquals("00:01", text(edit, R.id.time_1));

        edit.findViewById(R.id.play_button).performClick();
        Device.waitFor("the highlight on the third clip", 20000, () -> frameIn(clip2, Long.MAX_VALUE) && highlighted(strip).equals(Collections.singletonList(2)));
        frames.clear();
        strip.getChildAt(1).performClick();
        Device.waitFor("the second clip again", 10000, () -> frameIn(clip1, clip2) && highlighted(strip).equals(Collections.singletonList(1)));
        edit.findViewById(R.id.pause_button).performClick();

        strip.getChildAt(2).performClick();
        strip.getChildAt(2).findViewById(R.id.thumbnail_remove).performClick();
        Device.waitFor("idle", 1000, () -> true);
        assertEquals(2, count(xml("Trip"), "<Video>"));
        assertEquals(3, strip.getChildCount());
        assertNull(EditActivity.composition.getClip(2));
        frames.clear();
        strip.getChildAt(1).performClick();
        edit.findViewById(R.id.play_button).performClick();
        Device.waitFor("the end", 20000, () -> frameIn(clip1, clip2) && !EditActivity.player.isPaused() && visible(edit, R.id.play_button));
        assertFalse(frames.toString(), frameIn(clip2, Long.MAX_VALUE));

        strip.getChildAt(0).performClick();
        strip.getChildAt(0).findViewById(R.id.thumbnail_remove).performClick();
        Device.waitFor("idle", 1000, () -> true);
        assertEquals(1, count(xml("Trip"), "<Video>"));
        assertTrue(xml("ProjectList").contains("sbs_bars_320x120.mp4</path>"));
        c.pause().stop().destroy();
        Device.playersReleased();
    }

    // The "add" tile and the menu's "+" open the gallery for videos of the project's size; the
    // picked video is appended to the project and shown.
    @Test
    public void addTileAndMenuOpenTheGalleryAndThePickIsAppended() throws Exception {
        Device.video("sbs_wide_480x180.mp4");
        Device.video("sbs_bars_320x120.mp4");
        ActivityController<EditActivity> c = open("Trip", "sbs_testsrc_320x120.mp4", "sbs_testsrc_320x120.mp4");
        EditActivity edit = c.get();
        RecyclerView strip = (RecyclerView) edit.findViewById(R.id.recycler_view_clip);
        strip.getChildAt(2).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).clickMenuItem(R.id.action_new);
        Intent menuGallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), menuGallery.getComponent().getClassName());
        assertEquals("UI_2", menuGallery.getStringExtra("UI"));
        assertEquals(320, gallery.getIntExtra("Video_Width", 0));
        assertEquals(120, gallery.getIntExtra("Video_Height", 0));
        assertEquals(gallery.getExtras().toString(), menuGallery.getExtras().toString());

        GalleryActivity picker = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        RecyclerView videos = (RecyclerView) picker.findViewById(R.id.gallery_list);
        View bars = null;
        for (int i = 0; i < videos.getChildCount(); i++) {
            assertFalse(text(videos.getChildAt(i), R.id.gallery_title).contains("wide"));
            if (text(videos.getChildAt(i), R.id.gallery_title).contains("bars"))
                bars = videos.getChildAt(i);
        }
        bars.performClick();
        Intent back = shadowOf(picker).getNextStartedActivity();
        c.pause().stop().destroy();
        // As on a device, what the closed screen still had queued runs before the next one starts.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<EditActivity> c2 = Robolectric.buildActivity(EditActivity.class, back).setup();
        record(EditActivity.player);

        strip = (RecyclerView) c2.get().findViewById(R.id.recycler_view_clip);
        assertEquals(4, strip.getChildCount());
        assertEquals("00:02", text(strip.getChildAt(2), R.id.text_time));
        assertTrue(xml("Trip").contains("sbs_bars_320x120.mp4</path>"));
        final long clip2 = EditActivity.composition.getClip(2).getStart();
        strip.getChildAt(2).performClick();
        Device.waitFor("the picked clip's frame", 10000, () -> frameIn(clip2, Long.MAX_VALUE));
        c2.pause().stop().destroy();
        Device.playersReleased();
    }

    // The tool row opens the clip screen and the 3D screen on edit_buffer.xml, a copy of the
    // project file, with the preview stopped.
    @Test
    public void toolsOpenTheClipScreensOnACopyOfTheProject() throws Exception {
        ActivityController<EditActivity> c = open("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        EditActivity edit = c.get();
        RecyclerView tools = (RecyclerView) edit.findViewById(R.id.recycler_view_video_edit);
        edit.findViewById(R.id.play_button).performClick();
        tap(tools, 0);
        Intent clipEdit = shadowOf(edit).getNextStartedActivity();
        tap(tools, 1);
        Intent clip3d = shadowOf(edit).getNextStartedActivity();
        assertEquals(ClipEditActivity.class.getName(), clipEdit.getComponent().getClassName());
        assertEquals(Clip3dEditActivity.class.getName(), clip3d.getComponent().getClassName());
        assertEquals("edit_buffer", clip3d.getStringExtra("EditBuffer"));
        assertEquals(xml("Trip"), xml("edit_buffer"));
        Device.waitFor("stopped", 5000, () -> !EditActivity.player.isPaused());
        c.pause().stop();

        for (ActivityController<? extends Activity> screen : new ActivityController[]{
                Robolectric.buildActivity(ClipEditActivity.class, clipEdit).setup(),
                Robolectric.buildActivity(Clip3dEditActivity.class, clip3d).setup()}) {
            assertEquals(3, ((RecyclerView) screen.get().findViewById(R.id.recycler_view_clip)).getChildCount());
            screen.pause().stop().destroy();
        }
        c.destroy();
        Device.playersReleased();
    }

    // Up returns to the project list; leaving the screen and coming back shows the preview where
    // it was.
    @Test
    public void upReturnsToTheListAndComingBackResumesWhereItWas() throws Exception {
        ActivityController<EditActivity> c = open("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        final EditActivity edit = c.get();
        final long clip1 = EditActivity.composition.getClip(1).getStart();
        edit.findViewById(R.id.play_button).performClick();
        Device.waitFor("the second clip", 20000, () -> frameIn(clip1 + 300000, Long.MAX_VALUE));

        c.pause().stop();
        frames.clear();
        c.restart().start().resume();
        Device.waitFor("the frame where it was", 10000, () -> frameIn(clip1 + 300000, Long.MAX_VALUE) && "00:01".equals(text(edit, R.id.time_1)));

        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(edit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        c.pause().stop().destroy();
        Device.playersReleased();
    }

    // A clip whose file is gone is left out of the preview; the next clip keeps its own trim.
    @Test
    public void aMissingClipLeavesTheNextClipItsTrim() throws Exception {
        ActivityController<EditActivity> c = openWithoutFirstFile();
        assertEquals(1420000, EditActivity.composition.getClip(0).getDuration(), 50000);
        c.pause().stop().destroy();
        Device.playersReleased();
    }

    /** Trip with its second clip trimmed by half a second, opened after its first clip's file was deleted. */
    static ActivityController<EditActivity> openWithoutFirstFile() throws Exception {
        projectWithoutFirstFile();
        return launch();
    }

    /** Stores Trip, testsrc then bars trimmed by half a second, and deletes testsrc's file. */
    static File projectWithoutFirstFile() throws Exception {
        File project = Device.project("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        new VideoXmlManager("Trip", null, 0).updateVideo("trimStart", 1, "500");
        new File(Device.dcim(), "Camera/sbs_testsrc_320x120.mp4").delete();
        return project;
    }
}
