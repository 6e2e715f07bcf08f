/*
 * Runs the clip-editing screen: it loads a project's clips and text overlays from an edit-buffer
 * XML file, shows the clips in a three-column grid above a row of edit tools, and plays a preview
 * of the composition built from them. onCreate reads the project from MainActivity's static fields
 * and the launching intent, asks MediaStore for video size and duration, and builds a
 * TimelineEditor. It then wires a PlaybackController that sends video frames to a PreviewRenderer
 * on a GL surface and audio frames to an AudioOutput. Playback callbacks do their UI work through
 * runOnUiThread. The controller seeks whenever the clip the user picked (selectedPosition) differs
 * from the clip playback is in (currentPosition). OK replaces the project file with the
 * edit-buffer file; cancel leaves both files untouched.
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

public class ClipEditActivity extends Activity {

    /**
     * Static state outlives this instance and can be reached without a reference to it. onDestroy
     * releases and nulls the controller and timeline, but clips, texts and overlays stay until the
     * next onCreate replaces them.
     */
    public static PlaybackController playbackController;
    private static PlaybackEndListener playbackEndListener;
    public static ClipSelectListener clipSelectListener;
    /**
     * Parsed from the edit buffer, with one extra "Add" entry appended at the end, so the real
     * clips occupy indexes 0 to size-2.
     */
    public static List<ClipInfo> clips;
    public static List<TextInfo> texts;
    public static ArrayList<TextOverlay> overlays;
    /**
     * Taken from the MediaStore row of the last video looked up in onCreate. A failed lookup
     * leaves the previous values.
     */
    public static int videoWidth;
    public static int videoHeight;
    public static TimelineEditor timeline;
    public int clipCount;
    /**
     * Reads and writes the XML file named by editBuffer. Duplicate changes it in place, and the
     * edit activities get its name so they can work on the same file.
     */
    VideoXmlManager clipEditor;
    String videoPath, videoPathExtra;
    String editBuffer;
    int selectedPosition, projectIndex;
    /**
     * -1 until playback reports a segment, so the first time update always seeks to
     * selectedPosition.
     */
    int currentPosition = -1;
    /**
     * currentProgress is the seek bar value in percent of the current clip, 0 to 100. It is also
     * passed to the split screen as Curr_Progress.
     */
    int startProgress = 0, currentProgress = 0, videoDuration;
    /**
     * Duration of the clip playback is in, set by the segment listener. The seek bar percentage is
     * scaled by it to get a seek time.
     */
    long totalDurationUs = 0;

    String projectTitle;
    String selectedVideoPath;
    RecyclerView clipRecycler, editRecycler;
    ClipAdapterUI3 clipAdapter;
    EditIconAdapter editAdapter;
    ImageButton cancelButton, okButton;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageView pauseButton;
    private TextView startTimeText, endTimeText;
    private GLSurfaceViewEGL14 glSurface;
    private PreviewRenderer clipRenderer;
    private AudioOutput audioSink;
    /**
     * True while the user drags the seek bar. Segment progress updates are ignored then, so the
     * thumb is not pulled away from the finger.
     */
    private boolean seeking;


    /**
     * editIcons and editLabels are parallel arrays; their order (trim, split, duplicate, speed,
     * adjust) matches cases 0 to 4 of the edit tool click handler in onCreate.
     */
    private Integer[] editIcons = {
            R.drawable.clip_edit_trim_button_selector,
            R.drawable.clip_edit_split_button_selector,
            R.drawable.clip_edit_duplicate_button_selector,
            R.drawable.clip_edit_clip_speed_button_selector,
            R.drawable.clip_edit_adjust_button_selector};

    private Integer[] editLabels = {
            R.string.clip_edit_trim,
            R.string.clip_edit_split,
            R.string.clip_edit_duplicate,
            R.string.clip_edit_clip_speed,
            R.string.clip_edit_adjust};

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Goes back to an existing EditActivity, dropping activities above it, and adds no
                // extras. The edit-buffer file is neither renamed nor deleted.
                case R.id.ui3_cancel:
                    // setPaused(false) is the same call the pause button makes. The cancel, OK,
                    // seek-start and back-key paths all put the controller into that state before
                    // going on.
                    if (playbackController.isPaused() == true)
                        playbackController.setPaused(false);
                    Intent intentForCancel = new Intent(getApplication(), EditActivity.class);
                    intentForCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentForCancel);
                    break;

                case R.id.ui3_ok:
                    if (playbackController.isPaused() == true)
                        playbackController.setPaused(false);

                    // Only CLEAR_TOP is set here. For an EditActivity in standard launch mode, the
                    // instance on the stack is finished and started again, so it receives these
                    // extras in its onCreate.
                    Intent intentForOK = new Intent(getApplication(), EditActivity.class);
                    intentForOK.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentForOK.putExtra("Project_Title", projectTitle);
                    intentForOK.putExtra("Project_Video_Path", videoPath);
                    Log.d("ClipEditActivity", "saveClipSpeed: video_title : " + projectTitle);
                    Log.d("ClipEditActivity", "saveClipSpeed: video_path : " + videoPath);
                    // The old project file is deleted first because renameProjectFile refuses to
                    // overwrite and returns 3 when the target exists. The edit buffer file then
                    // takes the project's name. Without an edit buffer (an earlier OK took it) the
                    // project file is kept.
                    if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + editBuffer + ".xml").exists())
                        deleteProjectFile(projectTitle);
                    // When no edit-buffer file exists and the project file does, this returns 3
                    // and changes no file. It still sets MainActivity.videoTitle.
                    renameProjectFile(editBuffer, projectTitle);

                    startActivity(intentForOK);
                    break;
            }
        }
    };

    /**
     * Seek bar values are percentages of the current clip (max 100). Nothing is done while
     * dragging; the seek happens only on release.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Set before touching the controller, so any segment update that arrives during the
            // drag is skipped.
            seeking = true;
            if (playbackController.isPaused() == true)
                playbackController.setPaused(false);
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            int progress = seekBar.getProgress();
            seekBar.setProgress(progress);
            // The cast to long keeps progress times duration from overflowing int. Example:
            // progress 50 with totalDurationUs 8,000,000 gives 4,000,000 µs, half way into
            // currentPosition's clip.
            long timeUs = ((long) progress * totalDurationUs / 100);
            playbackController.seekToSegmentOffset(currentPosition, timeUs);
        }
    };

    /**
     * Returns 1 if the rename succeeded and 2 if renameTo failed. It returns 0 if neither file
     * exists and 3 if the target already exists.
     */
    private int renameProjectFile(String fromFile, String toFile) {
        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + fromFile + ".xml");
        File to = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + toFile + ".xml");

        // Set before any file check, so the title changes even when the rename is refused.
        MainActivity.videoTitle = toFile;
        if (from.exists() && !to.exists())
            return from.renameTo(to) ? 1 : 2;
        else if (!from.exists() && !to.exists())
            return 0;
        else return 3;
    }

    /**
     * Turns a count of seconds into "mm:ss" under an hour, otherwise "hh:mm:ss". Zero or negative
     * input gives "00:00", and 100 hours or more (360,000 s and up) is capped at "99:59:59".
     */
    public static String formatTime(int seconds) {

        if (seconds <= 0)
            return "00:00";

        int max = 99;

        int minutes = seconds / 60;
        // Example: 125 s gives minutes 2 and seconds 5, so "02:05".
        if (minutes < 60) {
            seconds %= 60;
            return twoDigits(minutes) + ":" + twoDigits(seconds);
        } else {
            int hours = minutes / 60;
            if (hours > max)
                return "99:59:59";

            minutes %= 60;

            // Seconds are reduced by whole hours and minutes rather than taken modulo 60. Example:
            // 3725 s gives hours 1, minutes 62 % 60 = 2, seconds 3725 - 3600 - 120 = 5, so
            // "01:02:05".
            seconds -= hours * 3600;
            seconds -= minutes * 60;
            return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
        }
    }

    /**
     * Creates a new controller for the composition and attaches its callbacks. The renderer and
     * audio sink are created after this call in onCreate, so every callback checks for null before
     * using them.
     */
    private void setupPlayback(final Composition composition) {

        playbackController = new PlaybackController();
        playbackController.setSource(composition, false);

        playbackController.stateListener = new PlaybackController.PlaybackListener() {
            public void onSourceLoaded(Composition composition) {
                // Reconfigures the sink to the loaded composition's audio sample rate and channel
                // count. It is skipped while the sink does not exist yet or after onDestroy has
                // cleared it.
                if (audioSink != null) {
                    MediaFormat2 audioFormat = composition.media.getTransform(TrackType.AUDIO);
                    audioSink.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());
                }
            }

            public void onPausedChanged(boolean paused) {
                Log.v("ClipEditActivity", "onPlayStateChanged " + paused);
            }
        };

        // Each seek flushes the audio sink.
        playbackController.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long timeUs) {
                if (audioSink != null) {
                    Log.v("ClipEditActivity", "audio flush");
                    audioSink.flush();
                }
            }
        };

        // A tap in the clip grid only sets selectedPosition. The jump to that clip happens here,
        // on the next time update, when it differs from currentPosition.
        playbackController.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(long compTime, float progress) {
                Log.v("ClipEditActivity", "onTimeChanged " + compTime + " " + progress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPosition != selectedPosition) {
                            currentPosition = selectedPosition;
                            playbackController.seekToSegment(currentPosition);
                        }
                    }
                });
            }
        };

        // Returns whether the renderer accepted the frame, or false when the surface or renderer
        // is gone. requestRender is needed because the surface draws only on request
        // (RENDERMODE_WHEN_DIRTY).
        playbackController.videoFilter = new PlaybackController.VideoFrameFilter() {
            public boolean onVideoFrame(TextureFrame frame) {
                if (glSurface == null || clipRenderer == null)
                    return false;

                boolean rendered = clipRenderer.enqueueFrame(frame);
                glSurface.requestRender();

                return rendered;
            }
        };

        // Returns the sink's write result, or false once the sink has been released and nulled.
        playbackController.audioFilter = new PlaybackController.AudioFrameFilter() {
            public boolean onAudioFrame(ByteFrame frame) {
                if (audioSink != null)
                    return audioSink.writeFrame(frame);
                else
                    return false;
            }
        };

        // Reports progress inside one clip: index is the clip, timeUs the time within it, and
        // progress its fraction.
        playbackController.segmentListener = new PlaybackController.SegmentProgressListener() {
            public void onSegmentProgress(final int index, final long timeUs, final float progress) {
                Log.v("ClipEditActivity", "onSegmentTimeChanged: " +index+ " " +timeUs+ " " +progress);
                // While the user drags the seek bar the whole update is dropped, including the
                // time labels and the selected clip change.
                if (seeking != true) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (seekBar != null) {
                            Log.v("ClipEditActivity", "setSeekBar " + progress + " " + (int) (progress * 100));
                            // The fraction is scaled to the seek bar's 0 to 100 range and
                            // truncated. Example: 0.375 becomes 37.
                            currentProgress = (int) (progress * 100);
                            seekBar.setProgress(currentProgress);
                        }

                        if (timeline != null) {
                            Clip clip = timeline.getClip(index);
                            long duration = (clip != null ? clip.getDuration() : 0);
                            // Both times are microseconds cut to whole seconds. A missing clip
                            // gives duration 0, which formatTime shows as "00:00".
                            startTimeText.setText(String.valueOf(formatTime((int)(timeUs / 1000000))));
                            endTimeText.setText(String.valueOf(formatTime((int)(duration / 1000000))));
                            totalDurationUs = duration;

                            // Playback has moved into another clip. currentPosition and
                            // selectedPosition are both set to it, so the time listener does not
                            // seek back, and the grid highlight follows.
                            if (index != currentPosition) {
                                currentPosition = index;
                                selectedPosition = index;
                                selectedVideoPath = clips.get(index).getPath();
                                clipAdapter.setClipChanged(currentPosition);
                            }

                            // At the start of a clip, and when isPaused() is not true, the play
                            // button is shown again.
                            if (timeUs == 0 && playbackController.isPaused() != true){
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

    public static void setClipSelectListener(ClipSelectListener listener) {
        clipSelectListener = listener;
    }

    public static void setPlaybackEndListener(PlaybackEndListener listener) {
        playbackEndListener = listener;
    }

    /**
     * Receives the grid position passed to notifyClipSelected.
     */
    public interface ClipSelectListener {
        void onClipSelected(int position);
    }

    /**
     * Receives a duration in milliseconds; the listener set in onCreate divides it by 1000 for
     * formatTime.
     */
    public interface PlaybackEndListener {
        void onPlaybackEnd(int duration);
    }

    private void deleteProjectFile(String filename) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + filename + ".xml");
        file.delete();
    }

    /**
     * Pads only 0 to 9 with a leading zero. Example: 7 gives "07", 42 gives "42", and negative
     * values come back unpadded.
     */
    public static String twoDigits(int n) {
        return (n >= 0 && n < 10) ? "0" + Integer.toString(n) : "" + n;
    }

    /**
     * Static, so it can be called without a reference to this activity. Nothing happens when no
     * listener is registered.
     */
    public static void notifyClipSelected(int selectedPosition) {
        if (clipSelectListener != null)
            clipSelectListener.onClipSelected(selectedPosition);
    }

    /**
     * Also a no-op without a registered listener. The listener set in onCreate touches views, so
     * it expects to run on the UI thread.
     */
    public static void notifyPlaybackEnd(final int duration) {
        if (playbackEndListener != null)
            playbackEndListener.onPlaybackEnd(duration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_edit);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.w("Tobin", "ClipEdit onCreate");

        //<---------- Get Project Title Start ---------->>
        projectTitle = MainActivity.videoTitle;
        // The project title, base video path and project index come from MainActivity's static
        // fields, not from the intent. Only the edit-buffer name and the optional added video come
        // from the intent.
        videoPath = MainActivity.videoPath;
        projectIndex = MainActivity.position;
        //<<---------- Get Project Title End ----------<<
        Intent intent = getIntent();
        editBuffer = intent.getStringExtra("EditBuffer");

        ContentResolver contentResolver = getContentResolver();

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION
        };

        try {
            // Matches MediaStore rows whose file path is like videoPath, newest first. Only the
            // first row is read.
            String selecttion = MediaStore.Images.Media.DATA + " like ? ";
            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selecttion,
                    new String[]{videoPath}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            // If no row matches, or the query fails, the read throws. The exception is logged, and
            // width, height and duration keep their earlier values (videoDuration stays 0 on a
            // fresh instance).
            cursor.moveToNext();
            videoWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
            videoHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
            videoDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

            cursor.close();
        } catch (Exception e) {
            Log.e("ClipEditActivity",e.getMessage());
        }

        // Built with the base video's duration in milliseconds as MediaStore reports it.
        clipEditor = new VideoXmlManager(editBuffer, videoPath, videoDuration);

        videoPathExtra = intent.getStringExtra("Video_Path");

        try {
            // An added video is looked up the same way. Its size replaces the base video's in
            // videoWidth and videoHeight before it is appended.
            if (videoPathExtra != null) {
                String selecttion = MediaStore.Images.Media.DATA + " like ? ";
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selecttion,
                        new String[]{videoPathExtra}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                cursor.moveToNext();
                videoWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                videoHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                videoDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                cursor.close();

                // Appends the video untrimmed: total time and trim end are both its full duration,
                // trim start is 0, speed is 1, and every other field is 0.
                clipEditor.appendVideo(videoPathExtra, String.valueOf(videoDuration), "0", String.valueOf(videoDuration), "1",
                        "0", "0", "0", "0", "0", "0", "0", "0");
            }
        } catch (Exception e) {
            Log.e("ClipEditActivity",e.getMessage());
        }
        clips = clipEditor.parseVideos();
        // Placeholder appended after the parsed clips. Being added here, it exists only in the
        // list and is never written to the XML file.
        ClipInfo clipInfo = new ClipInfo("Add", "0", "0", "0", "1", "0", "0", "0", "0", "0", "0", "0", "0");
        clips.add(clipInfo);
        texts = clipEditor.parseTexts();
        // Defaults to 0 when no Position extra is given.
        selectedPosition = intent.getIntExtra("Position", 0);
        selectedVideoPath = clips.get(selectedPosition).getPath();

        // Counts the "Add" placeholder too, so it is one more than the number of real clips.
        clipCount = clips.size();

        clipRecycler = findViewById(R.id.recycler_view_clip);
        RecyclerView.LayoutManager clipLayoutManager = new GridLayoutManager(this, 3);
        clipRecycler.setLayoutManager(clipLayoutManager);

        clipAdapter = new ClipAdapterUI3(this, clips, projectTitle, videoPath, projectIndex, editBuffer);
        clipRecycler.setAdapter(clipAdapter);
        clipRecycler.setItemAnimator(new DefaultItemAnimator());

        // A tap only records the chosen clip and its path. The preview jumps to it on the
        // controller's next time update.
        clipRecycler.addOnItemTouchListener(new ClipAdapterUI3.ClipUI3TouchListener(ClipEditActivity.this, clipRecycler, new ClipAdapterUI3.ClipUI3ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedVideoPath = clips.get(position).getPath();
                selectedPosition = position;
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        editRecycler = findViewById(R.id.recycler_view_clip_edit);
        RecyclerView.LayoutManager editLayoutManaer = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        editRecycler.setLayoutManager(editLayoutManaer);

        editAdapter = new EditIconAdapter(ClipEditActivity.this, editIcons, editLabels);
        editRecycler.setAdapter(editAdapter);
        editRecycler.setItemAnimator(new DefaultItemAnimator());

        editRecycler.addOnItemTouchListener(new EditIconAdapter.EditIconTouchListener(getApplication(), editRecycler, new EditIconAdapter.EditIconItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions follow the editIcons order. Every case except duplicate starts another
                // activity with the selected position and the edit-buffer name.
                switch (position) {
                    case 0: {
                        Intent intent = new Intent(getApplication(), TrimmerActivity.class);
                        intent.putExtra("Position", selectedPosition);
                        intent.putExtra("EditBuffer", editBuffer);
                        intent.putExtra("EXTRA_VIDEO_PATH", selectedVideoPath);

                        ClipEditActivity.this.startActivity(intent);
                        break;
                    }
                    // Passes the current seek bar percentage of the selected clip along with the
                    // position.
                    case 1: {
                        Intent intent = new Intent(getApplication(), ClipSplitActivity.class);
                        intent.putExtra("Position", selectedPosition);
                        intent.putExtra("EditBuffer", editBuffer);
                        intent.putExtra("Curr_Progress",currentProgress);
                        ClipEditActivity.this.startActivity(intent);
                        break;
                    }
                    // Duplicates the selected clip in place in four places: the XML file, the
                    // clips list, the grid adapter and the timeline. The preview is then rebuilt.
                    // If any step throws, the exception is logged and the later steps are skipped.
                    case 2:

                        try {
                            clipEditor.insertVideo(selectedPosition, selectedVideoPath, clips.get(selectedPosition).getTotalTime(), clips.get(selectedPosition).getTrimStart(), clips.get(selectedPosition).getTrimEnd(),
                                    clips.get(selectedPosition).getSpeed(), clips.get(selectedPosition).getAdjust0(), clips.get(selectedPosition).getAdjust1(), clips.get(selectedPosition).getAdjust2(),
                                    clips.get(selectedPosition).getAdjust3(), clips.get(selectedPosition).getAdjust4(), clips.get(selectedPosition).getAdjust5(), clips.get(selectedPosition).getAdjustHorizontal(), clips.get(selectedPosition).getAdjustVertical());

                            ClipInfo clipInfo = new ClipInfo(clips.get(selectedPosition).getPath(), clips.get(selectedPosition).getTotalTime(), clips.get(selectedPosition).getTrimStart(), clips.get(selectedPosition).getTrimEnd(),
                                    clips.get(selectedPosition).getSpeed(), clips.get(selectedPosition).getAdjust0(), clips.get(selectedPosition).getAdjust1(), clips.get(selectedPosition).getAdjust2(),
                                    clips.get(selectedPosition).getAdjust3(), clips.get(selectedPosition).getAdjust4(), clips.get(selectedPosition).getAdjust5(), clips.get(selectedPosition).getAdjustHorizontal(), clips.get(selectedPosition).getAdjustVertical());
                            // The copy goes in at selectedPosition, and the original moves one
                            // index up. Example: [A, B, Add] with selection 1 becomes [A, B', B,
                            // Add].
                            clips.add(selectedPosition, clipInfo);
                            clipAdapter.notifyItemInserted(selectedPosition);
                            // Refreshes every item from the insertion point on, because their
                            // indexes all shifted.
                            clipAdapter.notifyItemRangeChanged(selectedPosition, clips.size());
                            // The timeline gets the same duplicate, and the composition is rebuilt
                            // from it so playback includes the new clip.
                            timeline.duplicateClip(selectedPosition);
                            playbackController.setSource(timeline.buildProject(), true);
                        } catch (Exception e) {
                            Log.e("ClipEditActivity", e.getMessage());
                        }
                        break;
                    case 3: {
                        Intent intent = new Intent(getApplication(), ClipSpeedActivity.class);
                        intent.putExtra("Position", selectedPosition);
                        intent.putExtra("EditBuffer", editBuffer);
                        ClipEditActivity.this.startActivity(intent);
                        break;
                    }
                    case 4: {
                        Intent intent = new Intent(getApplication(), ClipAdjustActivity.class);
                        intent.putExtra("Position", selectedPosition);
                        intent.putExtra("EditBuffer", editBuffer);
                        ClipEditActivity.this.startActivity(intent);
                        break;
                    }

                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        cancelButton = findViewById(R.id.ui3_cancel);
        okButton = findViewById(R.id.ui3_ok);

        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);

        // A new timeline per onCreate, filled from the clips list and then the text overlays.
        timeline = new TimelineEditor();

        ClipInfo.addToTimeline(timeline, clips);
        overlays = new ArrayList<TextOverlay>();

        for (int ii = 0; ii < texts.size(); ii++) {
            // Overlay times are also milliseconds converted to microseconds. Each overlay goes
            // both into the timeline's overlay track and into the static overlays list.
            long startTime = Long.parseLong(texts.get(ii).getStartTime()) * 1000;
            long endTime = Long.parseLong(texts.get(ii).getEndTime()) * 1000;
            String content = texts.get(ii).getContent();
            float x = Float.parseFloat(texts.get(ii).getPositionX());
            float y = Float.parseFloat(texts.get(ii).getPositionY());
            float originX = Float.parseFloat(texts.get(ii).getShift());  //depth
            float scale = Float.parseFloat(texts.get(ii).getScale());
            float rotation = Float.parseFloat(texts.get(ii).getRotateY());
            float alpha = Float.parseFloat(texts.get(ii).getColorA());
            float blue = Float.parseFloat(texts.get(ii).getColorB());
            float red = Float.parseFloat(texts.get(ii).getColorR());   //color
            float green = Float.parseFloat(texts.get(ii).getColorG());

            TextOverlay newOverly = new TextOverlay(startTime, endTime, content);
            newOverly.setX(x);
            newOverly.setY(y);
            newOverly.setRotation(rotation);
            newOverly.setOriginX(originX);
            newOverly.setScale(scale);
            newOverly.setColor(red, green, blue, alpha);

            timeline.getEffects().addItem(newOverly);
            overlays.add(newOverly);
        }

        // Built once the clips and overlays are in the timeline. The controller starts with this
        // composition, and its audio format sets up the sink below.
        Composition composition = timeline.buildProject();

        setupPlayback(composition);

        clipRenderer = new PreviewRenderer();
        audioSink = new AudioOutput();

        // Configured here because the sink did not exist yet when setupPlayback ran.
        MediaFormat2 audioFormat = composition.media.getTransform(TrackType.AUDIO);
        audioSink.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());

        glSurface = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);
        // An OpenGL ES 2 context that is kept across onPause, created by EglContextFactory.
        glSurface.setEGLContextClientVersion(2);
        glSurface.setPreserveEGLContextOnPause(true);
        glSurface.setEGLContextFactory(new EglContextFactory());
        glSurface.setRenderer(clipRenderer);

        // The renderer draws only when requestRender is called, which the video filter does after
        // each enqueued frame.
        glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Flips the controller's paused flag, then always shows the pause button. Together with
        // the pause button handler, the two buttons swap on each click.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (playbackController != null)
                    if (playbackController.isPaused() == true)
                        playbackController.setPaused(false);
                    else
                        playbackController.setPaused(true);

                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // Calls setPaused(false) and shows the play button again.
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (playbackController != null)
                    playbackController.setPaused(false);

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });


        seekBar = findViewById(R.id.ui3_seekBar);
        // Max 100 matches the ×100 scaling in the segment listener and the /100 in
        // onStopTrackingTouch.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        startTimeText = findViewById(R.id.time_0);
        endTimeText = findViewById(R.id.time_1);

        // The first labels use clip 0's trim span in milliseconds, whatever clip is selected.
        // Example: trim 2000 to 14500 gives 12500 ms, 12 s, "00:12". Segment updates replace these
        // once playback reports.
        int startTime = Integer.parseInt(clips.get(0).getTrimStart());
        int duration = Integer.parseInt(clips.get(0).getTrimEnd()) - startTime;

        startTimeText.setText("00:00");
        endTimeText.setText(String.valueOf(formatTime(duration / 1000)));

        // Resets the labels, buttons and seek bar when notifyPlaybackEnd is called with a duration
        // in milliseconds.
        setPlaybackEndListener(new PlaybackEndListener() {
            public void onPlaybackEnd(final int duration) {
                startTimeText.setText("00:00");
                endTimeText.setText(String.valueOf(formatTime(duration / 1000)));
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                seekBar.setProgress(0);
            }
        });

        seeking = false;

        // onCreate runs on the UI thread, so runOnUiThread runs this at once. It moves the preview
        // to the selected clip before the first resume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playbackController.seekToSegment(selectedPosition);
            }
        });
    }

    /**
     * The views are nulled first. The renderer then stops taking frames before the audio sink,
     * controller and timeline are released. Each is nulled so the callbacks' null checks turn them
     * into no-ops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.w("Tobin", "ClipEdit onDestroy");

        cancelButton = null;
        okButton = null;
        seekBar = null;
        playButton = null;
        pauseButton = null;
        startTimeText = null;
        endTimeText = null;

        if (clipRenderer != null) {
            clipRenderer.stopAccepting();
            clipRenderer = null;
        }
        if (audioSink != null) {
            audioSink.release();
            audioSink = null;
        }
        if (playbackController != null) {
            playbackController.release();
            playbackController = null;
        }
        if (timeline != null) {
            timeline.release();
            timeline = null;
        }
    }

    /**
     * The back key is consumed here and does not finish the activity. It only resets the
     * controller state and the buttons, so the screen is left with cancel or OK.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (playbackController.isPaused() == true)
                    playbackController.setPaused(false);
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Pauses GL rendering and suspends playback, and shows the play button so the UI matches the
     * stopped preview.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.w("Tobin", "ClipEdit onPause");

        if (glSurface != null)
            glSurface.onPause();

        if (playbackController != null) {
            playbackController.suspendPlayback();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resumes the GL surface. Each resume, including the first one right after onCreate, rebuilds
     * the composition from the current timeline and sets it on the controller.
     */
    @Override
    protected void onResume() {

        super.onResume();

        Log.w("Tobin", "ClipEdit onResume");

        if (glSurface != null)
            glSurface.onResume();

        if (playbackController != null) {
            playbackController.setSource(timeline.buildProject(), true);
        }
    }
}
