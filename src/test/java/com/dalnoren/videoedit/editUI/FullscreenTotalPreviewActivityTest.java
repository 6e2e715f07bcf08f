/*
 * Checks the full-screen preview that the edit screen's menu opens: it loads the project's stored
 * text, plays and seeks across every clip, drops a clip whose file is gone, and shows lengths past
 * 2^31 µs. Each test follows the same order. It launches EditActivity, clicks the menu item and
 * takes the started intent, then pauses and stops the edit screen. It then builds the preview from
 * that intent, destroys both activities, and checks that every player was released. The tests read
 * the preview's static composition and playback fields, and the frames list shared with
 * EditActivityTest, which setUp empties.
 */
package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.editUI.EditActivityTest.frameIn;
import static com.dalnoren.videoedit.editUI.EditActivityTest.frames;
import static com.dalnoren.videoedit.editUI.EditActivityTest.launch;
import static com.dalnoren.videoedit.editUI.EditActivityTest.record;
import static com.dalnoren.videoedit.editUI.EditActivityTest.text;
import static com.dalnoren.videoedit.editUI.EditActivityTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.effect.model.TextOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTotalPreviewActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // Frames recorded by an earlier test would satisfy frameIn at once, so the list is cleared
        // before each test.
        frames.clear();
    }

    // The menu's full-screen preview plays the whole project with its stored text; its seek bar
    // and time labels cover the whole project.
    @Test
    public void fullscreenPlaysTheWholeProjectWithItsText() throws Exception {
        Device.project("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        // The times are stored in milliseconds and read back in microseconds, so 500 and 2500
        // become 500000 and 2500000. The third argument, 0.1, comes back as the origin x, and the
        // last, 1.5, as the scale.
        new VideoXmlManager("Trip", null, 0).appendText("500", "2500", "0.1", "1", "0", "0", "1", "", "Hello",
                "0.3", "-0.2", "0", "15", "0", "1.5");
        ActivityController<EditActivity> c = launch();
        EditActivity edit = c.get();
        shadowOf(edit).clickMenuItem(R.id.action_fullscreen);
        Intent intent = shadowOf(edit).getNextStartedActivity();
        // The edit screen is stopped before the preview is built, as a real launch would leave it.
        c.pause().stop();

        ActivityController<FullscreenTotalPreviewActivity> f = Robolectric.buildActivity(FullscreenTotalPreviewActivity.class, intent).setup();
        FullscreenTotalPreviewActivity full = f.get();
        // Records the frames the preview's player delivers, so that frameIn can check which point
        // in time is on screen.
        record(FullscreenTotalPreviewActivity.playback);
        TextOverlay text = full.textClips.get(0);
        assertEquals("Hello 500000 2500000", text.getText() + " " + text.getStart() + " " + text.getEnd());
        assertEquals("0.3 -0.2 1.5 0.1", text.getX() + " " + text.getY() + " " + text.getScale() + " " + text.getOriginX());

        full.findViewById(R.id.play_button).performClick();
        assertTrue(visible(full, R.id.pause_button));
        // The seek bar is hidden while the project plays and comes back once it is paused.
        assertFalse(visible(full, R.id.seekBar_fullscreen));
        final long clip1 = FullscreenTotalPreviewActivity.composition.getClip(1).getStart();
        // A frame at or after the second clip's start proves that playback crossed the clip
        // boundary. The elapsed label must also read 00:03.
        Device.waitFor("the second clip", 20000, () -> frameIn(clip1, Long.MAX_VALUE) && "00:03".equals(text(full, R.id.time_0)));
        // The two samples last about 4.9 s, and the total label shows 00:04, so the label drops
        // the fraction.
        assertEquals("00:04", text(full, R.id.time_1));
        full.findViewById(R.id.pause_button).performClick();
        assertTrue(visible(full, R.id.seekBar_fullscreen));

        SeekBar bar = (SeekBar) full.findViewById(R.id.seekBar_fullscreen);
        // The test treats 50 as the middle of the bar, so the frame must land within 50 ms of half
        // the duration. About 2.45 s of a 4.9 s project shows as 00:02.
        Device.drag(bar, 50);
        final long middle = FullscreenTotalPreviewActivity.composition.getDuration() / 2;
        Device.waitFor("the middle of the project", 10000, () -> frameIn(middle - 50000, middle + 50000) && "00:02".equals(text(full, R.id.time_0)));
        f.pause().stop().destroy();
        c.destroy();
        // Runs only after both activities are destroyed, because it checks that no player is still
        // held.
        Device.playersReleased();
    }

    // A clip whose file is gone is left out; the next clip keeps its own trim.
    @Test
    public void aMissingClipLeavesTheNextClipItsTrim() throws Exception {
        ActivityController<EditActivity> c = EditActivityTest.openWithoutFirstFile();
        shadowOf(c.get()).clickMenuItem(R.id.action_fullscreen);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        ActivityController<FullscreenTotalPreviewActivity> f = Robolectric.buildActivity(FullscreenTotalPreviewActivity.class, intent).setup();
        // The first clip's file is gone, so clip 0 is the former second clip. It must keep its own
        // trimmed length of about 1.42 s (±50 ms) rather than take the missing clip's trim.
        assertEquals(1420000, FullscreenTotalPreviewActivity.composition.getClip(0).getDuration(), 50000);
        f.pause().stop().destroy();
        c.destroy();
        Device.playersReleased();
    }

    // A project of over 2^31 µs shows its whole length.
    @Test
    public void aFortyMinuteProjectShowsItsLength() throws Exception {
        // Forty minutes is about 2.4e9 µs, which is above 2^31 (about 2.15e9), so a 32-bit int
        // would overflow when holding the length.
        String clip = Clip3dAdjustTest.fortyMinutes(), length = String.valueOf(Device.durationMs(clip));
        Device.project("Trip", "sbs_testsrc_320x120.mp4");
        // The clip's own length, in milliseconds, is passed as both its duration and its trim end,
        // so the whole clip is used.
        new VideoXmlManager("Trip", null, 0).insertVideo(0, clip, length, "0", length, "1", "0", "0", "0", "0", "0", "0", "0", "0");
        ActivityController<EditActivity> c = launch();
        shadowOf(c.get()).clickMenuItem(R.id.action_fullscreen);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        ActivityController<FullscreenTotalPreviewActivity> f = Robolectric.buildActivity(FullscreenTotalPreviewActivity.class, intent).setup();
        FullscreenTotalPreviewActivity full = f.get();
        // 40:04 is the whole length; a wrapped value would show something else.
        Device.waitFor("the length", 10000, () -> "40:04".equals(text(full, R.id.time_1)));
        f.pause().stop().destroy();
        c.destroy();
        Device.playersReleased();
    }
}
