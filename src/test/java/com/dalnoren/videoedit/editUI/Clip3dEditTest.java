/*
 * Drives the 3D editor screen, opened from a stored project's video tab, and provides the
 * navigation helpers that Clip3dAdjustTest shares. Each screen is built with Robolectric, the
 * intent it starts is read from its shadow, and the test launches it by hand through start, which
 * records the controller in opened. closeAll destroys every recorded screen that is still alive
 * and then calls Device.playersReleased, so a screen opened by other means is not closed by
 * tearDown. edit holds the EditActivity from open3d until okToEdit replaces it. The tests cover
 * the clip grid, the preview's play, seek and selection, adding and removing clips, and what OK
 * and Cancel leave in the buffer and project files.
 */
package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.Gallery.GalleryActivity;
import com.dalnoren.videoedit.editUI.parser.EditXmlParser;
import com.dalnoren.videoedit.timeline.TimelineEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The 3D editor (Clip3dEditActivity) reached from the project's video tab. */
@RunWith(RobolectricTestRunner.class)
public class Clip3dEditTest {

    /** The EditActivity the 3D editor was opened from. */
    static ActivityController<EditActivity> edit;

    /** Every screen a test opens, so none outlives its test with a running player. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
    }

    static void closeAll() throws InterruptedException {
        // Screens that a test has already destroyed, such as the one passed to back3d, are
        // skipped, so each is destroyed once.
        for (ActivityController<?> c : opened)
            if (!c.get().isDestroyed()) c.destroy();
        // The list is static and shared, so it is emptied for the next test.
        opened.clear();
        Device.playersReleased();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen returned is
        // already showing.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, and the last 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Stores a project of these videos, taps its row and the video tab's 3D tool. */
    static ActivityController<Clip3dEditActivity> open3d(String... videos) throws Exception {
        Device.project("Trip", videos);
        return open3d();
    }

    static ActivityController<Clip3dEditActivity> open3d() throws Exception {
        // main is not recorded in opened; it is destroyed here once its row tap has produced the
        // intent to EditActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((RecyclerView) main.get().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // The tapped row is the first in the project list.
        Intent toEdit = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();
        edit = start(EditActivity.class, toEdit);
        // Runs the tasks that EditActivity queued on the main looper before its tool row is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the video tab's tool row starts the 3D editor.
        tap((RecyclerView) edit.get().findViewById(R.id.recycler_view_video_edit), 1);
        Intent to3d = shadowOf(edit.get()).getNextStartedActivity();
        // EditActivity is stopped but kept, as it sits beneath the 3D editor; okToEdit destroys it
        // later.
        edit.pause().stop();
        return start(Clip3dEditActivity.class, to3d);
    }

    /** Follows an OK that relaunches the 3D editor (CLEAR_TOP): the old one goes, a new one reads the buffer. */
    static ActivityController<Clip3dEditActivity> back3d(ActivityController<Clip3dEditActivity> old, Intent intent) {
        old.destroy();
        return start(Clip3dEditActivity.class, intent);
    }

    /** Presses the 3D editor's OK and opens the EditActivity it starts. */
    static ActivityController<EditActivity> okToEdit(ActivityController<Clip3dEditActivity> c) {
        c.get().findViewById(R.id.ui3_ok).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop().destroy();
        // The old EditActivity goes, and the static edit becomes the new one built from OK's
        // intent.
        edit.destroy();
        edit = start(EditActivity.class, intent);
        return edit;
    }

    static File xml(String name) {
        // Project files and edit_buffer live under the device's DCIM VideoEditor folder and are
        // named after the project.
        return new File(Device.dcim(), "VideoEditor/" + name + ".xml");
    }

    static List<ClipInfo> clips(String name) throws Exception {
        // Parsed fresh on each call, so it shows whatever is on disk at that moment.
        return EditXmlParser.parseVideos(xml(name).getPath());
    }

    static String text(Clip3dEditActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsTheBufferAndThePreviewPlaysSeeksAndFollowsTheSelection() throws Exception {
        Device.project("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4", "sbs_testsrc_320x120.mp4");
        // Sets clip 1's stored speed to 2 before the editor opens, so the grid reads the changed
        // speed.
        new VideoXmlManager("Trip", null, 0).updateVideo("speed", 1, "2");
        ActivityController<Clip3dEditActivity> c = open3d();
        final Clip3dEditActivity a = c.get();
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recycler_view_clip);
        final SeekBar bar = (SeekBar) a.findViewById(R.id.ui3_seekBar);

        // Three clips and the "add" tile; the 2 s clip at speed 2 lasts 1 s.
        assertEquals(4, grid.getChildCount());
        // The 3 s testsrc sample at speed 1.
        assertEquals("00:03", ((TextView) grid.getChildAt(0).findViewById(R.id.text_time)).getText().toString());
        assertEquals("00:01", ((TextView) grid.getChildAt(1).findViewById(R.id.text_time)).getText().toString());
        assertEquals("", ((TextView) grid.getChildAt(3).findViewById(R.id.text_time)).getText().toString());

        a.findViewById(R.id.play_button).performClick();
        // Progress above 20 shows that playback moved; pausing brings the play button back.
        Device.waitFor("playback", 10000, () -> bar.getProgress() > 20);
        a.findViewById(R.id.pause_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_button).getVisibility());

        tap(grid, 1);
        // The tap marks item 1 at once, while the preview reaches clip 1 later, hence the wait
        // below.
        assertEquals(1, a.selectedPosition);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.thumbnail_selected).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.thumbnail_selected).getVisibility());
        Device.waitFor("the preview at clip 1", 10000, () -> a.currentClipIndex == 1);

        tap(grid, 0);
        // time_1 shows the previewed clip's length, so it changes together with currentClipIndex.
        Device.waitFor("the preview at clip 0", 10000, () -> a.currentClipIndex == 0 && text(a, R.id.time_1).equals("00:02"));
        Device.drag(bar, 50);
        // A drag to half of clip 0 shows 00:01.
        Device.waitFor("half of clip 0", 10000, () -> text(a, R.id.time_0).equals("00:01"));
    }

    @Test
    public void theAddTileAppendsAPickedClipAndTheRemoveMarkTakesOneOut() throws Exception {
        // Puts the wide sample among the device's videos, so the gallery has a file of a different
        // size to leave out.
        Device.video("sbs_wide_480x180.mp4");
        ActivityController<Clip3dEditActivity> c = open3d("sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        // The project's bytes are kept to compare after Cancel.
        byte[] project = Files.readAllBytes(xml("Trip").toPath());
        // With two clips, item 2 is the add tile.
        tap((RecyclerView) c.get().findViewById(R.id.recycler_view_clip), 2);
        Intent toGallery = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("UI_3D", toGallery.getStringExtra("UI"));
        c.pause().stop();

        // The gallery lists the videos of the project's size; the wide one is left out.
        ActivityController<GalleryActivity> g = start(GalleryActivity.class, toGallery);
        RecyclerView videos = (RecyclerView) g.get().findViewById(R.id.gallery_list);
        assertEquals(2, videos.getChildCount());
        // The gallery's row order is not relied on, so the bars row is found by its title.
        int bars = ((TextView) videos.getChildAt(0).findViewById(R.id.gallery_title)).getText().toString().equals("sbs_bars_320x120") ? 0 : 1;
        videos.getChildAt(bars).performClick();
        // Picking a video relaunches the 3D editor, which replaces the old controller.
        c = back3d(c, shadowOf(g.get()).getNextStartedActivity());
        g.pause().stop().destroy();

        Clip3dEditActivity a = c.get();
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recycler_view_clip);
        assertEquals(4, grid.getChildCount());
        // The buffer holds three clips; the grid shows four items because of the add tile.
        assertEquals(3, clips("edit_buffer").size());
        assertEquals("00:02", ((TextView) grid.getChildAt(2).findViewById(R.id.text_time)).getText().toString());
        // The preview's timeline has the new clip as well.
        assertEquals(3, countClips(Clip3dEditActivity.composition));

        // Remove the last clip: out of the buffer, the grid and the preview.
        tap(grid, 2);
        // The remove mark appears only on the selected tile.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.thumbnail_remove).getVisibility());
        grid.getLayoutManager().findViewByPosition(2).findViewById(R.id.thumbnail_remove).performClick();
        // Runs whatever the click left on the main looper before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, clips("edit_buffer").size());
        assertEquals(3, grid.getChildCount());
        assertEquals(2, countClips(Clip3dEditActivity.composition));
        // lastSeen keeps the highest clip index reached. Playback has to reach clip 1 and then
        // come back to 0, which shows that it loops after two clips and that the removed third is
        // gone.
        final int[] lastSeen = {-1};
        a.findViewById(R.id.play_button).performClick();
        Device.waitFor("playback back at the start", 15000, () -> {
            lastSeen[0] = Math.max(lastSeen[0], a.currentClipIndex);
            return lastSeen[0] == 1 && a.currentClipIndex == 0;
        });

        // Cancel leaves the project file as it was.
        a.findViewById(R.id.ui3_cancel).performClick();
        Intent cancel = shadowOf(a).getNextStartedActivity();
        // Cancel returns with CLEAR_TOP and SINGLE_TOP, and the Trip file is byte for byte as it
        // was before the add and the remove.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, cancel.getFlags());
        assertEquals(new String(project), new String(Files.readAllBytes(xml("Trip").toPath())));
    }

    @Test
    public void aSecondOkKeepsTheProject() throws Exception {
        Clip3dEditActivity a = open3d("sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4").get();
        // Two OK presses in a row must still leave both clips in the Trip file.
        a.findViewById(R.id.ui3_ok).performClick();
        a.findViewById(R.id.ui3_ok).performClick();
        assertEquals(2, clips("Trip").size());
    }

    // A clip whose file is gone is left out; the next clip keeps its own trim, here and on the
    // 3D text screen.
    @Test
    public void aMissingClipLeavesTheNextClipItsTrim() throws Exception {
        // The stored project's first clip points at a file that no longer exists.
        EditActivityTest.projectWithoutFirstFile();
        ActivityController<Clip3dEditActivity> c = open3d();
        // Durations are in microseconds: 1.42 s, give or take 0.05 s.
        assertEquals(1420000, Clip3dEditActivity.composition.getClip(0).getDuration(), 50000);
        // Item 0 of the 3D tool row opens the 3D text screen, which builds its own timeline from
        // the same project.
        tap((RecyclerView) c.get().findViewById(R.id.recycler_view_clip_edit), 0);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        start(Text3DActivity.class, intent);
        assertEquals(1420000, Text3DActivity.editor.getClip(0).getDuration(), 50000);
    }

    /**
     * Asks for indices from 0 until getClip returns null, so it counts the clips before the first
     * missing index.
     */
    static int countClips(TimelineEditor t) {
        int n = 0;
        while (t.getClip(n) != null) n++;
        return n;
    }
}
