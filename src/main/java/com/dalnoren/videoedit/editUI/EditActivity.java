/*
 * Runs the editing screen for one project. It reads the project's title, path and position from
 * MainActivity's static fields and looks up the video's size and length in MediaStore. If a clip
 * path comes in as the "Video_Path" extra, it appends that clip to the project XML, then rebuilds
 * a TimelineEditor from the XML's clips and text overlays. A PlaybackController plays the built
 * Composition: its callbacks push video frames to a PreviewRenderer on a GL surface and audio
 * frames to an AudioOutput, and report per-clip progress back to the seek bar and time labels.
 * Editor, player and parsed lists are public static fields that other classes can reach.
 */
package com.dalnoren.videoedit.editUI;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnoren.videoedit.Gallery.GalleryActivity;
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

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends AppCompatActivity {

    /**
     * Shared editor holding clips and text effects; built in onCreate, turned into a fresh
     * Composition on every onResume, released and set to null in onDestroy.
     */
    public static TimelineEditor composition = null;  // 모두가 참조할 비디오
    private PreviewRenderer previewRenderer = null;

    /**
     * Static so other classes can reach playback; null before onCreate runs and after onDestroy.
     */
    public static PlaybackController player = null;

    private GLSurfaceViewEGL14 glSurfaceView = null;

    private AudioOutput audioOutput = null;
    /**
     * Holds the TextOverlay objects in the order they were added to the editor's effects, so index
     * i here and in itemList refer to the same caption; a removal has to touch both.
     */
    public static ArrayList<TextOverlay> effectList = null;
    /**
     * Clips parsed from the project XML, followed by one trailing "Add" entry appended in
     * onCreate.
     */
    public static List<ClipInfo> clipList = null;
    public static List<TextInfo> itemList = null;


    public ImageView thumbnailView = null;

    /**
     * Size from the most recent MediaStore lookup; an extra clip's size overwrites the project
     * video's, and these values are passed on when the gallery is opened.
     */
    public static int videoWidth = 0;
    public static int videoHeight = 0;

    private ImageButton playButton = null;
    private ImageView pauseButton = null;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private VideoEditFragment videoFragment;


    /**
     * Clip index from the last segment progress report; -1 until the first report, and used as the
     * target clip when the user releases the seek bar.
     */
    int currentClipIndex = -1;
    /**
     * Seek bar position in percent, 0..100, matching seekBar.setMax(100).
     */
    int progressPercent = 0;
    //현재 현재 세그먼트 duration
    long currentDuration = 0;

    /**
     * True while the user drags the seek bar; progress reports are ignored then so the thumb is
     * not moved under the finger.
     */
    private boolean seeking;

    /**
     * Only one listener is held; setListener replaces any earlier one, and notifyListener does
     * nothing while it is null.
     */
    private static ClipEndListener listener = null;

    VideoXmlManager videoXmlManager;

    int projectPosition;
    int videoDuration;

    String projectTitle, projectDate;

    String videoPath;   //썸네일을 띄울 비디오 경로
    String extraVideoPath;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starting a drag puts the controls in the play-button state, the same state that clip
            // end, the back key and onPause produce.
            seeking = true;

            if (player.isPaused())
                player.setPaused(false);

            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;

            int progress = seekBar.getProgress();
            seekBar.setProgress(progress);

            // Maps percent to microseconds within the current clip: with a duration of 8,000,000
            // µs, progress 25 gives 2,000,000 µs. Multiplying before dividing keeps short clips
            // from truncating to 0; before any progress report currentDuration is 0, so the offset
            // is 0.
            long offsetUs = (currentDuration * progress) / 100;

            //SeekBar 이동시 현재 비디오 세그먼트 변경
            player.seekToSegmentOffset(currentClipIndex, offsetUs);
        }
    };

    /**
     * Creates the player for the given project and wires its callbacks. It runs before
     * previewRenderer and audioOutput are created, so each callback checks them for null and drops
     * data until they exist.
     */
    private void setupPlayback(Composition project) {
        player = new PlaybackController();
        player.setSource(project, false);
        player.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition) {
                if (audioOutput != null) {
                    // Reconfigures audio from the audio track's format each time the player
                    // reports a loaded source.
                    MediaFormat2 mediaFormat = composition.media.getTransform(TrackType.AUDIO);

                    int sampleRate = mediaFormat.getSampleRate();
                    int numChannels = mediaFormat.getChannelCount();

                    audioOutput.configure(sampleRate, numChannels);
                }
            }

            @Override
            public void onPausedChanged(boolean paused) {
                Log.v("EditActivity", "onPlayStateChanged " + paused);
            }
        };

        player.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long positionUs) {
                if (audioOutput != null) {
                    Log.v("EditActivity", "audio flush");
                    audioOutput.flush();
                }
            }
        };

        player.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {
                if (glSurfaceView == null || previewRenderer == null)
                    return false;

                // The renderer's answer goes back to the player as whether the frame was taken; a
                // render is requested either way because the surface draws only when asked.
                boolean frameRendered = previewRenderer.enqueueFrame(frame);

                glSurfaceView.requestRender();

                return frameRendered;
            }
        };

        player.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                // Returns whether the audio output accepted the frame, or false when there is no
                // output.
                if (audioOutput != null)
                    return audioOutput.writeFrame(frame);

                return false;
            }
        };

        player.segmentListener = new PlaybackController.SegmentProgressListener() {
            @Override
            public void onSegmentProgress(final int segmentIndex, long offsetUs, float segmentProgress) {
                // While seeking nothing is posted; otherwise the view updates are posted with
                // runOnUiThread, because views may only be touched on the main thread.
                if (!seeking) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (seekBar != null) {
                                // segmentProgress is a 0..1 fraction of the clip playing, as the
                                // seek in onStopTrackingTouch takes it. 0.375 becomes 37.
                                progressPercent = (int) (segmentProgress * 100);
                                seekBar.setProgress(progressPercent);
                            }

                            if (composition != null) {
                                Clip currentClip = composition.getClip(segmentIndex);
                                long duration;
                                // When getClip returns null for the index, the duration counts as
                                // zero, so the total reads 00:00 and a later seek lands at offset
                                // 0.
                                if (currentClip == null)
                                    duration = 0;
                                else
                                    duration = currentClip.getDuration();

                                // Times are cut to whole seconds: an offset of 62,500,000 µs shows
                                // as 01:02.
                                currentTimeText.setText(formatTime((int) (offsetUs / 1000000)));
                                totalTimeText.setText(formatTime((int) (duration / 1000000)));
                                // Kept in microseconds for the percent-to-offset mapping in
                                // onStopTrackingTouch.
                                currentDuration = duration;

                                // Moves the thumbnail list's highlight only when the segment
                                // changes, not on every progress tick.
                                if(segmentIndex != currentClipIndex) {
                                    currentClipIndex = segmentIndex;
                                    videoFragment.clipAdapter.setClipChanged(currentClipIndex);
                                }
                                // When a clip is reported at offset 0 and the player is not
                                // reported paused, the controls return to the play-button state.
                                if (offsetUs == 0 && !player.isPaused()) {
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

    public static void setListener(EditActivity.ClipEndListener listener) {
        EditActivity.listener = listener;
    }

    //time으로 초 support
    public static String formatTime(int seconds) {
        // Under one hour the result is MM:SS, e.g. 75 gives 01:15, and zero or negative input
        // gives 00:00. From one hour up it is HH:MM:SS, e.g. 3725 gives 01:02:05. Past 99 hours
        // (seconds/3600 > 99, first reached at 360000) it is capped at 99:59:59.
        String formatTime;

        if ((seconds / 60) < 60) {
            if (seconds <= 0 )
                formatTime = "00:00";
            else {
                int min = seconds / 60;
                int sec = seconds % 60;

                formatTime = padTwoDigits(min) + ":" + padTwoDigits(sec);
            }
        } else {
            if ((seconds / 3600) > 99) {
                formatTime = "99:59:59";
            } else {
                int hour = (seconds / 60) / 60;
                int hour_seconds = hour * 3600;
                int min = (seconds / 60) % 60;
                int min_seconds = min * 60;
                // Seconds left after whole hours and minutes: 3725 - 3600 - 120 = 5.
                int sec = seconds - hour_seconds - min_seconds;

                formatTime = padTwoDigits(hour) + ":" + padTwoDigits(min) + ":" + padTwoDigits(sec);
            }
        }

        return formatTime;
    }

    //0~9 support
    public static String padTwoDigits(int val) {
        // Only 0..9 get a leading zero; 10 and up and all negatives are printed as they are, so -5
        // gives "-5".
        if (val >= 0 && val < 10)
            return "0" + Integer.toString(val);
        else return val + "";
    }

    /**
     * Static, so a clip end can be reported without a reference to the activity; the duration is
     * in milliseconds and is passed through unchanged.
     */
    public static void notifyListener(final int duration) {
      if (listener != null) {
          listener.onClipEnd(duration);
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);

        //이상한 제목 사라지게 하기..
        this.setTitle("");

        //Actionbar 배경 흰색으로..
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        final Intent intent = this.getIntent();

        //비디오 제목 받아서 사용
        projectTitle = MainActivity.videoTitle;
        // Project data comes from MainActivity's static fields, not from the intent; the intent is
        // read only for the extra clip path.
        projectDate = MainActivity.videoDate;
        videoPath = MainActivity.videoPath;
        projectPosition = MainActivity.position;

        //썸네일 띄워 놓기
        thumbnailView = (ImageView) findViewById(R.id.imageView);

        // Glide shows a request at 10% of the full size first, then the full-size frame of the
        // video, in the image view.
        Glide.with(this)
                .load(videoPath)
                .asBitmap()
                .thumbnail(0.1f)
                .into(thumbnailView);

        //비디오 가로세로 길이 가져오기 위해서 mediastore 호출
        final ContentResolver contentResolver = getContentResolver();
        // Columns shared by both MediaStore lookups below.
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.VideoColumns.WIDTH,
                MediaStore.Video.VideoColumns.HEIGHT,
                MediaStore.Video.VideoColumns.DURATION
        };

        //비디오 경로와 동일하게 비교하여 높이 및 길이 정보 얻기

        try {
            // Matches rows whose DATA path is LIKE the project path and orders them
            // newest-modified first, so the first row read is the latest match.
            Cursor projectSelectCursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Video.Media.DATA + " like ? ",
                    new String[] { videoPath },
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC");

            // With no matching row, or a null cursor, the reads throw. The catch then sets
            // videoWidth to 0, while height and duration keep their earlier values.
            projectSelectCursor.moveToNext();
            videoWidth = projectSelectCursor.getInt(projectSelectCursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
            videoHeight = projectSelectCursor.getInt(projectSelectCursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
            // MediaStore DURATION is in milliseconds; this value is handed to VideoXmlManager.
            videoDuration = projectSelectCursor.getInt(projectSelectCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            projectSelectCursor.close();
        } catch (Exception e) {
            Log.e("EditActivity", e.getMessage());
            videoWidth =  0;
        }

        //비디오 XML 관리자 생성
        videoXmlManager = new VideoXmlManager(projectTitle, videoPath, videoDuration);
        // Created after the lookup because it takes the project's duration.
        videoXmlManager.createFolder();

        //추가할 비디오 경로가 있으면 추가해라
        extraVideoPath = intent.getStringExtra("Video_Path");
        // When a clip path was passed in, its size and duration replace the project video's. It is
        // appended to the XML before parseVideos runs below, so it shows up in clipList.
        try {
            if (extraVideoPath != null) {
                Cursor extraVideoSelectCursor = contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Video.Media.DATA + " like ? ",
                        new String[]{extraVideoPath},
                        MediaStore.Video.Media.DATE_MODIFIED + " DESC");
                extraVideoSelectCursor.moveToNext();
                videoWidth = extraVideoSelectCursor.getInt(extraVideoSelectCursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                videoHeight = extraVideoSelectCursor.getInt(extraVideoSelectCursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                videoDuration = extraVideoSelectCursor.getInt(extraVideoSelectCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                extraVideoSelectCursor.close();
                //비디오 추가
                videoXmlManager.appendVideo(extraVideoPath,
                        String.valueOf(videoDuration),
                        "0",
                        String.valueOf(videoDuration),
                        "1",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0");

            }
        } catch (Exception e) {
            Log.e("EditActivity", e.getMessage());
        }

        //XML에 작성된 position 가져오기
        clipList = videoXmlManager.parseVideos();

        // A trailing entry labelled "Add" follows the real clips. It is part of the list given to
        // addToTimeline, and it is what clipList.get(0) reads when the XML holds no clips.
        ClipInfo add = new ClipInfo("Add", "0", "0", "0", "1", "0", "0", "0", "0", "0",  "0", "0", "0");
        clipList.add(add);

        //XML에 작성된 text position 가져오기
        itemList = videoXmlManager.parseTexts();


        //상단 액션바 띄우기
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ui_editing_back_selector);

        // SUPPORT V7 에디팅 시작
        videoFragment = new VideoEditFragment();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); // 탭 내비게이션 모드
        actionBar.setDisplayShowTitleEnabled(false);

        ActionBar.Tab videoEdit = actionBar.newTab().setIcon(R.drawable.video_edit_button_selector);
        ActionBar.Tab audioEdit = actionBar.newTab().setIcon(R.drawable.audio_edit_button_selector);

        // Each tab owns one fragment; the video tab's fragment is kept in videoFragment so that
        // progress reports can move its clip highlight.
        videoEdit.setTabListener(new EditActivity.ActionBarTabListener(videoFragment));
        audioEdit.setTabListener(new EditActivity.ActionBarTabListener(new AudioFragment()));

        actionBar.addTab(videoEdit);
        actionBar.addTab(audioEdit);

        //XML 상태에 따라 비디오 편집 상태 유지
        composition = new TimelineEditor();

        ClipInfo.addToTimeline(composition, clipList);

        effectList= new ArrayList<>();

        //XML 상태에 따라 텍스트 편집 상태 유지
        for(int i = 0; i < itemList.size(); i++) {

            //타이밍 : 밀리세컨드 값을 마이크로세컨드로 변환
            long beginUs = 1000L * Long.parseLong(itemList.get(i).getStartTime());
            // Start and end are stored in milliseconds: 1500 becomes 1,500,000 µs. Every numeric
            // field here goes through parseLong or parseFloat, so a non-numeric value throws out
            // of onCreate.
            long endUs = 1000L * Long.parseLong(itemList.get(i).getEndTime());
            String text = itemList.get(i).getContent();

            float colorRed = Float.parseFloat(itemList.get(i).getColorR());
            float colorGreen = Float.parseFloat(itemList.get(i).getColorG());
            float colorBlue = Float.parseFloat(itemList.get(i).getColorB());
            float colorAlpha = Float.parseFloat(itemList.get(i).getColorA());
            float originX = Float.parseFloat(itemList.get(i).getShift());
            float scale = Float.parseFloat(itemList.get(i).getScale());
            float x = Float.parseFloat(itemList.get(i).getPositionX());
            float y = Float.parseFloat(itemList.get(i).getPositionY());
            float rotation = Float.parseFloat(itemList.get(i).getRotateY());

            TextOverlay textOverlay = new TextOverlay(beginUs, endUs, text);
            textOverlay.setColor(colorRed, colorGreen, colorBlue, colorAlpha);
            textOverlay.setOriginX(originX);
            textOverlay.setScale(scale);
            textOverlay.setX(x);
            textOverlay.setY(y);
            textOverlay.setRotation(rotation);

            // The same object goes into the editor and into effectList, which lets the removal
            // below find it by reference.
            composition.getEffects().addItem(textOverlay);
            effectList.add(textOverlay);
        }


        //첫 텍스트가 Powered by Weeview 이면 지운다
        if(itemList.size() > 0 ) {
            // A first caption equal to this fixed string is removed from all four places it was
            // stored: the XML, the editor's effects, effectList and itemList. The index 0 matches
            // across them because the loop above added them in the same order. A failed XML delete
            // is only logged, and the in-memory removal still happens.
            if (itemList.get(0).getContent().equals("Powered by Weeview")) {
                try {
                    videoXmlManager.deleteText(0);
                } catch (Exception e) {
                    Log.e("EditActivity", e.getMessage());
                }
                composition.getEffects().removeItem(effectList.get(0));
                effectList.remove(0);
                itemList.remove(0);
            }
        }

        // Playback starts from this Composition; onResume builds and sets a fresh one from the
        // editor.
        Composition project = composition.buildProject();

        setupPlayback(project);

        previewRenderer = new PreviewRenderer();
        audioOutput = new AudioOutput();

        // audioOutput is created after setupPlayback, so it is configured here directly from the
        // project's audio format.
        MediaFormat2 mediaFormat = project.media.getTransform(TrackType.AUDIO);
        int sampleRate = mediaFormat.getSampleRate();
        int numChannels = mediaFormat.getChannelCount();

        audioOutput.configure(sampleRate, numChannels);

        glSurfaceView = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);
        glSurfaceView.setEGLContextClientVersion(2);
        // The client version and context factory must be set before setRenderer, and the render
        // mode after it. Keeping the EGL context across pause avoids rebuilding GL state in
        // onResume.
        glSurfaceView.setPreserveEGLContextOnPause(true);
        glSurfaceView.setEGLContextFactory(new EglContextFactory());
        glSurfaceView.setRenderer(previewRenderer);
        glSurfaceView.setRenderMode(GLSurfaceViewEGL14.RENDERMODE_WHEN_DIRTY); // 요청 시에만 렌더링

        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);

        //초기 재생버튼 상태 세팅
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // A click flips the player's paused flag and always shows the pause image. A click on the
        // pause image sets the flag to false and brings the play button back.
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

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    player.setPaused(false);
                }

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        seekBar = (SeekBar) findViewById(R.id.ui2_seekBar);
        // Progress is kept in percent so the seek bar maps onto clips of any length.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        currentTimeText =(TextView) findViewById(R.id.time_0);
        totalTimeText = (TextView) findViewById(R.id.time_1);

        // The starting total is the first clip's trimmed length: a trim from 2000 to 9000 ms gives
        // 7000 ms, shown as 00:07.
        int startTime  = Integer.parseInt(clipList.get(0).getTrimStart());
        int endTime  = Integer.parseInt(clipList.get(0).getTrimEnd());
        long duration = endTime-startTime;

        currentTimeText.setText("00:00");
        totalTimeText.setText(formatTime((int)duration/1000));

        //EditActivity에서 초항목 보여지도록 수정
        setListener(new ClipEndListener() {
            @Override
            public void onClipEnd(final int duration) {
                // Resets the clock to zero, shows the ended clip's duration (in ms, divided to
                // seconds) as the total, and returns to the play-button state. The view changes
                // are posted to the main thread so this can be called from any thread.
                if (player.isPaused()) {
                    player.setPaused(false);
                }
                EditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTimeText.setText("00:00");
                        totalTimeText.setText(formatTime((int)duration/1000));
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        seekBar.setProgress(0);
                    }
                });
            }
        });


        // Starts false so that the first progress reports update the UI.
        seeking = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    /**
     * Releases in order: the renderer stops taking frames, then the audio output, the player and
     * the editor. The static player and composition become null, so other users can see they are
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        seekBar = null;

        playButton = null;
        pauseButton = null;
        currentTimeText =  null;
        totalTimeText = null;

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

        if (composition != null) {
            composition.release();
            composition = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and never finishes the activity; it only resets the playback controls.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (player.isPaused()) {
                player.setPaused(false);
            }
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_new) {
            // The gallery is opened with the project's title and position and the current video
            // size.
            final Intent galleryIntent = new Intent(getApplication(), GalleryActivity.class);
            galleryIntent.putExtra("UI", "UI_2");
            galleryIntent.putExtra("Project_Title", projectTitle);
            galleryIntent.putExtra("Project_Position", projectPosition);
            //비디오 정보도 보내야 한다.
            galleryIntent.putExtra("Video_Width", videoWidth);
            galleryIntent.putExtra("Video_Height", videoHeight);


            startActivity(galleryIntent);
        } else if (id == android.R.id.home) {
            if (player.isPaused()) {
                player.setPaused(false);
            }
            Intent intent = new Intent();
            intent.setClass(getApplication(), MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity instead of stacking
            // a new copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.action_fullscreen) {
            final Intent fullscreenUI3Intent = new Intent(getApplication(), FullscreenTotalPreviewActivity.class);
            fullscreenUI3Intent.putExtra("ui_position", 1);
            startActivity(fullscreenUI3Intent);
        }

        // Every branch falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }

        if (player != null) {
            // Whenever the screen leaves the foreground, playback is suspended and the controls
            // return to the play state.
            player.suspendPlayback();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }

        if (player != null) {
            // A fresh Composition is built from the editor on each resume and set with the flag
            // true, where the first setup passed false.
            player.setSource(composition.buildProject(), true);
        }
    }

    //비디오의 각 세그먼트가 끝에 다다렀음을 알려주는 인터페이스
    public interface ClipEndListener {
        /**
         * Receives the ended clip's duration in milliseconds; the activity's own listener divides
         * it by 1000 for display.
         */
        void onClipEnd(int durationMs);
    }

    //탭 선택에 따라 프래그먼트를 교체하는 리스너
    class ActionBarTabListener implements  ActionBar.TabListener {

        /**
         * The same fragment instance is added on every selection and removed on every unselection.
         */
        private Fragment fragment;

        public ActionBarTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

            // Fixed arguments are set again on each selection, before the fragment is added.
            Bundle args = new Bundle();
            args.putString("argument", "value");
            args.putInt("argument1", 50);
            fragment.setArguments(args);

            // Added over the whole content area rather than into a container of the layout.
            ft.add(android.R.id.content, fragment, null);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

}
