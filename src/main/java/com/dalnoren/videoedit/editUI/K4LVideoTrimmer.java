/*
 * Plays one video in a VideoView and lets the user choose a start and end time with two seek bars.
 * The constructor inflates the layout and wires the buttons, the touch, prepare and error
 * callbacks, and the seek bars. setVideoURI starts loading, and onVideoPrepared then reads the
 * duration and calls applyRange, which clamps the range and pushes it to both bars and the labels.
 * The range lives in mStartPosition and mEndPosition, which the seek handler, the play toggle and
 * mProgressChecker all share. setTrimRange may be called before or after preparation, and destroy
 * stops the poller and playback.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnoren.videoedit.R;

import java.util.Locale;

/**
 * Plays one clip and lets the user pick its start and end with two seek bars. Save reports the
 * range in milliseconds through OnTrimVideoListener; no file is cut here.
 */
public class K4LVideoTrimmer extends FrameLayout {

    /**
     * Polling period; playback can run past the end of the range by up to about one interval
     * before it is paused.
     */
    private static final int PROGRESS_INTERVAL_MS = 100;

    private VideoView mVideoView;
    private View mTimeInfoContainer;
    private TextView mTextTimeFrame;
    private TextView mTextTime;
    private SeekBar mStartSeekBar;
    private SeekBar mEndSeekBar;

    private Uri mSrc;
    private String mFinalPath;
    private OnTrimVideoListener mOnTrimVideoListener;
    private OnK4LVideoListener mOnK4LVideoListener;

    /**
     * Stored in milliseconds; zero, the value until setMaxDuration is called, means the range
     * length is not capped.
     */
    private int mMaxDuration;
    /**
     * Stays zero until the video is prepared; taps are ignored and setTrimRange defers its work
     * while it is zero.
     */
    private int mDuration = 0;
    private int mStartPosition = 0;
    private int mEndPosition = 0;
    // Set by setTrimRange; the range is kept until the video is prepared and then applied.
    private boolean mRangeSet = false;

    // Stops playback at the end of the range while the video plays.
    private final Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {
            int position = mVideoView.getCurrentPosition();
            setTimeVideo(position);
            // Rewinding here also ends the polling loop, because nothing reschedules it; otherwise
            // it reschedules itself only while the video is playing, so a pause ends the loop too.
            if (position >= mEndPosition) {
                mVideoView.pause();
                mVideoView.seekTo(mStartPosition);
                setTimeVideo(mStartPosition);
            } else if (mVideoView.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_trimmer, this, true);

        mVideoView = (VideoView) findViewById(R.id.video_loader);
        mTimeInfoContainer = findViewById(R.id.timeText);
        mTextTimeFrame = (TextView) findViewById(R.id.textTimeSelection);
        mTextTime = (TextView) findViewById(R.id.textTime);
        mStartSeekBar = (SeekBar) findViewById(R.id.startSeekBar);
        mEndSeekBar = (SeekBar) findViewById(R.id.endSeekBar);

        findViewById(R.id.btCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideoView.stopPlayback();
                if (mOnTrimVideoListener != null)
                    mOnTrimVideoListener.cancelAction();
            }
        });
        findViewById(R.id.btSave).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideoView.pause();
                if (mOnTrimVideoListener != null)
                    mOnTrimVideoListener.onTrimFinished(mStartPosition, mEndPosition, mEndPosition - mStartPosition);
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mOnTrimVideoListener != null)
                    mOnTrimVideoListener.onError("Something went wrong reason : " + what);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // its completion listener.
                return true;
            }
        });
        // A tap on the video plays the picked range or pauses it.
        mVideoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift toggles playback, and returning true consumes every event,
                // so the VideoView's own onTouchEvent never runs.
                if (event.getAction() == MotionEvent.ACTION_UP && mDuration > 0) {
                    onClickVideoPlayPause();
                }
                return true;
            }
        });

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // applyRange and onSeekThumbs call setProgress themselves; without this filter
                // those calls would feed back into onSeekThumbs.
                if (fromUser) {
                    onSeekThumbs(seekBar == mStartSeekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing also lets mProgressChecker stop, since it reschedules only while the
                // video is playing.
                mVideoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The clamped position is used rather than the raw thumb value, so the preview
                // shows the frame at the real edge of the range.
                int position = seekBar == mStartSeekBar ? mStartPosition : mEndPosition;
                mVideoView.seekTo(position);
                setTimeVideo(position);
            }
        };
        mStartSeekBar.setOnSeekBarChangeListener(seekListener);
        mEndSeekBar.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * The longest range the user may pick, in seconds.
     */
    public void setMaxDuration(int maxDuration) {
        // Seconds become milliseconds, so 30 gives 30000; onVideoPrepared uses it for the default
        // range only if it is set before preparation.
        mMaxDuration = maxDuration * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        mOnTrimVideoListener = onTrimVideoListener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener onK4LVideoListener) {
        mOnK4LVideoListener = onK4LVideoListener;
    }

    /**
     * Kept for the caller; this trimmer only reports the range, so nothing is written there.
     */
    public void setDestinationPath(String finalPath) {
        mFinalPath = finalPath;
    }

    public void setVideoURI(Uri videoURI) {
        mSrc = videoURI;
        mVideoView.setVideoURI(mSrc);
        mVideoView.requestFocus();
    }

    public void setVideoInformationVisibility(boolean visible) {
        mTimeInfoContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The range shown first, in milliseconds. Before the video is prepared it is only stored.
     */
    public void setTrimRange(int startMs, int endMs) {
        // The values are not clamped here; applyRange clamps them once the duration is known.
        mStartPosition = startMs;
        mEndPosition = endMs;
        mRangeSet = true;
        if (mDuration > 0) {
            applyRange();
        }
    }

    public void destroy() {
        removeCallbacks(mProgressChecker);
        mVideoView.stopPlayback();
    }

    private void onVideoPrepared() {
        mDuration = mVideoView.getDuration();
        if (!mRangeSet) {
            mStartPosition = 0;
            // With no range given, a 90000 ms video and a 30000 ms maximum start as 0 to 30000.
            mEndPosition = mMaxDuration > 0 ? Math.min(mDuration, mMaxDuration) : mDuration;
        }
        applyRange();
        if (mOnK4LVideoListener != null)
            mOnK4LVideoListener.onVideoPrepared();
    }

    private void applyRange() {
        // The end is clamped first so the start can then be held at or below it; 5000 to 120000 on
        // a 60000 ms video becomes 5000 to 60000.
        mEndPosition = Math.min(mEndPosition, mDuration);
        mStartPosition = Math.min(mStartPosition, mEndPosition);
        // Setting each bar's maximum to the duration makes one unit of progress equal one
        // millisecond.
        mStartSeekBar.setMax(mDuration);
        mEndSeekBar.setMax(mDuration);
        mStartSeekBar.setProgress(mStartPosition);
        mEndSeekBar.setProgress(mEndPosition);
        mVideoView.seekTo(mStartPosition);
        setTimeFrames();
        setTimeVideo(mStartPosition);
    }

    /**
     * Moves one end of the range; the start never passes the end, and the range never grows past
     * the maximum duration (the other end follows).
     */
    private void onSeekThumbs(boolean isStart, int value) {
        if (isStart) {
            mStartPosition = Math.min(value, mEndPosition);
            // With a 10000 ms maximum and a range of 2000 to 12000, dragging the start to 500
            // moves the end to 10500.
            if (mMaxDuration > 0 && mEndPosition - mStartPosition > mMaxDuration)
                mEndPosition = mStartPosition + mMaxDuration;
        } else {
            mEndPosition = Math.max(value, mStartPosition);
            // Likewise, dragging the end of 2000 to 12000 out to 15000 pulls the start to 5000.
            if (mMaxDuration > 0 && mEndPosition - mStartPosition > mMaxDuration)
                mStartPosition = mEndPosition - mMaxDuration;
        }
        mStartSeekBar.setProgress(mStartPosition);
        mEndSeekBar.setProgress(mEndPosition);
        setTimeFrames();
    }

    private void onClickVideoPlayPause() {
        if (mVideoView.isPlaying()) {
            removeCallbacks(mProgressChecker);
            mVideoView.pause();
        } else {
            int position = mVideoView.getCurrentPosition();
            // Playback resumes where it paused if that point is inside the range; otherwise it
            // restarts from the start of the range.
            if (position < mStartPosition || position >= mEndPosition)
                mVideoView.seekTo(mStartPosition);
            mVideoView.start();
            // Polling starts with playback so mProgressChecker can pause the video at the end of
            // the range.
            postDelayed(mProgressChecker, PROGRESS_INTERVAL_MS);
        }
    }

    private void setTimeFrames() {
        mTextTimeFrame.setText(String.format("%s - %s (%s)", stringForTime(mStartPosition),
                stringForTime(mEndPosition), stringForTime(mEndPosition - mStartPosition)));
    }

    private void setTimeVideo(int position) {
        mTextTime.setText(stringForTime(position));
    }

    private static String stringForTime(int timeMs) {
        // Minutes, seconds and tenths of a second: 75350 ms gives 75 seconds and prints as
        // 01:15.3.
        int totalSeconds = timeMs / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d.%d", totalSeconds / 60,
                totalSeconds % 60, (timeMs % 1000) / 100);
    }
}
