/*
 * Edits the text overlays of a clip timeline and previews them. It takes the clips and texts that
 * Clip3dEditActivity keeps in static lists, turns each text into a TextOverlay on a
 * TimelineEditor, and plays the built composition through a PlaybackController that sends video
 * frames to a GL surface and audio to an AudioOutput. A background thread fills a thumbnail strip
 * whose scroll offset maps linearly to play time, and time updates scroll it back. Tapping a text
 * in the preview selects it, tints it red and opens a four-tab panel whose fragments change that
 * overlay live through the static overlays list and selectedIndex. The panel's OK keeps those
 * changes and its cancel restores them from a snapshot; the screen's OK writes changed or added
 * texts into the edit XML, and its cancel removes the texts added here. The editor's effects,
 * overlays and textInfos stay aligned by index, so every add and remove touches all three.
 */
package com.dalnoren.videoedit.editUI;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.effect.model.Overlay;
import com.dalnoren.videoedit.effect.model.TextOverlay;
import com.dalnoren.videoedit.playback.AudioOutput;
import com.dalnoren.videoedit.playback.PlaybackController;
import com.dalnoren.videoedit.playback.PreviewRenderer;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.opengl.EglContextFactory;
import com.dalnoren.videoedit.opengl.GLSurfaceViewEGL14;

import java.util.ArrayList;
import java.util.List;

/**
 * editor, player, overlays and selectedIndex are static so that the static nested fragments can
 * reach the timeline and the selection. Fields ending in Us hold microseconds and those ending in
 * Ms milliseconds, and the code treats TextInfo time strings as milliseconds, multiplying them by
 * 1000 for the overlays.
 */
public class Text3DActivity extends android.support.v4.app.FragmentActivity {
    /**
     * Built in onCreate from clipInfos and the stored texts. Its effects list gains every overlay
     * added on this screen and loses every one removed, and onResume rebuilds the playing
     * composition from it. onDestroy releases it and sets it to null.
     */
    public static TimelineEditor editor;
    /**
     * Created in setupPlayback over the first composition. Several actions call setPaused(false)
     * when isPaused() is true, the same step the pause button takes.
     */
    public static PlaybackController player;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    TimeLineScrollView scrollView;
    private ImageButton playButton;
    private ImageView pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * While true, onTimeUpdate returns before posting anything to the UI thread; onCreate sets it
     * to false.
     */
    private boolean suppressTimeUpdates;
    ImageButton fullscreenButton;
    Button editButton;
    Button deleteButton;
    Button renameButton;
    /**
     * One TextOverlay per entry of textInfos, at the same index. The fragments' listeners change
     * the selected one through selectedIndex.
     */
    static ArrayList<TextOverlay> overlays;
    /**
     * Index into overlays and textInfos of the text that the tab fragments edit. A delete that
     * removes the last text leaves it at -1, and every path that calls overlays.get(selectedIndex)
     * expects it to be in range.
     */
    static int selectedIndex = 0;
    private GLSurfaceViewEGL14 glSurface;
    private GlTouchHandler touchHandler;
    private PreviewRenderer previewRenderer;
    private AudioOutput audioOutput;
    Button cancelButton;
    Button okButton;
    LinearLayout editPanel;
    Button editCancelButton;
    Button editOkButton;
    /**
     * Created afresh over editBuffer and MainActivity.videoPath by OK and by delete, just before
     * they write.
     */
    VideoXmlManager xmlManager;
    ImageButton addTextButton;
    /**
     * The same list object as Clip3dEditActivity.clipItems, not a copy.
     */
    List<ClipInfo> clipInfos;
    /**
     * The same list object as Clip3dEditActivity.effectItems, so the texts this screen appends and
     * removes show up there too. Entries are only added or removed here, never changed, so until
     * OK they still hold the stored values that OK compares with the overlays.
     */
    List<TextInfo> textInfos;
    /**
     * Every text's values as they stood when the edit panel opened, index-aligned with overlays;
     * edit cancel restores the texts from it.
     */
    List<TextInfo> panelInfos;
    /**
     * Arrives and leaves as the EditBuffer extra; VideoXmlManager is built over it.
     */
    String editBuffer;
    int initialPosition;
    private LinearLayout thumbStrip;
    private List<Integer> thumbOffsets;
    /**
     * 320 pixels of strip stand for thumbIntervalMs, 3000 ms, of timeline, about 0.107 pixels per
     * millisecond.
     */
    int thumbWidth = 320;
    int thumbHeight = 320;
    int thumbCount;
    int thumbRemainder;
    int thumbIntervalMs = 3000;
    int scrollOffset;
    /**
     * Width in pixels of the thumbnails that stand for play time, without the 720-pixel grey tail.
     * Scroll offsets and times convert through it linearly.
     */
    int totalScrollWidth;
    /**
     * Number of texts loaded from textInfos in onCreate. On OK, indices below it are updated in
     * place and indices from it on are appended; deleting a stored text lowers it by one.
     */
    int initialTextCount = 0;
    int currentSegment = 0;
    long playPositionUs = 0;
    long totalDurationUs = 0;
    /**
     * Last play time from onTimeUpdate. The hit tests treat it as the playhead and the add button
     * starts a new text there.
     */
    long currentTimeUs = 0;
    /**
     * Last horizontal scroll offset of the thumbnail strip in pixels, which the seek mapping
     * converts to time.
     */
    long scrollX = 0;
    float touchDownX = 0.0f;
    float touchDownY = 0.0f;
    float touchX = 0.0f;
    float touchY = 0.0f;
    static boolean startTimeChanged = false;
    static boolean endTimeChanged = false;
    static boolean adjustChanged = false;
    static boolean scaleChanged = false;
    long startMs = 0;
    long endMs = 1000*5;
    /**
     * These four instances live as long as the activity, and the pager adapter hands out these
     * same ones. Their stored values therefore outlive the fragments' views, and the activity can
     * seed and read them while no view exists.
     */
    private TextFragment textFragment = new TextFragment();
    private StyleFragment styleFragment = new StyleFragment();
    private ColorFragment colorFragment = new ColorFragment();
    private AdjustFragment adjustFragment = new AdjustFragment();
    /**
     * Default content of a new text, kept unless the rename dialog replaces it.
     */
    String text = "Enter text";
    /**
     * Defaults that a new text gets from the add button: opaque white, no shift, scale 1.
     */
    float colorR = 1.0f, colorG = 1.0f, colorB = 1.0f, colorA = 1.0f;
    float shift = 0.0f;
    float scale = 1.0f;
    float posX = 0.0f, posY = 0.0f;
    float spacing = 0.0f;
    float rotation = 0.0f;
    float opacity = 0.0f;
    float blur = 0.0f;
    long editStartMs = 0;
    long editEndMs = 1000*5;
    String editText = "Enter text";
    float editColorR = 1.0f, editColorG = 1.0f, editColorB = 1.0f, editColorA = 1.0f;
    float editShift = 0.0f;
    float editScale = 1;
    float editOffsetX = 0;
    float editOffsetY = 0;
    float pendingX = 0.0f;
    float pendingY = 0.0f;
    float pendingScale = 0.0f;
    float pendingShift = 0.0f;
    /**
     * True from the add button until edit OK or edit cancel. It tells edit cancel to drop the last
     * text.
     */
    boolean newOverlayAdded = false;
    /**
     * Texts appended since onCreate and not removed since. The screen's cancel removes this many
     * from the end of the lists.
     */
    int addedCount = 0;
    boolean hasEdits = false;
    boolean renamed = false;
    boolean moved = false;
    boolean editApplied = false;
    boolean editCommitted = false;
    boolean touched = false;
    /**
     * Lowest index that the panel, rename, delete and drag act on; at 0 every text qualifies.
     */
    int minEditIndex = 0;

    /**
     * One listener serves every button of the screen and the panel and dispatches on the view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btCancel:
                    // This matches the pause button, which calls setPaused(false) and shows the
                    // play button, and is done before leaving the screen.
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }
                    Intent backTo3dEdit = new Intent(getApplication(), Clip3dEditActivity.class);
                    // CLEAR_TOP finishes the activities above an existing Clip3dEditActivity, and
                    // SINGLE_TOP lets that instance take the intent instead of being created
                    // again.
                    backTo3dEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Removes every text added since this screen opened. Each pass points
                    // selectedIndex at the last entry and drops it from the effects, overlays and
                    // textInfos together, so the three stay aligned by index. New texts are always
                    // appended, so they sit at the end of the lists.
                    while (addedCount > 0) {
                        selectedIndex = textInfos.size()-1;
                        editor.getEffects().removeItem(overlays.get(selectedIndex));
                        overlays.remove(selectedIndex);
                        textInfos.remove(selectedIndex);
                        addedCount--;
                    }
                    // Unlike OK, no EditBuffer extra goes back. Texts deleted on this screen have
                    // already been removed from the XML by the delete button.
                    startActivity(backTo3dEdit);
                    break;
                case R.id.btOK:
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }
                    Intent okTo3dEdit = new Intent(getApplication(), Clip3dEditActivity.class);
                    // Without SINGLE_TOP, a Clip3dEditActivity in the standard launch mode is
                    // finished and started again with this intent, so it gets the EditBuffer extra
                    // when it is created.
                    okTo3dEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    okTo3dEdit.putExtra("EditBuffer", editBuffer);
                    // Every write below goes through this manager. A failure on one text is
                    // logged, and the loop goes on with the next.
                    xmlManager = new VideoXmlManager(editBuffer, MainActivity.videoPath, 0);
                    // While the panel is open the selected text may still wear the red tap
                    // highlight, so its own colour goes back first, as on edit OK.
                    if (editPanel.getVisibility() == View.VISIBLE) {
                        restoreSelectedColor();
                    }

                    // Each overlay is compared with its textInfos entry as strings. Times are
                    // compared in microseconds and written in milliseconds, so an overlay that
                    // starts at 2,500,000 µs is written as "2500".
                    for (int i = 0; i<overlays.size(); i++) {
                        long start = overlays.get(i).getStart();
                        long end = overlays.get(i).getEnd();
                        String shift = String.valueOf(overlays.get(i).getOriginX());
                        float[] color = overlays.get(i).getStyle().getComponents();
                        String colorR = String.valueOf(color[0]);
                        String colorG = String.valueOf(color[1]);
                        String colorB = String.valueOf(color[2]);
                        String colorA = String.valueOf(color[3]);
                        // spacing comes from the activity field, the same value for every text,
                        // not from the overlay.
                        String spacing = String.valueOf(Text3DActivity.this.spacing);
                        String content = String.valueOf(overlays.get(i).getText());
                        String positionX = String.valueOf(overlays.get(i).getX());
                        String positionY = String.valueOf(overlays.get(i).getY());
                        // The overlay's originY is written as positionZ, and its originX as shift
                        // above.
                        String positionZ = String.valueOf(overlays.get(i).getOriginY());
                        String rotation = String.valueOf(overlays.get(i).getRotation());
                        String opacity = String.valueOf(overlays.get(i).getOpacity());
                        String scale = String.valueOf(overlays.get(i).getScale());

                        // The stored times are milliseconds; multiplying by 1000 gives the
                        // overlay's microseconds for the comparison.
                        long startIn = Long.parseLong(textInfos.get(i).getStartTime()) * 1000;
                        long endIn = Long.parseLong(textInfos.get(i).getEndTime()) * 1000;
                        String shiftIn = textInfos.get(i).getShift();
                        String colorRIn = textInfos.get(i).getColorR();
                        String colorGIn = textInfos.get(i).getColorG();
                        String colorBIn = textInfos.get(i).getColorB();
                        String colorAIn = textInfos.get(i).getColorA();
                        String contentIn = textInfos.get(i).getContent();
                        String positionXIn = textInfos.get(i).getPositionX();
                        String positionYIn = textInfos.get(i).getPositionY();
                        textInfos.get(i).getRotateY();
                        String scaleIn = textInfos.get(i).getScale();

                        try {
                            // Indices from initialTextCount on hold the texts appended on this
                            // screen, and appendText writes them whole. Earlier indices get one
                            // updateText for each changed field among start, end, shift, the four
                            // colour parts, content, positionX, positionY and scale. Rotation,
                            // opacity, spacing and positionZ of a stored text are not compared.
                            if (i > (initialTextCount - 1)) {
                                // Append new text information
                                xmlManager.appendText(String.valueOf(start / 1000), String.valueOf(end / 1000), shift, colorR, colorG, colorB, colorA, spacing, content, positionX, positionY, positionZ, rotation, opacity, scale);
                            } else {
                                // Update modified text information
                                if (start != startIn)
                                    xmlManager.updateText("startTime", i, String.valueOf(start / 1000));
                                if (end != endIn)
                                    xmlManager.updateText("endTime", i, String.valueOf(end / 1000));
                                // Equality is by string, so a stored value written differently
                                // from String.valueOf of the float, such as "1" against "1.0",
                                // counts as changed and is written again.
                                if (!shift.equals(shiftIn))
                                    xmlManager.updateText("shift", i, shift);
                                if (!colorR.equals(colorRIn))
                                    xmlManager.updateText("colorR", i, colorR);
                                if (!colorG.equals(colorGIn))
                                    xmlManager.updateText("colorG", i, colorG);
                                if (!colorB.equals(colorBIn))
                                    xmlManager.updateText("colorB", i, colorB);
                                if (!colorA.equals(colorAIn))
                                    xmlManager.updateText("colorA", i, colorA);
                                if (!content.equals(contentIn))
                                    xmlManager.updateText("content", i, content);
                                if (!positionX.equals(positionXIn))
                                    xmlManager.updateText("positionX", i, positionX);
                                if (!positionY.equals(positionYIn))
                                    xmlManager.updateText("positionY", i, positionY);
                                if (!scale.equals(scaleIn))
                                    xmlManager.updateText("scale", i, scale);
                            }
                        } catch (Exception e) {
                            Log.e("Text3DActivity", e.getMessage());
                        }
                    }
                    startActivity(okTo3dEdit);
                    break;
                case R.id.btEditCancel:
                    // The panel closes first; the rest undoes what was done since it opened.
                    editPanel.setVisibility(View.GONE);
                    // Only the text just added with this panel is dropped here, the last one.
                    // addedCount is reduced so the top-level cancel removes one fewer.
                    if (newOverlayAdded) {
                        newOverlayAdded = false;
                        selectedIndex = textInfos.size()-1;
                        editor.getEffects().removeItem(overlays.get(selectedIndex));
                        overlays.remove(selectedIndex);
                        textInfos.remove(selectedIndex);
                        addedCount--;
                        selectedIndex = textInfos.size()-1;
                    }
                    // Restores every overlay's timing, text, shift, color, scale and position from
                    // panelInfos. This discards the changes the tab fragments applied live to the
                    // overlays since the panel opened, and keeps what was confirmed or renamed
                    // before.
                    for (int i = 0; i<textInfos.size(); i++) {
                        long startIn = Long.parseLong(panelInfos.get(i).getStartTime()) * 1000;
                        long endIn = Long.parseLong(panelInfos.get(i).getEndTime()) * 1000;
                        String contentIn = panelInfos.get(i).getContent();
                        float colorRIn = Float.parseFloat(panelInfos.get(i).getColorR());
                        float colorGIn = Float.parseFloat(panelInfos.get(i).getColorG());
                        float colorBIn = Float.parseFloat(panelInfos.get(i).getColorB());
                        float colorAIn = Float.parseFloat(panelInfos.get(i).getColorA());
                        float shiftIn = Float.parseFloat(panelInfos.get(i).getShift());
                        float scaleIn = Float.parseFloat(panelInfos.get(i).getScale());
                        float posXIn = Float.parseFloat(panelInfos.get(i).getPositionX());
                        float posYIn = Float.parseFloat(panelInfos.get(i).getPositionY());
                        overlays.get(i).setStartLocked(startIn, false);
                        overlays.get(i).setEndLocked(endIn, false);
                        overlays.get(i).setText(contentIn);
                        overlays.get(i).setOriginX(shiftIn);
                        overlays.get(i).setColor(colorRIn, colorGIn, colorBIn, colorAIn);
                        overlays.get(i).setScale(scaleIn);
                        overlays.get(i).setX(posXIn);
                        overlays.get(i).setY(posYIn);
                    }
                    // The colour tab takes the selection's own colour back, which the next tap
                    // gives it.
                    if (selectedIndex >= 0) {
                        showSelectedColor();
                    }
                    break;
                case R.id.btEditOK:
                    editPanel.setVisibility(View.GONE);
                    // The colour tab's values become the selected text's colour, which also
                    // removes the red tap highlight.
                    editColorR = colorFragment.getRed();
                    editColorG = colorFragment.getGreen();
                    editColorB = colorFragment.getBlue();
                    editColorA = colorFragment.getAlpha();
                    overlays.get(selectedIndex).setColor(editColorR, editColorG, editColorB, editColorA);
                    // The other tabs have already changed the overlay live, so these lines only
                    // copy their values into the edit fields.
                    editShift = adjustFragment.getAdjustValue();
                    editScale = textFragment.getScale();
                    editOffsetX = textFragment.getOffsetX();
                    editOffsetY = textFragment.getOffsetY();
                    editApplied = true;
                    editCommitted = true;
                    // The text added with this panel stays; a later edit cancel leaves it.
                    newOverlayAdded = false;
                    // The pending deltas start from zero for the next edit.
                    pendingX = 0;
                    pendingY = 0;
                    pendingScale = 0;
                    pendingShift = 0;
                    break;
                case R.id.fullscreen:
                    Intent toFullscreen = new Intent(getApplication(), FullscreenTotalPreviewActivity.class);
                    // The fullscreen preview gets the current edit buffer and ui_position 3.
                    toFullscreen.putExtra("EditBuffer", editBuffer);
                    toFullscreen.putExtra("ui_position", 3);
                    startActivity(toFullscreen);
                    break;
                case R.id.add_3d_text:
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }
                    // The selected text may still wear the red tap highlight, so its own colour
                    // goes back before the panel takes the new text's defaults, as on OK. A panel
                    // that opens now keeps the values that its edit cancel restores.
                    if (editPanel.getVisibility() == View.VISIBLE) {
                        restoreSelectedColor();
                    } else {
                        keepPanelInfos();
                    }
                    editPanel.setVisibility(View.VISIBLE);
                    // The new text runs three seconds from the playhead. At 12,345,678 µs, startMs
                    // is 12345 and endMs is 15345.
                    startMs = currentTimeUs/1000;
                    endMs = currentTimeUs/1000 + 1000*3;
                    textFragment.setStartTime(startMs);
                    textFragment.setEndTime(endMs);
                    textFragment.setScale(scale);
                    colorFragment.setColor(colorR, colorG, colorB, colorA);
                    adjustFragment.setAdjustValue(shift);
                    // 1000*3000 µs is the same three seconds as endMs, in the overlay's unit. The
                    // overlay keeps the playhead's sub-millisecond part, while TextInfo holds
                    // whole milliseconds.
                    TextOverlay overlay1 = new TextOverlay(currentTimeUs, currentTimeUs + 1000*3000, text);
                    overlay1.setColor(colorR, colorG, colorB, colorA);
                    overlay1.setOriginX(shift);
                    overlay1.setScale(scale);
                    // The arrows move the new text from its own default position.
                    textFragment.setOffsetX(overlay1.getX());
                    textFragment.setOffsetY(overlay1.getY());
                    // The editor's effects, overlays and textInfos each gain the new text, so all
                    // three get the same last index.
                    editor.getEffects().addItem(overlay1);
                    overlays.add(overlay1);
                    TextInfo textInfo1 = new TextInfo(String.valueOf(startMs), String.valueOf(endMs), String.valueOf(shift), String.valueOf(colorR), String.valueOf(colorG), String.valueOf(colorB), String.valueOf(colorA), String.valueOf(spacing), text, String.valueOf(posX), String.valueOf(posY), String.valueOf(blur), String.valueOf(rotation), String.valueOf(opacity), String.valueOf(scale));
                    textInfos.add(textInfo1);
                    newOverlayAdded = true;
                    addedCount++;
                    // The new text becomes the selection without the red highlight, and the rename
                    // dialog asks for its content. If the dialog is dismissed, the text stays
                    // "Enter text".
                    selectedIndex = textInfos.size()-1;
                    showRenameDialog(selectedIndex);
                    break;
                case R.id.btn_delete:
                    // Delete stays off until a tap on a text turns it on again.
                    deleteButton.setEnabled(false);
                    deleteButton.setTextColor(0xFFBBBBBB);
                    // Only a selection in range and at or above minEditIndex is removed.
                    if (selectedIndex >= minEditIndex && overlays.size() > selectedIndex) {
                        editor.getEffects().removeItem(overlays.get(selectedIndex));
                        // The XML entry at the same index is removed at once, while other changes
                        // reach the XML only on OK.
                        xmlManager = new VideoXmlManager(editBuffer, MainActivity.videoPath, 0);
                        try {
                            xmlManager.deleteText(selectedIndex);
                        } catch (Exception e) {
                            Log.e("Text3DActivity", e.getMessage());
                        }
                        overlays.remove(selectedIndex);
                        textInfos.remove(selectedIndex);
                        // Later indices move down one, so a stored text leaves the stored count
                        // that OK updates by, an added one the count that cancel drops.
                        if (selectedIndex < initialTextCount) initialTextCount--; else addedCount--;
                        // The selection stays in range, the last text when the last one went, and
                        // the colour tab takes its colour, which the next tap gives back to it.
                        selectedIndex = Math.min(selectedIndex, overlays.size()-1);
                        if (selectedIndex >= 0) {
                            showSelectedColor();
                        }
                    }
                    // The panel closes whether or not anything was removed.
                    editPanel.setVisibility(View.GONE);
                    break;
                case R.id.btn_rename:
                    // The dialog renames the current selection; -1, left after the last text was
                    // deleted, opens nothing.
                    if (selectedIndex >= minEditIndex) {
                        showRenameDialog(selectedIndex);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Runs on its own thread, started by setupTimeline. Each thumbIntervalMs slot of the timeline
     * gets an ImageView thumbWidth wide. The views are built on this thread and posted to the UI
     * thread with runOnUiThread in slot order, so the strip keeps timeline order.
     */
    private Runnable thumbLoader = new Runnable() {

        @Override
        public void run() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int clipIndex = 0;
            Bitmap myBitmap = null;
            // When the clips total less than thumbIntervalMs, thumbCount is 0 and the strip gets
            // no views at all, remainder and tail included.
            for (int i = 0; i<thumbCount; i++){
                // A slot at or past the start slot of the next clip loads that clip's first sync
                // frame, and later slots reuse that bitmap. With offsets [0, 4000, 7000] and 3000
                // ms slots, slot 0 loads clip 0 and slot 1, since 4000/3000 is 1, loads clip 1.
                // Each slot advances at most one clip.
                if (i >= (thumbOffsets.get(clipIndex)/thumbIntervalMs)) {
                    retriever.setDataSource(Text3DActivity.this, Uri.parse(clipInfos.get(clipIndex).getPath()));
                    // OPTION_CLOSEST_SYNC at time 0 gives the sync frame nearest the start of the
                    // clip.
                    myBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    clipIndex++;
                }
                final ImageView thumb = new ImageView(Text3DActivity.this);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, thumbHeight));
                thumb.setImageBitmap(myBitmap);
                Text3DActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbStrip.addView(thumb);
                    }
                });
                // After the last whole slot, the leftover milliseconds get a thumbnail shrunk in
                // proportion: 1000 ms gives 320*1000/3000 = 106 pixels, showing the last bitmap.
                if (i == (thumbCount-1) && thumbRemainder != 0) {
                    final ImageView thumbRemain = new ImageView(Text3DActivity.this);
                    thumbRemain.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbRemain.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth*thumbRemainder/thumbIntervalMs, thumbHeight));
                    thumbRemain.setImageBitmap(myBitmap);
                    Text3DActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thumbStrip.addView(thumbRemain);
                        }
                    });
                }
                // A 720-pixel grey view ends the strip. It is not counted in totalScrollWidth, so
                // the offset-to-time mapping ignores it.
                if (i == (thumbCount-1)) {
                    final ImageView blank = new ImageView(Text3DActivity.this);
                    blank.setLayoutParams(new LinearLayout.LayoutParams(720, thumbHeight));
                    blank.setBackgroundColor(0xffeeeeee);
                    Text3DActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thumbStrip.addView(blank);
                        }
                    });
                }
            }
        }
    };

    /**
     * thumbOffsets holds the cumulative start in ms of each clip, beginning with 0. The loop stops
     * before the last entry, the "Add" placeholder that Clip3dEditActivity appends to clipInfos,
     * so countMs and the strip width cover every clip. For clips 0–4000 and 1000–4000 plus the
     * placeholder, the offsets are [0, 4000, 7000], countMs is 7000, thumbCount is 2,
     * thumbRemainder is 1000 and totalScrollWidth is 640 + 106 = 746.
     */
    private void setupTimeline() {

        int countMs = 0;
        thumbOffsets = new ArrayList<Integer>();
        thumbOffsets.add(0);
        for (int i = 0; i < clipInfos.size()-1; i++) {
            int startMs = 0;
            int endMs = 0;
            // Trim points are parsed as whole milliseconds, and a value that is not a whole number
            // throws here.
            startMs = Integer.parseInt(clipInfos.get(i).getTrimStart());
            endMs = Integer.parseInt(clipInfos.get(i).getTrimEnd());
            int clipDurationMs = endMs - startMs;
            countMs += clipDurationMs;
            thumbOffsets.add(countMs);
        }
        thumbCount = countMs / thumbIntervalMs;
        thumbRemainder = countMs % thumbIntervalMs;

        totalScrollWidth = thumbWidth * thumbCount + thumbWidth * thumbRemainder / thumbIntervalMs;
        // The loader starts only after thumbCount, thumbRemainder and thumbOffsets are set, since
        // it reads all three.
        new Thread(thumbLoader).start();

        scrollView = (TimeLineScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnScrollListener(new TimeLineScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(int x) {
                scrollX = x;
                // Scroll changes seek only while isPaused() is false. The ACTION_UP branch below
                // seeks in either state.
                if (!player.isPaused()) {
                    // The mapping is linear. With totalScrollWidth 746 and a 7,000,000 µs total, x
                    // = 373 seeks to 3,500,000 µs. totalDurationUs is 0 until the first time
                    // update, so seeks before then go to 0.
                    long seekPos = scrollX * totalDurationUs/totalScrollWidth;
                    if (x >= 0) {
                        player.seekTo(seekPos);
                    }
                }
            }
        });

        scrollView.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event){
                        switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                touchDownX = event.getX();
                                touchDownY = event.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                touchX = event.getX();
                                touchY = event.getY();
                                // A horizontal move of more than 100 pixels from the touch-down
                                // point counts as scrubbing. It takes the pause button's step and
                                // shows the play button.
                                int shiftX = Math.abs((int)(touchX - touchDownX));
                                if(shiftX > 100) {
                                    if (player.isPaused()) {
                                        player.setPaused(false);
                                    }
                                    pauseButton.setVisibility(View.GONE);
                                    playButton.setVisibility(View.VISIBLE);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Lifting the finger seeks to the time at the current scroll
                                // offset, with the same mapping as the scroll listener.
                                long seekPos = scrollX * totalDurationUs/totalScrollWidth;
                                player.seekTo(seekPos);
                                break;
                            case MotionEvent.ACTION_SCROLL:
                                Log.d("Text3DActivity", "onTouch: ACTION_SCROLL");
                                break;
                            default:
                                break;
                        }
                        // Returning false leaves the event to the scroll view, which still
                        // scrolls.
                        return false;
                    }
                });
    }

    /**
     * Creates the controller over comp and installs its listeners. The filters hand each decoded
     * frame to the GL renderer or the audio output, and the time listener moves the strip and the
     * labels.
     */
    private void setupPlayback(Composition comp) {
        // Setup player state - load the timeline composition and register state listeners
        player = new PlaybackController();
        player.setSource(comp, false);

        player.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition comp) {
                // Configure audio playback for the source audio format
                if (audioOutput != null) {
                    // The output is configured again for the audio format of each loaded source;
                    // onCreate does it once for the first.
                    MediaFormat2 audio_mf = comp.media.getTransform(TrackType.AUDIO);
                    audioOutput.configure(audio_mf.getSampleRate(), audio_mf.getChannelCount());
                }
            }

            @Override
            public void onPausedChanged(boolean playing) {
                Log.v("Text3DActivity","onPlayStateChanged " + playing);
            }
        };
        player.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long timeUs) {
                if (audioOutput != null) {
                    // Discard any buffered audio data after seeks
                    audioOutput.flush();
                }
            }
        };

        player.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(final long currentTimeUs, final float progress) {
                if (suppressTimeUpdates) return;
                // Time updates are handled on the UI thread, so the view work is posted there. The
                // currentTimeUs parameter hides the field, so the field is assigned through
                // Text3DActivity.this.
                Text3DActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editor != null) {
                            long duration = editor.getDuration();
                            if (scrollView != null) {
                                currentSegment = (int) progress;
                                playPositionUs = currentTimeUs;
                                // The inverse of the seek mapping: 3,500,000 µs * 746 / 7,000,000
                                // µs gives 373 pixels.
                                long xpos = playPositionUs * totalScrollWidth / duration;
                                // The strip follows playback only while isPaused() is true, and
                                // then the scroll listener does not seek, so these scrolls do not
                                // cause seeks.
                                if (player.isPaused()) {
                                    scrollView.smoothScrollTo((int) xpos, 0);
                                }
                                // A time of 0 while isPaused() is false sends the strip back to
                                // its start and shows the play button.
                                if (currentTimeUs == 0 && !player.isPaused()) {
                                    scrollView.smoothScrollTo(0, 0);
                                    pauseButton.setVisibility(View.GONE);
                                    playButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // The labels show whole seconds through formatTime, so 75,400,000 µs
                            // shows "01:15".
                            currentTimeText.setText(String.valueOf(formatTime((int) (currentTimeUs / 1000000))));
                            totalTimeText.setText(String.valueOf(formatTime((int) (duration / 1000000))));
                            Text3DActivity.this.currentTimeUs = currentTimeUs;
                            // The editor's duration is stored here, and both scroll-to-time
                            // mappings divide by it.
                            totalDurationUs = duration;
                        }
                    }
                });
            }
        };

        player.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {
                // Send the video frame to the preview surface and request a render.
                if (glSurface != null && previewRenderer != null) {
                    boolean wasRendered = previewRenderer.enqueueFrame(frame);
                    // Under RENDERMODE_WHEN_DIRTY a frame is drawn only on request, so each
                    // enqueued frame asks for one.
                    glSurface.requestRender();
                    return wasRendered;
                }
                return false;
            }
        };

        player.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                // Send the audio data to the playback output
                return (audioOutput != null)? audioOutput.writeFrame(frame) : false;
            }
        };
    }

    /**
     * Formats seconds as mm:ss below one hour and as hh:mm:ss from one hour on. 75 gives "01:15",
     * 3725 gives "01:02:05", zero or less gives "00:00", and 360000 or more, that is 100 hours,
     * stops at "99:59:59".
     */
    public static String formatTime(int secs) {

        if (secs <= 0) {
            return "00:00";
        }
        int mins = secs / 60;
        if (mins < 60) {
            secs = secs % 60;
            return twoDigits(mins) + ":" + twoDigits(secs);
        }
        int hours = mins / 60;
        if (hours > 99) {
            return "99:59:59";
        }
        mins = mins % 60;
        // The seconds left after whole hours and minutes: 3725 - 3600 - 2*60 = 5.
        secs = secs - (hours * 3600) - mins * 60;
        return twoDigits(hours) + ":" + twoDigits(mins) + ":" + twoDigits(secs);
    }

    /**
     * Pads 0 to 9 with a leading zero; other values, negatives included, print as they are. 7
     * gives "07" and 123 gives "123".
     */
    public static String twoDigits(int n) {
        return (n >= 0 && n < 10) ? "0" + Integer.toString(n) : ""+ n;
    }

    /**
     * Asks for new content for the text at index, fixed when the dialog opens. Only the positive
     * button acts, and dismissing the dialog changes nothing.
     */
    private void showRenameDialog(final int index) {
        // create an alert builder
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.rename_layout, null);

        final EditText input = (EditText) promptsView.findViewById(R.id.edit_text);

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Set title
        builder.setTitle(R.string.custom_rename);
        builder.setView(promptsView);
        // add a button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String value = input.getText().toString();

                    // Empty input falls back to the custom_rename string, which is also the
                    // dialog's title.
                    if (value.equals("")) value = getString(R.string.custom_rename);
                    // The overlay changes at once while textInfos keeps the stored content, so OK
                    // sees the difference and writes it.
                    overlays.get(index).setText(value);
                    editText = value;
                    renamed = true;

                } catch (Exception e) {
                    Log.e("Text3DActivity", e.getMessage());
                }
            }
        });
        builder.show();
    }

    /**
     * Gives the selected text back the colour held in colorFragment, undoing its red tap
     * highlight.
     */
    private void restoreSelectedColor() {
        // Expects selectedIndex in range and colorFragment holding that text's colour, as
        // showSelectedColor and the tap handler leave it.
        overlays.get(selectedIndex).setColor(colorFragment.getRed(), colorFragment.getGreen(), colorFragment.getBlue(), colorFragment.getAlpha());
    }

    /**
     * Seeds the colour tab with the selected text's own colour.
     */
    private void showSelectedColor() {
        // getComponents is read as red, green, blue, alpha, the order setColor takes.
        float[] color = overlays.get(selectedIndex).getStyle().getComponents();
        colorFragment.setColor(color[0], color[1], color[2], color[3]);
    }

    /**
     * Keeps every text's values in panelInfos as the edit panel opens, the colour before any red
     * tap highlight.
     */
    private void keepPanelInfos() {
        // Built anew each time, in overlays order, so it indexes like overlays at the moment the
        // panel opens. Times become millisecond strings like textInfos, and spacing, blur and
        // opacity come from the activity fields.
        panelInfos = new ArrayList<TextInfo>();
        for (TextOverlay o : overlays) {
            float[] c = o.getStyle().getComponents();
            panelInfos.add(new TextInfo(String.valueOf(o.getStart()/1000), String.valueOf(o.getEnd()/1000), String.valueOf(o.getOriginX()), String.valueOf(c[0]), String.valueOf(c[1]), String.valueOf(c[2]), String.valueOf(c[3]), String.valueOf(spacing), o.getText(), String.valueOf(o.getX()), String.valueOf(o.getY()), String.valueOf(blur), String.valueOf(o.getRotation()), String.valueOf(opacity), String.valueOf(o.getScale())));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_3d);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        // Both lists are taken by reference from Clip3dEditActivity's static fields, which must be
        // filled before this screen starts.
        clipInfos = Clip3dEditActivity.clipItems;
        textInfos = Clip3dEditActivity.effectItems;

        Intent intent = getIntent();
        initialPosition = intent.getIntExtra("Position",0);
        editBuffer = intent.getStringExtra("EditBuffer");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        float density =displaymetrics.density;
        int densityDPI = displaymetrics.densityDpi;
        float xdpi = displaymetrics.xdpi;
        float ydpi = displaymetrics.ydpi;

        cancelButton = (Button) findViewById(R.id.btCancel);
        okButton = (Button) findViewById(R.id.btOK);
        editCancelButton = (Button) findViewById(R.id.btEditCancel);
        editOkButton = (Button) findViewById(R.id.btEditOK);
        fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
        editButton = (Button) findViewById(R.id.btn_edit);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        renameButton = (Button) findViewById(R.id.btn_rename);

        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);
        editCancelButton.setOnClickListener(buttonClickListener);
        editOkButton.setOnClickListener(buttonClickListener);
        fullscreenButton.setOnClickListener(buttonClickListener);
        editButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
        renameButton.setOnClickListener(buttonClickListener);
        // Delete starts disabled; a tap that selects a text turns it on.
        deleteButton.setEnabled(false);
        deleteButton.setTextColor(0xFFBBBBBB);

        addTextButton = (ImageButton) findViewById(R.id.add_3d_text);
        addTextButton.setOnClickListener(buttonClickListener);


        thumbStrip = (LinearLayout) findViewById(R.id.layout_scroll);
        editButton.setVisibility(View.GONE);
        // The strip is built from clipInfos before the editor exists. Its listeners use player,
        // which setupPlayback assigns further down.
        setupTimeline();

        // Setup editor state and build the timeline composition
        editor = new TimelineEditor();
        // The clips go into the editor first, and the text overlays go into its effects after.
        ClipInfo.addToTimeline(editor, clipInfos);
        // Taken before any add, so it counts only the texts loaded from textInfos.
        initialTextCount = textInfos.size();
        overlays = new ArrayList<TextOverlay>();
        for (int i=0;i<textInfos.size();i++) {
            // Stored millisecond strings become overlay microseconds: "2500" gives 2,500,000.
            long start = Long.parseLong(textInfos.get(i).getStartTime())*1000;
            long end = Long.parseLong(textInfos.get(i).getEndTime())*1000;
            String content = textInfos.get(i).getContent();
            float colorR = Float.parseFloat(textInfos.get(i).getColorR());
            float colorG = Float.parseFloat(textInfos.get(i).getColorG());
            float colorB = Float.parseFloat(textInfos.get(i).getColorB());
            float colorA = Float.parseFloat(textInfos.get(i).getColorA());
            float shift = Float.parseFloat(textInfos.get(i).getShift());
            float scale = Float.parseFloat(textInfos.get(i).getScale());
            float posX = Float.parseFloat(textInfos.get(i).getPositionX());
            float posY = Float.parseFloat(textInfos.get(i).getPositionY());
            float rotation = Float.parseFloat(textInfos.get(i).getRotateY());

            TextOverlay textOverlay = new TextOverlay(start, end, content);
            textOverlay.setColor(colorR, colorG, colorB, colorA);
            textOverlay.setOriginX(shift);
            textOverlay.setScale(scale);
            textOverlay.setX(posX);
            textOverlay.setY(posY);
            textOverlay.setRotation(rotation);
            editor.getEffects().addItem(textOverlay);
            overlays.add(textOverlay);
        }
        // The last stored text starts as the selection, without the red highlight, and the colour
        // tab takes its colour. With no texts, selectedIndex keeps its current static value.
        if (overlays != null && overlays.size() > 0) {
            selectedIndex = overlays.size()-1;
            showSelectedColor();
        }

        // Built only after every overlay is in the editor.
        Composition comp = editor.buildProject();

        // Setup the playback controller state and bind it to the player view
        setupPlayback(comp);

        // Setup graphics and audio output state
        previewRenderer = new PreviewRenderer();
        audioOutput = new AudioOutput();
        // Configured here for the first composition; onSourceLoaded configures it again when a
        // source loads.
        MediaFormat2 audio_mf = comp.media.getTransform(TrackType.AUDIO);
        audioOutput.configure(audio_mf.getSampleRate(), audio_mf.getChannelCount());

        // Setup the GL surface view and bind it to the playback controller
        glSurface = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);
        // An OpenGL ES 2 context kept across pauses. Drawing happens only when requestRender is
        // called, which the video filter does for each frame.
        glSurface.setEGLContextClientVersion(2);
        glSurface.setPreserveEGLContextOnPause(true);
        glSurface.setEGLContextFactory(new EglContextFactory());
        glSurface.setRenderer(previewRenderer);
        glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Touch handling on the preview surface, sized to the video track
        MediaFormat2 mf = comp.media.getTransform(TrackType.VIDEO);
        // The handler converts surface touches into overlay coordinates for this video size; see
        // toGlX and toGlY.
        touchHandler = new GlTouchHandler(glSurface);
        touchHandler.setViewSize(mf.getPixelWidth(), mf.getPixelHeight());
        glSurface.setOnTouchListener(touchHandler);

        // Setup play controls and time labels
        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);
        currentTimeText = (TextView) findViewById(R.id.time_0);
        totalTimeText = (TextView) findViewById(R.id.time_1);

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Toggles the paused flag, then shows the pause button in either case.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPaused()) {
                        player.setPaused(false);
                    } else {
                        player.setPaused(true);
                    }
                }
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // Sets paused to false and shows the play button, the same step that scrubbing and several
        // buttons take.
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.setPaused(false);
                }
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        suppressTimeUpdates = false;

        // Tab layout
        editPanel = (LinearLayout) findViewById(R.id.tab_layout);
        editPanel.setVisibility(View.GONE);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.threed_text_column_selector));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.threed_text_style_selector));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.threed_text_color_selector));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.threed_text_adjust_selector));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Returns the held fragment instances instead of new ones, so the values the activity
        // seeds are the ones their views show when built.
        viewPager.setAdapter(new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                android.support.v4.app.Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = textFragment;
                        break;
                    case 1:
                        fragment = styleFragment;
                        break;
                    case 2:
                        fragment = colorFragment;
                        break;
                    case 3:
                        fragment = adjustFragment;
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                // Four pages, one for each tab added above.
                return 4;
            }
        });
        // Together with the page change listener above, this keeps the pager and the tabs in step
        // in both directions.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelButton = null;
        okButton = null;
        editButton = null;
        deleteButton = null;
        renameButton = null;
        editCancelButton = null;
        editOkButton = null;

        playButton = null;
        pauseButton = null;
        currentTimeText = null;
        totalTimeText = null;

        // The renderer stops taking frames before the player that feeds it is released.
        if (previewRenderer != null) {
            previewRenderer.stopAccepting();
            previewRenderer = null;
        }
        if (audioOutput != null) {
            audioOutput.release();
            audioOutput = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (editor != null) {
            editor.release();
            editor = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        switch (keyCode) {
            // Back is always consumed here and not passed to the superclass. It hides the panel,
            // and the panel's values are not restored from panelInfos as edit cancel would restore
            // them.
            case KeyEvent.KEYCODE_BACK: {
                if (player.isPaused()) {
                    player.setPaused(false);
                }
                // The selected text may still wear the red tap highlight, so its own colour goes
                // back as the panel closes, as on OK.
                if (editPanel.getVisibility() == View.VISIBLE) {
                    restoreSelectedColor();
                }
                editPanel.setVisibility(View.GONE);
                retValue = true;
                break;
            }
            default:
                retValue = super.onKeyDown(keyCode, event);
                break;
        }

        return retValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glSurface != null) {
            glSurface.onPause();
        }
        if (player != null) {
            // Playback is suspended with the GL surface, and the play button is shown.
            player.suspendPlayback();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (glSurface != null) {
            glSurface.onResume();
        }
        if (player != null) {
            // Rebuilds the composition from editor, which holds the texts added and removed here,
            // and gives it to the player with true, where onCreate passed false.
            player.setSource(editor.buildProject(), true);
        }
    }

    /**
     * Edits the position, scale and times of the selected text. Each control writes to
     * overlays.get(selectedIndex) at once and keeps its own copy of the value, which the activity
     * seeds on tap or add and reads on edit OK.
     */
    public static class TextFragment extends android.support.v4.app.Fragment {
        Button upButton;
        Button downButton;
        Button leftButton;
        Button rightButton;
        SeekBar scaleBar;
        TextView startTimeView;
        TextView endTimeView;
        long startTime;
        long endTime;
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float scale = 1.0f;

        /**
         * Each arrow moves the text by 0.1 from the fragment's stored offset, not from the
         * overlay's current position, so the offset has to be seeded from the overlay first. A
         * stored offsetY of 0.2 goes to 0.3 on up.
         */
        private View.OnClickListener buttonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_up:
                        float currentY1 = getOffsetY();
                        float newY1 = (currentY1 + 0.1f);
                        overlays.get(selectedIndex).setY(newY1);
                        setOffsetY(newY1);
                        break;
                    case R.id.btn_down:
                        float currentY2 = getOffsetY();
                        float newY2 = (currentY2 - 0.1f);
                        overlays.get(selectedIndex).setY(newY2);
                        setOffsetY(newY2);
                        break;
                    case R.id.btn_left:
                        float currentX1 = getOffsetX();
                        float newX1 = (currentX1 - 0.1f);
                        overlays.get(selectedIndex).setX(newX1);
                        setOffsetX(newX1);
                        break;
                    case R.id.btn_right:
                        float currentX2 = getOffsetX();
                        float newX2 = (currentX2 + 0.1f);
                        overlays.get(selectedIndex).setX(newX2);
                        setOffsetX(newX2);
                        break;
                    case R.id.input_start:
                        showStartTimeDialog(0);
                        break;
                    case R.id.input_end:
                        showEndTimeDialog(0);
                        break;
                    default:
                        break;
                }
            };
        };

        private SeekBar.OnSeekBarChangeListener scaleListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUserTouch) {
                // Progress counts tenths of scale: 15 gives 1.5.
                float newScale = (seekBar.getProgress() / 10.0f);
                overlays.get(selectedIndex).setScale(newScale);
                scaleChanged = true;
                setScale(newScale);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        /**
         * Reads a start time in milliseconds; empty input keeps the current one. The overlay gets
         * the value in microseconds, 2500 giving 2,500,000.
         */
        private void showStartTimeDialog(final int index) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            View promptsView = li.inflate(R.layout.rename_layout, null);

            final EditText input = (EditText) promptsView.findViewById(R.id.edit_text);

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            // Set title
            builder.setTitle(R.string.enter_start_time);
            builder.setView(promptsView);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String value = input.getText().toString();

                        if (value.equals("")) value = String.valueOf(getStartTime());
                        startTimeView.setText(value);
                        // Long.parseLong throws on input that is not a whole number. The catch
                        // logs it, and startTime and the overlay keep their values.
                        setStartTime(Long.parseLong(value));
                        startTimeChanged = true;
                        overlays.get(selectedIndex).setStartLocked(Long.parseLong(value)*1000, false);
                    } catch (Exception e) {
                        Log.e("Text3DActivity", e.getMessage());
                    }
                }
            });
            builder.show();
        }

        /**
         * Works as showStartTimeDialog does, for the end time.
         */
        private void showEndTimeDialog(final int index) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            View promptsView = li.inflate(R.layout.rename_layout, null);

            final EditText input = (EditText) promptsView.findViewById(R.id.edit_text);

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            // Set title
            builder.setTitle(R.string.enter_end_time);
            builder.setView(promptsView);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String value = input.getText().toString();

                        if (value.equals("")) value = String.valueOf(getEndTime());
                        endTimeView.setText(value);
                        setEndTime(Long.parseLong(value));
                        endTimeChanged = true;
                        overlays.get(selectedIndex).setEndLocked(Long.parseLong(value)*1000, false);
                    } catch (Exception e) {
                        Log.e("Text3DActivity", e.getMessage());
                    }
                }
            });
            builder.show();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.text_tab1_view, container, false);

            startTimeView = (TextView) rootView.findViewById(R.id.input_start);
            endTimeView = (TextView) rootView.findViewById(R.id.input_end);
            upButton = (Button) rootView.findViewById(R.id.btn_up);
            downButton = (Button) rootView.findViewById(R.id.btn_down);
            leftButton = (Button) rootView.findViewById(R.id.btn_left);
            rightButton = (Button) rootView.findViewById(R.id.btn_right);
            scaleBar = (SeekBar) rootView.findViewById(R.id.seekBar_scale);

            startTimeView.setOnClickListener(buttonListener);
            endTimeView.setOnClickListener(buttonListener);
            upButton.setOnClickListener(buttonListener);
            downButton.setOnClickListener(buttonListener);
            leftButton.setOnClickListener(buttonListener);
            rightButton.setOnClickListener(buttonListener);
            scaleBar.setOnSeekBarChangeListener(scaleListener);
            // The listener is attached before setProgress, so a changed progress writes the scale
            // back to the selected text, rounded down to a tenth: 1.25 gives progress 12 and scale
            // 1.2.
            scaleBar.setProgress((int) (getScale() * 10));

            // The views show the millisecond values stored before the view was built.
            startTimeView.setText(String.valueOf(startTime));
            endTimeView.setText(String.valueOf(endTime));
            return rootView;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(float posX) {
            this.offsetX = posX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(float posY) {
            this.offsetY = posY;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            // Nulling the views lets the tap handler see that they are gone and skip refreshing
            // them.
            super.onDestroyView();
            upButton = null;
            downButton = null;
            leftButton = null;
            rightButton = null;
            scaleBar = null;
            startTimeView = null;
            endTimeView = null;
        }
    }

    /**
     * Edits the selected text's shift, which is its originX, through one seek bar, and keeps the
     * value for edit OK.
     */
    public static class AdjustFragment extends android.support.v4.app.Fragment {
        SeekBar adjustBar;
        float adjustValue;
        private SeekBar.OnSeekBarChangeListener adjustListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUserTouch) {
                // Progress maps to shift as (progress - 300) / 1000: 300 gives 0, 500 gives 0.2
                // and 0 gives -0.3.
                float newShift = (seekBar.getProgress() - 300)/ 1000.0f;
                overlays.get(selectedIndex).setOriginX(newShift);
                adjustChanged =true;
                setAdjustValue(newShift);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        public float getAdjustValue() {
            return adjustValue;
        }

        public void setAdjustValue(float adjustValue) {
            this.adjustValue = adjustValue;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.text_tab4_view, container, false);

            adjustBar = (SeekBar) rootView.findViewById(R.id.text_adjust_bar);
            adjustBar.setOnSeekBarChangeListener(adjustListener);
            // The inverse mapping, truncated to int: a shift of 0.2 gives 500. The listener is
            // already attached, so a changed progress writes the shift back to the selected text.
            adjustBar.setProgress((int) (getAdjustValue() * 1000.0f + 300.0f));

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            adjustBar = null;
        }
    }

    /**
     * Lists the six text style names through StyleAdapter in a vertical list; no selection
     * listener is installed here.
     */
    public static class StyleFragment extends android.support.v4.app.Fragment {
        RecyclerView styleList;
        StyleAdapter styleAdapter;
        private Integer[] styleNames = {
                R.string.text_style1,
                R.string.text_style2,
                R.string.text_style3,
                R.string.text_style4,
                R.string.text_style5,
                R.string.text_style6
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.text_tab2_view, container, false);

            styleList = (RecyclerView) rootView.findViewById(R.id.text_style_recycler_view);
            styleList.setLayoutManager(new LinearLayoutManager(getActivity()));
            styleAdapter = new StyleAdapter(getActivity(),styleNames);
            styleList.setAdapter(styleAdapter);
            styleList.setItemAnimator(new DefaultItemAnimator());

            return rootView;
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            styleList = null;
            styleAdapter = null;
        }
    }

    /**
     * Shows the palette as a 10-column grid, three rows for thirty colours. A tap colours the
     * selected text at once and stores the colour in red, green, blue and alpha, which edit OK and
     * restoreSelectedColor read. Those fields are 0 until setColor is first called.
     */
    public static class ColorFragment extends android.support.v4.app.Fragment {
        RecyclerView colorList;
        ColorAdapter colorAdapter;
        float red, green, blue, alpha;
        /**
         * Each entry is ARGB with 0xFF as its top byte, so every picked colour has alpha 1.0.
         */
        private Integer[] palette = {
                0xFFFFFFFF,
                0xFF231815,
                0xFFE50012,
                0xFFFFFF00,
                0xFF009844,
                0xFF009FE8,
                0xFF1D2087,
                0xFFE3007F,
                0xFFC30D23,
                0xFFE73828,
                0xFFE95513,
                0xFFF7B52C,
                0xFFDADF00,
                0xFF1EAA39,
                0xFF006934,
                0xFF00A199,
                0xFF2CA6E0,
                0xFF182987,
                0xFF5F1985,
                0xFF910782,
                0xFFA40B5E,
                0xFFD60050,
                0xFFE51373,
                0xFFC8BB9B,
                0xFFA38A77,
                0xFF604C3F,
                0xFFC79F62,
                0xFF946134,
                0xFF804F21,
                0xFF40210F
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.text_tab3_view, container, false);

            colorList = (RecyclerView) rootView.findViewById(R.id.text_color_recycler_view);
            colorList.setLayoutManager(new GridLayoutManager(getActivity(), 10));
            colorAdapter = new ColorAdapter(getActivity(), palette);
            colorList.setAdapter(colorAdapter);
            colorList.setItemAnimator(new DefaultItemAnimator());
            colorList.addOnItemTouchListener(new ColorAdapter.ColorTouchListener(getActivity(), colorList, new ColorAdapter.OnColorClickListener() {
                @Override
                public void onColorClick(View view, int position) {

                    // Unpacks an ARGB int. Shifting left then unsigned-right by 24 isolates one
                    // byte. For 0x80402010 this gives R = 0x40 (64 → 0.251), G = 0x20 (32), B =
                    // 0x10 (16) and A = 0x80 (128 → 0.502). The position argument is used as an index
                    // into palette.
                    int intColorR =  palette[position] << 8 >>> 24;
                    int intColorG =  palette[position] << 16 >>> 24;
                    int intColorB =  palette[position] << 24 >>> 24;
                    int intColorA =  palette[position] >>> 24;
                    float floatColorR = intColorR / 255.0f;
                    float floatColorG = intColorG / 255.0f;
                    float floatColorB = intColorB / 255.0f;
                    float floatColorA = intColorA / 255.0f;

                    // The overlay changes first, then the stored copy, so both hold the picked
                    // colour.
                    overlays.get(selectedIndex).setColor(floatColorR, floatColorG, floatColorB, floatColorA);
                    setColor(floatColorR, floatColorG, floatColorB, floatColorA);
                }
                @Override
                public void onColorLongClick(View view, int position) {
                }
            }));

            return rootView;
        }
        public float getRed() {
            return red;
        }

        public void setColor(float red, float green, float blue, float alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        public float getGreen() {
            return green;
        }

        public float getBlue() {
            return blue;
        }

        public float getAlpha() {
            return alpha;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            colorList = null;
            colorAdapter = null;
        }
    }
    /**
     * Translates touches on the preview surface into overlay coordinates in order to select and
     * drag texts. viewWidth and viewHeight are the surface size from the base class; videoWidth
     * and videoHeight are the video size.
     */
    private class GlTouchHandler extends TouchGestureListener {
        private boolean gestureStarted = false;
        private boolean titleBound = false;
        private boolean textBound = false;
        private boolean styleBound = false;
        private boolean adjustBound = false;

        // Size of the video in pixels.
        private int videoWidth = 0;
        private int videoHeight = 0;
        /**
         * setViewSize sets these to a quarter of the video width and half its height; toGlX and
         * toGlY measure from this point.
         */
        private float centerX = 0;
        private float centerY = 0;

        /**
         * Where the letterboxed video sits inside the surface, and how many video pixels one
         * surface pixel covers; updateViewport keeps them current.
         */
        private int viewportX = 0;
        private int viewportY = 0;
        private float viewScale = 1;

        // The selected overlay (at the start of a drag gesture).
        private Overlay selectedOverlay = null;

        public GlTouchHandler(View target) {
            super(target);
        }

        /**
         * Surface x to overlay x: the viewport offset is removed, the result is scaled to video
         * pixels, measured from centerX and divided by half the width. For a 1280×720 video
         * filling a 1280×720 surface, x = 320 gives 0 and x = 640 gives 0.5.
         */
        private float toGlX(float x) {
            return (((x - viewportX) * viewScale) - centerX) / (videoWidth/2);
        }

        /**
         * Surface y to overlay y, flipped so that up is positive and divided by the full height.
         * On the same surface, y = 360 gives 0, y = 0 gives 0.5 and y = 720 gives -0.5.
         */
        private float toGlY(float y) {
            return -(((y - viewportY) * viewScale) - centerY) / videoHeight ;
        }

        /**
         * Fits the video inside the surface at its own aspect and centres it. For a 2340×1080
         * surface and a 1280×720 video, viewScale is 720/1080 = 0.667, the width 1920 and
         * viewportX (2340 - 1920)/2 = 210. A 1280×2000 surface gives viewScale 1, height 720 and
         * viewportY 640.
         */
        private void updateViewport() {
            // Returns early until both the surface size and the video size are known. setViewSize
            // and onSizeChanged both call it, so whichever comes later completes it.
            if ((viewWidth == 0) || (viewHeight == 0)) return;
            if ((videoWidth == 0) || (videoHeight == 0)) return;
            float surfaceAspect = ((float)viewWidth / (float)viewHeight);
            float videoAspect = ((float)videoWidth / (float)videoHeight);
            if (surfaceAspect >= videoAspect) {
                // Need to reduce viewport width.
                viewScale = (float)videoHeight / (float)viewHeight;
                int width = Math.round((float)videoWidth / viewScale);
                viewportX = (viewWidth - width) / 2;
                viewportY = 0;
            } else {
                // Need to reduce viewport height.
                viewScale = (float)videoWidth / (float)viewWidth;
                int height = Math.round((float)videoHeight / viewScale);
                viewportX = 0;
                viewportY = (viewHeight - height) / 2;
            }
        }

        @Override
        public void onSizeChanged() {
            updateViewport();
        }

        @Override
        public void onLongPress(float x, float y) {
        }

        @Override
        public void onFling(float xStart, float yStart, float xv, float yv) {

        }

        /**
         * Any number of taps selects; tapCount is not checked.
         */
        @Override
        public void onTapCount(float x, float y, int tapCount) {
            float glX = toGlX(x);
            float glY = toGlY(y);
            // Scans from the last overlay to the first, so the most recently added text wins when
            // several overlap. Only texts whose window on the overlay, in ms, contains the
            // playhead can be hit, so times changed in the panel count at once.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                long start = overlays.get(i).getStart() / 1000;
                long end = overlays.get(i).getEnd() / 1000;
                if ( end >= (currentTimeUs/1000) && start <= (currentTimeUs/1000)) {
                    if (overlays.get(i).hitTest(glX, glY)) {
                        overlays.get(selectedIndex).getStyle().getComponents();
                        // The old selection gets its colour back from colorFragment before the
                        // index moves.
                        restoreSelectedColor();
                        // A panel that opens now keeps the values that its edit cancel restores.
                        if (editPanel.getVisibility() != View.VISIBLE) keepPanelInfos();
                        selectedIndex = i;
                        // colorFragment takes the new selection's own colour, then the text turns
                        // red as the tap highlight. restoreSelectedColor later puts the stored
                        // colour back.
                        float[] color = overlays.get(selectedIndex).getStyle().getComponents();
                        colorFragment.setColor(color[0], color[1], color[2], color[3]);
                        overlays.get(selectedIndex).setColor(color[0], color[1], color[2], color[3]);
                        overlays.get(i).setColor(1.0f, 0.0f, 0.0f, 1.0f);
                        // The same step the pause button takes.
                        if (player.isPaused()) {
                            player.setPaused(false);
                        }

                        if (selectedIndex >= minEditIndex) {
                            editPanel.setVisibility(View.VISIBLE);
                            deleteButton.setEnabled(true);
                            deleteButton.setTextColor(0xFF000000);
                        }
                        // The fragments' stored values are seeded from the overlay, times in
                        // milliseconds, whether or not their views exist.
                        textFragment.setOffsetX(overlays.get(selectedIndex).getX());
                        textFragment.setOffsetY(overlays.get(selectedIndex).getY());
                        textFragment.setStartTime(overlays.get(selectedIndex).getStart()/1000);
                        textFragment.setEndTime(overlays.get(selectedIndex).getEnd()/1000);
                        textFragment.setScale(overlays.get(selectedIndex).getScale());
                        adjustFragment.setAdjustValue(overlays.get(selectedIndex).getOriginX());
                        // The flags tell whether the fragments' views exist at this tap. The pager
                        // drops a tab's views once it moves two tabs away, and builds them again
                        // from the stored values, so only existing views are refreshed.
                        titleBound = textFragment.startTimeView != null && textFragment.endTimeView != null;
                        if (titleBound) {
                            textFragment.startTimeView.setText(String.valueOf(textFragment.getStartTime()));
                            textFragment.endTimeView.setText(String.valueOf(textFragment.getEndTime()));
                            // As in onCreateView, a changed progress also writes the scale back
                            // through the listener.
                            textFragment.scaleBar.setProgress((int) (textFragment.getScale() * 10));
                        }
                        adjustBound = adjustFragment.adjustBar != null;
                        if (adjustBound)
                            adjustFragment.adjustBar.setProgress((int) (overlays.get(selectedIndex).getOriginX()*1000 + 300));
                        // The hit text also becomes the drag target, so a drag right after the tap
                        // moves it.
                        selectedOverlay = overlays.get(i);
                        break;
                    }
                }
            }

        }

        /**
         * Also sets centerX and centerY from the size: a 1280×720 video gives 320 and 360.
         */
        public void setViewSize(int w, int h) {
            videoWidth = w;
            videoHeight = h;
            centerX = w / 4.0f;
            centerY = h / 2.0f;
            updateViewport();
        }

        /**
         * A drag picks up a text only if it is already selected. In every other case, such as
         * starting over another text or over no text, selectedOverlay keeps its value, which is
         * null once an earlier drag has ended. A text therefore has to be tapped before it can be
         * dragged.
         */
        @Override
        public void onDragStart(float x, float y) {
            if (overlays != null) {
                float glX = toGlX(x);
                float glY = toGlY(y);
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    long start = overlays.get(i).getStart() / 1000;
                    long end = overlays.get(i).getEnd() / 1000;
                    if (end >= (currentTimeUs / 1000) && start <= (currentTimeUs / 1000)) {
                        if (overlays.get(i).hitTest(glX, glY)) {
                            if (selectedIndex == i)
                                selectedOverlay = overlays.get(i);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onDrag(float xStart, float yStart, float x, float y) {
            // The position follows the finger, clamped to -1..1 on each axis, so a toGlX result of
            // 1.3 becomes 1.
            if (selectedOverlay != null && selectedIndex >= minEditIndex) {
                selectedOverlay.setX(MathUtils.clamp(toGlX(x), -1, 1));
                selectedOverlay.setY(MathUtils.clamp(toGlY(y), -1, 1));
            }
        }

        @Override
        public void onDragEnd(float xStart, float yStart, float x, float y) {
            if (selectedOverlay != null && selectedIndex >= minEditIndex) {
                selectedOverlay.setX(MathUtils.clamp(toGlX(x), -1, 1));
                selectedOverlay.setY(MathUtils.clamp(toGlY(y), -1, 1));
                // The arrows then go on from the drop point.
                textFragment.setOffsetX(toGlX(x));
                textFragment.setOffsetY(toGlY(y));
            }
            // The next drag needs a target again, from a tap or from onDragStart.
            selectedOverlay = null;
        }
    }

}
