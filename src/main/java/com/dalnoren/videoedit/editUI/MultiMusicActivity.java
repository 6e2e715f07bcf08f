/*
 * Plays back a preview of the current edit, with music, video and text overlays, and keeps
 * OK/Cancel returning to EditActivity. onCreate reads the clip and text-item lists that
 * EditActivity holds in static fields and builds a TimelineEditor from them, turning each text
 * item into a TextOverlay effect. It then builds a Composition and hands it to setupPlayer.
 * setupPlayer attaches callbacks that route decoded video frames to the GL preview renderer and
 * audio frames to AudioOutput, and that post time labels to the UI thread. onPause suspends
 * playback, onResume rebuilds the project and reloads it into the player, and onDestroy releases
 * everything and clears the static player and composition.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class MultiMusicActivity extends AppCompatActivity{

    /**
     * Created after setupPlayer runs, so the player callbacks null-check it; onDestroy stops it
     * accepting frames before the player is released.
     */
    private PreviewRenderer renderer;
    private AudioOutput audioRenderer;
    /**
     * Static, so it outlives any one instance until onDestroy sets it to null; the time callback
     * and onResume read the static composition below rather than a local.
     */
    public static PlaybackController player;
    public static TimelineEditor composition;
    private GLSurfaceViewEGL14 playerSurface;

    int surfaceWidth = 320;
    int surfaceHeight = 320;
    int textCount = 0, selectedIndex = 0;
    static int trackIndex = 0;

    Button cancelButton, okButton;
    ImageButton addMusicButton;
    List<ClipInfo> trackInfos;
    List<TextInfo> textInfos;
    static ArrayList<TextOverlay> clips;
    String editBuffer;

    private boolean seeking;
    long lastSeekUs = 0;
    long durationUs = 0;
    long positionUs = 0;
    long lastPositionUs = 0;

    private ImageButton playButton;
    private ImageView pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    int trimStartMs = 0, trimEndMs = 0, fadeInMs = 0, fadeOutMs = 0, defaultDurationMs = 3000;
    float volumeLeft = 0f, volumeRight = 0f, gainLeft = 0f, gainRight = 0f;

    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Nothing is stored here, so OK and Cancel both go back to the existing
                // EditActivity, as the other editing screens' Cancel does.
                case R.id.btCancel:
                case R.id.btOK:
                    if (player.isPaused()) {
                        player.setPaused(false);
                    }
                    Intent intent = new Intent(getApplication(), EditActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run before renderer and audioRenderer are assigned in onCreate, which is why every
     * callback here tolerates them being null. The callbacks may run off the UI thread, so only
     * the time callback touches views, and it does so through runOnUiThread.
     */
    private void setupPlayer(Composition composition) {
        player = new PlaybackController();
        player.setSource(composition, false);

        player.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition) {
                // Reconfigures the audio output from whichever Composition was loaded, so a
                // project rebuilt in onResume with a different sample rate or channel count is
                // picked up.
                if (audioRenderer != null) {
                    MediaFormat2 audioFormat = composition.media.getTransform(TrackType.AUDIO);
                    audioRenderer.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());
                }
            }

            @Override
            public void onPausedChanged(boolean paused) {
                Log.v("MultiMusicActivity", "onPlayStateChanged " + paused);
            }
        };

        player.positionListener = new PlaybackController.SeekListener() {
            @Override
            public void onSeekPosition(long positionUs) {
                // Flushes the audio output on every seek, before the frames for the new position
                // are written.
                if (audioRenderer != null) {
                    audioRenderer.flush();
                }
            }
        };

        player.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(long timeUs, float timeFraction) {
                // Views may only be touched on the UI thread, so the label update is posted there.
                // The seconds are truncated: timeUs 2,999,999 shows as 2 s, that is "00:02".
                if (seeking == false) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The static composition is null once onDestroy has run, and a posted
                            // update can still arrive after that; this check keeps it from
                            // dereferencing null.
                            if (MultiMusicActivity.composition != null) {
                                long duration = MultiMusicActivity.composition.getDuration();
                                currentTimeView.setText(formatTime((int) (timeUs / 1000000)));
                                totalTimeView.setText(formatTime((int) (duration / 1000000)));

                                positionUs = timeUs;
                                durationUs = duration;
                            }
                        }
                    });
                }
            }
        };

        player.videoFilter = new PlaybackController.VideoFrameFilter() {
            @Override
            public boolean onVideoFrame(TextureFrame frame) {
                // Stays false when the surface or renderer is not ready; otherwise it is whatever
                // enqueueFrame reports.
                boolean result = false;

                if (playerSurface != null) {
                    if (renderer != null) {
                        result = renderer.enqueueFrame(frame);

                        // Needed because the surface renders only on request (mode set below).
                        // Without this call, the new frame would not be drawn.
                        playerSurface.requestRender();
                    }
                }

                return result;
            }
        };

        player.audioFilter = new PlaybackController.AudioFrameFilter() {
            @Override
            public boolean onAudioFrame(ByteFrame frame) {
                // Returns false when no audio output exists, the same as the video filter.
                return (audioRenderer != null)? audioRenderer.writeFrame(frame): false;
            }
        };
    }

    /**
     * Values of zero or less give "00:00"; under an hour gives mm:ss, e.g. 125 gives "02:05". From
     * 3600 on it gives hh:mm:ss, e.g. 3725 gives min 62, hour 1, min 2, sec 3725-3600-120=5, so
     * "01:02:05". From 360000 s (100 hours) on it is capped at "99:59:59".
     */
    public static String formatTime(int timeSec) {
        String time;
        if (timeSec <= 0) {
            time = "00:00";
        } else {
            int min = timeSec / 60;
            if (min < 60) {
                int sec = timeSec % 60;
                time = twoDigits(min) + ":" + twoDigits(sec);
            } else {
                int hour = min / 60;
                if (hour > 99) {
                    time = "99:59:59";
                } else {
                    min = min % 60;
                    int sec = timeSec - hour * 3600 - min * 60;
                    time = twoDigits(hour) + ":" + twoDigits(min) + ":" + twoDigits(sec);
                }
            }
        }
        return time;
    }

    /**
     * Pads only 0 through 9 with a leading zero; 10 and up, and negatives, are returned as plain
     * digits.
     */
    public static String twoDigits(int num) {
        return (num >= 0 && num < 10) ? "0" + Integer.toString(num) : "" + num;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_music);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These lists are shared by reference with EditActivity, not copied.
        trackInfos = EditActivity.clipList;
        textInfos = EditActivity.itemList;
        Intent intent = getIntent();
        editBuffer = intent.getStringExtra("EditBuffer");

        cancelButton = (Button)findViewById(R.id.btCancel);
        okButton = (Button)findViewById(R.id.btOK);
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        addMusicButton = (ImageButton)findViewById(R.id.add_music);
        addMusicButton.setOnClickListener(clickListener);

        // The static composition must be built before setupPlayer and before onResume, which calls
        // buildProject on it again.
        composition = new TimelineEditor();
        ClipInfo.addToTimeline(composition, trackInfos);

        textCount = textInfos.size();
        clips = new ArrayList<>();
        // Each text item's fields are stored as strings. Times are in milliseconds and multiplied
        // by 1000 into microseconds, e.g. "1500" becomes 1,500,000. A malformed number makes
        // parseLong or parseFloat throw NumberFormatException, which aborts onCreate.
        for(int j = 0; j < textInfos.size(); ++j) {
            long startTimeUs = 1000 * Long.parseLong(textInfos.get(j).getStartTime());
            long endTimeUs = 1000 * Long.parseLong(textInfos.get(j).getEndTime());
            String text = textInfos.get(j).getContent();
            float red = Float.parseFloat(textInfos.get(j).getColorR());
            float green = Float.parseFloat(textInfos.get(j).getColorG());
            float blue = Float.parseFloat(textInfos.get(j).getColorB());
            float alpha = Float.parseFloat(textInfos.get(j).getColorA());
            // The item's shift value is what feeds the overlay's originX.
            float originX = Float.parseFloat(textInfos.get(j).getShift());
            float scale = Float.parseFloat(textInfos.get(j).getScale());
            float overlayX = Float.parseFloat(textInfos.get(j).getPositionX());
            float overlayY = Float.parseFloat(textInfos.get(j).getPositionY());
            float rotation = Float.parseFloat(textInfos.get(j).getRotateY());
            TextOverlay clip = new TextOverlay(startTimeUs, endTimeUs, text);
            clip.setColor(red, green, blue, alpha);
            clip.setOriginX(originX);
            clip.setScale(scale);
            clip.setX(overlayX);
            clip.setY(overlayY);
            clip.setRotation(rotation);
            // Each overlay goes both into the editor's effects, where it is rendered, and into the
            // static clips list.
            composition.getEffects().addItem(clip);
            clips.add(clip);
        }

        Composition project = composition.buildProject();
        setupPlayer(project);

        renderer = new PreviewRenderer();
        audioRenderer = new AudioOutput();

        // initialize the audio renderer
        MediaFormat2 audioFormat = project.media.getTransform(TrackType.AUDIO);
        audioRenderer.configure(audioFormat.getSampleRate(), audioFormat.getChannelCount());

        // initialize the player surface view
        playerSurface = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);

        playerSurface.setEGLContextClientVersion(2);
        // Keeping the EGL context across pauses is meant to avoid recreating GL resources each
        // time the surface is paused and resumed.
        playerSurface.setPreserveEGLContextOnPause(true);
        playerSurface.setEGLContextFactory(new EglContextFactory());
        playerSurface.setRenderer(renderer);
        // render only when a frame is requested
        playerSurface.setRenderMode(GLSurfaceViewEGL14.RENDERMODE_WHEN_DIRTY);

        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView)findViewById(R.id.pause_button);
        currentTimeView = (TextView)findViewById(R.id.time_0);
        totalTimeView = (TextView)findViewById(R.id.time_1);

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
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
            public void onClick(View v) {
                if (player != null) {
                    player.setPaused(false);
                }
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        seeking = false;
    }

    /**
     * Views are cleared first, then renderer, audio, player and composition are released in that
     * order. The static player and composition are set to null so later readers see no stale
     * instance.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        cancelButton = null;
        okButton = null;
        playButton = null;
        pauseButton = null;
        currentTimeView = null;
        totalTimeView = null;

        if (renderer != null) {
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

        if (composition != null) {
            composition.release();
            composition = null;
        }
    }

    /**
     * Returning true for Back consumes the key, so the default handling that would finish the
     * activity does not run; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (player.isPaused()) {
                    player.setPaused(false);
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * GLSurfaceView requires onPause and onResume to be forwarded so its render thread pauses and
     * resumes with the activity. The button state is reset to show Play, matching the suspended
     * player.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (playerSurface != null) {
            playerSurface.onPause();
        }

        if (player != null) {
            player.suspendPlayback();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onResume also runs right after onCreate, so on first launch the source is set twice: with
     * false in setupPlayer, then with true here on a freshly built project. This relies on the
     * static composition still being non-null, which holds until onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (playerSurface != null) {
            playerSurface.onResume();
        }

        if (player != null) {
            Composition project = composition.buildProject();
            player.setSource(project, true);
        }
    }
}
