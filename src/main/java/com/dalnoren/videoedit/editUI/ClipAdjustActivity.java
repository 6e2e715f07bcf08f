/*
 * Edits six adjustment values of one clip, stored under adjust0 to adjust5, with vertical sliders
 * while a live preview plays. onCreate reads the clip at the intent's "Position" from
 * ClipEditActivity's shared list and sets each slider from the stored value. It then builds a
 * one-clip TimelineEditor and hands its Composition to setupPlayer, which sends decoded video
 * frames to a PreviewRenderer on the GL surface and audio frames to an AudioOutput. Each slider
 * listener writes its float field and pushes it to clip 0 of the timeline, so the preview follows
 * the slider. OK writes only the values that differ from those loaded at start and returns to
 * ClipEditActivity; Cancel returns without writing.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.playback.AudioOutput;
import com.dalnoren.videoedit.playback.PlaybackController;
import com.dalnoren.videoedit.playback.PlaybackController.AudioFrameFilter;
import com.dalnoren.videoedit.playback.PlaybackController.PlaybackListener;
import com.dalnoren.videoedit.playback.PlaybackController.SeekListener;
import com.dalnoren.videoedit.playback.PlaybackController.SegmentProgressListener;
import com.dalnoren.videoedit.playback.PlaybackController.TimeUpdateListener;
import com.dalnoren.videoedit.playback.PlaybackController.VideoFrameFilter;
import com.dalnoren.videoedit.playback.PreviewRenderer;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.opengl.GLSurfaceViewEGL14;

import java.util.List;

public class ClipAdjustActivity extends AppCompatActivity {

    Button cancelButton, okButton;
    /**
     * Each slider maps progress to a value as -(progress - 100) / 100, so progress 100 is 0 and
     * lower progress gives a larger value; progress 50 gives 0.5 and progress 150 gives -0.5.
     */
    VerticalSeekBar brightnessSeekBar, contrastSeekBar, saturationSeekBar, sharpenSeekBar, temperatureSeekBar, vignetteSeekBar;
    ImageButton brightnessButton, contrastButton, saturationButton, sharpenButton, temperatureButton, vignetteButton;
    TextView brightnessLabel, contrastLabel, saturationLabel, sharpenLabel, temperatureLabel, vignetteLabel;
    TextView brightnessValue, contrastValue, saturationValue, sharpenValue, temperatureValue, vignetteValue;
    /**
     * Paired bars split the value around zero: the up bar receives the value times 100 and the
     * down bar its negation, so only one bar shows a positive amount at a time.
     */
    ProgressBar brightnessUpBar,contrastUpBar,saturationUpBar,sharpenUpBar,temperatureUpBar,vignetteUpBar,
            brightnessDownBar,contrastDownBar,saturationDownBar,sharpenDownBar,temperatureDownBar,vignetteDownBar;

    /**
     * Current values, written by the slider listeners and reset buttons and read by the OK handler
     * and by the time update runnable that marks non-zero sliders.
     */
    public float brightness=0f, contrast=0f, saturation=0f, sharpen=0f, temperature=0f, vignette=0f;
    /**
     * Values parsed from the clip at start; OK compares against these, so a value left at its
     * start value is not written back.
     */
    float initialBrightness=0f, initialContrast=0f, initialSaturation=0f, initialSharpen=0f, initialTemperature=0f, initialVignette=0f;

    /**
     * Index into clips of the clip being adjusted; the same index is passed to updateVideo on OK.
     */
    int position;
    /**
     * Edit buffer received from ClipEditActivity; OK builds a VideoXmlManager on it and sends it
     * back as the "EditBuffer" extra.
     */
    String editBuffer;
    VideoXmlManager exporter;
    List<ClipInfo> clips;

    private GLSurfaceViewEGL14 playerView;
    private ImageButton playButton;
    private ImageView pauseButton;

    private PreviewRenderer renderer;
    /**
     * Static; setupPlayer replaces it with a new instance and onDestroy releases it and sets it to
     * null.
     */
    public static PlaybackController player;
    private AudioOutput audioOutput;
    private SeekBar positionSeekBar;
    /**
     * While true, segment progress callbacks leave positionSeekBar untouched.
     */
    private boolean userSeeking;

    /**
     * One-clip timeline built in onCreate, so the adjusted clip is always index 0 and every setter
     * here passes 0. Static and released and nulled in onDestroy; the slider listeners null-check
     * it because they can fire before onCreate creates it.
     */
    public static TimelineEditor timeline;

    /**
     * lastSegment starts at -1 so the first reported segment always counts as new; these three
     * fields are only written on the UI thread from segment progress callbacks.
     */
    int lastSegment =-1;
    int seekProgress =0;
    long segmentDuration =0;

    /**
     * Handles Cancel, OK and the six icon buttons, which reset their slider to zero; slider drags
     * go through the per-value listeners below.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btCancel:
                    // Cancel writes nothing; SINGLE_TOP with CLEAR_TOP brings back an existing
                    // ClipEditActivity in the task instead of stacking a new one, and finish()
                    // closes this screen.
                    Intent backToClipEdit = new Intent(getApplication(), ClipEditActivity.class);
                    backToClipEdit.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);;
                    startActivity(backToClipEdit);
                    ClipAdjustActivity.this.finish();
                    break;

                case R.id.btOK:
                    // With CLEAR_TOP, starting the target finishes the activities above it in the
                    // task, which includes this screen when it was opened from the edit screen.
                    Intent okToClipEdit = new Intent(getApplication(), ClipEditActivity.class);
                    okToClipEdit.putExtra("EditBuffer", editBuffer);
                    okToClipEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Each changed value is written under the key matching the getter onCreate
                    // read it from, e.g. brightness under adjust0 for getAdjust0. A slider moved
                    // away and then back to its start value counts as unchanged.
                    exporter = new VideoXmlManager(editBuffer, MainActivity.videoPath,0);
                    try {
                        if (brightness != initialBrightness) exporter.updateVideo("adjust0", position, String.valueOf(brightness));
                        if (contrast != initialContrast) exporter.updateVideo("adjust1", position, String.valueOf(contrast));
                        if (saturation != initialSaturation) exporter.updateVideo("adjust2", position, String.valueOf(saturation));
                        if (sharpen != initialSharpen) exporter.updateVideo("adjust3", position, String.valueOf(sharpen));
                        if (temperature != initialTemperature) exporter.updateVideo("adjust4", position, String.valueOf(temperature));
                        if (vignette != initialVignette) exporter.updateVideo("adjust5", position, String.valueOf(vignette));

                    } catch (Exception e){
                        // A failure is only logged and the return to the edit screen still
                        // happens, so values written before the failure stay written while later
                        // ones are skipped.
                        Log.e("ClipAdjustActivity",e.getMessage());
                    }
                    startActivity(okToClipEdit);
                    break;

                case R.id.brightness_button:
                    // Progress 100 is the midpoint that maps to 0; the field and timeline are also
                    // set to 0 directly, so they hold 0 whether or not setProgressAndThumb
                    // triggers the listener.
                    brightnessSeekBar.setProgressAndThumb(100);
                    brightness = 0f;
                    timeline.setBrightness(0,brightness);
                    break;
                case R.id.contrast_button:
                    contrastSeekBar.setProgressAndThumb(100);
                    contrast = 0f;
                    timeline.setContrast(0,contrast);
                    break;
                case R.id.saturation_button:
                    saturationSeekBar.setProgressAndThumb(100);
                    saturation = 0f;
                    timeline.setSaturation(0,saturation);
                    break;
                case R.id.sharpen_button:
                    sharpenSeekBar.setProgressAndThumb(100);
                    sharpen = 0f;
                    timeline.setSharpness(0,sharpen);
                    break;
                case R.id.temperature_button:
                    temperatureSeekBar.setProgressAndThumb(100);
                    temperature = 0f;
                    timeline.setWhiteBalance(0,temperature);
                    break;
                case R.id.vignette_button:
                    vignetteSeekBar.setProgressAndThumb(100);
                    vignette = 0f;
                    timeline.setVignette(0,vignette);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * All six sliders follow this pattern: while a drag is in progress, the icon button is swapped
     * for the label and the numeric value, and every progress change updates the field, both bars,
     * the value text and the preview.
     */
    private SeekBar.OnSeekBarChangeListener brightnessSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            brightnessButton.setVisibility(View.INVISIBLE);
            brightnessLabel.setVisibility(View.VISIBLE);
            brightnessValue.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            brightnessButton.setVisibility(View.VISIBLE);
            brightnessLabel.setVisibility(View.INVISIBLE);
            brightnessValue.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The integer offset is divided by a float, so progress 150 gives pct 0.5 and
            // brightness -0.5. The down bar then gets 50 and the up bar gets -50, which a
            // ProgressBar clamps to its minimum.
            float pct = (seekBar.getProgress()-100)/100.0F;
            brightness = -pct;
            brightnessUpBar.setProgress((int)(-pct*100.0F));
            brightnessDownBar.setProgress((int)(pct*100.0F));
            brightnessValue.setText(String.valueOf(brightness));
            // timeline can still be null while onCreate sets the initial progress, because the
            // timeline is created after that.
            if (timeline != null)
                timeline.setBrightness(0,brightness);
        }
    };

    private SeekBar.OnSeekBarChangeListener contrastSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            contrastButton.setVisibility(View.INVISIBLE);
            contrastLabel.setVisibility(View.VISIBLE);
            contrastValue.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            contrastButton.setVisibility(View.VISIBLE);
            contrastLabel.setVisibility(View.INVISIBLE);
            contrastValue.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Same mapping as brightness: progress 50 gives contrast 0.5, the up bar 50 and the
            // down bar -50.
            float pct = (seekBar.getProgress()-100)/100.0F;
            contrast = -pct;
            contrastUpBar.setProgress((int)(-pct*100.0F));
            contrastDownBar.setProgress((int)(pct*100.0F));
            contrastValue.setText(String.valueOf(contrast));
            if (timeline != null)
                timeline.setContrast(0,contrast);
        }
    };

    private SeekBar.OnSeekBarChangeListener saturationSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            saturationButton.setVisibility(View.INVISIBLE);
            saturationLabel.setVisibility(View.VISIBLE);
            saturationValue.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            saturationButton.setVisibility(View.VISIBLE);
            saturationLabel.setVisibility(View.INVISIBLE);
            saturationValue.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float pct = (seekBar.getProgress()-100)/100.0F;
            saturation = -pct;
            // Both saturation bars are set 5 below what the other sliders use, so saturation 0.5
            // gives an up bar of 45, and at 0 both bars receive -5.
            saturationUpBar.setProgress((int)(-pct*100.0F)-5);
            saturationDownBar.setProgress((int)(pct*100.0F)-5);
            saturationValue.setText(String.valueOf(saturation));
            if (timeline != null)
                timeline.setSaturation(0,saturation);
        }
    };

    private SeekBar.OnSeekBarChangeListener sharpenSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            sharpenButton.setVisibility(View.INVISIBLE);
            sharpenLabel.setVisibility(View.VISIBLE);
            sharpenValue.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sharpenButton.setVisibility(View.VISIBLE);
            sharpenLabel.setVisibility(View.INVISIBLE);
            sharpenValue.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float pct = (seekBar.getProgress()-100)/100.0F;
            sharpen = -pct;
            sharpenUpBar.setProgress((int)(-pct*100.0F));
            sharpenDownBar.setProgress((int)(pct*100.0F));
            sharpenValue.setText(String.valueOf(sharpen));
            // Sharpen is applied through the timeline's setSharpness.
            if (timeline != null)
                timeline.setSharpness(0,sharpen);
        }
    };

    private SeekBar.OnSeekBarChangeListener temperatureSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            temperatureButton.setVisibility(View.INVISIBLE);
            temperatureLabel.setVisibility(View.VISIBLE);
            temperatureValue.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            temperatureButton.setVisibility(View.VISIBLE);
            temperatureLabel.setVisibility(View.INVISIBLE);
            temperatureValue.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float pct = (seekBar.getProgress()-100)/100.0F;
            temperature = -pct;
            temperatureUpBar.setProgress((int)(-pct*100.0F));
            temperatureDownBar.setProgress((int)(pct*100.0F));
            temperatureValue.setText(String.valueOf(temperature));
            // The temperature slider drives the timeline's white balance setter.
            if (timeline != null)
                timeline.setWhiteBalance(0,temperature);
        }
    };

    private SeekBar.OnSeekBarChangeListener vignetteSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            vignetteButton.setVisibility(View.INVISIBLE);
            vignetteLabel.setVisibility(View.VISIBLE);
            vignetteValue.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            vignetteButton.setVisibility(View.VISIBLE);
            vignetteLabel.setVisibility(View.INVISIBLE);
            vignetteValue.setVisibility(View.INVISIBLE);
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float pct = (seekBar.getProgress()-100)/100.0F;
            vignette = -pct;
            vignetteUpBar.setProgress((int)(-pct*100.0F));
            vignetteDownBar.setProgress((int)(pct*100.0F));
            vignetteValue.setText(String.valueOf(vignette));
            // Vignette goes to clip 0 like the others; OK stores it under adjust5.
            if (timeline != null)
                timeline.setVignette(0,vignette);
        }
    };

    /**
     * Creates a new player for the composition and installs its callbacks. Frames reach the screen
     * and speaker only through the two frame filters, so nothing is shown or heard until renderer,
     * playerView and audioOutput are set.
     */
    private void setupPlayer(Composition composition) {
        player = new PlaybackController();
        player.setSource(composition, false);

        player.stateListener = new PlaybackListener(){
            @Override
            public void onSourceLoaded(Composition composition) {
                // audioOutput is created after setupPlayer returns in onCreate, so a load reported
                // before then is skipped here, and onCreate configures the output itself.
                if (audioOutput != null) {
                    MediaFormat2 audioTrack = composition.media.getTransform(TrackType.AUDIO);
                    audioOutput.configure(audioTrack.getSampleRate(), audioTrack.getChannelCount());
                }
            }

            @Override
            public void onPausedChanged(boolean paused) {
                Log.v("ClipAdjustActivity", "onPlayStateChanged " + paused);
            }
        };

        player.positionListener = new SeekListener(){
            @Override
            public void onSeekPosition(long position) {
                // Flushing drops samples buffered from the old position, so they do not play after
                // the jump.
                if (audioOutput != null) {
                    Log.v("ClipAdjustActivity", "audio flush");
                    audioOutput.flush();
                }
            }
        };

        player.timeListener = new TimeUpdateListener(){
            @Override
            public void onTimeUpdate(long offset, float progress) {
                // View state is changed only inside runOnUiThread, so this callback can run on any
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An update may still arrive after onDestroy has nulled the sliders.
                        if (brightnessSeekBar == null)
                            return;
                        // Mark the sliders whose value differs from zero
                        if (brightness!=0f && !brightnessSeekBar.isSelected())
                            brightnessSeekBar.setSelected(true);
                        else if (brightness==0f && brightnessSeekBar.isSelected())
                            brightnessSeekBar.setSelected(false);

                        // onDestroy nulls all six sliders on the UI thread, where this runnable
                        // also runs, so the single brightnessSeekBar check covers the others. Each
                        // slider's selected state changes only when it disagrees with whether its
                        // value is non-zero.
                        if (contrast!=0f && !contrastSeekBar.isSelected())
                            contrastSeekBar.setSelected(true);
                        else if (contrast==0f && contrastSeekBar.isSelected())
                            contrastSeekBar.setSelected(false);

                        if (saturation!=0f && !saturationSeekBar.isSelected())
                            saturationSeekBar.setSelected(true);
                        else if (saturation==0f && saturationSeekBar.isSelected())
                            saturationSeekBar.setSelected(false);

                        if (sharpen!=0f && !sharpenSeekBar.isSelected())
                            sharpenSeekBar.setSelected(true);
                        else if (sharpen==0f && sharpenSeekBar.isSelected())
                            sharpenSeekBar.setSelected(false);

                        if (temperature!=0f && !temperatureSeekBar.isSelected())
                            temperatureSeekBar.setSelected(true);
                        else if (temperature==0f && temperatureSeekBar.isSelected())
                            temperatureSeekBar.setSelected(false);

                        if (vignette!=0f && !vignetteSeekBar.isSelected())
                            vignetteSeekBar.setSelected(true);
                        else if (vignette==0f && vignetteSeekBar.isSelected())
                            vignetteSeekBar.setSelected(false);
                    }
                });
            }
        };

        player.videoFilter = new VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {
                // requestRender is needed because the surface uses RENDERMODE_WHEN_DIRTY and would
                // otherwise not draw the queued frame. The enqueue result goes back to the player,
                // and false is returned while the renderer or view is missing.
                if (playerView != null && renderer != null) {
                    boolean ret = renderer.enqueueFrame(frame);
                    playerView.requestRender();
                    return ret;
                }
                return false;
            }
        };

        player.audioFilter = new AudioFrameFilter(){
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                // Send samples to the audio output.
                if (audioOutput != null) {
                    // The write result goes back to the player; with no output the frame is
                    // refused with false.
                    return audioOutput.writeFrame(frame);
                }
                return false;
            }
        };

        player.segmentListener = new SegmentProgressListener(){
            @Override
            public void onSegmentProgress(final int segment, final long offset, final float progress) {
                Log.v("ClipAdjustActivity", "onSegmentTimeChanged: " + segment + " " + offset + " " + progress);
                // While userSeeking is true the whole update is skipped, including the segment and
                // duration tracking below.
                if (!userSeeking) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Update the seek slider
                            if (positionSeekBar != null) {
                                Log.v("ClipAdjustActivity","setSeekBar " + progress + " " + (int)(100 * progress));
                                // progress is scaled to a whole percentage and truncated, e.g.
                                // 0.375 becomes 37.
                                seekProgress = (int) (100 * progress);
                                positionSeekBar.setProgress(seekProgress);
                            }
                            // Track the current segment and its duration
                            if (timeline != null) {
                                // segment indexes the timeline's clips; a clip that getClip does
                                // not return gives a duration of 0.
                                Clip clip = timeline.getClip(segment);
                                long duration = (clip == null) ? 0 : clip.getDuration();
                                segmentDuration = duration;
                                if (segment != lastSegment) {
                                    lastSegment = segment;
                                }
                            }
                        }
                    });
                }
            }
        };

    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clip_adjust);
        // FLAG_FULLSCREEN hides the status bar for this window.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // Position defaults to 0 when the extra is absent.
        position = intent.getIntExtra("Position", 0);
        editBuffer = intent.getStringExtra("EditBuffer");

        // Uses ClipEditActivity's static list directly, so it must already be filled when this
        // screen starts, and position must be a valid index into it.
        clips = ClipEditActivity.clips;

        cancelButton =  findViewById(R.id.btCancel);
        okButton = findViewById(R.id.btOK);

        brightnessButton = findViewById(R.id.brightness_button);
        contrastButton = findViewById(R.id.contrast_button);
        saturationButton = findViewById(R.id.saturation_button);
        sharpenButton = findViewById(R.id.sharpen_button);
        temperatureButton = findViewById(R.id.temperature_button);
        vignetteButton = findViewById(R.id.vignette_button);

        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);

        // The icon buttons double as reset-to-zero controls through buttonClickListener.
        brightnessButton.setOnClickListener(buttonClickListener);
        contrastButton.setOnClickListener(buttonClickListener);
        saturationButton.setOnClickListener(buttonClickListener);
        sharpenButton.setOnClickListener(buttonClickListener);
        temperatureButton.setOnClickListener(buttonClickListener);
        vignetteButton.setOnClickListener(buttonClickListener);

        brightnessLabel = findViewById(R.id.adjust_brightness);
        contrastLabel = findViewById(R.id.adjust_contrast);
        saturationLabel = findViewById(R.id.adjust_saturation);
        sharpenLabel = findViewById(R.id.adjust_sharpen);
        temperatureLabel = findViewById(R.id.adjust_temperature);
        vignetteLabel = findViewById(R.id.adjust_vignette);

        brightnessValue = findViewById(R.id.adjust_brightness_value);
        contrastValue = findViewById(R.id.adjust_contrast_value);
        saturationValue = findViewById(R.id.adjust_saturation_value);
        sharpenValue = findViewById(R.id.adjust_sharpen_value);
        temperatureValue = findViewById(R.id.adjust_temperature_value);
        vignetteValue = findViewById(R.id.adjust_vignette_value);

        // Labels and values stay hidden until a drag on their slider begins.
        brightnessLabel.setVisibility(View.INVISIBLE);
        contrastLabel.setVisibility(View.INVISIBLE);
        saturationLabel.setVisibility(View.INVISIBLE);
        sharpenLabel.setVisibility(View.INVISIBLE);
        temperatureLabel.setVisibility(View.INVISIBLE);
        vignetteLabel.setVisibility(View.INVISIBLE);

        brightnessValue.setVisibility(View.INVISIBLE);
        contrastValue.setVisibility(View.INVISIBLE);
        saturationValue.setVisibility(View.INVISIBLE);
        sharpenValue.setVisibility(View.INVISIBLE);
        temperatureValue.setVisibility(View.INVISIBLE);
        vignetteValue.setVisibility(View.INVISIBLE);

        brightnessSeekBar = findViewById(R.id.BrightnessVerticalSeekBar);
        contrastSeekBar = findViewById(R.id.ContrastVerticalSeekBar);
        saturationSeekBar = findViewById(R.id.SaturationVerticalSeekBar);
        sharpenSeekBar = findViewById(R.id.SharpenVerticalSeekBar);
        temperatureSeekBar = findViewById(R.id.TemperatureVerticalSeekBar);
        vignetteSeekBar = findViewById(R.id.VignetteVerticalSeekBar);

        brightnessUpBar = findViewById(R.id.BrightnessVerticalProgressBarUp);
        contrastUpBar = findViewById(R.id.ContrastVerticalProgressBarUp);
        saturationUpBar = findViewById(R.id.SaturationVerticalProgressBarUp);
        sharpenUpBar = findViewById(R.id.SharpenVerticalProgressBarUp);
        temperatureUpBar = findViewById(R.id.TemperatureVerticalProgressBarUp);
        vignetteUpBar = findViewById(R.id.VignetteVerticalProgressBarUp);

        brightnessDownBar = findViewById(R.id.BrightnessVerticalProgressBarDown);
        contrastDownBar = findViewById(R.id.ContrastVerticalProgressBarDown);
        saturationDownBar = findViewById(R.id.SaturationVerticalProgressBarDown);
        sharpenDownBar = findViewById(R.id.SharpenVerticalProgressBarDown);
        temperatureDownBar = findViewById(R.id.TemperatureVerticalProgressBarDown);
        vignetteDownBar = findViewById(R.id.VignetteVerticalProgressBarDown);

        // At default, adjust in the middle position as 0. Reference should be the previously set value, could be positive or negative
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessSeekListener);
        contrastSeekBar.setOnSeekBarChangeListener(contrastSeekListener);
        saturationSeekBar.setOnSeekBarChangeListener(saturationSeekListener);
        sharpenSeekBar.setOnSeekBarChangeListener(sharpenSeekListener);
        temperatureSeekBar.setOnSeekBarChangeListener(temperatureSeekListener);
        vignetteSeekBar.setOnSeekBarChangeListener(vignetteSeekListener);

        try{
            // The current fields are copied only after all six values parse. On a failure every
            // current value stays 0, while the initial values parsed before the failure keep what
            // was read. The exception is only logged.
            initialBrightness = Float.parseFloat(clips.get(position).getAdjust0());
            initialContrast = Float.parseFloat(clips.get(position).getAdjust1());
            initialSaturation = Float.parseFloat(clips.get(position).getAdjust2());
            initialSharpen = Float.parseFloat(clips.get(position).getAdjust3());
            initialTemperature = Float.parseFloat(clips.get(position).getAdjust4());
            initialVignette = Float.parseFloat(clips.get(position).getAdjust5());
            brightness = initialBrightness;
            contrast = initialContrast;
            saturation = initialSaturation;
            sharpen = initialSharpen;
            temperature = initialTemperature;
            vignette = initialVignette;
        } catch (Exception e) {
            Log.d("ClipAdjustActivity", e.getMessage());
        }
        // set initial progress
        brightnessSeekBar.setProgressAndThumb(Math.round(-initialBrightness*100.0F+100.0F));
        // This inverts the listener's mapping: initial 0.25 gives round(-25 + 100) = 75, which the
        // listener turns back into 0.25. The listeners are attached first, so these calls can
        // update the fields and bars if setProgressAndThumb reports the change.
        contrastSeekBar.setProgressAndThumb(Math.round(-initialContrast*100.0F+100.0F));
        saturationSeekBar.setProgressAndThumb(Math.round(-initialSaturation*100.0F+100.0F));
        sharpenSeekBar.setProgressAndThumb(Math.round(-initialSharpen*100.0F+100.0F));
        temperatureSeekBar.setProgressAndThumb(Math.round(-initialTemperature*100.0F+100.0F));
        vignetteSeekBar.setProgressAndThumb(Math.round(-initialVignette*100.0F+100.0F));

        // Create timeline.
        timeline = new TimelineEditor();
        // Clip settings are applied only when addMedia succeeds, but buildProject runs either way.
        boolean timelineSet = timeline.addMedia(clips.get(position).getPath());
        if (timelineSet) {
            // The stored trim strings are multiplied by 1000 before trimClip, e.g. "1500" becomes
            // 1500000; a non-numeric string throws here.
            long startTime = Long.parseLong(clips.get(position).getTrimStart())*1000;
            long endTime = Long.parseLong(clips.get(position).getTrimEnd())*1000;
            timeline.trimClip(0, startTime, endTime);
            // The timeline reparses the stored strings rather than using the fields. Disparity and
            // speed, which have no sliders here, are applied too, so the preview matches the
            // clip's other settings.
            timeline.setBrightness(0, Float.parseFloat(clips.get(position).getAdjust0()));
            timeline.setContrast(0,Float.parseFloat(clips.get(position).getAdjust1()));
            timeline.setSaturation(0,Float.parseFloat(clips.get(position).getAdjust2()));
            timeline.setSharpness(0,Float.parseFloat(clips.get(position).getAdjust3()));
            timeline.setWhiteBalance(0,Float.parseFloat(clips.get(position).getAdjust4()));
            timeline.setVignette(0,Float.parseFloat(clips.get(position).getAdjust5()));
            timeline.setDisparity(0,Float.parseFloat(clips.get(position).getAdjustHorizontal()),Float.parseFloat(clips.get(position).getAdjustVertical()));
            timeline.setClipSpeed(0,Float.parseFloat(clips.get(position).getSpeed()));
        }
        // The same composition feeds the player, and its audio track format configures AudioOutput
        // below.
        Composition composition = timeline.buildProject();
        // Setup play controller and renderers.
        setupPlayer(composition);
        // The renderer exists only after setupPlayer, so video frames that arrive before this are
        // refused by the filter's null check.
        renderer = new PreviewRenderer();
        // Initialize audio output.
        audioOutput = new AudioOutput();
        // This covers an onSourceLoaded that fired while audioOutput was still null.
        MediaFormat2 audioTrack = composition.media.getTransform(TrackType.AUDIO);
        audioOutput.configure(audioTrack.getSampleRate(), audioTrack.getChannelCount());

        playerView = findViewById(R.id.composition_player_test_surface);
        // GLSurfaceView needs the client version and context factory set before setRenderer.
        // RENDERMODE_WHEN_DIRTY makes it draw only when onVideoFrame calls requestRender, and
        // preserving the context keeps GL state across onPause.
        playerView.setEGLContextClientVersion(2);
        playerView.setPreserveEGLContextOnPause(true);
        playerView.setEGLContextFactory(new com.dalnoren.videoedit.opengl.EglContextFactory());
        playerView.setRenderer(renderer);
        playerView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        playButton = findViewById(R.id.play_button);
        pauseButton = findViewById(R.id.pause_button);

        // Play pause button
        pauseButton.setVisibility(View.GONE);
        // The screen opens with only the play button showing.
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Flips the player's paused state, then always switches the visible control to
                    // the pause button.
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
            public void onClick(View v) {
                if (player != null) {
                    // Calls setPaused(false) on the player and switches the visible control back
                    // to the play button.
                    player.setPaused(false);
                }
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The views are nulled so that a queued time update runnable returns early instead of
        // touching them.
        cancelButton = null;
        okButton = null;
        playButton = null;
        pauseButton = null;
        brightnessSeekBar = null;
        contrastSeekBar = null;
        saturationSeekBar = null;
        sharpenSeekBar = null;
        temperatureSeekBar = null;
        vignetteSeekBar = null;
        brightnessButton = null;
        contrastButton = null;
        saturationButton = null;
        sharpenButton = null;
        temperatureButton = null;
        vignetteButton = null;
        brightnessLabel = null;
        contrastLabel = null;
        saturationLabel = null;
        sharpenLabel = null;
        temperatureLabel = null;
        vignetteLabel = null;
        brightnessValue = null;
        contrastValue = null;
        saturationValue = null;
        sharpenValue = null;
        temperatureValue = null;
        vignetteValue = null;

        // The renderer stops accepting frames before the player is released. The static player and
        // timeline are released and nulled, so a later instance starts with both null.
        if (renderer != null) {
            renderer.stopAccepting();
            renderer = null;
        }
        if (audioOutput != null) {
            audioOutput.release();
            audioOutput = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (timeline != null) {
            timeline.release();
            timeline = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView has to be told of the activity's pause and resume; playback is suspended
        // but the player is kept for onResume.
        if (playerView != null) {
            playerView.onPause();
        }
        // Suspend video playback.
        if (player != null) {
            player.suspendPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null) {
            playerView.onResume();
        }
        if (player != null) {
            // The composition is rebuilt from the current timeline, so adjustments made since
            // onCreate are part of the reloaded source. timeline is non-null whenever player is,
            // because onCreate sets both and onDestroy clears both.
            player.setSource(timeline.buildProject(), true);
        }
    }

}
