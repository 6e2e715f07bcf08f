/*
 * Shows a full-screen preview of one clip from ClipEditActivity.clips and lets the user pick a
 * playback speed for it with a seek bar. onCreate reads the clip's trim, adjustment and speed
 * values into a fresh one-clip TimelineEditor, builds a Composition and hands it to a
 * PlaybackController. The controller sends decoded video frames to a PreviewRenderer on a
 * GLSurfaceViewEGL14 and audio frames to an AudioOutput. Each speed change rebuilds the
 * composition and reloads the player. OK writes the new speed into the edit buffer through
 * VideoXmlManager before returning to ClipEditActivity; Cancel returns without writing.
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
import android.widget.SeekBar;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.playback.AudioOutput;
import com.dalnoren.videoedit.playback.PlaybackController;
import com.dalnoren.videoedit.playback.PreviewRenderer;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TimelineEditor;
import com.dalnoren.videoedit.opengl.EglContextFactory;
import com.dalnoren.videoedit.opengl.GLSurfaceViewEGL14;

import java.util.List;

public class ClipSpeedActivity extends AppCompatActivity{

    Button cancelButton;
    Button okButton;

    private SeekBar speedSeekBar;
    /**
     * Speed currently chosen on the seek bar; it is compared with originalSpeed when OK is pressed
     * to decide whether to write anything.
     */
    public  double speed = 1.0;
    /**
     * Speed parsed from the clip when the activity opens; stays 0 if parsing fails, in which case
     * no seek bar position matches and the bar keeps its layout default.
     */
    public double originalSpeed = 0;
    int segmentIndex = -1;
    int initialIndex = 0;
    /**
     * Holds the duration of the clip at the most recent segment index reported by the player, or 0
     * when that index has no clip.
     */
    long segmentDuration = 0L;

    /**
     * Static, so it is shared by every instance of this activity; onDestroy releases it and sets
     * it to null.
     */
    public static TimelineEditor compositionTimeline;
    public static PlaybackController player;
    private PreviewRenderer renderer;
    private GLSurfaceViewEGL14 previewSurface;
    private AudioOutput audioPlayer;
    private boolean paused;
    private ImageButton playButton;
    private ImageView pauseButton;
    VideoXmlManager speedEditor;
    int clipPosition;
    /**
     * Edit buffer string received in the intent; it is passed back to ClipEditActivity and is the
     * target of the speed update on OK.
     */
    String editBuffer;
    List<ClipInfo> clipList;

    public void setSpeed(double newSpeed)
    {
        speed = newSpeed;
    }

    /**
     * Handles both footer buttons by view id; any other id falls through without starting an
     * activity.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.btOK: {
                    intent = new Intent(ClipSpeedActivity.this.getApplication(), ClipEditActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EditBuffer", editBuffer);
                    // A new manager is created on each OK press, so the edit starts from the
                    // current editBuffer string.
                    speedEditor = new VideoXmlManager(editBuffer,MainActivity.videoPath,0);
                    try {
                        // Writes only when the value changed; e.g. opening at 1.0 and pressing OK
                        // without moving the bar leaves the buffer untouched.
                        if (speed!=originalSpeed)
                        {
                            speedEditor.updateVideo("speed",clipPosition,String.valueOf(speed));
                        }
                    } catch (Exception e) {
                        // A failed update is only logged; the activity below is still started, so
                        // the user returns to ClipEditActivity without the new speed.
                        Log.e("ClipSpeedActivity", e.getMessage());
                    }
                    startActivity(intent);
                    break;
                }
                case R.id.btCancel:
                    intent = new Intent(ClipSpeedActivity.this.getApplication(),ClipEditActivity.class);
                    // Unlike OK, no EditBuffer extra is attached, so nothing edited here travels
                    // back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Connects the player's callbacks to the preview surface, the audio output and the UI thread;
     * the callbacks read the renderer, surface and audio fields at call time, so they see the
     * values onCreate sets after this method returns.
     */
    private void setupPlayer(){
        player = new PlaybackController();
        player.setSource(compositionTimeline.buildProject(), false);

        player.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition) {
                // audioPlayer is created after setupPlayer runs in onCreate, so a source loaded
                // before then skips this step; onCreate configures the output directly to cover
                // that.
                if (audioPlayer != null) {
                    MediaFormat2 format = composition.media.getTransform(TrackType.AUDIO);
                    audioPlayer.configure(format.getSampleRate(), format.getChannelCount());
                }
            }

            @Override
            public void onPausedChanged(boolean isPaused) {

                Log.v("ClipSpeedActivity", "onPlayStateChanged " + isPaused);
            }
        };

        player.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long timeUs) {

                // Flushes queued audio on a seek so sound from the old position is not played
                // after the jump.
                if (audioPlayer != null) {
                    Log.v("ClipSpeedActivity", "audio flush");
                    audioPlayer.flush();
                }
            }
        };

        player.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(long updateTimeUs, float progress) {
                Log.v("ClipSpeedActivity", "onTimeChanged "+updateTimeUs+" "+progress);
            }
        };

        player.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {
                // Returns false once onDestroy has nulled the renderer, so late frames are refused
                // rather than enqueued.
                if (previewSurface != null && renderer != null) {
                    boolean res = renderer.enqueueFrame(frame);
                    // The surface uses RENDERMODE_WHEN_DIRTY, so this request is what makes each
                    // enqueued frame get drawn.
                    previewSurface.requestRender();
                    return res;
                }
                return false;
            }
        };

        player.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                // Reports false when no audio output exists, passing the write result through
                // otherwise.
                return audioPlayer != null ? audioPlayer.writeFrame(frame) : false;
            }
        };

        player.segmentListener = new PlaybackController.SegmentProgressListener() {
            @Override
            public void onSegmentProgress(final int segment, long localTimeUs, float progress) {
                Log.v("ClipSpeedActivity", "onSegmentTimeChanged: " + segment + " " + localTimeUs + " " + progress);
                // Progress is posted to the UI thread only while not paused. segmentDuration
                // receives the clip's duration, or 0 when the index has no clip.
                if (!paused) {
                    // The lookup runs on the UI thread so segmentDuration and segmentIndex are
                    // only written from that thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (compositionTimeline != null) {
                                Clip clip = compositionTimeline.getClip(segment);
                                long duration = (clip == null) ? 0 : clip.getDuration();
                                segmentDuration = duration;

                                if (segment != segmentIndex) {
                                    segmentIndex = segment;
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_speed);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // Index of the clip in ClipEditActivity.clips; defaults to 0 when the extra is missing.
        clipPosition = intent.getIntExtra("Position",0);
        editBuffer = intent.getStringExtra("EditBuffer");

        clipList  = ClipEditActivity.clips;
        cancelButton = (Button)this.findViewById(R.id.btCancel);
        okButton = (Button)this.findViewById(R.id.btOK);
        speedSeekBar = (SeekBar)findViewById(R.id.seek_bar_speed);
        cancelButton.setOnClickListener(buttonClickListener);
        okButton.setOnClickListener(buttonClickListener);
        speedSeekBar.setOnSeekBarChangeListener(seekBarListener);
        try {
            // The clip stores its speed as a string; a non-numeric value throws, is logged, and
            // leaves both speeds at their defaults.
            originalSpeed = Double.parseDouble(clipList.get(clipPosition).getSpeed());
            speed = originalSpeed;
        }catch (Exception e)
        {
            Log.d("ClipSpeedActivity",e.getMessage());
        }
        // Reverses the seek bar mapping in onStopTrackingTouch: speeds of 1 or more map to five
        // times the speed, truncated, e.g. 1.5 gives progress 7 (7.5 cast to int); speeds below 1
        // only match the five fixed values listed.
        if(originalSpeed >= 1){
            speedSeekBar.setProgress((int)(5 * originalSpeed));
        } else if(originalSpeed == 0.25) {
            speedSeekBar.setProgress(0);
        } else if(originalSpeed == 0.4) {
            speedSeekBar.setProgress(1);
        } else if(originalSpeed == 0.55) {
            speedSeekBar.setProgress(2);
        } else if(originalSpeed == 0.7) {
            speedSeekBar.setProgress(3);
        }else if(originalSpeed == 0.85) {
            speedSeekBar.setProgress(4);
        }
        //Open a new composition timeline
        compositionTimeline = new TimelineEditor();

        //Add original video segment to the timeline
        if (compositionTimeline.addMedia(clipList.get(clipPosition).getPath())) {
            // Trim values are parsed as whole numbers and multiplied by 1000 for the microsecond
            // arguments, e.g. "1500" becomes 1,500,000.
            final long startTimeUs = Long.parseLong(clipList.get(clipPosition).getTrimStart()) * 1000;
            final long endTimeUs = Long.parseLong(clipList.get(clipPosition).getTrimEnd()) * 1000;

            // Index 0 is used for every edit because the timeline holds only the single clip added
            // above.
            compositionTimeline.trimClip(0, startTimeUs, endTimeUs);
            compositionTimeline.setBrightness(0, Float.parseFloat(clipList.get(clipPosition).getAdjust0()));
            compositionTimeline.setContrast(0, Float.parseFloat(clipList.get(clipPosition).getAdjust1()));
            compositionTimeline.setSaturation(0, Float.parseFloat(clipList.get(clipPosition).getAdjust2()));
            compositionTimeline.setSharpness(0, Float.parseFloat(clipList.get(clipPosition).getAdjust3()));
            compositionTimeline.setWhiteBalance(0, Float.parseFloat(clipList.get(clipPosition).getAdjust4()));
            compositionTimeline.setVignette(0, Float.parseFloat(clipList.get(clipPosition).getAdjust5()));
            compositionTimeline.setDisparity(0, Float.parseFloat(clipList.get(clipPosition).getAdjustHorizontal()), Float.parseFloat(clipList.get(clipPosition).getAdjustVertical()));
            // Applies the clip's stored speed so the first preview plays at the speed the seek bar
            // shows.
            compositionTimeline.setClipSpeed(0, Float.parseFloat(clipList.get(clipPosition).getSpeed()));
        }

        //Create the new composition timeline
        Composition composition = compositionTimeline.buildProject();

        //Setup the video player
        setupPlayer();

        //Setup preview renderer
        renderer = new PreviewRenderer();
        audioPlayer = new AudioOutput();
        // Reads the audio track format from the composition built above to set the output's sample
        // rate and channel count.
        MediaFormat2 format = composition.media.getTransform(TrackType.AUDIO);
        audioPlayer.configure(format.getSampleRate(), format.getChannelCount());

        //Render the video
        previewSurface = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);
        // GLSurfaceView requires the client version and context factory to be set before
        // setRenderer, so this order must be kept.
        previewSurface.setEGLContextClientVersion(2);
        previewSurface.setPreserveEGLContextOnPause(true);
        previewSurface.setEGLContextFactory(new EglContextFactory());
        previewSurface.setRenderer(renderer);
        previewSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if(player.isPaused())
                        player.setPaused(false);
                    else player.setPaused(true);
                }
                // Hides the play button and shows the pause view after every press, whatever state
                // the player was in.
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }});

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Calls setPaused(false) and swaps the views back so the play button is shown
                    // again.
                    player.setPaused(false);
                }
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }});

        // Nothing else in this class writes paused, so segment progress keeps being posted to the
        // UI thread.
        paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelButton = null;
        okButton = null;
        speedSeekBar = null;
        playButton = null;
        pauseButton = null;

        // Each resource is released and its field nulled so the player callbacks' null checks stop
        // them from using released objects.
        if (renderer != null) {
            renderer.stopAccepting();
            renderer = null;
        }

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }

        // Clears the static timeline so a later instance starts from its own new editor in
        // onCreate.
        if (compositionTimeline != null) {
            compositionTimeline.release();
            compositionTimeline = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (previewSurface != null) {
            previewSurface.onPause();
        }

        if (player != null) {
            // Suspends the player and resets the buttons so the play button is shown when the
            // activity comes back.
            player.suspendPlayback();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (previewSurface != null) {
            previewSurface.onResume();
        }

        if (player != null) {
            // Rebuilds the composition from the timeline on each resume, so the preview uses the
            // latest clip speed.
            player.setSource(compositionTimeline.buildProject(), true);
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d("ClipSpeedActivity" , "currentProgress speed = " +seekBar.getProgress());
            // Moving the bar only calls setPaused(false) and resets the buttons; the speed itself
            // changes when the touch ends.
            if (player != null) {
                player.setPaused(false);
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int currentprogress = seekBar.getProgress();
            Log.d("ClipSpeedActivity" , "currentProgress speed = " +currentprogress);
            // Progress 5 and above maps linearly, e.g. progress 10 gives 10/5 = 2.0 and progress 5
            // gives 1.0; 0 to 4 map to the fixed slow speeds 0.25 to 0.85 in steps of 0.15.
            if (currentprogress>=5)
            {
                setSpeed((double)(currentprogress)/5);
            }
            else{
                if(currentprogress == 0) {
                    setSpeed(0.25);
                }
                else if(currentprogress == 1) {
                    setSpeed(0.4);
                }
                else if(currentprogress == 2) {
                    setSpeed(0.55);
                }
                else if(currentprogress == 3) {
                    setSpeed(0.7);
                }
                else if(currentprogress == 4) {
                    setSpeed(0.85);
                }
            }
            // Pushes the new speed into the one-clip timeline, then rebuilds the composition and
            // reloads the player so the preview plays at that speed.
            compositionTimeline.setClipSpeed(0,(float)speed);
            player.setSource(compositionTimeline.buildProject(), true);
        }
    };
}
