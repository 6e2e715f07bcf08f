/*
 * Drives the clip editor end to end under Robolectric on a 360 by 740 dp screen, reached through
 * the launcher intent, the project list and EditActivity's video tab. Each screen goes through
 * start, which records its controller in screens in launch order. follow launches the intent a
 * screen last started, and clearTop imitates a CLEAR_TOP return by finishing the target and every
 * screen above it before starting a new one. The tests use the editor's tools (trim, split,
 * duplicate, speed, colour, add and remove) and compare the edit_buffer file, the project file and
 * the preview's timeline. Two shadows, turned on per test with @Config, let the trimmer's
 * VideoView play and record the times at which frames are asked for.
 */
package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.Device.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.effect.model.Brightness;
import com.dalnoren.videoedit.effect.model.Contrast;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;
import com.dalnoren.videoedit.host.HostMediaMetadataRetriever;
import com.dalnoren.videoedit.host.HostSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The clip editor, opened as the user does: project list, video tab, clip tool. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ClipEditActivityTest {
    /**
     * Sample file names, passed to Device.project and used as gallery titles.
     */
    static final String BARS = "sbs_bars_320x120.mp4", TESTSRC = "sbs_testsrc_320x120.mp4";
    /**
     * Controllers in launch order. finishFrom removes from the end, so the topmost screen closes
     * first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * project is the Trip file that Device.project returns, and buffer is edit_buffer.xml in the
     * same folder; openProject sets buffer from project.
     */
    private File project, buffer;
    /**
     * The EditActivity, kept so a test can tap its video tab again or return to it with clearTop.
     */
    private Activity edit;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @After
    public void tearDown() throws Exception {
        // Closes every screen this test opened before the players are checked.
        finishFrom(0);
        Device.playersReleased();
    }

    /** Stores the project, opens it from the list and taps the clip tool on its video tab. */
    private ClipEditActivity open(String... videos) throws Exception {
        project = Device.project("Trip", videos);
        return openProject();
    }

    private ClipEditActivity openProject() throws Exception {
        // buffer is derived from project, so project must be set before this is called.
        buffer = new File(project.getParentFile(), "edit_buffer.xml");
        // MainActivity is started with the same intent the launcher would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = start(MainActivity.class, launch);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        edit = follow(main);
        // Item 0 of the video tab's tool row opens the clip editor.
        tap((RecyclerView) edit.findViewById(R.id.recycler_view_video_edit), 0);
        return loaded((ClipEditActivity) follow(edit));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Starts the activity the given one started last, with the intent it sent. */
    private Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component; asSubclass throws if that class is not an
        // Activity.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Follows a CLEAR_TOP start back to `target`'s screen: it and the screens above it finish first. */
    private Activity clearTop(Activity from, Activity target) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getClass().getName(), next.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP. The Cancel paths add SINGLE_TOP and are checked on
        // their own, not through this helper.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        // CLEAR_TOP without SINGLE_TOP also finishes the target and creates a new instance from
        // the intent, so the old one is closed here and a new one started.
        finishFrom(target);
        return start(target.getClass(), next);
    }

    /** Finishes `target` and the screens started after it, topmost first. */
    private void finishFrom(Activity target) {
        int i = 0;
        // Finds the target's place in launch order; an Activity that is not in screens makes get
        // throw IndexOutOfBoundsException.
        while (screens.get(i).get() != target)
            i++;
        finishFrom(i);
    }

    private void finishFrom(int index) {
        while (screens.size() > index) {
            ActivityController<?> screen = screens.remove(screens.size() - 1);
            screen.pause();
            // Running the main looper between pause and stop, and once more after the last screen
            // is gone, lets the tasks the screens queued finish while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            screen.stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the preview shows the selected clip. */
    private static ClipEditActivity loaded(final ClipEditActivity editor) throws Exception {
        // Ready when the preview's clip is the selected one and its total duration equals that
        // clip's duration on the shared timeline, so a preview still built for another clip does
        // not count.
        Device.waitFor("the preview", 20000, () -> editor.currentPosition == editor.selectedPosition
                && editor.totalDurationUs == ClipEditActivity.timeline.getClip(editor.selectedPosition).getDuration());
        return editor;
    }

    /** Plays until the preview, and with it the selection, is in clip `index`; then pauses. */
    private static void playInto(final ClipEditActivity editor, final int index) throws Exception {
        editor.findViewById(R.id.play_button).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pause_button).getVisibility());
        // currentProgress above 0 means playback has moved inside the clip, not merely reached its
        // start.
        Device.waitFor("playback in clip " + index, 20000, () -> editor.selectedPosition == index && editor.currentProgress > 0);
        editor.findViewById(R.id.pause_button).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.play_button).getVisibility());
    }

    private static void tool(ClipEditActivity editor, int index) {
        // Index into the editor's tool row: 0 trim, 1 split, 2 duplicate, 3 speed and 4 colour, as
        // the tests below use them.
        tap((RecyclerView) editor.findViewById(R.id.recycler_view_clip_edit), index);
    }

    /** A finger drag on a vertical bar from its middle to `fraction` of its height. */
    static void drag(VerticalSeekBar bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // The events are sent straight to onTouchEvent, 50 ms apart, from the middle of the bar. A
        // fraction outside 0 to 1 puts the finger above or below the bar; on a 400-pixel bar, 0.25
        // means y 100.
        float x = bar.getWidth() / 2f, h = bar.getHeight();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, h / 2, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, h * fraction, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, h * fraction, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView grid(Activity editor) {
        return (RecyclerView) editor.findViewById(R.id.recycler_view_clip);
    }

    private static boolean selected(RecyclerView grid, int index) {
        // The holder is looked up by adapter position; it is null, and this throws, if the item is
        // not laid out.
        return grid.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.thumbnail_selected).getVisibility() == View.VISIBLE;
    }

    /** The clips of the edit buffer as the app reads them. */
    private static List<ClipInfo> stored() {
        // Read through the app's own parser, so the values are the strings the app sees.
        return new VideoXmlManager("edit_buffer", null, 0).parseVideos();
    }

    private static String[] fields(ClipInfo clip) {
        // Path, trim start, trim end and speed, then the six adjust values. The tests compare
        // whole arrays or the slice from index 4 to 10.
        return new String[]{clip.getPath(), clip.getTrimStart(), clip.getTrimEnd(), clip.getSpeed(), clip.getAdjust0(),
                clip.getAdjust1(), clip.getAdjust2(), clip.getAdjust3(), clip.getAdjust4(), clip.getAdjust5()};
    }

    @Test
    public void theGridShowsTheClipsAndThePreviewFollowsPlayTapsAndTheBar() throws Exception {
        final ClipEditActivity editor = open(BARS, TESTSRC, BARS);
        final RecyclerView grid = grid(editor);
        final View screen = editor.getWindow().getDecorView();
        // Three clips and the add tile.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("00:02", text(grid.getChildAt(0), R.id.text_time));
        assertEquals("00:03", text(grid.getChildAt(1), R.id.text_time));
        assertEquals("", text(grid.getChildAt(3), R.id.text_time));
        assertTrue(selected(grid, 0));
        // time_1 shows the selected clip's length, so it reads 00:01 for the bars clip and 00:02
        // once clip 1 is selected.
        assertEquals("00:01", text(screen, R.id.time_1));

        playInto(editor, 1);
        assertTrue(selected(grid, 1));
        assertEquals("00:02", text(screen, R.id.time_1));

        // A tap selects the first clip again and the preview goes there.
        tap(grid, 0);
        Device.waitFor("the first clip", 20000, () -> editor.currentPosition == 0 && selected(grid, 0)
                && "00:01".equals(text(screen, R.id.time_1)));

        // The bar covers the selected clip only: 75% of its 1.9 s.
        Device.drag((SeekBar) editor.findViewById(R.id.ui3_seekBar), 75);
        // 75% of 1.9 s is about 1.4 s, shown as 00:01, and the preview stays in clip 0.
        Device.waitFor("the seek", 20000, () -> "00:01".equals(text(screen, R.id.time_0)));
        assertEquals(0, editor.currentPosition);
    }

    /**
     * VideoView on the host's SurfaceView stand-in (Robolectric's own VideoView shadow cannot share
     * it), so the trimmer's video plays on Robolectric's MediaPlayer.
     */
    @Implements(VideoView.class)
    public static class HostVideoView extends HostSurfaceView {
    }

    /** Waits until the trimmer's video is prepared. */
    private static void prepared(TrimmerActivity trimmer, int length) throws Exception {
        final SeekBar end = (SeekBar) trimmer.findViewById(R.id.endSeekBar);
        // The end bar's maximum becomes the length in milliseconds once the video is prepared.
        Device.waitFor("the trimmer's video", 20000, () -> end.getMax() == length);
    }

    @Test
    @Config(shadows = HostVideoView.class)
    public void trimSavesTheSelectedClipsRangeAndCancelKeepsIt() throws Exception {
        ClipEditActivity editor = open(BARS, TESTSRC);
        playInto(editor, 1);
        // Clip 1 is the testsrc sample, selected by playing into it.
        String path = ClipEditActivity.clips.get(1).getPath();
        int length = Device.durationMs(path);
        // Tells Robolectric's MediaPlayer the file's real length in milliseconds, with no delay
        // before it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(length, 0));

        tool(editor, 0);
        TrimmerActivity trimmer = (TrimmerActivity) follow(editor);
        assertEquals(path, trimmer.getIntent().getStringExtra("EXTRA_VIDEO_PATH"));
        // The trimmer gets the clip's path and its grid position, 1.
        assertEquals(1, trimmer.getIntent().getIntExtra("Position", 0));
        prepared(trimmer, length);
        // The bars are in milliseconds: the start goes to 500 and the end to 1600.
        Device.drag((SeekBar) trimmer.findViewById(R.id.startSeekBar), 500);
        Device.drag((SeekBar) trimmer.findViewById(R.id.endSeekBar), 1600);
        trimmer.findViewById(R.id.btSave).performClick();
        // Save writes the range to edit_buffer and to the editor's list in memory.
        assertEquals("500", stored().get(1).getTrimStart());
        assertEquals("1600", stored().get(1).getTrimEnd());
        assertEquals("1600", ClipEditActivity.clips.get(1).getTrimEnd());

        // Back in the editor, the preview plays the trimmed clip.
        editor = loaded((ClipEditActivity) clearTop(trimmer, editor));
        // 1600 − 500 = 1100 ms, so the trimmed clip lasts 1100000 µs and its tile reads 00:01.
        assertEquals(1100000, ClipEditActivity.timeline.getClip(1).getDuration());
        assertEquals("00:01", text(grid(editor).getChildAt(1), R.id.text_time));

        // The trimmer starts at the stored range; Cancel keeps it.
        playInto(editor, 1);
        // Kept to show that Cancel writes nothing.
        byte[] before = Files.readAllBytes(buffer.toPath());
        tool(editor, 0);
        trimmer = (TrimmerActivity) follow(editor);
        prepared(trimmer, length);
        SeekBar start = (SeekBar) trimmer.findViewById(R.id.startSeekBar);
        // The trimmer opens at the stored 500 to 1600, not at the full length.
        assertEquals(500, start.getProgress());
        assertEquals(1600, ((SeekBar) trimmer.findViewById(R.id.endSeekBar)).getProgress());
        Device.drag(start, 700);
        trimmer.findViewById(R.id.btCancel).performClick();
        assertTrue(trimmer.isFinishing());
        // The drag to 700 is thrown away: the buffer's bytes are unchanged.
        assertArrayEquals(before, Files.readAllBytes(buffer.toPath()));
    }

    /** Records the times the app asks the device's retriever for frames at. */
    @Implements(MediaMetadataRetriever.class)
    public static class FrameTimes extends HostMediaMetadataRetriever {
        /**
         * Synchronized because frames may be asked for off the main thread. Tests clear it just
         * before the step they measure.
         */
        static final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

        @Implementation
        @Override
        protected Bitmap _getFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
            // Requests with a negative time, which ask for no particular position, are not
            // recorded.
            if (timeUs >= 0)
                times.add(timeUs);
            return super._getFrameAtTime(timeUs, option, width, height, params);
        }
    }

    /**
     * Copies of the 3 s sample one after another, each gapUs after the one before, written by the
     * device's muxer: ten with no gap make a 30 s video.
     */
    static String longVideo(int copies, long gapUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        // Each copy reads all of the testsrc sample again.
        extractor.setDataSource(Device.video(TESTSRC));
        String path = new File(Device.dcim(), "Camera/long.mp4").getPath();
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Tracks are added in extractor order, so track index t is the same in the extractor and
        // the muxer.
        int tracks = extractor.getTrackCount();
        for (int t = 0; t < tracks; t++) {
            extractor.selectTrack(t);
            muxer.addTrack(extractor.getTrackFormat(t));
        }
        muxer.start();
        // A single 1 MiB buffer is reused for every sample.
        ByteBuffer sample = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Each track's copy starts one sample period after that track's previous copy ends.
        long[] shift = new long[tracks], last = new long[tracks], period = new long[tracks];
        for (int copy = 0; copy < copies; copy++) {
            // Each copy starts again from the file's first sync sample.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            for (int size; (size = extractor.readSampleData(sample, 0)) >= 0; extractor.advance()) {
                int t = extractor.getSampleTrackIndex();
                // period is the gap to the previous sample of the same track, so after a copy it
                // holds that track's last gap.
                period[t] = extractor.getSampleTime() - last[t];
                last[t] = extractor.getSampleTime();
                // One microsecond more, as the muxer floors times to its time scale.
                info.set(0, size, shift[t] + last[t] + 1, extractor.getSampleFlags());
                muxer.writeSampleData(t, sample, info);
            }
            // The next copy of a track is shifted by that track's last time plus one period plus
            // the gap. For example, a last sample at 2.9 s with a 0.1 s period and no gap shifts
            // the next copy by 3.0 s.
            for (int t = 0; t < tracks; t++)
                shift[t] += last[t] + period[t] + gapUs;
        }
        muxer.stop();
        muxer.release();
        return path;
    }

    @Test
    @Config(shadows = FrameTimes.class)
    public void splitCutsALongTrimmedClipWhereTheBarShows() throws Exception {
        // Ten copies with no gap make about 30 s.
        String clip = longVideo(10, 0);
        project = Device.project("Trip", BARS);
        String length = String.valueOf(Device.durationMs(clip));
        // Inserted at position 0, ahead of BARS, with a trim start of 1000 ms, a trim end at the
        // full length and speed 1.
        new VideoXmlManager("Trip", null, 0).insertVideo(0, clip, length, "1000", length, "1", "0", "0", "0", "0", "0", "0", "0", "0");
        final ClipEditActivity editor = openProject();
        playInto(editor, 0);
        Device.drag((SeekBar) editor.findViewById(R.id.ui3_seekBar), 90);
        // Waits for progress of at least 85 rather than exactly 90.
        Device.waitFor("the seek", 20000, () -> editor.currentProgress >= 85);

        // Cleared just before the split opens, so only the split's thumbnail requests are counted.
        FrameTimes.times.clear();
        tool(editor, 1);
        final ClipSplitActivity split = (ClipSplitActivity) follow(editor);
        int percent = split.getIntent().getIntExtra("Curr_Progress", 0);
        // lengthMs is the trimmed span. With a file of about 30000 ms it is about 29000, and 90%
        // puts the split at about 26100 ms into the span.
        int lengthMs = Integer.parseInt(length) - 1000, atMs = lengthMs * percent / 100;
        final String shown = ClipSplitActivity.formatTime(atMs / 1000);
        // Also waits for the sixth thumbnail to be drawn, so that every frame request has been
        // made.
        Device.waitFor("the split point", 20000, () -> shown.equals(text(split.getWindow().getDecorView(), R.id.total_time))
                && ((ImageView) split.findViewById(R.id.thumbnail_5)).getDrawable() != null);
        // The split bar may be off by one from the progress it was given.
        assertEquals(percent, ((SeekBar) split.findViewById(R.id.seek_bar_split)).getProgress(), 1);
        // Six thumbnails across the trimmed clip.
        assertEquals(6, FrameTimes.times.size());
        // Thumbnail i is asked for at 1000000 µs (the trim start) plus i sixths of the span. For
        // 29000 ms that is a step of 4833333 µs.
        for (int i = 0; i < 6; i++)
            assertEquals(1000000L + i * (lengthMs * 1000L / 6), (long) FrameTimes.times.get(i));

        split.findViewById(R.id.btOK).performClick();
        List<ClipInfo> clips = stored();
        assertEquals(3, clips.size());
        // at is the split point in file time: the trim start of 1000 plus atMs.
        String at = String.valueOf(atMs + 1000);
        // The first half keeps the trim start and ends at the split; the second half starts there
        // and ends at the full length. BARS is third.
        assertArrayEquals(new String[]{clip, "1000", at, "1", "0", "0", "0", "0", "0", "0"}, fields(clips.get(0)));
        assertArrayEquals(new String[]{clip, at, length, "1", "0", "0", "0", "0", "0", "0"}, fields(clips.get(1)));
        ClipEditActivity back = loaded((ClipEditActivity) clearTop(split, editor));
        // Three clips and the add tile.
        assertEquals(4, grid(back).getAdapter().getItemCount());
    }

    // A clip whose file is gone is left out; the next clip keeps its own trim.
    @Test
    public void aMissingClipLeavesTheNextClipItsTrim() throws Exception {
        project = EditActivityTest.projectWithoutFirstFile();
        openProject();
        // 1.42 s, give or take 0.05 s, in microseconds: the clip shown first keeps its own trim.
        assertEquals(1420000, ClipEditActivity.timeline.getClip(0).getDuration(), 50000);
    }

    @Test
    public void duplicateInsertsACopyBeforeTheSelectedClipAndThePreviewHasIt() throws Exception {
        final ClipEditActivity editor = open(BARS, TESTSRC, BARS);
        playInto(editor, 1);
        // Tool 2 duplicates the selected clip, clip 1.
        tool(editor, 2);
        List<ClipInfo> clips = stored();
        assertEquals(4, clips.size());
        // The copy goes in before the selected clip, so positions 1 and 2 hold the same fields;
        // the list in memory agrees with the buffer.
        assertArrayEquals(fields(clips.get(2)), fields(clips.get(1)));
        assertArrayEquals(fields(clips.get(1)), fields(ClipEditActivity.clips.get(1)));
        final RecyclerView grid = grid(editor);
        // Four clips and the add tile.
        assertEquals(5, grid.getAdapter().getItemCount());

        // The preview is rebuilt (it restarts where it was last sought: at 0) with four clips:
        // the fourth can be shown.
        playInto(editor, 0);
        // Item 3 may not be laid out yet; the tap needs its holder.
        Device.waitFor("the grid", 5000, () -> grid.findViewHolderForAdapterPosition(3) != null);
        tap(grid, 3);
        Device.waitFor("the fourth clip", 20000, () -> editor.currentPosition == 3 && selected(grid, 3));
    }

    @Test
    public void speedPreviewsTheClipAndOkStoresItButCancelDoesNot() throws Exception {
        ClipEditActivity editor = open(BARS, TESTSRC);
        playInto(editor, 1);
        tool(editor, 3);
        ClipSpeedActivity speed = (ClipSpeedActivity) follow(editor);
        SeekBar bar = (SeekBar) speed.findViewById(R.id.seek_bar_speed);
        // Progress 5 is normal speed. The checks below show that 10 halves the length and 0 makes
        // it four times as long.
        assertEquals(5, bar.getProgress());
        // normal is the selected clip's length at speed 1 on the speed screen's timeline.
        long normal = ClipSpeedActivity.compositionTimeline.getDuration();
        Device.drag(bar, 10);
        assertEquals(normal / 2, ClipSpeedActivity.compositionTimeline.getDuration(), 1000);
        speed.findViewById(R.id.btOK).performClick();
        // Only clip 1 changes: it is stored as 2.0 while clip 0 keeps 1.
        assertEquals("2.0", stored().get(1).getSpeed());
        assertEquals("1", stored().get(0).getSpeed());

        editor = loaded((ClipEditActivity) clearTop(speed, editor));
        // The 3 s testsrc at speed 2 lasts 1.5 s, shown as 00:01.
        assertEquals("00:01", text(grid(editor).getChildAt(1), R.id.text_time));
        playInto(editor, 1);
        byte[] before = Files.readAllBytes(buffer.toPath());
        tool(editor, 3);
        speed = (ClipSpeedActivity) follow(editor);
        Device.drag((SeekBar) speed.findViewById(R.id.seek_bar_speed), 0);
        // Progress 0 makes the clip four times its normal length, but only in the preview.
        assertEquals(normal * 4, ClipSpeedActivity.compositionTimeline.getDuration(), 1000);
        speed.findViewById(R.id.btCancel).performClick();
        assertArrayEquals(before, Files.readAllBytes(buffer.toPath()));
        // After Cancel the buffer and the list in memory both keep 2.0.
        assertEquals("2.0", ClipEditActivity.clips.get(1).getSpeed());
    }

    private static float effect(EffectClip.EffectType type) {
        // Reads the first effect of the kind at time 0 on the adjust screen's timeline; any type
        // other than BRIGHTNESS is read as Contrast.
        EffectClip[] items = ClipAdjustActivity.timeline.getEffects().itemsOfKind(0, type);
        return type == EffectClip.EffectType.BRIGHTNESS ? ((Brightness) items[0]).getValue() : ((Contrast) items[0]).getValue();
    }

    @Test
    public void colourBarsChangeThePreviewAndOkStoresTheChangedOnes() throws Exception {
        ClipEditActivity editor = open(BARS, TESTSRC);
        playInto(editor, 1);
        byte[] before = Files.readAllBytes(buffer.toPath());
        tool(editor, 4);
        ClipAdjustActivity adjust = (ClipAdjustActivity) follow(editor);
        drag((VerticalSeekBar) adjust.findViewById(R.id.SaturationVerticalSeekBar), 0.25f);
        // A drag to a quarter of the height sets saturation to about 0.5.
        assertEquals(0.5f, adjust.saturation, 0.02f);
        adjust.findViewById(R.id.btCancel).performClick();
        assertArrayEquals(before, Files.readAllBytes(buffer.toPath()));
        // Cancel wrote nothing, so only the adjust screen is closed, which leaves the editor on
        // top.
        finishFrom(adjust);

        tool(editor, 4);
        adjust = (ClipAdjustActivity) follow(editor);
        // Dragging past the top of the bar stops at its end: +1.
        drag((VerticalSeekBar) adjust.findViewById(R.id.BrightnessVerticalSeekBar), -0.5f);
        // The bar's value reaches +1, while the preview's Brightness effect receives 0.3.
        assertEquals(1f, adjust.brightness, 0f);
        assertEquals(0.3f, effect(EffectClip.EffectType.BRIGHTNESS), 0.001f);
        VerticalSeekBar contrast = (VerticalSeekBar) adjust.findViewById(R.id.ContrastVerticalSeekBar);
        drag(contrast, 0.75f);
        // The bar's −0.5 becomes 0.75 in the Contrast effect.
        assertEquals(-0.5f, adjust.contrast, 0.02f);
        assertEquals(0.75f, effect(EffectClip.EffectType.CONTRAST), 0.02f);
        // The reset button puts the bar back at progress 100 and the effect at 1.
        adjust.findViewById(R.id.contrast_button).performClick();
        assertEquals(100, contrast.getProgress());
        assertEquals(1f, effect(EffectClip.EffectType.CONTRAST), 0.001f);
        // Temperature 0.6 is progress 40 of 200.
        drag((VerticalSeekBar) adjust.findViewById(R.id.TemperatureVerticalSeekBar), 0.2025f);
        adjust.findViewById(R.id.btOK).performClick();
        // Of the six adjust fields, only brightness (1.0) and temperature (0.6) are not 0.
        // Contrast, having been reset, is stored as 0, and the cancelled saturation is not stored;
        // clip 0 stays at 0.
        assertArrayEquals(new String[]{"1.0", "0", "0", "0", "0.6", "0"}, Arrays.copyOfRange(fields(stored().get(1)), 4, 10));
        assertEquals("0", stored().get(0).getAdjust0());

        // Untouched bars write nothing.
        editor = loaded((ClipEditActivity) clearTop(adjust, editor));
        playInto(editor, 1);
        tool(editor, 4);
        // OK with no bar moved keeps the stored 0.6.
        follow(editor).findViewById(R.id.btOK).performClick();
        assertEquals("0.6", stored().get(1).getAdjust4());
    }

    @Test
    public void addAppendsThePickedClipAndRemoveTakesTheLastOneOut() throws Exception {
        ClipEditActivity editor = open(BARS, TESTSRC);
        // With two clips, item 2 is the add tile.
        tap(grid(editor), 2);
        Activity gallery = follow(editor);
        assertEquals("UI_3", gallery.getIntent().getStringExtra("UI"));
        RecyclerView videos = (RecyclerView) gallery.findViewById(R.id.gallery_list);
        int bars = 0;
        // The gallery's row order is not relied on, so the row is found by its title.
        while (!text(videos.getChildAt(bars), R.id.gallery_title).contains("bars"))
            bars++;
        videos.getChildAt(bars).performClick();
        final ClipEditActivity added = loaded((ClipEditActivity) clearTop(gallery, editor));
        assertEquals(3, stored().size());
        // The pick is stored by its full path under DCIM/Camera, as the third clip.
        assertEquals(new File(Device.dcim(), "Camera/" + BARS).getPath(), stored().get(2).getPath());
        RecyclerView grid = grid(added);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("00:02", text(grid.getChildAt(2), R.id.text_time));

        tap(grid, 2);
        // The new third clip is selected before its remove mark is clicked.
        grid.getChildAt(2).findViewById(R.id.thumbnail_remove).performClick();
        // The buffer drops back to two clips, and the timeline has no clip at index 2.
        assertEquals(2, stored().size());
        assertEquals(3, ClipEditActivity.clips.size());
        assertNull(ClipEditActivity.timeline.getClip(2));
        // The rebuilt preview (back at 0) ends after the second clip: played from near its end, it
        // starts over.
        playInto(added, 0);
        tap(grid, 1);
        Device.waitFor("the second clip", 20000, () -> added.currentPosition == 1
                && "00:02".equals(text(added.getWindow().getDecorView(), R.id.time_1)));
        // From 60% of the second clip, playback runs to the end and wraps. furthest reaching 1
        // while the selection comes back to 0 shows that there is no third clip.
        Device.drag((SeekBar) added.findViewById(R.id.ui3_seekBar), 60);
        added.findViewById(R.id.play_button).performClick();
        final int[] furthest = {0};
        Device.waitFor("the end", 20000, () -> {
            furthest[0] = Math.max(furthest[0], added.selectedPosition);
            return added.selectedPosition == 0;
        });
        assertEquals(1, furthest[0]);
    }

    @Test
    public void okReplacesTheProjectWithTheBufferAndCancelKeepsIt() throws Exception {
        ClipEditActivity editor = open(BARS, TESTSRC);
        byte[] kept = Files.readAllBytes(project.toPath());
        // Duplicating makes the buffer differ from the project before Cancel.
        tool(editor, 2);
        editor.findViewById(R.id.ui3_cancel).performClick();
        Intent cancel = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), cancel.getComponent().getClassName());
        // Cancel returns to EditActivity with CLEAR_TOP and SINGLE_TOP, and the project's bytes
        // are untouched.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, cancel.getFlags());
        assertArrayEquals(kept, Files.readAllBytes(project.toPath()));
        // Closes the editor so that edit is on top to be tapped again.
        finishFrom(editor);

        tap((RecyclerView) edit.findViewById(R.id.recycler_view_video_edit), 0);
        editor = loaded((ClipEditActivity) follow(edit));
        // Reopening starts from the project's two clips, so the cancelled duplicate is gone.
        assertEquals(2, stored().size());
        // Duplicates again, so that OK has a changed buffer to copy.
        tool(editor, 2);
        byte[] edited = Files.readAllBytes(buffer.toPath());
        editor.findViewById(R.id.ui3_ok).performClick();
        // OK writes the buffer's bytes over the project and deletes the buffer.
        assertArrayEquals(edited, Files.readAllBytes(project.toPath()));
        assertFalse(buffer.exists());
        clearTop(editor, edit);
        assertEquals(4, EditActivity.clipList.size());
    }

    @Test
    public void aSecondOkKeepsTheProject() throws Exception {
        ClipEditActivity editor = open(BARS, TESTSRC);
        editor.findViewById(R.id.ui3_ok).performClick();
        editor.findViewById(R.id.ui3_ok).performClick();
        // A second OK must not leave the project without its clips.
        assertEquals(2, new VideoXmlManager("Trip", null, 0).parseVideos().size());
    }

    @Test
    public void aFortyMinuteClipShowsItsLength() throws Exception {
        String clip = Clip3dAdjustTest.fortyMinutes(), length = String.valueOf(Device.durationMs(clip));
        project = Device.project("Trip", BARS);
        // Same fields as in the split test, but with a trim start of 0, so the whole file counts.
        new VideoXmlManager("Trip", null, 0).insertVideo(0, clip, length, "0", length, "1", "0", "0", "0", "0", "0", "0", "0", "0");
        ClipEditActivity editor = openProject();
        // 40:01 is longer than an int can hold in microseconds.
        assertEquals("40:01", text(editor.getWindow().getDecorView(), R.id.time_1));
    }

    @Test
    @Config(shadows = FrameTimes.class)
    public void leavingTheSplitBeforeItsThumbnailsShowIsSafe() throws Exception {
        ClipEditActivity editor = open(BARS);
        // Cleared so that the loop below counts only the split's requests.
        FrameTimes.times.clear();
        tool(editor, 1);
        // Only created, so the thumbnails its worker posts wait on the main looper until it is gone.
        ActivityController<ClipSplitActivity> split = Robolectric.buildActivity(ClipSplitActivity.class, shadowOf(editor).getNextStartedActivity()).create();
        // Waits until all six frames have been asked for, then a little longer, before the screen
        // is destroyed.
        while (FrameTimes.times.size() < 6)
            Thread.sleep(10);
        Thread.sleep(100);
        split.destroy();
        // Runs the thumbnails left on the main looper after the screen is gone; the test passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCancelledDragOnAColourBarBringsItsResetButtonBack() throws Exception {
        ClipEditActivity editor = open(BARS);
        tool(editor, 4);
        Activity adjust = follow(editor);
        VerticalSeekBar bar = (VerticalSeekBar) adjust.findViewById(R.id.BrightnessVerticalSeekBar);
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by a CANCEL with no UP; the reset button must still end up visible.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.brightness_button).getVisibility());
    }
}
