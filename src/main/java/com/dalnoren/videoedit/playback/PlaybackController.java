/*
 * Plays a Composition by building a pipeline in which a video decoder and an audio extractor feed
 * a VideoFrameProcessor and an AudioMixer, whose output frames go to a SampleScheduler that hands
 * them back through accept. accept passes frames to the caller's filters, reports time and segment
 * progress, and rewinds to the first segment once both tracks have ended. Public methods only post
 * messages; ControlHandler runs them one at a time on its own HandlerThread, where the pipeline is
 * built, seeked and released. The flags seeking, paused, renderPending and the two end-of-stream
 * flags are shared between that thread and the pipeline callbacks, which read them to decide
 * whether to take data.
 */
package com.dalnoren.videoedit.playback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.decoder2.AudioExtractor;
import com.dalnoren.videoedit.decoder2.DecoderManager;
import com.dalnoren.videoedit.decoder2.VideoDecoderManager;
import com.dalnoren.videoedit.timeline.AudioMix;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.Composition;
import com.dalnoren.videoedit.timeline.Timeline;
import com.dalnoren.videoedit.timeline.Track;
import com.dalnoren.videoedit.timeline.TrackSet;
import com.dalnoren.videoedit.timeline2.TimestampComparator;
import com.dalnoren.videoedit.common.processing.ProcessThread;
import com.dalnoren.videoedit.common.processing.audio.AudioMixer;
import com.dalnoren.videoedit.common.processing.effect.VideoFrameProcessor;

import java.util.ArrayList;
import java.util.Collections;

public class PlaybackController
{
    /**
     * Both callbacks run on the control thread: onSourceLoaded after the pipeline for a new
     * composition is built, and onPausedChanged once a pause or resume message has been handled.
     */
    public interface PlaybackListener {

        void onSourceLoaded(Composition composition);

        void onPausedChanged(boolean paused);
    }

    /**
     * The return value becomes the result of accept for that frame, and a true return on an
     * end-of-stream frame marks the video track as finished.
     */
    public interface VideoFrameFilter {

        boolean onVideoFrame(TextureFrame frame);
    }

    /**
     * Called only while the paused flag is set; otherwise the audio frame is not offered and
     * accept returns false.
     */
    public interface AudioFrameFilter {

        boolean onAudioFrame(ByteFrame frame);
    }

    /**
     * Position is the video frame timestamp in microseconds and progress is that timestamp over
     * totalDuration, clamped to 0..1; a load or rewind reports 0 and 0.
     */
    public interface TimeUpdateListener {

        void onTimeUpdate(long position, float progress);
    }

    /**
     * Segment is an index into segmentRanges, position is the microsecond offset from that
     * segment's start, and progress is that offset over the segment length, clamped to 0..1.
     */
    public interface SegmentProgressListener {

        void onSegmentProgress(int segment, long position, float progress);
    }

    /**
     * Runs on the control thread after a seek finishes, with the final target, which is 0 when the
     * request fell within one second of the end.
     */
    public interface SeekListener {

        void onSeekPosition(long position);
    }

    /**
     * Message codes posted to ControlHandler; seek and composition messages carry their argument
     * in Message.obj.
     */
    private static class ControlMessage
    {
        public final static int MSG_EXIT                = 0xFF;
        public final static int MSG_PAUSE               = 0x01;
        public final static int MSG_RESUME              = 0x02;
        public final static int MSG_SEEK                = 0x11;
        public final static int MSG_COMPOSITION         = 0xAA;
    }

    public PlaybackListener stateListener;

    /**
     * Takes a decoded video batch only when no seek is running and either the paused flag or
     * renderPending is set. renderPending, set after a load or seek, lets the first batch the
     * processor accepts through, and is cleared once that happens.
     */
    private final DecoderManager.Listener videoInputSink = new DecoderManager.Listener() {

        @Override
        public boolean onBatch(FrameBatch batch)
        {
            boolean result = false;
            if (!seeking && (paused || renderPending)) {
                result = videoProcessor.queueInput(batch);
                if (result) {
                    renderPending = false;
                }
            }
            return result;
        }
    };

    /**
     * Returns false while no pipeline exists, since releasePipeline sets the scheduler to null.
     */
    private final ProcessThread.OutputListener videoOutputCallback = new ProcessThread.OutputListener() {

        @Override
        public boolean onOutput(Frame frame)
        {
            // Track id 0 is video and 1 is audio. accept switches on the same ids.
            return sampleScheduler != null ? sampleScheduler.submit(0, frame) : false;
        }
    };

    /**
     * Audio batches are taken only while the paused flag is set and no seek is running; unlike
     * video there is no renderPending path.
     */
    private final DecoderManager.Listener audioInputSink = new DecoderManager.Listener() {

        @Override
        public boolean onBatch(FrameBatch batch)
        {
            return !seeking && paused ? audioMixer.queueInput(batch) : false;
        }
    };

    private final ProcessThread.OutputListener audioOutputCallback = new ProcessThread.OutputListener() {

        @Override
        public boolean onOutput(Frame frame)
        {
            return sampleScheduler != null ? sampleScheduler.submit(1, frame) : false;
        }
    };

    /**
     * Receives each frame released by the scheduler, with the track id used when it was submitted;
     * the returned flag goes back to the scheduler.
     */
    private final SampleScheduler.FrameSink trackEventListener = new SampleScheduler.FrameSink() {

        @Override
        public boolean accept(int trackType, Frame frame)
        {
            boolean result = false;
            switch (trackType) {
                case 0: {
                    if (videoFilter != null) {
                        result = videoFilter.onVideoFrame((TextureFrame) frame);
                        // A last frame that the filter accepts marks the end of the video track.
                        // Audio does the same in case 1, and the rewind below runs only once both
                        // flags are set.
                        if (frame.endOfStream && result) {
                            videoEos = true;
                        }
                    }
                    // The field is read once into a local because the control thread can null it
                    // during a release while this callback runs.
                    ArrayList<Pair<Long, Long>> ranges = segmentRanges;
                    if (ranges != null && !ranges.isEmpty()) {
                        long timestamp = frame.timestampUs;
                        // For example a timestamp of 5,000,000 with totalDuration 10,000,000 gives
                        // progress 0.5.
                        float progress = MathUtils.clamp(((float) timestamp) / ((float) totalDuration), 0, 1);

                        int i = 0;
                        // Picks the first segment whose end is at or after the timestamp, else the
                        // last one. Segment ranges come from the video clips, sorted in initPipeline.
                        for (i = 0; i < ranges.size() - 1; i++) {
                            if (timestamp <= ranges.get(i).second) break;
                        }
                        // With ranges (0, 4,000,000) and (4,000,000, 9,000,000), a timestamp of
                        // 6,000,000 fails the first test, ends the loop at i = 1, and gives offset
                        // 2,000,000 and segment progress 0.4.
                        Pair<Long, Long> range = ranges.get(i);
                        long offset = (timestamp - range.first);
                        float offsetProgress = MathUtils.clamp(
                                ((float) offset) / ((float) (range.second - range.first)), 0, 1);
                        // Written on the scheduler's callback thread; suspendPlayback copies it
                        // into pausedPosition.
                        currentPosition = timestamp;

                        // No progress is posted during a seek, and the check is repeated inside
                        // run because a seek can start between posting and running.
                        if (controlHandler != null && !seeking) {
                            final int segment = i;
                            controlHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!seeking) {
                                        if (segmentListener != null) {
                                            segmentListener.onSegmentProgress(segment, offset, offsetProgress);
                                        }
                                        if (timeListener != null) {
                                            timeListener.onTimeUpdate(timestamp, progress);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // Both tracks reached their end: rewind to the first segment
                    if (videoEos && audioEos) {
                        // The flags are cleared before rewinding so that frames still in flight do
                        // not start a second rewind. setPaused posts a resume and seekToSegment
                        // posts a seek 100,000 microseconds into the first segment; the runnable
                        // below is queued after them, so listeners hear zero once both have run.
                        videoEos = false;
                        audioEos = false;

                        setPaused(false);
                        seekToSegment(0);
                        if (controlHandler != null) {
                            controlHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (timeListener != null) {
                                        timeListener.onTimeUpdate(0, 0);
                                    }
                                    if (segmentListener != null) {
                                        segmentListener.onSegmentProgress(0, 0, 0);
                                    }
                                }
                            });
                        }
                    }
                }
                break;
                case 1: {
                    // Audio frames reach the filter only while the paused flag is set, so the
                    // audio end-of-stream flag can only be raised in that state.
                    if (audioFilter != null && paused) {
                        result = audioFilter.onAudioFrame((ByteFrame) frame);
                        if (frame.endOfStream && result) {
                            audioEos = true;
                        }
                    }
                    // The same rewind as the video branch, so whichever track ends second is the
                    // one that starts it.
                    if (videoEos && audioEos) {
                        videoEos = false;
                        audioEos = false;

                        setPaused(false);
                        seekToSegment(0);
                        if (controlHandler != null) {
                            controlHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (timeListener != null) {
                                        timeListener.onTimeUpdate(0, 0);
                                    }
                                    if (segmentListener != null) {
                                        segmentListener.onSegmentProgress(0, 0, 0);
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }
            return result;
        }
    };

    /**
     * Started in the constructor and quit in release; every pipeline change runs on its looper.
     */
    private HandlerThread controlThread;
    private ControlHandler controlHandler;

    private VideoDecoderManager videoStream;
    private VideoFrameProcessor videoProcessor;

    private AudioExtractor audioStream;
    private AudioMixer audioMixer;

    private SampleScheduler sampleScheduler;

    public SeekListener positionListener;
    public TimeUpdateListener timeListener;
    public VideoFrameFilter videoFilter;
    public AudioFrameFilter audioFilter;
    public SegmentProgressListener segmentListener;

    /**
     * Cleared by release; seek, setSource and setPaused do nothing once it is false.
     */
    private boolean active;
    /**
     * Written only by ControlHandler and read from the input sinks, accept and isPaused.
     */
    private boolean paused;
    /**
     * True only while a seek message is being handled; the input sinks refuse data and progress is
     * not posted during that time.
     */
    private boolean seeking;
    private boolean renderPending;
    /**
     * Each is set in accept when a filter takes its track's last frame, and both are cleared by a
     * rewind, a seek or a new composition.
     */
    private boolean videoEos;
    private boolean audioEos;

    /**
     * Microsecond position of the latest video frame or seek target; pausedPosition keeps the
     * value that setSource can restore.
     */
    private long currentPosition;
    private long pausedPosition;

    /**
     * One start/end pair per video clip in sorted clip order; null while no pipeline exists.
     */
    private ArrayList<Pair<Long, Long>> segmentRanges;
    /**
     * Latest clip end of the media, or -1 while no pipeline exists.
     */
    private long totalDuration;

    /**
     * The control thread starts at once, but no pipeline exists until a setSource message is
     * handled.
     */
    public PlaybackController()
    {
        controlThread = new HandlerThread("Player-Control");
        controlThread.start();

        controlHandler = new ControlHandler(controlThread.getLooper());

        videoStream = null;
        videoProcessor = null;

        audioStream = null;
        audioMixer = null;

        sampleScheduler = null;
        positionListener = null;
        timeListener = null;
        videoFilter = null;
        audioFilter = null;
        segmentListener = null;

        active = true;
        paused = false;
        seeking = false;
        renderPending = false;
        videoEos = false;
        audioEos = false;
        currentPosition = 0;
        pausedPosition = 0;

        segmentRanges = null;
        totalDuration = -1;
    }

    /**
     * Runs only on the control thread, from the composition message. Each processor has its output
     * listener set and is started before the decoder that feeds it is created, and the scheduler
     * is created last with accept as its sink. Clips from every video track are merged into one
     * list, so each clip becomes one segment.
     */
    private void initPipeline(TrackSet media, Timeline videoTimeline, AudioMix audioTimeline)
    {
        videoProcessor = new VideoFrameProcessor(media.getOutputTransform(TrackType.VIDEO), videoTimeline);
        videoProcessor.setPaused(true);
        videoProcessor.setOutputListener(videoOutputCallback);
        videoProcessor.start();

        videoStream = new VideoDecoderManager(media);
        videoStream.setListener(videoInputSink);

        audioMixer = new AudioMixer(audioTimeline);
        audioMixer.setPaused(true);
        audioMixer.setOutputListener(audioOutputCallback);
        audioMixer.start();

        audioStream = new AudioExtractor(media);
        audioStream.setListener(audioInputSink);

        sampleScheduler = new SampleScheduler(media, trackEventListener);

        ArrayList<Clip> clips = new ArrayList<>();
        for (Track t : media.getTracks(TrackType.VIDEO)) {
            clips.addAll(t.getClips());
        }
        Collections.sort(clips, new TimestampComparator());
        segmentRanges = new ArrayList<>(clips.size());
        for (int i = 0; i < clips.size(); i++) {
            segmentRanges.add(new Pair<>(clips.get(i).getStart(), clips.get(i).getEnd()));
        }
        totalDuration = media.getMaxEnd();
    }

    /**
     * Each step checks for null, so it can run on an empty pipeline or twice in a row, and it
     * leaves every pipeline field null so the callbacks return false afterwards.
     */
    private void releasePipeline()
    {
        // Each stream is stopped and joined before the decoder it feeds is released, so no batch
        // reaches a released decoder. The scheduler is released last.
        if (videoStream != null) {
            videoStream.stopAndJoin();
            videoStream = null;
        }
        if (videoProcessor != null) {
            videoProcessor.release();
            videoProcessor = null;
        }
        if (audioStream != null) {
            audioStream.stopAndJoin();
            audioStream = null;
        }
        if (audioMixer != null) {
            audioMixer.release();
            audioMixer = null;
        }
        if (sampleScheduler != null) {
            sampleScheduler.stop();
            sampleScheduler = null;
        }
        if (segmentRanges != null) {
            segmentRanges.clear();
            segmentRanges = null;
        }
        totalDuration = -1;
    }

    /**
     * Listeners are cleared first so no callback reaches the caller after this returns. Pending
     * control messages are dropped and an exit is posted; quitSafely still runs messages already
     * due, so the pipeline is released on the control thread before the looper stops. The
     * controller cannot be used again afterwards.
     */
    public void release()
    {
        active = false;
        positionListener = null;
        timeListener = null;
        videoFilter = null;
        audioFilter = null;
        segmentListener = null;

        if (controlHandler != null) {
            controlHandler.removeMessages(ControlMessage.MSG_COMPOSITION);
            controlHandler.removeMessages(ControlMessage.MSG_SEEK);
            controlHandler.removeMessages(ControlMessage.MSG_PAUSE);
            controlHandler.removeMessages(ControlMessage.MSG_RESUME);
            controlHandler.sendEmptyMessage(ControlMessage.MSG_EXIT);
        }

        controlThread.quitSafely();
        controlThread = null;
        controlHandler = null;

        // Only dropped here: the list is cleared on the control thread after the scheduler that
        // reads it has stopped.
        segmentRanges = null;
    }

    /**
     * The target is the segment start plus 100,000 microseconds; a segment starting at 4,000,000
     * is sought to 4,100,000. Any seek not yet handled is replaced, so only the latest request
     * runs.
     */
    public void seekToSegment(int index)
    {
        if (active && segmentRanges != null && index >= 0 && index < segmentRanges.size()) {
            long timestamp = segmentRanges.get(index).first + 100000L;
            if (controlHandler != null) {
                controlHandler.removeMessages(ControlMessage.MSG_SEEK);
                controlHandler.sendMessage(
                        controlHandler.obtainMessage(ControlMessage.MSG_SEEK, timestamp));
            }
        }
    }

    /**
     * Offsets below 100,000 are raised to 100,000, so segment start 4,000,000 with offset 50,000
     * seeks to 4,100,000; the offset is not limited to the segment's end.
     */
    public void seekToSegmentOffset(int index, long offset)
    {
        if (active && segmentRanges != null && index >= 0 && index < segmentRanges.size()) {
            offset = offset < 100000L ? 100000L : offset;
            long timestamp = segmentRanges.get(index).first + offset;
            if (controlHandler != null) {
                controlHandler.removeMessages(ControlMessage.MSG_SEEK);
                controlHandler.sendMessage(
                        controlHandler.obtainMessage(ControlMessage.MSG_SEEK, timestamp));
            }
        }
    }

    /**
     * No range check here; the handler turns any target within one second of the end into 0.
     */
    public void seekTo(long positionUs)
    {
        if (active && controlHandler != null) {
            controlHandler.removeMessages(ControlMessage.MSG_SEEK);
            controlHandler.sendMessage(
                    controlHandler.obtainMessage(ControlMessage.MSG_SEEK, positionUs));
        }
    }

    /**
     * The seek to pausedPosition is queued after the composition message, so it runs on the new
     * pipeline; pausedPosition is read on the calling thread when this is called.
     */
    public void setSource(Composition source, boolean restorePausePosition)
    {
        if (active && source != null && controlHandler != null) {
            controlHandler.sendMessage(
                    controlHandler.obtainMessage(ControlMessage.MSG_COMPOSITION, source));
            if (restorePausePosition) {
                controlHandler.sendMessage(
                        controlHandler.obtainMessage(ControlMessage.MSG_SEEK, pausedPosition));
            }
        }
    }

    /**
     * The paused flag changes only when the posted message is handled, so isPaused can lag behind
     * this call.
     */
    public void setPaused(boolean paused)
    {
        if (active && controlHandler != null) {
            if (paused) {
                controlHandler.sendEmptyMessage(ControlMessage.MSG_PAUSE);
            } else {
                controlHandler.sendEmptyMessage(ControlMessage.MSG_RESUME);
            }
        }
    }

    /**
     * Saves the position and posts an exit that releases the pipeline but keeps the control
     * thread, so a later setSource can rebuild and restore the position. A composition message
     * already queued is not removed and runs before the exit.
     */
    public void suspendPlayback()
    {
        pausedPosition = currentPosition;
        if (controlHandler != null) {
            controlHandler.removeMessages(ControlMessage.MSG_SEEK);
            controlHandler.removeMessages(ControlMessage.MSG_PAUSE);
            controlHandler.removeMessages(ControlMessage.MSG_RESUME);
            controlHandler.sendEmptyMessage(ControlMessage.MSG_EXIT);
        }
    }

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Bound to the control thread's looper, so loads, seeks, pauses and releases never overlap one
     * another.
     */
    private class ControlHandler extends Handler
    {
        private ControlHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what) {
                case ControlMessage.MSG_COMPOSITION: {
                    // Flags are reset and the old pipeline released before the new one is built,
                    // and listeners hear zero first. renderPending is set last so that the first
                    // batch decoded from the new pipeline is accepted.
                    paused = false;
                    videoEos = false;
                    audioEos = false;

                    releasePipeline();
                    if (timeListener != null) {
                        timeListener.onTimeUpdate(0, 0);
                    }
                    if (segmentListener != null) {
                        segmentListener.onSegmentProgress(0, 0, 0);
                    }
                    Composition composition = (Composition) msg.obj;
                    initPipeline(composition.media, composition.video, composition.audio);
                    currentPosition = 0L;
                    if (stateListener != null) {
                        stateListener.onSourceLoaded(composition);
                    }
                    renderPending = true;
                }
                break;
                case ControlMessage.MSG_PAUSE: {
                    // The flag set here is the one both input sinks and the audio branch of accept
                    // test before taking data.
                    paused = true;

                    if (videoProcessor != null) {
                        videoProcessor.setPaused(false);
                    }
                    if (audioMixer != null) {
                        audioMixer.setPaused(false);
                    }
                    if (stateListener != null) {
                        stateListener.onPausedChanged(true);
                    }
                }
                break;
                case ControlMessage.MSG_RESUME: {
                    // With the flag clear, the video sink takes only renderPending batches, the
                    // audio sink takes none, and audio frames skip the filter.
                    paused = false;

                    if (videoProcessor != null) {
                        videoProcessor.setPaused(true);
                    }
                    if (audioMixer != null) {
                        audioMixer.setPaused(true);
                    }
                    if (sampleScheduler != null) {
                        sampleScheduler.flush();
                    }
                    if (stateListener != null) {
                        stateListener.onPausedChanged(false);
                    }
                }
                break;
                case ControlMessage.MSG_SEEK: {
                    long absolutePosition = (long) msg.obj;
                    // seeking is raised before anything moves, so the sinks refuse input while the
                    // decoders and processors are repositioned. Each processor's paused state is
                    // saved, changed for the seek, and restored after the decoders are sought and
                    // the processors and scheduler flushed.
                    seeking = true;
                    videoEos = false;
                    audioEos = false;

                    boolean videoPaused = false;
                    if (videoProcessor != null) {
                        videoPaused = videoProcessor.isPaused();
                        videoProcessor.setPaused(false);
                    }
                    boolean audioPaused = false;
                    if (audioMixer != null) {
                        audioPaused = audioMixer.isPaused();
                        audioMixer.setPaused(false);
                    }

                    // Seeking to within one second of the end restarts from the beginning
                    if (Math.abs(absolutePosition - totalDuration) <= 1000000L) {
                        // With totalDuration 10,000,000, a target of 9,200,000 or 10,900,000 is
                        // within 1,000,000 and becomes 0.
                        absolutePosition = 0L;
                    }

                    if (videoStream != null) {
                        videoStream.seek(absolutePosition);
                    }
                    if (audioStream != null) {
                        audioStream.seek(absolutePosition);
                    }

                    if (videoProcessor != null) {
                        videoProcessor.flush();
                    }
                    if (audioMixer != null) {
                        audioMixer.flush();
                    }
                    if (sampleScheduler != null) {
                        sampleScheduler.flush();
                    }

                    if (videoProcessor != null) {
                        videoProcessor.setPaused(videoPaused);
                    }
                    if (audioMixer != null) {
                        audioMixer.setPaused(audioPaused);
                    }

                    // Both positions take the final target so a later suspend and restore returns
                    // here. seeking is cleared before the listener runs, and renderPending is set
                    // last so the next decoded batch is taken.
                    currentPosition = absolutePosition;
                    pausedPosition = absolutePosition;
                    seeking = false;

                    if (positionListener != null) {
                        positionListener.onSeekPosition(absolutePosition);
                    }
                    renderPending = true;
                }
                break;
                case ControlMessage.MSG_EXIT: {
                    // Releases the pipeline but leaves the thread running; both suspendPlayback
                    // and release post this message.
                    paused = false;
                    releasePipeline();
                }
				break;
            }
        }
    }
}
