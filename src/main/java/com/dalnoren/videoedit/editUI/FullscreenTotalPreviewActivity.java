/*
 * Plays the whole edited timeline, with text overlays, in full screen. The "ui_position" extra
 * picks the source: 1 takes clips and string-valued text items from EditActivity's static lists.
 * Any other value takes clips from Clip3dEditActivity and ready-made overlays from Text3DActivity.
 * onCreate adds every clip through ClipInfo.addToTimeline, turns each text item into a TextOverlay
 * on the editor's effects and builds a Composition for setupPlayback. setupPlayback sends video
 * frames to the PreviewRenderer and audio frames to AudioOutput, and posts time updates to the
 * seek bar and labels. onPause suspends playback, onResume re-sources it from a rebuilt project,
 * and onDestroy releases the renderer, audio, controller and editor in that order.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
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

public class FullscreenTotalPreviewActivity extends AppCompatActivity {

    /**
     * Static so the running timeline and its controller can be reached through the class; these
     * are separate from the single-clip preview's fields and are nulled in onDestroy.
     */
    public static TimelineEditor composition;
    public static PlaybackController playback;
    private GLSurfaceViewEGL14 surfaceView;
    private PreviewRenderer renderer;
    private AudioOutput audioPlayer;
    private SeekBar  seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageView pauseButton;
    /**
     * Set for the length of a seek bar drag; time updates leave the bar and labels alone while it
     * holds.
     */
    private boolean userSeeking;
    List<ClipInfo> clips;
    List<TextInfo> overlays;
    String editBuffer;
    /**
     * Source selector from the intent: 1 picks the EditActivity lists, any other value the 3D edit
     * lists.
     */
    int position;
    /**
     * Percent of playback, timeFraction × 100, for a seek bar whose max is 100.
     */
    int progress = 0;
    /**
     * Timeline length cached by time updates; it is 0 before the first one, so an early seek lands
     * at 0.
     */
    long duration = 0;
    /**
     * Overlays built in onCreate; only the list for the chosen branch is created, and the other
     * stays null.
     */
    ArrayList<TextOverlay> textClips;
    ArrayList<TextOverlay> text3dClips;

    /**
     * Called from onCreate before renderer and audioPlayer exist, so every callback tests them for
     * null; the same tests cover the state after onDestroy.
     */
    private void setupPlayback(Composition composition) {
        playback = new PlaybackController();
        playback.setSource(composition, false);

        playback.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition) {
                // A newly loaded source, as set again in onResume, is used to reconfigure audio
                // output to its sample rate and channel count.
                if (audioPlayer != null) {
                    MediaFormat2 audioFormat = composition.media.getTransform(TrackType.AUDIO);
                    audioPlayer.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());
                }
            }
            @Override
            public void onPausedChanged(boolean paused) {
                Log.v("FullscreenTotalPre", "onPlayStateChanged " + paused);
            }
        };

        playback.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long seekUs) {
                // Drops queued audio on a seek so old samples do not play at the new position.
                if (audioPlayer != null) {
                    Log.v("FullscreenTotalPre", "audio flush");
                    audioPlayer.flush();
                }
            }
        };

        playback.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(final long timeUs, final float timeFraction) {
                if (userSeeking == false) {
                    // Widgets are updated only on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (seekBar != null) {
                                progress = (int) (timeFraction * 100);
                                seekBar.setProgress(progress);
                            }
                            if (FullscreenTotalPreviewActivity.composition != null) {
                                // The total label follows the composition's duration, not the
                                // first clip's trim range used at start.
                                duration = FullscreenTotalPreviewActivity.composition.getDuration();
                                // Truncating division: timeUs 3,725,000,000 gives 3725 s,
                                // formatted "01:02:05".
                                currentTimeText.setText(formatTime((int) (timeUs/1000000)));
                                totalTimeText.setText(formatTime((int) (duration/1000000)));
                            }
                        }
                    });
                }
            }
        };

        playback.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame textureFrame) {
                boolean didRender = false;
                if (surfaceView != null && renderer != null) {
                    // enqueueFrame tells the controller whether the frame was taken; requestRender
                    // is needed under RENDERMODE_WHEN_DIRTY or the frame would not be drawn.
                    didRender = renderer.enqueueFrame(textureFrame);
                    surfaceView.requestRender();
                }
                return didRender;
            }
        };

        playback.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                if (audioPlayer != null) {
                    // Frames are refused when no AudioOutput exists.
                    return audioPlayer.writeFrame(frame);
                }
                else {
                    return false;
                }
            }
        };

    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // No implementation
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Resumes a paused playback when dragging starts and shows the play button.
            userSeeking = true;
            if (playback.isPaused()) {
                playback.setPaused(false);
            }
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;
            int progress = seekBar.getProgress();
            seekBar.setProgress(progress);
            // Converts percent back to a position: duration 90,000,000 with progress 50 seeks to
            // 45,000,000.
            long seek = (duration * progress) / 100;
            playback.seekTo(seek);
        }
    };

    /**
     * Seconds to "mm:ss" below one hour or "hh:mm:ss" up to 99 hours, capped at "99:59:59" from
     * 360,000 s; 0 or less gives "00:00". For example, 75 gives "01:15", and 3725 gives h 1,
     * minutes 2, s 5, so "01:02:05".
     */
    public static String formatTime(int sec){
        String time = "00:00";
        if (sec <= 0) {
            time = "00:00";
        }
        else {
            int minutes = sec / 60;
            if (minutes < 60) {
                int sec2 = sec % 60;
                time = twoDigits(minutes) + ":" + twoDigits(sec2);
            } else {
                int h = minutes / 60;
                if (h > 99) {
                    time = "99:59:59";
                } else {
                    minutes = minutes % 60;
                    int s = sec - (h * 3600) - (minutes * 60);
                    time = twoDigits(h) + ":" + twoDigits(minutes) + ":" + twoDigits(s);
                }
            }
        }
        return time;
    }

    /**
     * Zero-pads single digits only: 5 gives "05", 12 gives "12" and -3 gives "-3".
     */
    public static String twoDigits(int n) {
        return (n >= 0 && n < 10) ? ("0" + Integer.toString(n)) : (n + "");
    }

    /**
     * HONEYCOMB is API 11 and KITKAT API 19, so levels 12–18 get View.GONE as the visibility flags
     * and 19 and up get immersive flags with translucent navigation.
     */
    protected void setFullscreenUi() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_total_preview);

        // Full-screen window flag, set once for the activity; the immersive flags are added
        // separately on play.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        position = intent.getIntExtra("ui_position",0);
        editBuffer = intent.getStringExtra("EditBuffer");
        // Setup the collections
        if (position == 1) {
            // Both branches read static lists owned by other activities, which must already be
            // populated when this screen opens.
            clips = EditActivity.clipList;
            overlays = EditActivity.itemList;
        }
        else {
            clips = Clip3dEditActivity.clipItems;
            overlays = Clip3dEditActivity.effectItems;
        }

        ////////// Set up the project and editing preview

        composition = new TimelineEditor();
        // Adds all clips of the chosen list to the editor before any overlays are attached.
        ClipInfo.addToTimeline(composition, clips);
        // Setup Effects
        if (position == 1) {
            // String-valued items: start and end are multiplied by 1000 like clip trims, and the
            // remaining fields are parsed as floats; any unparsable field throws and stops
            // onCreate.
            textClips = new ArrayList<TextOverlay>();
            for (int i=0; i<overlays.size();i++) {
                // Add text item
                long clip_start = Long.parseLong(overlays.get(i).getStartTime()) * 1000;
                long clip_end = Long.parseLong(overlays.get(i).getEndTime()) * 1000;
                String text = overlays.get(i).getContent();
                float r = Float.parseFloat(overlays.get(i).getColorR());
                float g = Float.parseFloat(overlays.get(i).getColorG());
                float b = Float.parseFloat(overlays.get(i).getColorB());
                float a = Float.parseFloat(overlays.get(i).getColorA());
                // Scale and position
                float scale = Float.parseFloat(overlays.get(i).getScale());
                // shift becomes the overlay's origin X below, and RotateY its rotation.
                float shift = Float.parseFloat(overlays.get(i).getShift());
                float x = Float.parseFloat(overlays.get(i).getPositionX());
                float y = Float.parseFloat(overlays.get(i).getPositionY());
                float rotation = Float.parseFloat(overlays.get(i).getRotateY());

                TextOverlay clipA = new TextOverlay(clip_start, clip_end, text);
                clipA.setColor(r,g,b,a);
                clipA.setScale(scale);
                clipA.setX(x);
                clipA.setY(y);
                clipA.setOriginX(shift);
                clipA.setRotation(rotation);
                // Registers the overlay with the editor's effects, and the same object is also
                // kept in textClips.
                composition.getEffects().addItem(clipA);

                textClips.add(clipA);
            }
        }
        else {
            text3dClips = new ArrayList<TextOverlay>();
            // These overlays are already typed, so times and values are used without scaling or
            // parsing.
            int total_text = Text3DActivity.overlays.size();
            for (int i=0; i<total_text; i++) {
                long clip_start = Text3DActivity.overlays.get(i).getStart();
                long clip_end = Text3DActivity.overlays.get(i).getEnd();
                String text = Text3DActivity.overlays.get(i).getText();
                // Get color values
                float[] color = Text3DActivity.overlays.get(i).getStyle().getComponents();
                float r = color[0];
                float g = color[1];
                float b = color[2];
                float a = color[3];
                // Scale and position
                float scale = Text3DActivity.overlays.get(i).getScale();
                float x = Text3DActivity.overlays.get(i).getX();
                float y = Text3DActivity.overlays.get(i).getY();
                float originX = Text3DActivity.overlays.get(i).getOriginX();
                float rotation = Text3DActivity.overlays.get(i).getRotation();

                TextOverlay clipA = new TextOverlay(clip_start, clip_end, text);
                clipA.setColor(r,g,b,a);
                clipA.setScale(scale);
                clipA.setX(x);
                clipA.setY(y);
                clipA.setOriginX(originX);
                clipA.setRotation(rotation);
                composition.getEffects().addItem(clipA);

                text3dClips.add(clipA);
            }
        }

        // Built only after all clips and overlays are in the editor.
        Composition project = composition.buildProject();
        setupPlayback(project);

        // Set up the rest of the UI
        renderer = new PreviewRenderer();
        audioPlayer = new AudioOutput();
        // audioPlayer is created after setupPlayback set the source, so it is configured from the
        // project here.
        MediaFormat2 audioFormat = project.media.getTransform(TrackType.AUDIO);
        audioPlayer.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());

        surfaceView = (GLSurfaceViewEGL14) this.findViewById(R.id.composition_player_surface);
        surfaceView.setEGLContextClientVersion(2);
        // Asks GLSurfaceView to keep the EGL context across onPause; the renderer draws only on
        // requestRender.
        surfaceView.setPreserveEGLContextOnPause(true);
        surfaceView.setEGLContextFactory(new EglContextFactory());
        surfaceView.setRenderer(renderer);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Set play button listener for toggling preview playback
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the pause state, then always hides the controls, shows the pause view and
                // goes immersive.
                if (playback != null) {
                    if (playback.isPaused()) {
                        playback.setPaused(false);
                    } else {
                        playback.setPaused(true);
                    }
                }
                playButton.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                currentTimeText.setVisibility(View.GONE);
                totalTimeText.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                setFullscreenUi();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playback != null) {
                    // Always unpauses, then restores the controls.
                    playback.setPaused(false);
                }
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                currentTimeText.setVisibility(View.VISIBLE);
                totalTimeText.setVisibility(View.VISIBLE);
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seekBar_fullscreen);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(seekListener);
        currentTimeText = (TextView)findViewById(R.id.time_0);
        totalTimeText = (TextView)findViewById(R.id.time_1);
        // The initial total uses only the first clip's trim range, in milliseconds divided down to
        // seconds: 0 to 45000 shows "00:45" until a time update shows the full duration. An empty
        // clip list throws here.
        int start = Integer.parseInt(clips.get(0).getTrimStart());
        int end = Integer.parseInt(clips.get(0).getTrimEnd());
        int total = end - start;
        currentTimeText.setText("00:00");
        totalTimeText.setText(formatTime(total/1000));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the seek bar makes an already posted update skip it.
        seekBar = null;
        currentTimeText = null;
        totalTimeText = null;

        // Teardown order: the renderer stops accepting frames, then audio, the controller and the
        // static editor are released and nulled.
        if (renderer != null) {
            renderer.stopAccepting();
            renderer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (playback != null) {
            playback.release();
            playback = null;
        }
        if (composition != null) {
            composition.release();
            composition = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses GL rendering and suspends playback; resources stay allocated for onResume.
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        if (playback != null) {
            playback.suspendPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (surfaceView != null) {
            surfaceView.onResume();
        }
        if (playback != null) {
            // Rebuilds the project from the static editor and sets it with true; onResume also
            // follows onCreate, so the first start sets a source twice.
            playback.setSource(composition.buildProject(), true);
        }
    }
}
