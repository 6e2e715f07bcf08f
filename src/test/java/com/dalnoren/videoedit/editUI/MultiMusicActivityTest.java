/*
 * Checks the audio screen, MultiMusicActivity. The audio tab's first tool copies the project to
 * edit_buffer, and the screen plays the whole project with time labels. Its OK and Cancel return
 * to the edit screen without changing the stored project. A second test checks that a clip whose
 * file is missing is dropped while the next clip keeps its trim. Both tests stop the edit screen
 * before building the audio screen, destroy both activities, and then check that every player was
 * released.
 */
package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.editUI.EditActivityTest.open;
import static com.dalnoren.videoedit.Device.tap;
import static com.dalnoren.videoedit.editUI.EditActivityTest.text;
import static com.dalnoren.videoedit.editUI.EditActivityTest.visible;
import static com.dalnoren.videoedit.editUI.EditActivityTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultiMusicActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    // The audio tab's one tool copies the project to edit_buffer.xml and opens the audio screen,
    // which previews the whole project with play / pause and time labels; its OK and Cancel go
    // back to the edit screen and store nothing.
    @Test
    public void audioTabOpensTheAudioScreenWhichPreviewsAndReturns() throws Exception {
        ActivityController<EditActivity> c = open("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        EditActivity edit = c.get();
        // The project's XML before any change, compared with the buffer copy and then with the
        // project after the audio screen closes.
        String project = xml("Trip");
        // Tab index 1 is the audio tab, and the wait lets its list be created before the tap.
        edit.getSupportActionBar().getTabAt(1).select();
        Device.waitFor("the audio tab", 5000, () -> edit.findViewById(R.id.recycler_view_audio_edit) != null);
        // The video tab's list must be gone, so the tap below reaches the audio tools.
        assertNull(edit.findViewById(R.id.recycler_view_video_edit));
        tap((RecyclerView) edit.findViewById(R.id.recycler_view_audio_edit), 0);
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(MultiMusicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("edit_buffer", intent.getStringExtra("EditBuffer"));
        // The buffer must match the project exactly at the moment the screen opens.
        assertEquals(project, xml("edit_buffer"));
        c.pause().stop();

        ActivityController<MultiMusicActivity> m = Robolectric.buildActivity(MultiMusicActivity.class, intent).setup();
        MultiMusicActivity music = m.get();
        music.findViewById(R.id.play_button).performClick();
        assertTrue(visible(music, R.id.pause_button));
        // The two samples last about 4.9 s, so the total label reads 00:04 while the elapsed label
        // passes 00:02.
        Device.waitFor("two seconds into the project", 20000, () -> "00:02".equals(text(music, R.id.time_0)));
        assertEquals("00:04", text(music, R.id.time_1));
        music.findViewById(R.id.pause_button).performClick();
        assertTrue(visible(music, R.id.play_button));
        Device.waitFor("stopped", 5000, () -> !MultiMusicActivity.player.isPaused());

        // Both buttons are pressed on the same activity. Each press must start EditActivity with
        // CLEAR_TOP, and getNextStartedActivity takes each intent off the queue in turn.
        for (int button : new int[]{R.id.btOK, R.id.btCancel}) {
            music.findViewById(button).performClick();
            Intent back = shadowOf(music).getNextStartedActivity();
            assertEquals(EditActivity.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        // Neither button wrote to the stored project.
        assertEquals(project, xml("Trip"));
        m.pause().stop().destroy();
        c.destroy();
        Device.playersReleased();
    }

    // A clip whose file is gone is left out; the next clip keeps its own trim.
    @Test
    public void aMissingClipLeavesTheNextClipItsTrim() throws Exception {
        ActivityController<EditActivity> c = EditActivityTest.openWithoutFirstFile();
        c.pause().stop();
        // Built with no intent, unlike the first test.
        ActivityController<MultiMusicActivity> m = Robolectric.buildActivity(MultiMusicActivity.class).setup();
        // About 1.42 s (±50 ms), the second clip's own trim, now at index 0.
        assertEquals(1420000, MultiMusicActivity.composition.getClip(0).getDuration(), 50000);
        m.pause().stop().destroy();
        c.destroy();
        Device.playersReleased();
    }
}
