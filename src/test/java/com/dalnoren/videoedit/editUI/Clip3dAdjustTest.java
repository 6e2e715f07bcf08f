/*
 * Drives the 3D adjust screen, reached from the 3D editor's tool row, and the full-screen preview
 * it opens. Screens are launched through Clip3dEditTest.start, so the shared tearDown destroys
 * them. adjust taps the tool, takes the intent the editor started and stops the editor before
 * launching that intent. eyes reads a clip's Disparity effect from a timeline. The tests drag the
 * horizontal and vertical bars, then check the live effect values, the edit_buffer file and, after
 * the 3D editor's OK, the Trip project file, and they check the clip length shown for a clip
 * longer than an int of microseconds.
 */
package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.editUI.Clip3dEditTest.clips;
import static com.dalnoren.videoedit.Device.drag;
import static com.dalnoren.videoedit.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;
import com.dalnoren.videoedit.effect.model.Disparity;
import com.dalnoren.videoedit.timeline.TimelineEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 3D adjust (Clip3dAdjustActivity) and its full-screen clip preview. */
@RunWith(RobolectricTestRunner.class)
public class Clip3dAdjustTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @After
    public void tearDown() throws Exception {
        Clip3dEditTest.closeAll();
    }

    /** Taps the 3D editor's "3D Adjust" tool and opens the screen it starts. */
    static ActivityController<Clip3dAdjustActivity> adjust(ActivityController<Clip3dEditActivity> c) {
        // Item 1 of the 3D editor's tool row starts the adjust screen. The intent is read from the
        // shadow because Robolectric does not launch it.
        tap((RecyclerView) c.get().findViewById(R.id.recycler_view_clip_edit), 1);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        // The editor is paused and stopped but not destroyed, as it would be when covered, so a
        // test can carry on with it or replace it later.
        c.pause().stop();
        return Clip3dEditTest.start(Clip3dAdjustActivity.class, intent);
    }

    /** The eye offsets of the clip starting at that time: right eye's left x, left minus right top y. */
    static float[] eyes(TimelineEditor editor, long clipStart) {
        // Takes the first Disparity effect found at clipStart; the call fails if the timeline has
        // none there.
        Disparity d = (Disparity) editor.getEffects().itemsOfKind(clipStart, EffectClip.EffectType.DISPARITY)[0];
        // Index 0 of a coord buffer is its x and index 1 its y, so the second value is the
        // vertical gap between the two eyes.
        return new float[]{d.getRightCoordBuffer().get(0), d.getLeftCoordBuffer().get(1) - d.getRightCoordBuffer().get(1)};
    }

    @Test
    public void theBarsMoveTheSelectedClipsEyesLiveAndOkStoresThem() throws Exception {
        ActivityController<Clip3dEditActivity> c = Clip3dEditTest.open3d("sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        // Selects grid item 1, the bars clip, so that the adjust screen works on it rather than on
        // clip 0.
        tap((RecyclerView) c.get().findViewById(R.id.recycler_view_clip), 1);
        ActivityController<Clip3dAdjustActivity> ac = adjust(c);
        Clip3dAdjustActivity a = ac.get();

        // The selected 2 s clip alone, as anaglyph.
        assertNull(Clip3dAdjustActivity.project.getClip(1));
        // 2100000 µs leaves a small margin over the 2 s clip, which shows that only the selected
        // clip was loaded.
        assertTrue(Clip3dAdjustActivity.project.getDuration() < 2100000);
        assertTrue(a.findViewById(R.id.toggle).isActivated());
        assertEquals(View.GONE, a.findViewById(R.id.switch_grid).getVisibility());

        // An unadjusted clip's right eye sits at x 0.5 (see clip 0 below). A horizontal drag to
        // 150 moves it to 0.5125, and a vertical drag to 80 opens a 0.01 gap between the eyes.
        drag((SeekBar) a.findViewById(R.id.h_seekBar), 150);
        drag((SeekBar) a.findViewById(R.id.v_seekBar), 80);
        float[] eyes = eyes(Clip3dAdjustActivity.project, 0);
        assertEquals(0.5125f, eyes[0], 1e-5);
        assertEquals(0.01f, eyes[1], 1e-5);
        // The same drags move the indicator bars to 50 and 20.
        assertEquals(50, ((ProgressBar) a.findViewById(R.id.progressBarRight1)).getProgress());
        assertEquals(20, ((ProgressBar) a.findViewById(R.id.progressBarLeft2)).getProgress());

        // Turning the anaglyph toggle off shows the grid switch and sets the player to the
        // side-by-side height.
        a.findViewById(R.id.toggle).performClick();
        assertFalse(a.findViewById(R.id.toggle).isActivated());
        assertEquals(View.VISIBLE, a.findViewById(R.id.switch_grid).getVisibility());
        assertEquals(a.getResources().getDimensionPixelOffset(R.dimen.sbs_ratio),
                a.findViewById(R.id.composition_player_surface).getLayoutParams().height);

        // OK writes to edit_buffer, not to the project. The bars' positions are stored as the
        // strings 0.5 and -0.2, and clip 0 keeps 0.
        a.findViewById(R.id.btOK).performClick();
        Intent back = shadowOf(a).getNextStartedActivity();
        // The adjust screen is destroyed before the buffer is read.
        ac.pause().stop().destroy();
        assertEquals("0.5", clips("edit_buffer").get(1).getAdjustHorizontal());
        assertEquals("-0.2", clips("edit_buffer").get(1).getAdjustVertical());
        assertEquals("0", clips("edit_buffer").get(0).getAdjustHorizontal());

        // The 3D editor comes back with the new alignment on clip 1 only, and its OK hands it to
        // the project.
        c = Clip3dEditTest.back3d(c, back);
        // clip1 is the start time of clip 1 on the relaunched editor's timeline; eyes needs a
        // start time, not an index.
        long clip1 = Clip3dEditActivity.composition.getClip(1).getStart();
        assertEquals(0.5125f, eyes(Clip3dEditActivity.composition, clip1)[0], 1e-5);
        // Clip 0 still shows the unadjusted 0.5, so the change reached clip 1 only.
        assertEquals(0.5f, eyes(Clip3dEditActivity.composition, 0)[0], 1e-5);
        ActivityController<EditActivity> e = Clip3dEditTest.okToEdit(c);
        assertEquals("0.5", EditActivity.clipList.get(1).getAdjustHorizontal());
        assertEquals(0.5125f, eyes(EditActivity.composition, clip1)[0], 1e-5);
        // The Trip file carries the new value only after the 3D editor's own OK.
        assertEquals("0.5", clips("Trip").get(1).getAdjustHorizontal());
    }

    @Test
    public void fullScreenPlaysTheClipWithTheBarsAlignmentAndCancelStoresNothing() throws Exception {
        ActivityController<Clip3dEditActivity> c = Clip3dEditTest.open3d("sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        ActivityController<Clip3dAdjustActivity> ac = adjust(c);
        Clip3dAdjustActivity a = ac.get();
        // Clip 0 is selected by default here, since no grid item was tapped.
        drag((SeekBar) a.findViewById(R.id.h_seekBar), 60);

        a.findViewById(R.id.fullscreen).performClick();
        Intent toFull = shadowOf(a).getNextStartedActivity();
        // The adjust screen is only stopped, so that ac.restart() can bring it back once the
        // full-screen screen is gone.
        ac.pause().stop();
        ActivityController<FullscreenPreviewActivity> fc = Clip3dEditTest.start(FullscreenPreviewActivity.class, toFull);
        final FullscreenPreviewActivity f = fc.get();
        // The full-screen timeline holds the one clip alone, with the alignment from the bars:
        // right eye x still 0.5 and a left eye x of magnitude 0.01.
        assertNull(FullscreenPreviewActivity.composition.getClip(1));
        assertEquals(0.5f, eyes(FullscreenPreviewActivity.composition, 0)[0], 1e-5);
        assertEquals(0.01f, Math.abs(((Disparity) FullscreenPreviewActivity.composition.getEffects()
                .itemsOfKind(0, EffectClip.EffectType.DISPARITY)[0]).getLeftCoordBuffer().get(0)), 1e-5);

        final SeekBar bar = (SeekBar) f.findViewById(R.id.seekBar_fullscreen);
        f.findViewById(R.id.play_button).performClick();
        // The seek bar hides while playing and comes back on pause.
        assertEquals(View.GONE, bar.getVisibility());
        Device.waitFor("playback", 10000, () -> bar.getProgress() > 10);
        f.findViewById(R.id.pause_button).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        drag(bar, 50);
        final TextView now = (TextView) f.findViewById(R.id.time_0);
        // A drag to 50 on the 2 s clip lands at 1 s, shown as 00:01, while the length label stays
        // 00:02.
        Device.waitFor("half of the clip", 10000, () -> now.getText().toString().equals("00:01"));
        assertEquals("00:02", ((TextView) f.findViewById(R.id.time_1)).getText().toString());
        fc.pause().stop().destroy();

        // restart and resume return the adjust screen to the foreground so its Cancel can be
        // pressed.
        ac.restart().resume();
        a.findViewById(R.id.btCancel).performClick();
        // Cancel returns with CLEAR_TOP and SINGLE_TOP and leaves clip 0 in the buffer at 0; the
        // drag to 60 was never stored.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, shadowOf(a).getNextStartedActivity().getFlags());
        assertEquals("0", clips("edit_buffer").get(0).getAdjustHorizontal());
    }

    /** The 3 s sample twice, the second copy 2398.4 s in: a clip of 40:01, past the 2^31 µs of an int. */
    static String fortyMinutes() throws Exception {
        // The second copy starts 2395.5 s after the first copy's end, so the file runs to just
        // over 40 minutes. 2^31 µs is about 2147 s, or 35:47.
        return ClipEditActivityTest.longVideo(2, 2395500000L);
    }

    @Test
    public void aFortyMinuteClipShowsItsLengthHereAndFullScreen() throws Exception {
        // The length is read from the file itself, in milliseconds, as a string for the project
        // XML.
        String clip = fortyMinutes(), length = String.valueOf(Device.durationMs(clip));
        Device.project("Trip", "sbs_testsrc_320x120.mp4");
        // As the fields helper in ClipEditActivityTest shows, length goes into the trim end, after
        // a trim start of 0 and before a speed of 1, so the whole file is the clip. It is inserted
        // at position 0.
        new VideoXmlManager("Trip", null, 0).insertVideo(0, clip, length, "0", length, "1", "0", "0", "0", "0", "0", "0", "0", "0");
        // open3d() without arguments opens the project already stored, now with the long clip in
        // front.
        ActivityController<Clip3dAdjustActivity> ac = adjust(Clip3dEditTest.open3d());
        final Clip3dAdjustActivity a = ac.get();
        // The label is polled instead of asserted, because it may be set after the screen is
        // created.
        Device.waitFor("the length", 10000, () -> ((TextView) a.findViewById(R.id.time_1)).getText().toString().equals("40:01"));

        a.findViewById(R.id.fullscreen).performClick();
        Intent toFull = shadowOf(a).getNextStartedActivity();
        ac.pause().stop();
        final FullscreenPreviewActivity f = Clip3dEditTest.start(FullscreenPreviewActivity.class, toFull).get();
        // The full-screen preview has to show the same 40:01 for the clip it receives.
        Device.waitFor("the full-screen length", 10000, () -> ((TextView) f.findViewById(R.id.time_1)).getText().toString().equals("40:01"));
    }
}
