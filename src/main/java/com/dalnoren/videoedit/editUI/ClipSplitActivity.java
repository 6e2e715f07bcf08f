/*
 * Previews one clip from ClipEditActivity.clips, chosen by the "Position" extra, and lets the user
 * pick a split point on a 0..100 seek bar; OK then writes the split into the edit buffer through
 * VideoXmlManager. onCreate reads the clip's trim range, starts a thread that fills six thumbnails
 * across that range, and builds a one-clip TimelineEditor with the clip's trim, adjust values and
 * speed. initPlayback wires a PlaybackController whose callbacks send video frames to the
 * PreviewRenderer on the GL surface and audio frames to AudioOutput, and move the seek bar and
 * time text on the UI thread. splitTimeMs is recomputed from the bar percent when a drag ends and
 * on the first time update. The controller and editor are static fields, so onDestroy releases
 * them and sets them to null.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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
import android.widget.TextView;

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

// Splits a clip into two clips at the time chosen on the seek bar.
public class ClipSplitActivity extends AppCompatActivity {

    /**
     * Held statically; onResume rebuilds the controller's source from this editor, and onDestroy
     * releases both and clears them.
     */
    public static TimelineEditor playerComposition;
    public static PlaybackController playbackController;

    int selectedIndex = -1;

    /**
     * position is the clip's index in clipList; startMs and endMs are its trim bounds in ms,
     * clipLengthMs is their difference, and totalTime is the clip's total time parsed as an int.
     */
    int position, startMs, endMs, clipLengthMs, totalTime;

    private ImageView pauseButton;
    private ImageView thumbnailView0, thumbnailView1, thumbnailView2, thumbnailView3, thumbnailView4, thumbnailView5;
    MediaMetadataRetriever metadataRetriever;
    Button cancelButton, confirmButton;
    VideoXmlManager splitTask;
    /**
     * splitTimeMs is the split point in ms on the source file's timeline: the trim start plus the
     * chosen share of the trimmed length. fileDurationUs is the file's duration from the
     * retriever, converted to µs.
     */
    long splitTimeMs, fileDurationUs;
    private TextView totalTimeText;
    List<ClipInfo> clipList;
    String editBufferPath;
    int currentPercent = 0;
    private SeekBar seekBar;
    /**
     * Percent from the "Curr_Progress" extra; 0 means none was given, and the first time update
     * then falls back to 50.
     */
    int currentProgress;
    /**
     * True while the user drags the bar; time updates are dropped meanwhile so they don't move the
     * bar under the finger.
     */
    private boolean userSeeking;
    long compositionDurationUs = 0;

    long pendingPositionMs = 0;
    /**
     * Cleared once the first time update has applied the starting percent and seeked there; later
     * updates only mirror progress.
     */
    private boolean firstSeekPending = true;

    private GLSurfaceViewEGL14 glSurfaceView;
    private PreviewRenderer renderer;
    private AudioOutput audioRenderer;

    private ImageButton playButton;

    /**
     * Runs on its own thread from onCreate and grabs six frames at even steps across the trimmed
     * range. Frame i is taken at startMs*1000 + i*clipInterval µs, so with startMs 2000 and
     * clipLengthMs 6000 the times are 2, 3, 4, 5, 6 and 7 s. OPTION_CLOSEST_SYNC returns the
     * nearest sync frame, which need not sit at that exact time.
     */
    private Runnable thumbnailLoader = new Runnable()
    {
        public void run()
        {
            long interval = fileDurationUs / 6;
            long clipInterval = clipLengthMs * 1000 / 6;
            for (int i = 0; i < 6; i++)
            {
                // onDestroy sets metadataRetriever to null, so this per-frame check stops further
                // grabs after the activity is destroyed.
                if (metadataRetriever != null)
                {
                    // frame is final so the posted Runnable can capture it; the null checks inside
                    // cover views that onDestroy cleared before the post ran.
                    final Bitmap frame = metadataRetriever.getFrameAtTime(startMs * 1000L + (i * clipInterval), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if(i == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailView0 != null)
                                    thumbnailView0.setImageBitmap(frame);
                            }
                        });
                    }
                    if(i == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailView1 != null)
                                    thumbnailView1.setImageBitmap(frame);
                            }
                        });
                    }
                    if(i == 2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailView2 != null)
                                    thumbnailView2.setImageBitmap(frame);
                            }
                        });
                    }
                    if(i == 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailView3 != null)
                                    thumbnailView3.setImageBitmap(frame);
                            }
                        });
                    }
                    if(i == 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailView4 != null)
                                    thumbnailView4.setImageBitmap(frame);
                            }
                        });
                    }
                    if(i == 5) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailView5 != null)
                                    thumbnailView5.setImageBitmap(frame);
                            }
                        });
                    }
                }
            }
        }
    };

    // Handles the cancel and OK buttons: OK saves the split, cancel discards it.
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btCancel:


                    // If the controller reports paused, setPaused(false) is called before leaving
                    // this screen.
                    if(playbackController.isPaused()) {
                        playbackController.setPaused(false);
                    }

                    Intent intent = new Intent(getApplication(), ClipEditActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing ClipEditActivity in the task is
                    // brought back, with the activities above it finished, and gets this intent
                    // through onNewIntent; no extras are sent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;

                case R.id.btOK:
                    if(playbackController.isPaused()) {
                        playbackController.setPaused(false);
                    }

                    Intent okToClipEdit = new Intent(getApplication(), ClipEditActivity.class);
                    // CLEAR_TOP alone with a standard launch mode finishes and recreates an
                    // existing ClipEditActivity, so it starts with the new Position and EditBuffer
                    // extras.
                    okToClipEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    okToClipEdit.putExtra("Position", position);
                    okToClipEdit.putExtra("EditBuffer", editBufferPath);

                    splitTask = new VideoXmlManager(editBufferPath, clipList.get(position).getPath(), 0);

                    try {
                        // insertVideo gets the clip's path, total time, startMs and splitTimeMs
                        // plus its speed and eight adjust values; then the entry at position + 1
                        // gets trimStart set to splitTimeMs. With trim 2000..8000 split at 50%,
                        // splitTimeMs is 5000, so that entry starts at 5000.
                        splitTask.insertVideo(position, clipList.get(position).getPath(),
                                String.valueOf(totalTime),
                                String.valueOf(startMs), String.valueOf(splitTimeMs), clipList.get(position).getSpeed(), clipList.get(position).getAdjust0(),
                                clipList.get(position).getAdjust1(), clipList.get(position).getAdjust2(),
                                clipList.get(position).getAdjust3(), clipList.get(position).getAdjust4(), clipList.get(position).getAdjust5(),
                                clipList.get(position).getAdjustHorizontal(), clipList.get(position).getAdjustVertical());
                        splitTask.updateVideo("trimStart", position + 1, String.valueOf(splitTimeMs));
                    } catch (Exception e) {
                        // On failure only a log line is written; ClipEditActivity is still started
                        // below.
                        Log.e("ClipSplitActivity", e.getMessage());
                    }
                    startActivity(okToClipEdit);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The split point is set only when a drag ends.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

            int percent = seekBar.getProgress();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            int percent = seekBar.getProgress();


            // Set before anything else so the time callback stops moving the bar while the finger
            // is on it.
            userSeeking = true;

            if(playbackController.isPaused()) {
                playbackController.setPaused(false);
            }

            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

            int percent = seekBar.getProgress();
            // The percent maps onto the trimmed range, not the whole file: with startMs 2000,
            // clipLengthMs 6000 and percent 25, splitTimeMs = 6000*25/100 + 2000 = 3500. Integer
            // division drops any fraction of a millisecond.
            splitTimeMs = (clipLengthMs * percent) / 100 + startMs;


            userSeeking = false;

            seekBar.setProgress(percent);

            // compositionDurationUs holds getDuration() as last seen in onTimeUpdate, so the seek
            // target is in the player's time unit, not ms. It stays 0 until the first update
            // arrives.
            long position = (percent * compositionDurationUs) / 100;
            playbackController.seekTo(position);
        }
    };

    /**
     * Creates the controller and its five callbacks. playerComposition must already be set, as the
     * source comes from its buildProject(). setSource gets false as its second argument here and
     * true in onResume.
     */
    private void initPlayback(Composition composition)
    {
        playbackController = new PlaybackController();
        playbackController.setSource(playerComposition.buildProject(), false);

        playbackController.stateListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onSourceLoaded(Composition composition)
            {
                // onCreate creates audioRenderer only after this method returns, so a load
                // reported before then is skipped here; onCreate configures the renderer itself
                // from the same audio format.
                if (audioRenderer == null)
                {
                    return;
                }

                MediaFormat2 format = composition.media.getTransform(TrackType.AUDIO);
                audioRenderer.configure(format.getSampleRate(), format.getChannelCount());
            }

            @Override
            public void onPausedChanged(boolean paused)
            {
                Log.v("ClipSplitActivity", "onPlayStateChanged " + paused);
            }
        };

        playbackController.positionListener = new PlaybackController.SeekListener()
        {
            @Override
            public void onSeekPosition(long positionUs)
            {
                // Audio is flushed on every seek report; the null check covers reports that arrive
                // before onCreate creates the renderer or after onDestroy clears it.
                if (audioRenderer == null)
                {
                    return;
                }

                Log.v("ClipSplitActivity", "audio flush");
                audioRenderer.flush();
            }
        };

        playbackController.timeListener = new PlaybackController.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(final long clipPositionUs, final float progress) {
                // runOnUiThread runs the block at once on the UI thread, or posts it there from
                // any other thread, so views are only touched on the UI thread.
                if (!userSeeking) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (seekBar != null) {

                                // On the first update, jump to the progress passed in by the caller (or the middle)
                                if(playbackController != null && firstSeekPending)
                                {
                                    if(currentProgress != 0) {
                                        currentPercent = currentProgress;
                                    }
                                    else {
                                        currentPercent = 50;
                                    }

                                    seekBar.setProgress(currentPercent);
                                    // Same mapping as onStopTrackingTouch, so splitTimeMs matches
                                    // the bar even if the user never drags.
                                    splitTimeMs = (clipLengthMs * currentPercent) / 100 + startMs;

                                    // The seek target is in µs with no startMs term, so it is
                                    // measured from the start of the trimmed range: clipLengthMs
                                    // 6000 at 50% gives 3000000. The long cast comes before the
                                    // multiplications.
                                    long splitTime =  (long) clipLengthMs * 1000 * currentPercent / 100;
                                    playbackController.seekTo(splitTime);

                                    firstSeekPending = false;
                                }
                                else
                                {
                                    // progress is taken as a fraction of the whole, so 0.25 shows as
                                    // 25 on the 0..100 bar.
                                    currentPercent = (int) (progress * 100);
                                    seekBar.setProgress(currentPercent);
                                }

                            }
                            // The text shows the current position in whole seconds, not a total;
                            // durationUs is kept for the seek at the end of the next drag.
                            if (playerComposition != null) {
                                long durationUs = playerComposition.getDuration();
                                totalTimeText.setText(String.valueOf(formatTime((int) (clipPositionUs / 1000000))));

                                compositionDurationUs = durationUs;
                            }
                        }
                    });
                }
            }
        };

        // Each texture is queued on the renderer and a redraw requested, as the surface draws only
        // when dirty; the method returns false when the view or renderer is missing.
        playbackController.videoFilter = new PlaybackController.VideoFrameFilter()
        {
            @Override
            public boolean onVideoFrame(TextureFrame frame)
            {
                boolean result = false;
                if (glSurfaceView != null && renderer != null)
                {
                    result = renderer.enqueueFrame(frame);
                    glSurfaceView.requestRender();
                }
                return result;
            }
        };

        playbackController.audioFilter = new PlaybackController.AudioFrameFilter()
        {
            @Override
            public boolean onAudioFrame(ByteFrame frame)
            {
                // Returns false without a renderer, otherwise whatever writeFrame returns.
                return audioRenderer != null && audioRenderer.writeFrame(frame);
            }
        };
    }

    /**
     * Turns seconds into mm:ss below one hour and hh:mm:ss from one hour on, capping at 99:59:59
     * once hours pass 99; zero or negative gives 00:00. For 75: minute 1, second 15, giving 01:15.
     * For 3725: minute 62, hour 1, minute 2, second 3725 - 3600 - 120 = 5, giving 01:02:05.
     */
    public static String formatTime(int offset) {
        String time;

        if (offset <= 0)
            time = "00:00";
        else {
            int minute = offset / 60, second;
            if (minute < 60) {

                second = offset % 60;
                time = padTwoDigits(minute) + ":" + padTwoDigits(second);
            } else {
                int hour = minute / 60;
                if (hour > 99)
                    time = "99:59:59";
                else {
                    minute = minute % 60;
                    second = offset - hour * 3600 - minute * 60;
                    time = padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second);
                }
            }
        }
        return time;
    }

    /**
     * Prefixes a zero only for 0..9; negatives and values of 10 or more come back as plain
     * numbers.
     */
    public static String padTwoDigits(int value) {
        if (value >= 0 && value < 10)
            return "0" + Integer.toString(value);
        else
            return "" + value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_split);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The clip list is shared statically by ClipEditActivity and must hold an entry at
        // Position, which defaults to 0.
        clipList = ClipEditActivity.clips;

        // Get data from ClipEditActivity
        Intent intent = getIntent();
        position = intent.getIntExtra("Position", 0);
        editBufferPath = intent.getStringExtra("EditBuffer");
        currentProgress = intent.getIntExtra("Curr_Progress", 0);
        // Get UI resources
        thumbnailView0 = (ImageView) findViewById(R.id.thumbnail_0);
        thumbnailView1 = (ImageView) findViewById(R.id.thumbnail_1);
        thumbnailView2 = (ImageView) findViewById(R.id.thumbnail_2);
        thumbnailView3 = (ImageView) findViewById(R.id.thumbnail_3);
        thumbnailView4 = (ImageView) findViewById(R.id.thumbnail_4);
        thumbnailView5 = (ImageView) findViewById(R.id.thumbnail_5);
        totalTimeText = (TextView) findViewById(R.id.total_time);

        cancelButton = (Button) findViewById(R.id.btCancel);
        confirmButton = (Button) findViewById(R.id.btOK);

        seekBar = (SeekBar) findViewById(R.id.seek_bar_split);

        cancelButton.setOnClickListener(buttonClickListener);

        confirmButton.setOnClickListener(buttonClickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Get information of the clip to be split
        startMs = Integer.parseInt(clipList.get(position).getTrimStart());
        endMs = Integer.parseInt(clipList.get(position).getTrimEnd());
        clipLengthMs = endMs - startMs;
        totalTime = Integer.parseInt(clipList.get(position).getTotalTime());
        // The time text starts at half the trimmed length in seconds, matching the bar's 50%
        // start.
        totalTimeText.setText(formatTime(clipLengthMs / 1000 / 2));

        metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(this, Uri.parse(clipList.get(position).getPath()));
        // METADATA_KEY_DURATION is reported in ms, so multiplying by 1000 gives µs.
        fileDurationUs = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        splitTimeMs = clipLengthMs / 2 + startMs;

        // Frame grabbing decodes video, so it runs on a separate thread instead of blocking
        // onCreate.
        Thread preload = new Thread(thumbnailLoader);
        preload.start();

        seekBar.setMax(100);
        seekBar.setProgress(50);

        playerComposition = new TimelineEditor();

        // The clip is the editor's only item, so every call below targets index 0; if addMedia
        // fails, none of them run and the project is still built below.
        if (playerComposition.addMedia(clipList.get(position).getPath())) {

            // Trim bounds are parsed again as long ms and turned into µs for trimClip.
            long startPosition = Long.parseLong(clipList.get(position).getTrimStart()) * 1000;
            long endPosition = Long.parseLong(clipList.get(position).getTrimEnd()) * 1000;

            playerComposition.trimClip(0, startPosition, endPosition);

            // FX
            playerComposition.setBrightness(0, Float.parseFloat(clipList.get(position).getAdjust0()));

            playerComposition.setContrast(0, Float.parseFloat(clipList.get(position).getAdjust1()));

            playerComposition.setSaturation(0, Float.parseFloat(clipList.get(position).getAdjust2()));

            playerComposition.setSharpness(0, Float.parseFloat(clipList.get(position).getAdjust3()));

            playerComposition.setWhiteBalance(0, Float.parseFloat(clipList.get(position).getAdjust4()));

            playerComposition.setVignette(0, Float.parseFloat(clipList.get(position).getAdjust5()));


            playerComposition.setDisparity(0, Float.parseFloat(clipList.get(position).getAdjustHorizontal()),
                    Float.parseFloat(clipList.get(position).getAdjustVertical() ));

            playerComposition.setClipSpeed(0, Float.parseFloat(clipList.get(position).getSpeed()));
        }

        // buildProject is called here for the audio format, and again in initPlayback and onResume
        // for the controller's source.
        Composition composition = playerComposition.buildProject();

        initPlayback(composition);

        renderer = new PreviewRenderer();

        audioRenderer = new AudioOutput();
        MediaFormat2 format = composition.media.getTransform(TrackType.AUDIO);
        audioRenderer.configure(format.getSampleRate(), format.getChannelCount());

        glSurfaceView = (GLSurfaceViewEGL14) findViewById(R.id.composition_player_test_surface);
        // A GLES 2 context kept across pause; with RENDERMODE_WHEN_DIRTY, frames are drawn only
        // when onVideoFrame requests a render.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setPreserveEGLContextOnPause(true);
        glSurfaceView.setEGLContextFactory(new EglContextFactory());
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        playButton = (ImageButton) findViewById(R.id.play_button);
        pauseButton = (ImageView) findViewById(R.id.pause_button);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

        // Flips the controller's paused flag, then shows the pause button whichever way it went.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (playbackController != null)
                {
                    if (playbackController.isPaused())
                    {
                        playbackController.setPaused(false);
                    }
                    else
                    {
                        playbackController.setPaused(true);
                    }
                }

                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // Calls setPaused(false) and swaps back to the play button.
        pauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (playbackController != null)
                {
                    playbackController.setPaused(false);
                }

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * View fields are nulled so thumbnail and time callbacks posted late see null and skip. The
     * retriever is only set to null, which stops the thumbnail loop at its next check; renderer,
     * audio, controller and editor are then released in that order and cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelButton = null;
        confirmButton = null;
        playButton = null;
        pauseButton = null;

        seekBar = null;
        totalTimeText = null;

        thumbnailView0 = null;
        thumbnailView1 = null;
        thumbnailView2 = null;
        thumbnailView3 = null;
        thumbnailView4 = null;
        thumbnailView5 = null;

        if (metadataRetriever != null)
        {
            metadataRetriever = null;
        }

        if (renderer != null)
        {
            renderer.stopAccepting();
            renderer = null;
        }

        if (audioRenderer != null)
        {
            audioRenderer.release();
            audioRenderer = null;
        }

        if (playbackController != null)
        {
            playbackController.release();
            playbackController = null;
        }

        if (playerComposition != null)
        {
            playerComposition.release();
            playerComposition = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the GL thread and suspends playback; onResume resumes the surface and sets a new
        // source.
        if (glSurfaceView != null)
        {
            glSurfaceView.onPause();
        }

        if (playbackController != null)
        {
            playbackController.suspendPlayback();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (glSurfaceView != null)
        {
            glSurfaceView.onResume();
        }

        if (playbackController != null)
        {
            // playerComposition is non-null whenever the controller is, since both are set in
            // onCreate and cleared together in onDestroy.
            playbackController.setSource(playerComposition.buildProject(), true);
        }
    }

}
