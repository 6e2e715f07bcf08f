/*
 * Runs a 3D editing screen for one project. On create it reads the project's XML edit buffer,
 * optionally appending a newly picked video, and builds a timeline of clips and text overlays. A
 * PlaybackController plays that timeline, sending video frames to a GL preview and audio frames to
 * an AudioOutput. Progress callbacks are posted to the UI thread to move the seek bar, the time
 * labels and the highlighted clip, and they record the clip duration that seek-bar drags are
 * scaled against. The edit tools open other activities with the selected clip index and edit
 * buffer name; OK replaces the project XML with the edit buffer, while cancel returns to
 * EditActivity without touching any file.
 */
package com.dalnoren.videoedit.editUI;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.effect.model.TextOverlay;
import com.dalnoren.videoedit.playback.AudioOutput;
import com.dalnoren.videoedit.playback.PlaybackController;
import com.dalnoren.videoedit.playback.PreviewRenderer;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.opengl.EglContextFactory;
import com.dalnoren.videoedit.opengl.GLSurfaceViewEGL14;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Clip3dEditActivity extends Activity {

    /**
     * Click listener for the cancel and ok buttons.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ui3_cancel:
                    // Each exit path, and the start of a seek drag, first checks isPaused and
                    // calls setPaused(false) when it is true.
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }
                    Intent cancelIntent = new Intent(getApplication(), EditActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an EditActivity already in the task is
                    // brought to the top and gets this intent through onNewIntent rather than
                    // being recreated, so no project extras are needed.
                    cancelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(cancelIntent);
                    break;
                case R.id.ui3_ok:
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }
                    Intent okIntent = new Intent(getApplication(), EditActivity.class);
                    // CLEAR_TOP without SINGLE_TOP clears down to EditActivity and, under the
                    // standard launch mode, recreates it, so the title and path extras reach its
                    // onCreate.
                    okIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    okIntent.putExtra("Project_Title", projectTitle);
                    okIntent.putExtra("Project_Video_Path", videoPath);

                    Log.d(TAG, "save : video_title : " + projectTitle);
                    Log.d(TAG, "save : video_path : " + videoPath);

                    // Delete the previous project file, then rename the edit buffer to it. Without
                    // an edit buffer (an earlier OK took it) the project file is kept.
                    if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + editBuffer + ".xml").exists())
                        deleteProjectFile(projectTitle);

                    // The returned status code is not read here.
                    renameProjectFile(editBuffer, projectTitle);

                    startActivity(okIntent);
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Renames DCIM/VideoEditor/<fileName>.xml to <newFileName>.xml only when the source exists and
     * the target does not, which is why the OK path deletes the target first.
     * MainActivity.videoTitle is set to the new name before any check, so it changes even when
     * nothing is renamed. For example, if both files exist, the method returns 3 and leaves both
     * files in place.
     */
    private int renameProjectFile(String fileName, String newFileName) {
        int flag = 3 ;

        String sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        File origFile = new File(sdCard+"/"+ "VideoEditor" +"/"+fileName+".xml");
        File renameFile = new File(sdCard+"/"+ "VideoEditor" +"/"+newFileName+".xml");
        MainActivity.videoTitle = newFileName;

        if(origFile.exists() && !renameFile.exists()) {

            if(origFile.renameTo(renameFile)) {
                flag = 1 ;
            } else {
                // 성공 시 1, 실패 시 2, 대상 파일이 이미 있으면 3, 둘 다 없으면 0
                flag = 2 ;
            }
        } else {
            if(origFile.exists() && renameFile.exists()) {
                flag = 3;
            } else if(!origFile.exists() && renameFile.exists()) {
                flag = 3;
            } else {
                flag = 0;
            }
        }
        return flag;
    }

    /**
     * Seek bar listener.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            isSeeking = true;

            if (player.isPaused()) {
                player.setPaused(false);
            }
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            isSeeking = false;

            int progress = seekBar.getProgress();
            seekBar.setProgress(progress);
            // The seek bar runs 0..100, so the percentage scales the current clip's duration: 40%
            // of 10,000,000 µs gives an offset of 4,000,000 µs. Before the first progress
            // callback, clipDurationUs is 0, so any drag seeks to offset 0.
            long position = (clipDurationUs * progress) / 100;

            player.seekToSegmentOffset(currentClipIndex, position);
        }
    };

    /**
     * Turns whole seconds into mm:ss below an hour and hh:mm:ss above it, clamping at 100 hours.
     * For example, 125 gives "02:05", and 3725 gives min 62, hour 1, min 2, sec 5, so "01:02:05".
     * Zero or negative input gives "00:00", and 360000 or more gives "99:59:59".
     */
    public static String formatTime(int secTime) {
        String retTime;

        if (secTime <= 0) {
            retTime = "00:00";
        } else {
            int min = secTime / 60;
            if (min < 60) {
                int sec = secTime % 60;
                retTime = padTwoDigits(min) + ":" + padTwoDigits(sec);
            } else {
                int hour = min / 60;
                if (hour > 99) {
                    retTime = "99:59:59";
                } else {
                    min = min % 60;
                    int sec = secTime - (hour * 3600) - (min * 60);
                    retTime = padTwoDigits(hour) + ":" + padTwoDigits(min)
                            + ":" + padTwoDigits(sec);
                }
            }
        }

        return retTime;
    }

    private static final String TAG = "Clip3dEditActivity";

    /**
     * Starts at -1 so that the first progress callback always counts as a clip change and updates
     * the adapter's highlight.
     */
    int currentClipIndex = -1;

    private GLSurfaceViewEGL14 previewSurface;
    private PreviewRenderer previewRenderer;
    private AudioOutput audioOutput;

    /**
     * Filled from the MediaStore row of the project video, or of the newly added video when one is
     * passed in.
     */
    public static int videoWidth;
    public static int videoHeight;

    /**
     * These are static so that code outside this activity instance can reach them. onDestroy
     * releases the player and the editor and sets both to null, and the progress callback checks
     * composition for null before using it.
     */
    public static PlaybackController player;
    public static TimelineEditor composition;
    public static ArrayList<TextOverlay> textOverlays;

    public static List<ClipInfo> clipItems;
    public static List<TextInfo> effectItems;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageView pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Set while the user drags the seek bar so that progress callbacks do not move the thumb under
     * the finger.
     */
    private boolean isSeeking;
    int progressPercent = 0;
    /**
     * Duration of the clip currently playing, in microseconds. It is written by the progress
     * callback and read when a seek drag ends.
     */
    long clipDurationUs = 0;

    // Add Clip List View
    RecyclerView clipRecyclerView;
    ClipAdapter clipAdapter;
    // Add Edit Tool List View
    RecyclerView editRecyclerView;
    EditIconAdapter editToolAdapter;
    VideoXmlManager projectData;

    String projectTitle;
    String videoPath;
    String inputVideoPath;
    String selectedClipName;
    int selectedPosition;
    int projectIndex;
    int videoDuration;
    /**
     * Name of the XML edit buffer passed in the "EditBuffer" extra. It is used to load project
     * data, is forwarded to the tool activities, and is renamed over the project file on OK.
     */
    String editBuffer;

    ImageButton cancelButton;
    ImageButton okButton;

    /**
     * toolIcons and toolLabels are parallel arrays indexed by the tool list position. Index 0 is
     * text and index 1 is 3D adjust, which matches the cases in the tool click switch.
     */
    private Integer[] toolIcons = {
            R.drawable.text_button_selector,
            R.drawable.three_d_adjust_button_selector
    };

    private Integer[] toolLabels = {
            R.string.video_edit_text,
            R.string.video_edit_3d_adjust
    };
    /**
     * Static hook invoked by dispatchPosition; it stays null until some caller registers a
     * listener.
     */
    public static PositionListener positionListener;

    public static void setPositionListener(PositionListener l) {
        positionListener = l;
    }

    public interface PositionListener {
        void onPositionChanged(int position);
    }

    /**
     * Set in onCreate to reset the time labels, buttons and seek bar; dispatchCompletion calls it.
     */
    private static CompletionListener completionListener;

    public static void setCompletionListener(CompletionListener l) {
        completionListener = l;
    }

    public interface CompletionListener {
        void onCompletion(int totalTimeMs);
    }

    /**
     * Removes DCIM/VideoEditor/<fileName>.xml. The boolean result of delete is ignored, so a
     * missing file is silently skipped.
     */
    private void deleteProjectFile(String fileName) {
        String sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();

        File file = new File(sdCard + "/" + "VideoEditor" + "/" + fileName + ".xml");

        file.delete();
    }

    /**
     * Left-pads 0..9 with a zero ("7" becomes "07"). Other values, including negatives such as -3,
     * are returned as they are.
     */
    public static String padTwoDigits(int time) {
        return (time < 10 && time >= 0) ? "0" + Integer.toString(time) : "" + time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip3d_edit);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Project title & video name parser
        projectTitle = MainActivity.videoTitle;
        // Project title, path and index come from MainActivity's static fields; only the edit
        // buffer name and the optional new video path arrive as intent extras.
        videoPath = MainActivity.videoPath;
        projectIndex = MainActivity.position;
        Intent intent = getIntent();
        editBuffer = intent.getStringExtra("EditBuffer");

        ContentResolver cr = getContentResolver();
        final String[] VIDEO_PROJECTION = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION};

        try {
            // Looks up the project video's row by its DATA path, newest modification first, and
            // reads width, height and duration from the first row.
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, MediaStore.Video.Media.DATA + " like ? ", new String[]{videoPath}, "date_modified DESC");

            cursor.moveToNext();
            videoWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
            videoHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
            videoDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            cursor.close();
        } catch (Exception e) {
            // When the lookup fails, for example because no row matches, the width and height keep
            // their previous static values and videoDuration stays 0.
            Log.e(TAG, e.getMessage());
        }
        // The project's XML data is loaded from the edit buffer with the project video's path and
        // duration, so the duration must be read before this point.
        projectData = new VideoXmlManager(editBuffer, videoPath, videoDuration);

        inputVideoPath = intent.getStringExtra("Video_Path");

        try {

            // The "Video_Path" extra is set when the user has just picked a video. Its metadata
            // replaces the width, height and duration read above, and it is appended to the edit
            // buffer before the clips are parsed.
            if (inputVideoPath != null) {
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, MediaStore.Video.Media.DATA + " like ? ", new String[]{inputVideoPath}, "date_modified DESC");

                cursor.moveToNext();
                videoWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                videoHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                videoDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                cursor.close();
                // The new clip is stored with a trim start of "0" and a trim end equal to its full
                // duration, as decimal strings like every other field.
                projectData.appendVideo(inputVideoPath, String.valueOf(videoDuration), "0", String.valueOf(videoDuration),
                        "1", "0", "0",
                        "0", "0", "0", "0",
                        "0", "0"
                );
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        clipItems = projectData.parseVideos();

        ClipInfo addButton = new ClipInfo("Add", "0", "0",
                "0", "1", "0",
                "0", "0", "0", "0",
                "0", "0", "0"
        );
        // An "Add" placeholder is appended after the real clips, so the list is never empty and
        // index 0 always exists below.
        clipItems.add(addButton);

        effectItems = projectData.parseTexts();

        // The first item is selected by default. It is the "Add" placeholder when the project has
        // no clips.
        selectedClipName = clipItems.get(0).getPath();
        selectedPosition = 0;

        // Add Clip Listener staff
        clipRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_clip);
        // Three clips per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        clipRecyclerView.setLayoutManager(gridLayoutManager);
        clipAdapter = new ClipAdapter(this, clipItems, projectTitle, videoPath, projectIndex, editBuffer);
        clipRecyclerView.setAdapter(clipAdapter);
        clipRecyclerView.setItemAnimator(new DefaultItemAnimator());

        clipRecyclerView.addOnItemTouchListener(new ClipAdapter.RecyclerItemClickListener(Clip3dEditActivity.this, clipRecyclerView, new ClipAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Only records the tapped clip; the edit tools read selectedPosition when they
                // start.
                selectedClipName = clipItems.get(position).getPath();
                selectedPosition = position;

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Add Edit tool Listener staff
        editRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_clip_edit);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        editRecyclerView.setLayoutManager(horizontalLayoutManager);
        editToolAdapter = new EditIconAdapter(this, toolIcons, toolLabels);
        editRecyclerView.setAdapter(editToolAdapter);
        editRecyclerView.setItemAnimator(new DefaultItemAnimator());

        editRecyclerView.addOnItemTouchListener(new EditIconAdapter.EditIconTouchListener(getApplication(), editRecyclerView, new EditIconAdapter.EditIconItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Both tools receive the selected clip index and the edit buffer name, so they
                // work on the same XML file that OK later renames.
                switch (position) {
                    case 0:
                        Intent iText3D = new Intent(getApplication(), Text3DActivity.class);
                        iText3D.putExtra("Position", selectedPosition);
                        iText3D.putExtra("EditBuffer", editBuffer);
                        startActivity(iText3D);

                        Toast.makeText(getApplication(), "Start 3D text editing..", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Intent i3DAdjust = new Intent(getApplication(), Clip3dAdjustActivity.class);
                        i3DAdjust.putExtra("Position", selectedPosition);
                        i3DAdjust.putExtra("EditBuffer", editBuffer);
                        startActivity(i3DAdjust);

                        Toast.makeText(getApplication(), "Start 3D adjusting..", Toast.LENGTH_SHORT).show();
                        break;
                }
                Log.d(TAG, "onClick = " + position);
            }

            // Called when a list item is long clicked
            @Override
            public void onItemLongClick(View view, int position) {
                Log.d(TAG, "onLongClick = " + position);

                Toast.makeText(Clip3dEditActivity.this,
                        "Item " + position + " is long clicked.", Toast.LENGTH_SHORT)
                        .show();
            }
        }));

        // Cancel & ok button listener set.
        cancelButton = (ImageButton) findViewById(R.id.ui3_cancel);
        okButton = (ImageButton) findViewById(R.id.ui3_ok);

        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);

        composition = new TimelineEditor();

        // projectData을 이용해 Clip Data를 불러들인다.
        ClipInfo.addToTimeline(composition, clipItems);
        textOverlays = new ArrayList<TextOverlay>();

        // projectData을 이용해 Effect Data를 불러들인다.
        for (int i = 0; i < effectItems.size(); i++) {
            // Stored start and end times are multiplied by 1000 before being given to TextOverlay;
            // a stored 2500 becomes 2,500,000. A non-numeric field throws NumberFormatException
            // out of onCreate.
            long startTrim = Long.parseLong(effectItems.get(i).getStartTime()) * 1000L;
            long endTrim = Long.parseLong(effectItems.get(i).getEndTime()) * 1000L;
            String textText = effectItems.get(i).getContent();
            float textR = Float.parseFloat(effectItems.get(i).getColorR());
            float textG = Float.parseFloat(effectItems.get(i).getColorG());
            float textB = Float.parseFloat(effectItems.get(i).getColorB());
            float textAlpha = Float.parseFloat(effectItems.get(i).getColorA());
            float textDeep = Float.parseFloat(effectItems.get(i).getShift());
            float textSize = Float.parseFloat(effectItems.get(i).getScale());
            float textX = Float.parseFloat(effectItems.get(i).getPositionX());
            float textY = Float.parseFloat(effectItems.get(i).getPositionY());
            float textRotation = Float.parseFloat(effectItems.get(i).getRotateY());

            TextOverlay text = new TextOverlay(startTrim, endTrim, textText);
            text.setColor(textR, textG, textB, textAlpha);
            text.setOriginX(textDeep);
            text.setScale(textSize);
            text.setX(textX);
            text.setY(textY);
            text.setRotation(textRotation);
            // Each overlay goes into the editor's effect list, which drives playback, and into the
            // static textOverlays list.
            composition.getEffects().addItem(text);
            textOverlays.add(text);
        }

        // The timeline must be built and the player created before the audio format is read from
        // the same timeline below.
        Composition timeline = composition.buildProject();
        setupPlayer(timeline);

        previewRenderer = new PreviewRenderer();

        audioOutput = new AudioOutput();

        // Sizes the audio output to the timeline's audio track. onSourceLoaded repeats this each
        // time the player gets a new source.
        MediaFormat2 audioFormat = timeline.media.getTransform(TrackType.AUDIO);
        audioOutput.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());

        previewSurface = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);
        previewSurface.setEGLContextClientVersion(2);
        // Keeps the GL context across onPause and onResume. Because of RENDERMODE_WHEN_DIRTY,
        // drawing happens only when the video frame filter calls requestRender.
        previewSurface.setPreserveEGLContextOnPause(true);
        previewSurface.setEGLContextFactory(new EglContextFactory());
        previewSurface.setRenderer(previewRenderer);
        // Render only when a frame is requested.
        previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Time + seekbar init.
        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Flips the player's paused flag whichever way it stands, then always shows the pause
        // image in place of the play button.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (player.isPaused() == true) {
                        player.setPaused(false);
                    } else {
                        player.setPaused(true);
                    }
                }

                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // Calls setPaused(false) and swaps back to the play button.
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

        // Seek bar
        seekBar = (SeekBar) findViewById(R.id.ui3_seekBar);
        // A range of 0..100 lets the seek bar value be used directly as a percentage of the clip
        // duration.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Time setting.
        currentTimeText = (TextView) findViewById(R.id.time_0);
        totalTimeText = (TextView) findViewById(R.id.time_1);

        int startTime;
        // The initial total is the first item's trim end minus trim start, divided by 1000 before
        // formatting. A trim of 0 to 65000 shows "01:05".
        startTime = Integer.parseInt(clipItems.get(0).getTrimStart());

        int endTime = Integer.parseInt(clipItems.get(0).getTrimEnd());
        int duration = endTime - startTime;
        currentTimeText.setText("00:00");
        totalTimeText.setText(formatTime(duration / 1000));

        // set complete Listener - Completion event
        setCompletionListener(new CompletionListener() {
            @Override
            public void onCompletion(int totalTime) {
                // The total passed in is divided by 1000 before formatting, matching the initial
                // total label; the current time and seek bar go back to zero.
                currentTimeText.setText("00:00");
                totalTimeText.setText(formatTime(totalTime / 1000));

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);

                seekBar.setProgress(0);
            }
        });

        isSeeking = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Views are set to null so that late progress callbacks, which check seekBar for null,
        // skip their UI work.
        cancelButton = null;
        okButton = null;
        seekBar = null;
        playButton = null;
        pauseButton = null;
        currentTimeText = null;
        totalTimeText = null;

        // The renderer stops accepting frames and is set to null before the player is released, so
        // the video filter returns false for any frame still in flight.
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

        // The editor is released last and the static field is cleared, which also stops the
        // progress callback's composition block.
        if (composition != null) {
            composition.release();
            composition = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Back is consumed here: the activity does not finish, and only the player state and the
        // buttons are reset. The cancel and OK buttons are the ways out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (player.isPaused()) {
                player.setPaused(false);
            }
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);

            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The GL view is paused along with playback, and its context is kept because of
        // setPreserveEGLContextOnPause.
        if (previewSurface != null) {
            previewSurface.onPause();
        }

        if (player != null) {
            player.suspendPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (previewSurface != null) {
            previewSurface.onResume();
        }

        if (player != null) {
            // A fresh project is built from the current editor each time the activity resumes, and
            // it is given to setSource with true. Because onResume follows onCreate, the first
            // start calls setSource twice: once with false in setupPlayer and once here.
            player.setSource(composition.buildProject(), true);
        }
    }

    // Creates the player for the given project and wires its callbacks.
    private void setupPlayer(Composition composition) {
        // Creates the static player and attaches five callbacks: source loaded, seek, video frame,
        // audio frame and segment progress. They connect the player to the audio output, the GL
        // renderer and the UI.
        player = new PlaybackController();
        player.setSource(composition, false);

        player.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition) {
                // Each newly loaded source may carry a different audio format, so the output is
                // reconfigured once the output exists; the first load in onCreate happens before
                // audioOutput is created and is skipped.
                if (audioOutput != null) {
                    MediaFormat2 audioFormat = composition.media.getTransform(TrackType.AUDIO);
                    audioOutput.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());
                }
            }

            @Override
            public void onPausedChanged(boolean isPaused) {
                Log.v(TAG, "onPlayStateChanged " + isPaused);
            }
        };

        player.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long microseconds) {
                // Audio already written before a seek is flushed so that it does not play after
                // the jump.
                if (audioOutput != null) {
                    Log.v(TAG, "audio flush");
                    audioOutput.flush();
                }
            }
        };

        player.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {

                boolean isHandled = false;
                // Returns the renderer's enqueue result and requests a redraw. When the view or
                // renderer is gone, it returns false without rendering.
                if (previewSurface != null && previewRenderer != null) {
                    isHandled = previewRenderer.enqueueFrame(frame);
                    previewSurface.requestRender();
                }
                return isHandled;
            }
        };

        player.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                // Returns whether the audio output took the frame, or false once the output has
                // been released.
                return (audioOutput != null) ?
                        audioOutput.writeFrame(frame) :
                        false;
            }
        };

        player.segmentListener = new PlaybackController.SegmentProgressListener() {
            @Override
            public void onSegmentProgress(final int segmentIndex, final long microseconds, final float progress) {
                // Callbacks may come from the player's thread, so the UI updates are posted to the
                // UI thread; none are posted while the user is dragging the seek bar.
                if (!isSeeking) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (seekBar != null) {
                                // Progress is a fraction of the segment: 0.375 becomes 37 after
                                // truncation.
                                progressPercent = (int) (100 * progress);
                                seekBar.setProgress(progressPercent);
                            }

                            if (Clip3dEditActivity.composition != null) {
                                Clip clip = Clip3dEditActivity.composition.getClip(segmentIndex);

                                long duration = 0;
                                if (clip != null) {
                                    duration = clip.getDuration();
                                }
                                // Microseconds are divided down to whole seconds: 83,500,000 µs
                                // gives 83, shown as "01:23". The clip's duration becomes both the
                                // total label and the base for seek scaling, and is 0 when no clip
                                // exists at that index.
                                currentTimeText.setText(String.valueOf(formatTime((int) (microseconds / 1000000))));
                                totalTimeText.setText(String.valueOf(formatTime((int) (duration / 1000000))));
                                clipDurationUs = duration;

                                // The adapter's highlight is updated only when playback moves to
                                // another segment, not on every tick.
                                if (segmentIndex != currentClipIndex) {
                                    currentClipIndex = segmentIndex;
                                    clipAdapter.setChangedPosition(currentClipIndex);
                                }

                                // A callback at offset 0 while not paused switches back to the
                                // play button.
                                if (microseconds == 0 && !player.isPaused()) {
                                    pauseButton.setVisibility(View.GONE);
                                    playButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Static relay to whatever position listener is registered; without one it does nothing.
     */
    public static void dispatchPosition(int time) {
        if (positionListener != null) {
            positionListener.onPositionChanged(time);
        }
    }

    /**
     * Static entry that fires the completion listener set in onCreate; without one it does
     * nothing.
     */
    public static void dispatchCompletion(int completedTime) {
        if (completionListener != null) {
            completionListener.onCompletion(completedTime);
        }
    }
}
