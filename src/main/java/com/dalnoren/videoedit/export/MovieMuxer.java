/*
 * Writes encoded AVC video and AAC audio samples into an MP4 file on a dedicated thread. Producers
 * call addTrack once per format and push samples through the bounded queueVideo and queueAudio.
 * The thread starts when both formats are in, starts the platform muxer, and writes up to one
 * pending sample per track per pass until both end-of-stream samples are written or a stop is
 * requested. Start, progress, stop and success events go to the MuxListener from that thread. stop
 * joins the thread, and release then drops the queues.
 */
package com.dalnoren.videoedit.export;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.dalnoren.videoedit.codec.frame.CodecBuffer;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MovieMuxer {
    private final MuxListener callback;
    private MediaMuxer muxer;
    private MuxerThread muxerThread;
    /**
     * The track indices come from MediaMuxer.addTrack and are used for every write of that track.
     */
    private int videoTrackIndex;
    private ConcurrentLinkedQueue<CodecBuffer> videoQueue;
    private boolean hasVideoFormat;
    private int audioTrackIndex;
    private ConcurrentLinkedQueue<CodecBuffer> audioQueue;
    private boolean hasAudioFormat;
    private MuxState state = MuxState.NOT_INITIALIZED;

    /**
     * Each is the last written presentation time of its track divided by totalDuration; progress
     * reports the smaller of the two.
     */
    private double videoProgress;
    private double audioProgress;
    private long totalDuration;

    public interface MuxListener {
        void onMuxStarted();

        void onProgress(float p);

        void onMuxStopped();

        void onMuxSucceeded();
    }

    public MovieMuxer(String filePath, long totalDuration, MuxListener callback) {

        this.callback = callback;

        if (filePath == null) {
            state = MuxState.ERROR_NO_GIVEN_PATH;
            throw new IllegalArgumentException("Path is null");
        }
        if (callback == null) {
            state = MuxState.ERROR_INVALID_CALLBACK;
            throw new IllegalArgumentException("Callback is null");
        }
        try {
            this.muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            state = MuxState.ERROR_MUXER_NOT_CREATED;
            throw new IllegalArgumentException("Cannot create muxer");
        }

        // The thread name is the file name up to its first dot: /a/b/clip.final.mp4 gives
        // VideoMux_clip.
        String[] file = filePath.split("/");
        String[] name = file[file.length - 1].split("\\.");
        this.muxerThread = new MuxerThread(name[0]);

        this.videoQueue = new ConcurrentLinkedQueue<>();
        this.audioQueue = new ConcurrentLinkedQueue<>();

        this.hasVideoFormat = false;
        this.hasAudioFormat = false;

        this.videoProgress = 0d;
        this.audioProgress = 0d;
        this.totalDuration = totalDuration;

        // State moves from NOT_INITIALIZED to WAITING_FORMAT here, RUNNING when the thread begins,
        // STOPPED when it ends and RELEASED after release. Each constructor failure sets its ERROR
        // state before throwing.
        state = MuxState.WAITING_FORMAT;
    }

    public void release() {
        // A started thread is stopped and joined, even before it has set RUNNING. Once RELEASED,
        // the queue methods return false without touching the nulled queues.
        if (muxerThread.isAlive()) {
            muxerThread.requestStop();
        }
        videoQueue.clear();
        videoQueue = null;
        audioQueue.clear();
        audioQueue = null;

        state = MuxState.RELEASED;
    }

    public synchronized void addTrack(MediaFormat format) {
        // Tracks may only be added while WAITING_FORMAT, before the muxer thread calls
        // MediaMuxer.start(). The video and audio transcoders call this from their own threads,
        // so exactly one call sees both formats and starts the thread.
        if (state != MuxState.WAITING_FORMAT) {
            throw new IllegalStateException("Cannot start since muxer is in " + state.toString());
        }

        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            hasVideoFormat = true;
            videoTrackIndex = muxer.addTrack(format);
        } else if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            hasAudioFormat = true;
            audioTrackIndex = muxer.addTrack(format);
        } else {
            throw new RuntimeException("MovieMuxer: Unknown track format");
        }

        if (hasVideoFormat && hasAudioFormat) {
            muxerThread.start();
        }
    }

    public boolean queueVideo(CodecBuffer sample) {
        // Samples are also accepted before the thread starts. A queue already holding 30 video
        // samples, or any state other than these two, returns false without queuing.
        if ((state == MuxState.WAITING_FORMAT || state == MuxState.RUNNING) && videoQueue.size() < 30) {
            return videoQueue.add(sample);
        }
        return false;
    }

    public void stop() {
        muxerThread.requestStop();
    }

    public boolean queueAudio(CodecBuffer sample) {
        // Audio allows twice the video queue depth, 60 samples.
        if ((state == MuxState.WAITING_FORMAT || state == MuxState.RUNNING) && audioQueue.size() < 60) {
            return audioQueue.add(sample);
        }
        return false;
    }

    public enum MuxState {
        WAITING_FORMAT(1),
        RUNNING(2),
        STOPPED(3),
        NOT_INITIALIZED(0x000),
        RELEASED(0x00F),  //  0000 0000 0000 1111

        ERROR_NO_GIVEN_PATH(0x110),      // 0001 0001 0000
        ERROR_INVALID_CALLBACK(0x210),   // 0010 0001 0000
        ERROR_MUXER_NOT_CREATED(0x310),  // 0011 0001 0000
        ERROR_FAIL_START(0x410),         // 0100 0001 0000
        ERROR_FAIL_STOP(0x510)           // 0101 0001 0000
        ;

        private int code = 0;

        MuxState(int code) {
            this.code = code;
        }

        public boolean isError() {
            // Every error code has bit 0x10 set: 0x410 & 0x10 is non-zero. RELEASED (0x00F) and
            // the running states do not have it.
            return (code & 0x0010) != 0;
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private class MuxerThread extends Thread {
        private boolean stopRequested;
        private CodecBuffer pendingVideo;
        private CodecBuffer pendingAudio;
        private boolean videoDone;
        private boolean audioDone;

        private MuxerThread(String fileName) {
            super("VideoMux_" + fileName);
        }

        private void requestStop() {
            // Sets the flag the run loop checks on each pass, then waits for the thread to end; on
            // a thread that never started, join returns at once.
            stopRequested = true;
            try {
                join();
            } catch (InterruptedException e) {
                Log.e("MovieMuxer", "Cannot join this thread (thread is interrupted)", e);
            }
        }

        private void startMuxer() {
            try {
                muxer.start();
            } catch (Exception e) {
                Log.e("MovieMuxer", "Fail to start muxer", e);
                state = MuxState.ERROR_FAIL_START;
                // After a failed start the state is ERROR_FAIL_START, which run checks so it
                // returns before sending any callback.
                muxer = null;
            }
        }

        private void stopMuxer() {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                Log.e("MovieMuxer", "Failed to stop/release muxer", e);
                state = MuxState.ERROR_FAIL_STOP;
            } finally {
                // The muxer is nulled whether or not stop and release succeed.
                muxer = null;
            }
        }

        private void writePending() {

            // At most one sample per track is written per pass. A sample is cleared only after a
            // successful write, and writing the end-of-stream sample sets the done flag, so that
            // track is polled no more.
            if (pendingVideo != null && !videoDone) {
                try {
                    muxer.writeSampleData(videoTrackIndex, pendingVideo.data, pendingVideo.info);
                    if (pendingVideo.isEndOfStream()) {
                        videoDone = true;
                    }
                    // A video sample at 5,000,000 with totalDuration 10,000,000 sets videoProgress
                    // to 0.5.
                    videoProgress = (double) pendingVideo.getPresentationTimeUs() / totalDuration;
                    pendingVideo = null;
                } catch (Exception e) {
                    // sample stays pending and is written again on the next pass
                }
            }

            if (pendingAudio != null && !audioDone) {
                try {
                    muxer.writeSampleData(audioTrackIndex, pendingAudio.data, pendingAudio.info);
                    if (pendingAudio.isEndOfStream()) {
                        audioDone = true;
                    }
                    audioProgress = (double) pendingAudio.getPresentationTimeUs() / totalDuration;
                    pendingAudio = null;
                } catch (Exception e) {
                    // sample stays pending and is written again on the next pass
                }
            }

            // Sent after every pass, even one that wrote nothing; with video at 0.5 and audio at
            // 0.4, 0.4 is reported.
            callback.onProgress((float) (Math.min(videoProgress, audioProgress)));
        }

        protected void finalize() throws Throwable {
            super.finalize();
        }

        public void run() {
            // Pending samples and done flags are reset before the platform muxer starts.
            state = MuxState.RUNNING;
            pendingVideo = null;
            pendingAudio = null;
            videoDone = false;
            audioDone = false;
            startMuxer();

            if (state.isError()) {
                return;
            }

            callback.onMuxStarted();

            // Runs until both tracks have written their end-of-stream sample or requestStop has
            // set the flag.
            while (!videoDone || !audioDone) {
                if (stopRequested) {
                    break;
                }
                if (pendingVideo == null && !videoDone) {
                    pendingVideo = videoQueue.poll();
                }
                if (pendingAudio == null && !audioDone) {
                    pendingAudio = audioQueue.poll();
                }
                // Sleeps 20 ms only when neither queue gave a sample, so the loop does not spin;
                // an interrupt is logged and the loop continues.
                if (pendingVideo == null && pendingAudio == null && !stopRequested && !isInterrupted()) {
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        Log.e("MovieMuxer", "This thread is interrupted", e);
                    }
                }

                writePending();
            }
            stopMuxer();

            // Success needs both end-of-stream samples and no error state from stopMuxer;
            // onMuxStopped is sent in either case.
            if (state == MuxState.RUNNING && videoDone && audioDone) {
                callback.onProgress(1f);
                callback.onMuxSucceeded();
            }

            callback.onMuxStopped();

            state = MuxState.STOPPED;
        }
    }

}
