/*
 * Drives Text3DActivity, the 3D editor's text tool, through real taps, drags, dialogs and tab
 * changes. It checks how texts are added, selected, moved, styled, deleted and cancelled, and what
 * the buffer file and the 3D editor receive. openText seeds the project with stored texts, opens
 * the 3D editor, starts the text screen from its first tool, and waits until the project length is
 * known; every test begins with it. The helpers idle the main looper so that posted work runs
 * before assertions. The state checked is mostly static: Text3DActivity's overlays, selectedIndex
 * and player, the lists in Clip3dEditActivity and EditActivity, and edit_buffer.xml. tearDown
 * closes every activity through Clip3dEditTest.closeAll.
 */
package com.dalnoren.videoedit.editUI;

import static com.dalnoren.videoedit.Device.tap;
import static com.dalnoren.videoedit.editUI.Clip3dEditTest.touch;
import static com.dalnoren.videoedit.editUI.Clip3dEditTest.xml;
import static com.dalnoren.videoedit.editUI.EditActivityTest.frames;
import static com.dalnoren.videoedit.editUI.EditActivityTest.settle;
import static com.dalnoren.videoedit.editUI.EditActivityTest.watch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;
import com.dalnoren.videoedit.editUI.parser.EditXmlParser;
import com.dalnoren.videoedit.effect.model.TextOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** 3D text (Text3DActivity), opened with the 3D editor's "Text" tool. */
@RunWith(RobolectricTestRunner.class)
public class Text3DTest {

    /**
     * The 3D editor's controller. It is set by openText and replaced by back3d once the text
     * screen returns.
     */
    ActivityController<Clip3dEditActivity> c;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        frames.clear();
    }

    @After
    public void tearDown() throws Exception {
        Clip3dEditTest.closeAll();
    }

    /**
     * Takes texts as (name, y) pairs, so an odd count would read past the array.
     */
    ActivityController<Text3DActivity> openText(String... texts) throws Exception {
        Device.project("Trip", "sbs_testsrc_320x120.mp4", "sbs_bars_320x120.mp4");
        // Stored texts, as Text3DActivity's OK writes them: the name, 0-3000 ms, at y.
        for (int i = 0; i < texts.length; i += 2) {
            new VideoXmlManager("Trip", null, 0).appendText("0", "3000", "0.0", "1.0", "1.0", "1.0", "1.0", "0.0",
                    texts[i], "0.0", texts[i + 1], "0.0", "0.0", "0.0", "1.0");
        }
        // The first tool in the 3D editor's list opens the text screen, and the intent it starts
        // is passed on unchanged.
        c = Clip3dEditTest.open3d();
        tap((RecyclerView) c.get().findViewById(R.id.recycler_view_clip_edit), 0);
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop();
        ActivityController<Text3DActivity> tc = Clip3dEditTest.start(Text3DActivity.class, intent);
        final Text3DActivity t = tc.get();
        // watch and the wait on totalDurationUs make sure the player has loaded the project before
        // any test reads times or taps the preview.
        watch(Text3DActivity.player);
        Device.waitFor("the project's length", 10000, () -> t.totalDurationUs > 0);
        return tc;
    }

    /** Types the words into the open dialog and presses its OK. */
    static void answer(String words) {
        // Idling first lets the dialog open, so getLatestDialog finds it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(words);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK press posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Text3DActivity t, int id) {
        t.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tab(Text3DActivity t, int index) {
        ((TabLayout) t.findViewById(R.id.tabs)).getTabAt(index).select();
        // Advances 700 ms of main-looper time so the delayed work from the tab change has run
        // before the test reads the tab's views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Where a text position (x, y) of the left eye lies on the preview of the 320x120 samples. */
    static float[] point(View preview, float x, float y) {
        // scale is source pixels per view pixel. The 320x120 sample is fitted inside the preview,
        // and the leftover space is split evenly into a left offset or a top offset.
        float w = preview.getWidth(), h = preview.getHeight(), scale, left = 0, top = 0;
        if (w / h >= 320f / 120f) {
            scale = 120f / h;
            left = (w - Math.round(320f / scale)) / 2;
        } else {
            scale = 320f / w;
            top = (h - Math.round(120f / scale)) / 2;
        }
        // The left eye is 160x120 source pixels, and text position (0, 0) is its centre, at (80,
        // 60). For example, on a 640x240 preview the scale is 0.5 with no offset, so (0, 0.3) maps
        // to (80 / 0.5, (60 − 36) / 0.5) = (160, 48).
        return new float[]{left + (x * 160f + 80f) / scale, top + (60f - y * 120f) / scale};
    }

    /** A finger tap on the preview at a text position; taps count once the tap window closes. */
    static void tapText(Text3DActivity t, float x, float y) {
        View preview = t.findViewById(R.id.composition_player_test_surface);
        float[] p = point(preview, x, y);
        touch(preview, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(preview, MotionEvent.ACTION_UP, p[0], p[1]);
        // Waits 600 ms so the tap window closes and the tap is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static List<TextInfo> bufferTexts() throws Exception {
        // Reads the texts from edit_buffer.xml, where the screen's OK stores them. The delete test
        // finds the buffer already updated after a delete.
        return EditXmlParser.parseTexts(xml("edit_buffer").getPath());
    }

    @Test
    public void textsAreAddedAtThePlayheadPlacedStyledPreviewedAndWrittenOnOk() throws Exception {
        ActivityController<Text3DActivity> tc = openText();
        final Text3DActivity t = tc.get();
        final LinearLayout strip = (LinearLayout) t.findViewById(R.id.layout_scroll);
        // Three thumbnails, one for each clip plus the end, or whatever the strip uses, must be
        // laid out before it can be scrolled.
        Device.waitFor("the thumbnail strip", 10000, () -> strip.getChildCount() == 3);
        // The strip scrolls only as far as its last layout, which the next frame brings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A person drags the strip once the preview shows its first frame. Until then the player
        // piles up time updates at 0, and each one rewinds the strip, which would undo the drag.
        // The preview takes a frame only once it has drawn the one before.
        Device.waitFor("the preview's first frame", 10000, () -> frames.size() >= 2);
        settle();

        // A third of the strip is a third of the 4.9 s project.
        TimeLineScrollView scroll = (TimeLineScrollView) t.findViewById(R.id.scroll_view);
        scroll.scrollTo(t.totalScrollWidth / 3, 0);
        scroll.computeScroll();
        // A third of 4.9 s is about 1.63 s, so the playhead must pass 1.5 s.
        Device.waitFor("the playhead", 10000, () -> t.currentTimeUs > 1500000);
        long playhead = t.currentTimeUs;

        click(t, R.id.add_3d_text);
        answer("Hello");
        // Adding a text opens its edit panel.
        assertEquals(View.VISIBLE, t.findViewById(R.id.tab_layout).getVisibility());
        click(t, R.id.btEditOK);
        click(t, R.id.add_3d_text);
        // An empty name falls back to the custom_rename string.
        answer("");
        TextOverlay hello = Text3DActivity.overlays.get(0), second = Text3DActivity.overlays.get(1);
        assertEquals("Hello", hello.getText());
        assertEquals(playhead, hello.getStart());
        // A new text starts at the playhead and lasts 3 s.
        assertEquals(playhead + 3000000, hello.getEnd());
        assertEquals(t.getString(R.string.custom_rename), second.getText());

        // The panel's tabs: move, scale and start; colour; depth.
        click(t, R.id.btn_up);
        // Each up press adds 0.1 to y, so three presses give 0.3.
        click(t, R.id.btn_up);
        click(t, R.id.btn_up);
        // A scale-bar value of 15 gives scale 1.5.
        Device.drag((SeekBar) t.findViewById(R.id.seekBar_scale), 15);
        click(t, R.id.input_start);
        // The start is typed in milliseconds and stored in microseconds: 2000 becomes 2000000.
        answer("2000");
        tab(t, 2);
        // Colour swatch 5 gives the components checked below.
        tap((RecyclerView) t.findViewById(R.id.text_color_recycler_view), 5);
        tab(t, 3);
        // A depth-bar value of 400 gives an origin x (stored as shift) of 0.1.
        Device.drag((SeekBar) t.findViewById(R.id.text_adjust_bar), 400);
        click(t, R.id.btEditOK);
        assertEquals(0.3f, second.getY(), 1e-5);
        assertEquals(1.5f, second.getScale(), 1e-5);
        assertEquals(2000000, second.getStart());
        assertArrayEquals(new float[]{0, 0x9F / 255f, 0xE8 / 255f, 1}, second.getStyle().getComponents(), 1e-5f);
        assertEquals(0.1f, second.getOriginX(), 1e-5);

        // A tap selects "Hello" (highlighted red); a drag moves it.
        tapText(t, 0, 0);
        assertEquals(0, Text3DActivity.selectedIndex);
        assertTrue(t.findViewById(R.id.btn_delete).isEnabled());
        View preview = t.findViewById(R.id.composition_player_test_surface);
        float[] from = point(preview, 0, 0), to = point(preview, -0.25f, -0.2f);
        touch(preview, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The press is held 150 ms before the finger moves. The move passes through the midpoint,
        // and the release leaves Hello near (−0.25, −0.2).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        touch(preview, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(preview, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(preview, MotionEvent.ACTION_UP, to[0], to[1]);
        assertEquals(-0.25f, hello.getX(), 0.01);
        assertEquals(-0.2f, hello.getY(), 0.01);

        // Full screen plays the project with both texts.
        click(t, R.id.fullscreen);
        Intent toFull = shadowOf(t).getNextStartedActivity();
        tc.pause().stop();
        ActivityController<FullscreenTotalPreviewActivity> fc = Clip3dEditTest.start(FullscreenTotalPreviewActivity.class, toFull);
        int shown = 0;
        // Counts only the text effects among the preview's sorted effects.
        for (EffectClip effect : FullscreenTotalPreviewActivity.composition.getEffects().getSortedItems())
            if (effect instanceof TextOverlay) shown++;
        assertEquals(2, shown);
        fc.pause().stop().destroy();
        // Brings the text screen back after the full-screen preview closes, so its OK can be
        // pressed.
        tc.restart().resume();

        click(t, R.id.btOK);
        Intent back = shadowOf(t).getNextStartedActivity();
        tc.pause().stop().destroy();
        List<TextInfo> texts = bufferTexts();
        assertEquals(2, texts.size());
        assertEquals("Hello", texts.get(0).getContent());
        // The start is written in milliseconds, so the playhead in µs is divided by 1000.
        assertEquals(String.valueOf(playhead / 1000), texts.get(0).getStartTime());
        assertEquals(-0.25f, Float.parseFloat(texts.get(0).getPositionX()), 0.01);
        // The green component stays 1.0, so the red highlight of the selected Hello is not stored.
        assertEquals("1.0", texts.get(0).getColorG());
        assertEquals("2000", texts.get(1).getStartTime());
        assertEquals("1.5", texts.get(1).getScale());
        // The depth is stored as the shift value 0.1.
        assertEquals("0.1", texts.get(1).getShift());

        // The 3D editor and then the project show both texts.
        c = Clip3dEditTest.back3d(c, back);
        assertEquals(2, Clip3dEditActivity.textOverlays.size());
        // OK in the 3D editor carries both texts through to the edit screen's item list.
        ActivityController<EditActivity> e = Clip3dEditTest.okToEdit(c);
        assertEquals(2, EditActivity.itemList.size());
        assertEquals("Hello", EditActivity.itemList.get(0).getContent());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deleteTakesTheTappedTextOutAndANewTextLeavesTheTappedOneAsItWas() throws Exception {
        ActivityController<Text3DActivity> tc = openText("Up", "0.3", "Down", "-0.3");
        Text3DActivity t = tc.get();
        // The tap at y 0.3 selects Up, the first stored text.
        tapText(t, 0, 0.3f);
        assertEquals(0, Text3DActivity.selectedIndex);
        // With the edit panel closed, a finger on the Delete button shown below the thumbnail strip.
        click(t, R.id.btEditOK);
        // The touches go through the window's root view at the button's centre, so they must reach
        // Delete by hit testing, not by a direct click.
        View delete = t.findViewById(R.id.btn_delete), root = t.getWindow().getDecorView();
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        assertTrue(delete.getHeight() > 0);
        float x = at[0] + delete.getWidth() / 2f, y = at[1] + delete.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Text3DActivity.overlays.size());
        // The deletion is already in the buffer before OK, and Down is now the only text.
        assertEquals("Down", bufferTexts().get(0).getContent());

        // "Down", tapped (red) and moved, is left for a new text: the new one's arrows start at its
        // own default position, and "Down" keeps its own colour.
        tapText(t, 0, -0.3f);
        // Moves Down right by 0.1 while it is selected.
        click(t, R.id.btn_right);
        click(t, R.id.add_3d_text);
        answer("New");
        click(t, R.id.btn_up);
        // The new text's single up press gives y 0.1 from its own default position, not from
        // Down's −0.3.
        assertEquals(0.1f, Text3DActivity.overlays.get(1).getY(), 1e-5);
        click(t, R.id.btEditOK);
        click(t, R.id.btOK);
        List<TextInfo> texts = bufferTexts();
        assertEquals(2, texts.size());
        assertEquals("Down", texts.get(0).getContent());
        assertEquals("0.1", texts.get(0).getPositionX());
        // Down keeps its x of 0.1 and its green component of 1.0, so neither the new text nor the
        // red highlight changed it.
        assertEquals("1.0", texts.get(0).getColorG());
        assertEquals("New", texts.get(1).getContent());
    }

    @Test
    public void cancelsDropOnlyTheTextsJustAdded() throws Exception {
        ActivityController<Text3DActivity> tc = openText("Up", "0.3", "Down", "-0.3");
        Text3DActivity t = tc.get();
        click(t, R.id.add_3d_text);
        answer("New");
        click(t, R.id.btEditOK);

        // Edit-cancel on a stored text only undoes its edits.
        tapText(t, 0, 0.3f);
        click(t, R.id.btn_right);
        // Edit-cancel undoes the right move, so Up's x returns to 0, and the new text stays.
        click(t, R.id.btEditCancel);
        assertEquals(3, Text3DActivity.overlays.size());
        assertEquals(0, Text3DActivity.overlays.get(0).getX(), 1e-5);

        // Cancel with "Up" selected drops the new text only.
        tapText(t, 0, 0.3f);
        click(t, R.id.btCancel);
        // The 3D editor receives only the two stored texts; the text added in this session is
        // dropped.
        assertEquals(2, Clip3dEditActivity.effectItems.size());
        assertEquals("Up", Clip3dEditActivity.effectItems.get(0).getContent());
        assertEquals("Down", Clip3dEditActivity.effectItems.get(1).getContent());
    }

    // The pager drops a tab's views two tabs away once its scroll ends; a jump's scroll does not
    // end here, so the tabs are stepped through.
    @Test
    public void aTapAfterThePagerDroppedTheTextTabShowsTheTimesWhenItComesBack() throws Exception {
        Text3DActivity t = openText("Up", "0.3").get();
        tapText(t, 0, 0.3f);
        tapText(t, 0, 0.3f);
        // Stepping from tab 1 to tab 2 lets the pager drop the views two tabs away, which a direct
        // jump would not do here.
        for (int i : new int[]{1, 2}) tab(t, i);
        tapText(t, 0, 0.3f);
        tab(t, 1);
        // The end field shows the stored 3000 ms once its tab is back.
        assertEquals("3000", EditActivityTest.text(t, R.id.input_end));
    }

    @Test
    public void aTapAfterThePagerDroppedTheDepthTabSelectsTheText() throws Exception {
        Text3DActivity t = openText("Up", "0.3", "Down", "-0.3").get();
        tapText(t, 0, 0.3f);
        // Reaching tab 3 drops the views of tab 1 before the next tap.
        for (int i : new int[]{1, 2, 3}) tab(t, i);
        tapText(t, 0, 0.3f);
        for (int i : new int[]{2, 1}) tab(t, i);
        tapText(t, 0, -0.3f);
        // Down, at y −0.3, is selected as index 1.
        assertEquals(1, Text3DActivity.selectedIndex);
    }

    @Test
    public void afterTheLastTextIsDeletedATapSelectsAnotherAndKeepsItsColour() throws Exception {
        Text3DActivity t = openText("Up", "0.3", "Down", "-0.3").get();
        tapText(t, 0, -0.3f);
        tab(t, 2);
        tap((RecyclerView) t.findViewById(R.id.text_color_recycler_view), 5);
        click(t, R.id.btEditOK);
        // Deletes Down, the text that has the swatch colour.
        click(t, R.id.btn_delete);
        tapText(t, 0, 0.3f);
        click(t, R.id.btEditOK);
        assertEquals(0, Text3DActivity.selectedIndex);
        // Up's green stays 1, whereas swatch 5's green is 0x9F/255, so Up did not take the deleted
        // text's colour.
        assertEquals(1, Text3DActivity.overlays.get(0).getStyle().getComponents()[1], 1e-5);
    }

    @Test
    public void editCancelKeepsWhatWasConfirmedBefore() throws Exception {
        Text3DActivity t = openText("Up", "0.3", "Down", "-0.3").get();
        tapText(t, 0, 0.3f);
        click(t, R.id.btn_right);
        click(t, R.id.btEditOK);
        // "Down" gets a colour and the panel is cancelled; a tap on "Up" leaves "Down" as it was.
        tapText(t, 0, -0.3f);
        tab(t, 2);
        tap((RecyclerView) t.findViewById(R.id.text_color_recycler_view), 5);
        click(t, R.id.btEditCancel);
        // Up was moved to x 0.1 and confirmed, so it is tapped at its new position.
        tapText(t, 0.1f, 0.3f);
        assertEquals(0.1f, Text3DActivity.overlays.get(0).getX(), 1e-5);
        // The cancelled colour on Down is gone: its green is back to 1.
        assertEquals(1, Text3DActivity.overlays.get(1).getStyle().getComponents()[1], 1e-5);
    }

    @Test
    public void aTextMovedOffThePlayheadIsNotTappedThere() throws Exception {
        Text3DActivity t = openText("Up", "0.3").get();
        tapText(t, 0, 0.3f);
        click(t, R.id.input_start);
        answer("1000");
        click(t, R.id.btEditOK);
        tapText(t, 0, 0.3f);
        // With its start at 1000 ms the text no longer covers the playhead, so the tap selects
        // nothing and the panel stays gone.
        assertEquals(View.GONE, t.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void backClosesThePanelAndOkKeepsTheTappedTextsColour() throws Exception {
        Text3DActivity t = openText("Up", "0.3").get();
        tapText(t, 0, 0.3f);
        // The back key closes the edit panel rather than leaving the screen, so the OK button can
        // still be pressed.
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(t, R.id.btOK);
        // The stored green is 1.0, so the red selection highlight was not written.
        assertEquals("1.0", bufferTexts().get(0).getColorG());
    }
}
