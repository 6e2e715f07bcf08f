/*
 * Previews one clip as stereo 3D and lets the user tune its horizontal and vertical disparity with
 * two seek bars. onCreate takes the clip at index position from Clip3dEditActivity's static list
 * and loads it into a new TimelineEditor as clip 0. It applies the clip's stored trim, colour,
 * disparity and speed, then hands the built composition to a PlaybackController. The controller's
 * frame filters feed a GL PreviewRenderer and an AudioOutput, and its time callback drives the
 * progress bar and time labels. Disparity seek bars push each change straight into the editor. OK
 * writes only the values that changed into the edit buffer through VideoXmlManager, then returns
 * to Clip3dEditActivity.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.playback.AudioOutput;
import com.dalnoren.videoedit.playback.PlaybackController;
import com.dalnoren.videoedit.playback.PreviewRenderer;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.opengl.EglContextFactory;
import com.dalnoren.videoedit.opengl.GLSurfaceViewEGL14;

import java.util.List;

/**
 * Views, the editor, the controller and the renderers are created in onCreate and released in
 * onDestroy. The anonymous listeners reach them through these fields.
 */
public class Clip3dAdjustActivity extends AppCompatActivity {

    Button cancelButton, okButton;
    ImageButton fullscreenButton, toggleButton;

    private GLSurfaceViewEGL14 previewSurface;
    private ImageButton playButton;
    private ImageView pauseButton;
    private SeekBar progressSeekBar;
    private SeekBar horizontalSeekBar;
    private SeekBar verticalSeekBar;
    /**
     * Set while the user drags the progress bar, so the time callback stops moving the thumb under
     * their finger.
     */
    private boolean seeking;
    private PreviewRenderer renderer;
    private AudioOutput audioRenderer;
    String editBuffer;
    int position;

    boolean sideBySide = false;

    Switch gridSwitch;

    /**
     * Static, so these are one editor and one controller shared by every instance. Any instance's
     * onDestroy releases them and sets them to null.
     */
    public static TimelineEditor project;
    public static PlaybackController player;

    List<ClipInfo> clipInfos;
    List<TextInfo> effectItems;

    VideoXmlManager adjuster;

    /**
     * Each ranges from -1 to 1 in steps of 0.01, as produced by the disparity seek bars. The
     * fullscreen preview is sent these live values, not the saved ones.
     */
    public float horizontalAdjust = 0.f;
    public float verticalAdjust = 0.f;
    /**
     * Read from the clip info in onCreate and compared on OK, so an untouched axis is not
     * rewritten. They stay 0 if that parsing fails.
     */
    float originalHorizontal = 0.f;
    float originalVertical = 0.f;

    private ProgressBar horizontalLeftBar;
    private ProgressBar horizontalRightBar;
    private ProgressBar verticalLeftBar;
    private ProgressBar verticalRightBar;

    private TextView timeStartText;
    private TextView timeEndText;

    /**
     * duration holds the composition length in microseconds and is refreshed on every time update.
     * It is 0 until the first update, so a seek made before then goes to position 0.
     */
    int progressValue = 0;
    long duration = 0;

    /**
     * One listener serves cancel, OK, fullscreen and the side-by-side toggle, dispatching on view
     * id.
     */
    private View.OnClickListener buttonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btCancel:
                            // Cancel writes nothing. With CLEAR_TOP plus SINGLE_TOP, an existing
                            // Clip3dEditActivity above which this sits is brought forward and
                            // receives the intent through onNewIntent.
                            Intent backTo3dEdit = new Intent(Clip3dAdjustActivity.this.getApplication(), Clip3dEditActivity.class);
                            backTo3dEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(backTo3dEdit);
                            break;
                        case R.id.btOK:
                            Intent okTo3dEdit = new Intent(Clip3dAdjustActivity.this.getApplication(), Clip3dEditActivity.class);
                            // Without SINGLE_TOP, under the standard launch mode the existing edit
                            // activity is finished and recreated with this intent and its
                            // EditBuffer extra.
                            okTo3dEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            okTo3dEdit.putExtra("EditBuffer", editBuffer);

                            // Updates are addressed by the clip's index position in the buffer.
                            adjuster = new VideoXmlManager(editBuffer, MainActivity.videoPath, 0);

                            // A failure here is only logged, and startActivity below still runs,
                            // so the user returns to the edit screen either way.
                            try {
                                // only store the values that were changed
                                if (horizontalAdjust != originalHorizontal) {
                                    adjuster.updateVideo("adjustHorizontal", position, String.valueOf(horizontalAdjust));
                                }
                                if (verticalAdjust != originalVertical) {
                                    adjuster.updateVideo("adjustVertical", position, String.valueOf(verticalAdjust));
                                }
                            } catch (Exception e) {
                                Log.e("Clip3dAdjustActivity", e.getMessage());
                            }

                            startActivity(okTo3dEdit);
                            break;
                        case R.id.fullscreen:
                            // Opens the fullscreen preview without saving, passing the current
                            // adjustment so it can show the unsaved state.
                            Intent toFullscreen = new Intent(Clip3dAdjustActivity.this.getApplication(), FullscreenPreviewActivity.class);
                            toFullscreen.putExtra("EditBuffer", editBuffer);
                            toFullscreen.putExtra("Position", position);
                            toFullscreen.putExtra("Adjust_Horizontal", horizontalAdjust);
                            toFullscreen.putExtra("Adjust_Vertical", verticalAdjust);
                            startActivity(toFullscreen);
                            break;
                        case R.id.toggle:
                            renderer.toggleSideBySide();

                            // These LayoutParams objects are changed in place. Both branches set
                            // the surface and pause overlay to the same height so the overlay
                            // covers the preview.
                            ViewGroup.LayoutParams surfaceParams = previewSurface.getLayoutParams();
                            ViewGroup.LayoutParams pauseParmas = pauseButton.getLayoutParams();

                            // The flag is true while the anaglyph dimensions are applied, which
                            // matches the state onCreate sets up. It must stay in step with
                            // renderer.toggleSideBySide, since both flip together here.
                            if (!sideBySide) {
                                surfaceParams.height = getApplication().getResources().
                                        getDimensionPixelOffset(R.dimen.anaglyph_ratio);
                                playButton.setTranslationY(getApplication().getResources().
                                        getDimensionPixelOffset(R.dimen.anaglyph_translationY));
                                pauseParmas.height = getApplication().getResources().
                                        getDimensionPixelOffset(R.dimen.anaglyph_ratio);
                                gridSwitch.setVisibility(View.GONE);
                                sideBySide = true;
                                toggleButton.setActivated(true);
                            } else {
                                surfaceParams.height = getApplication().getResources().
                                        getDimensionPixelOffset(R.dimen.sbs_ratio);
                                playButton.setTranslationY(getApplication().getResources().
                                        getDimensionPixelOffset(R.dimen.sbs_translationY));
                                pauseParmas.height = getApplication().getResources().
                                        getDimensionPixelOffset(R.dimen.sbs_ratio);
                                gridSwitch.setVisibility(View.VISIBLE);
                                sideBySide = false;
                                toggleButton.setActivated(false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Builds a fresh composition from the static project for the controller, then attaches its
     * listeners. Audio is configured when a source loads and flushed on seek. Time ticks update
     * the UI, and video and audio frames are routed to the two renderers.
     */
    private void setupPlayer(Composition compositionInfo) {
        player = new PlaybackController();
        player.setSource(project.buildProject(), false);

        player.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition) {
                if (audioRenderer != null) {
                    // Reconfigures audio from each newly loaded source, because onResume sets a
                    // rebuilt composition whose audio format is read again.
                    MediaFormat2 format = composition.media.getTransform(TrackType.AUDIO);
                    audioRenderer.configure(format.getSampleRate(), format.getChannelCount());
                }
            }

            @Override
            public void onPausedChanged(boolean paused) {
                Log.v("Clip3dAdjustActivity", "onPlayStateChanged " + paused);
            }
        };

        player.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long position) {
                if (audioRenderer != null) {
                    Log.v("Clip3dAdjustActivity", "audio flush");
                    // Drops audio queued from before the seek so it is not heard at the new
                    // position.
                    audioRenderer.flush();
                }
            }
        };

        player.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(long position, float normalized) {
                if (!seeking) {

                    // View updates are posted to the UI thread through runOnUiThread, so this
                    // callback may arrive on any thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressSeekBar != null) {
                                // normalized runs from 0 to 1 and the bar's max is 100. For
                                // example 0.374 gives progress 37.
                                progressValue = (int) (normalized * 100);
                                progressSeekBar.setProgress(progressValue);
                            }
                            if (project != null) {

                                long dur = project.getDuration();
                                // Positions are in microseconds. For example 75,500,000 divided by
                                // 1,000,000 is 75 seconds, which shows as "01:15".
                                timeStartText.setText(String.valueOf(formatTime((int) (position / 1000000))));
                                timeEndText.setText(String.valueOf(formatTime((int) (dur / 1000000))));
                                duration = dur;

                                // Marks each disparity bar as selected while its adjustment is
                                // non-zero. The state is only changed when it differs, to avoid
                                // redundant view updates.
                                if (horizontalAdjust != 0 && !horizontalSeekBar.isSelected()) {
                                    horizontalSeekBar.setSelected(true);
                                } else if (horizontalAdjust == 0 && horizontalSeekBar.isSelected()) {
                                    horizontalSeekBar.setSelected(false);
                                }

                                if (verticalAdjust != 0 && !verticalSeekBar.isSelected()) {
                                    verticalSeekBar.setSelected(true);
                                } else if (verticalAdjust == 0 && verticalSeekBar.isSelected()) {
                                    verticalSeekBar.setSelected(false);
                                }
                            }
                        }
                    });
                }
            }
        };

        player.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {
                // Reports false when the surface or renderer is gone, telling the controller the
                // frame was not taken.
                boolean handled = false;
                if (previewSurface != null && renderer != null) {
                    handled = renderer.enqueueFrame(frame);
                    // Needed because the surface uses RENDERMODE_WHEN_DIRTY and draws only when
                    // asked.
                    previewSurface.requestRender();
                }

                return handled;
            }
        };

        player.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                if (audioRenderer != null) {
                    return audioRenderer.writeFrame(frame);
                }
                return false;
            }
        };
    }

    /**
     * Turns seconds into "mm:ss" below one hour, otherwise "hh:mm:ss". For example 45 gives
     * "00:45" and 3725 gives "01:02:05". Zero or negative input gives "00:00", and 100 hours
     * (360,000 s) or more is capped at "99:59:59".
     */
    public static String formatTime(int second) {
        String result = "00:00";
        if (second <= 0)
            result = "00:00";
        else {
            int minute = second / 60;
            if (minute < 60) {
                int second1 = second % 60;
                result = twoDigits(minute) + ":" + twoDigits(second1);
            } else {
                int hour = minute / 60;
                if (hour > 99) {
                    result = "99:59:59";
                } else {
                    minute = minute % 60;
                    // Same as second % 60 here: for 3725, 3725 - 3600 - 120 = 5.
                    second = second - hour * 3600 - minute * 60;
                    result = twoDigits(hour) + ":" + twoDigits(minute) + ":"
                            + twoDigits(second);
                }
            }
        }

        return result;
    }

    public static String twoDigits(int i) {
        // Pads 0 to 9 with a leading zero. Negative numbers are returned unpadded, so -5 gives
        // "-5".
        return (i >= 0) && (i < 10) ? "0" + Integer.toString(i) : "" + i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clip3d_adjust);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        position = intent.getIntExtra("Position", 0);
        editBuffer = intent.getStringExtra("EditBuffer");

        // Both lists must already be filled by Clip3dEditActivity. A position outside clipInfos
        // throws when the clip is read below.
        clipInfos = Clip3dEditActivity.clipItems;
        effectItems = Clip3dEditActivity.effectItems;

        cancelButton = (Button) findViewById(R.id.btCancel);
        okButton = (Button) findViewById(R.id.btOK);
        fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
        gridSwitch = (Switch) findViewById(R.id.switch_grid);

        toggleButton = (ImageButton) findViewById(R.id.toggle);
        horizontalSeekBar = (SeekBar) findViewById(R.id.h_seekBar);
        verticalSeekBar = (SeekBar) findViewById(R.id.v_seekBar);
        horizontalLeftBar = (ProgressBar) findViewById(R.id.progressBarLeft1);
        horizontalRightBar = (ProgressBar) findViewById(R.id.progressBarRight1);
        verticalLeftBar = (ProgressBar) findViewById(R.id.progressBarLeft2);
        verticalRightBar = (ProgressBar) findViewById(R.id.progressBarRight2);

        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);
        fullscreenButton.setOnClickListener(buttonClickListener);
        toggleButton.setOnClickListener(buttonClickListener);

        horizontalSeekBar.setOnSeekBarChangeListener(horizontalChangeListener);
        verticalSeekBar.setOnSeekBarChangeListener(verticalChangeListener);

        // The editor holds only this one clip, so every setter below targets index 0.
        project = new TimelineEditor();

        // If the media cannot be added, none of the stored settings are applied, but a composition
        // is still built below.
        if (project.addMedia(clipInfos.get(position).getPath())) {
            // clip times are stored in milliseconds, the editor works in microseconds
            long start = Long.parseLong(clipInfos.get(position).getTrimStart()) * 1000;
            long end = Long.parseLong(clipInfos.get(position).getTrimEnd()) * 1000;

            project.trimClip(0, start, end);

            // Each getter's value is parsed as a float. A non-numeric value throws
            // NumberFormatException here.
            project.setBrightness(0, Float.parseFloat(clipInfos.get(position).getAdjust0()));
            project.setContrast(0, Float.parseFloat(clipInfos.get(position).getAdjust1()));
            project.setSaturation(0, Float.parseFloat(clipInfos.get(position).getAdjust2()));
            project.setWhiteBalance(0, Float.parseFloat(clipInfos.get(position).getAdjust4()));
            project.setVignette(0, Float.parseFloat(clipInfos.get(position).getAdjust5()));
            project.setSharpness(0, Float.parseFloat(clipInfos.get(position).getAdjust3()));

            // Seeds the editor with the saved disparity so the preview starts from the stored
            // state.
            project.setDisparity(0, Float.parseFloat(clipInfos.get(position).getAdjustHorizontal()),
                    Float.parseFloat(clipInfos.get(position).getAdjustVertical()));

            project.setClipSpeed(0, Float.parseFloat(clipInfos.get(position).getSpeed()));
        }
        Composition compositionInfo = project.buildProject();

        setupPlayer(compositionInfo);

        // Created after setupPlayer. Until then, the filters' null checks reject frames.
        renderer = new PreviewRenderer();
        audioRenderer = new AudioOutput();
        MediaFormat2 format = compositionInfo.media.getTransform(TrackType.AUDIO);
        // Configures audio from the initial composition. onSourceLoaded reconfigures it for later
        // sources.
        audioRenderer.configure(format.getSampleRate(), format.getChannelCount());

        previewSurface = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_surface);
        // Requests a GLES 2 context through the custom factory, and keeps it across pauses so the
        // renderer's GL state survives onPause.
        previewSurface.setEGLContextClientVersion(2);
        previewSurface.setPreserveEGLContextOnPause(true);
        previewSurface.setEGLContextFactory(new EglContextFactory());
        previewSurface.setRenderer(renderer);
        previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Flips the controller's paused state, then always shows the pause view in place of the
        // play button.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    if (player.isPaused())
                        player.setPaused(false);
                    else
                        player.setPaused(true);
                }

                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // Calls setPaused(false) and swaps the views back to the play button.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (player != null)
                    player.setPaused(false);

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        progressSeekBar = (SeekBar) findViewById(R.id.seekBar_3d_adjust);
        // The bar works in percent of the composition, matching the *100 scaling in the time
        // callback.
        progressSeekBar.setMax(100);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        timeStartText = (TextView) findViewById(R.id.time_0);
        timeEndText = (TextView) findViewById(R.id.time_1);

        // Trim values here are milliseconds. For example 2000 to 12000 gives 10000, which dur/1000
        // turns into 10 seconds, shown as "00:10". The first time update then overwrites this with
        // the project duration.
        int start = Integer.parseInt(clipInfos.get(0).getTrimStart());
        int end = Integer.parseInt(clipInfos.get(0).getTrimEnd());
        int dur = end - start;

        timeStartText.setText("00:00");
        timeEndText.setText(formatTime(dur / 1000));

        // On a parse failure the fields keep their previous values, which are 0 on a fresh
        // instance.
        try {
            originalHorizontal = Float.parseFloat(clipInfos.get(position).getAdjustHorizontal());
            originalVertical = Float.parseFloat(clipInfos.get(position).getAdjustVertical());
            horizontalAdjust = originalHorizontal;
            verticalAdjust = originalVertical;
        } catch (Exception e) {
            Log.d("Clip3dAdjustActivity", e.getMessage());
        }

        // Inverse of the listener mapping: -0.25 becomes progress 75. A programmatic change also
        // fires onProgressChanged, which re-sets the adjust field and the editor's disparity.
        horizontalSeekBar.setProgress(
                (int) (originalHorizontal * 100 + 100));
        verticalSeekBar.setProgress(
                (int) (originalVertical * 100 + 100));

        seeking = false;
        // Starts in side-by-side rendering with the anaglyph dimensions, and sideBySide true. This
        // is the state the toggle flips away from on its first press.
        renderer.enableSideBySide();

        ViewGroup.LayoutParams surfaceParams = previewSurface.getLayoutParams();
        ViewGroup.LayoutParams pauseParmas = pauseButton.getLayoutParams();

        surfaceParams.height = getApplication().getResources().
                getDimensionPixelOffset(R.dimen.anaglyph_ratio);
        playButton.setTranslationY(getApplication().getResources().
                getDimensionPixelOffset(R.dimen.anaglyph_translationY));
        pauseParmas.height = getApplication().getResources().
                getDimensionPixelOffset(R.dimen.anaglyph_ratio);
        gridSwitch.setVisibility(View.GONE);
        sideBySide = true;
        toggleButton.setActivated(true);

    }

    @Override
    protected void onDestroy() {
        // Tears down in order: view references, renderer, audio, controller, then the shared
        // editor.
        super.onDestroy();

        this.cancelButton = null;
        this.okButton = null;
        this.toggleButton = null;
        this.gridSwitch = null;
        this.progressSeekBar = null;
        this.horizontalSeekBar = null;
        this.verticalSeekBar = null;
        this.timeStartText = null;
        this.timeEndText = null;

        if (renderer != null) {
            // Stops the renderer from taking frames before the controller that feeds it is
            // released.
            renderer.stopAccepting();
            renderer = null;
        }
        if (audioRenderer != null) {
            audioRenderer.release();
            audioRenderer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (project != null) {
            project.release();
            project = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // GLSurfaceView must be told of lifecycle pauses so its render thread pauses too. Playback
        // is then suspended.
        if (previewSurface != null)
            previewSurface.onPause();

        if (player != null)
            player.suspendPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (previewSurface != null)
            previewSurface.onResume();

        // Rebuilds the composition from the editor so disparity changes made so far are included.
        // onResume also runs right after onCreate, so the source is set a second time at startup.
        if (player != null)
            player.setSource(project.buildProject(), true);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Suppresses thumb updates from the time callback while the user drags.
                    seeking = true;
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }

                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                    int percentage = seekBar.getProgress();
                    seekBar.setProgress(percentage);
                    // percentage is widened to long by duration. For example 40 * 20,000,000 / 100
                    // = 8,000,000 µs, which is 8 s.
                    long position = percentage * duration / 100;
                    player.seekTo(position);
                }
            };

    private SeekBar.OnSeekBarChangeListener horizontalChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // progress 0..200 maps to an adjustment of -1..1
                    float degree = (float) (seekBar.getProgress() - 100) / 100;

                    horizontalAdjust = degree;

                    // One bar gets the value and the other gets its negative. ProgressBar clamps
                    // the negative value to 0, so only the bar on the side of the adjustment
                    // fills. Progress 150 fills the right bar to 50.
                    horizontalLeftBar.setProgress((int) (-1 * degree * 100));
                    horizontalRightBar.setProgress((int) (degree * 100));

                    // Applied live so the next rendered frames show the new offset. It is saved
                    // only when OK is pressed.
                    project.setHorizontalDisparity(0, degree);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    private SeekBar.OnSeekBarChangeListener verticalChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // progress 0..200 maps to an adjustment of -1..1
                    float degree = (float) (seekBar.getProgress() - 100) / 100;

                    // Same -1 to 1 mapping as the horizontal bar, stored for OK and fullscreen.
                    verticalAdjust = degree;

                    verticalLeftBar.setProgress((int) (-1 * degree * 100));
                    verticalRightBar.setProgress((int) (degree * 100));

                    // Applied live to the preview, and saved only on OK.
                    project.setVerticalDisparity(0, degree);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
}
