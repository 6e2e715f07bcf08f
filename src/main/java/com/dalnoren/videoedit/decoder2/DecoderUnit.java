/*
 * Chains a MediaDecoder into a resampler and holds the resampled frames in a small queue that a
 * consumer drains with poll and can push back with unpoll. Decoded frames travel through
 * decoderCallback into resampler.enqueue, then through resamplerCallback into dataQueue; the
 * boolean results tell each producer whether its frame was taken. Decoder errors reach an optional
 * weakly held ErrorListener. seekTo and release both drain and release the queued frames, and the
 * seeking flag makes the decoder callback reject frames while a seek is in progress.
 */
package com.dalnoren.videoedit.decoder2;

import android.util.Log;

import com.dalnoren.videoedit.codec.SynchronousCodec;
import com.dalnoren.videoedit.decoder.MediaDecoder;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.resample.BaseResampler;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedDeque;

public abstract class DecoderUnit {
    /**
     * Weakly held, so registering a listener does not keep it alive; it starts empty, so errors
     * are dropped until one is set.
     */
    protected WeakReference<ErrorListener> listener;

    /**
     * Concurrent deque because the resampler adds frames through its sink while the consumer polls
     * and unpolls.
     */
    private final ConcurrentLinkedDeque<Frame> dataQueue;
    private boolean ended;
    private boolean errored;
    private boolean seeking;
    private boolean released;

    private final MediaDecoder decoder;
    private final BaseResampler resampler;

    /**
     * Subclass factory methods are called here, before any subclass constructor body has run.
     */
    public DecoderUnit(String name, Clip clip, MediaFormat2 settings) {
        decoder = createDecoder(name, clip);
        decoder.setListener(errorCallback);
        decoder.setOutputListener(decoderCallback);

        resampler = createResampler(name, clip, settings);
        resampler.setSink(resamplerCallback);
        // The resampler is started before the decoder, so the first decoded frame already has a
        // running sink.
        resampler.start();

        listener = new WeakReference<>(null);
        dataQueue = new ConcurrentLinkedDeque<>();
        ended = false;
        errored = false;
        seeking = false;
        released = false;

        decoder.start();
    }

    protected abstract MediaDecoder createDecoder(String name, Clip clip);

    protected abstract BaseResampler createResampler(String name, Clip clip, MediaFormat2 settings);

    protected String getTag() {
        return "DEC-Unit";
    }

    public boolean isReady() {
        return decoder.isCodecStarted();
    }

    public boolean isOutputReady() {
        return decoder.isActive();
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean hasError() {
        return errored;
    }

    /**
     * True once release was called, or once the decoder reported an error, since the decoder
     * releases itself after every error report.
     */
    public boolean isReleased() {
        return released;
    }

    /**
     * wait is passed on to both the decoder and resampler stop calls.
     */
    public void release(boolean wait) {
        logDebug("release");
        released = true;
        // Callbacks are detached first, so no frame or error can reach this unit while it is being
        // torn down.
        decoder.setOutputListener(null);
        decoder.setListener(null);
        decoder.requestStop(wait);
        resampler.stop(wait);
        Frame frame;
        // Each queued frame is released one by one, not just dropped.
        while (null != (frame = dataQueue.poll())) {
            frame.release();
        }
        dataQueue.clear();
        logDebug("release end");
    }

    public boolean seekTo(long trackTimeUs) {
        logDebug("seekToTrackTime " + trackTimeUs);
        // While set, decoderCallback refuses every frame, so none decoded before the new position
        // can enter the resampler.
        seeking = true;

        int result = decoder.seekToTrackTime(trackTimeUs);
        if (0 != result) {
            logError("decoder seek fail " + result);
        }

        Log.d("Robin", getName() + " du seekToTrackTime "
                + trackTimeUs + " " + result);

        // Frames already in the resampler or the queue belong to the old position and are
        // discarded.
        resampler.flush();
        Frame frame;
        while (null != (frame = dataQueue.poll())) {
            frame.release();
        }
        dataQueue.clear();
        // ended is cleared even when the decoder seek failed; only the return value reports that
        // failure.
        ended = false;
        seeking = false;
        logDebug("seekToTrackTime end");
        return 0 == result;
    }

    /**
     * Returns null when the queue is empty. A frame flagged endOfStream marks the end, and ended is
     * set once it is handed out.
     */
    public Frame poll() {
        Frame frame = dataQueue.poll();
        if (null != frame) {
            logInfo("poll " + frame.timestampUs);
            if (frame.endOfStream) {
                ended = true;
            }
        }
        return frame;
    }

    /**
     * Puts a polled frame that is not due yet back at the head of the queue.
     */
    public void unpoll(Frame frame) {
        dataQueue.addFirst(frame);
    }

    public String getName() {
        return decoder.trackName;
    }

    /**
     * Reports the decoder's last output time, not the time of the frame at the head of the queue.
     */
    public long getTimestamp() {
        return decoder.getLastOutputUs();
    }

    /**
     * Marks the unit released as well as errored, with the same effect on isReleased as a call to
     * release.
     */
    protected final SynchronousCodec.ErrorListener errorCallback = new SynchronousCodec.ErrorListener() {
        @Override
        public void onError(SynchronousCodec.CodecError codecError) {
            errored = true;
            released = true;
            // The listener may be missing, either because none was set or because it was
            // garbage-collected.
            ErrorListener errorListener = listener.get();
            if (errorListener != null) {
                errorListener.onError(decoder.trackName, codecError.domain, codecError.code);
            }
        }
    };

    protected final MediaDecoder.OutputListener decoderCallback = new MediaDecoder.OutputListener() {
        @Override
        public boolean onFrameReady(Frame packet) {
            boolean result = false;
            // frames arriving during a seek are rejected
            if (!seeking) {
                // Returns whatever the resampler reports, so a refused frame is left for the
                // decoder to deal with.
                result = resampler.enqueue(packet);
                if (result) {
                    logInfo("DecoderData " + packet.timestampUs);
                }
            }
            return result;
        }
    };

    protected final BaseResampler.PacketSink resamplerCallback = new BaseResampler.PacketSink() {
        @Override
        public boolean accept(Frame packet) {
            boolean result = false;
            // only a few resampled frames are buffered at a time
            if (dataQueue.size() <= 2) {
                result = dataQueue.add(packet);
                if (result) {
                    logInfo("ResampledData " + packet.timestampUs);
                }
            }
            return result;
        }
    };

    public interface ErrorListener {
        void onError(String trackName, String errorDomain, int errorCode);
    }

    /**
     * These logging hooks do nothing here, so the messages are dropped unless a subclass overrides
     * them.
     */
    protected void logInfo(String message) {
    }

    protected void logDebug(String message) {
    }

    protected void logError(String message) {
    }
}
