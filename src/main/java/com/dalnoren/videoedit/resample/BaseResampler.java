/*
 * Runs a resampling worker thread that takes one input frame at a time, turns it into output
 * blocks on a fixed time grid, and hands those blocks to a weakly held sink. Callers set the sink
 * and call start, which seeds the state queue with IDLE before the thread runs, then feed frames
 * through enqueue; flush and stop may be called from other threads. Inside the thread,
 * resampleLoop cycles through IDLE (fetch input), RESAMPLE (the subclass resampleStep fills
 * outputBuffer) and OUTPUT (wrap with createPacket and deliver). Each pass queues exactly one next
 * state, except the pass that delivers an end-of-stream packet. The lock monitor pairs flush with
 * the loop's flush handling.
 */
package com.dalnoren.videoedit.resample;

import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseResampler<D extends Frame, T> extends Thread {

    public interface PacketSink {
        boolean accept(Frame packet);
    }

    private enum ResampleState {IDLE, RESAMPLE, OUTPUT}

    /**
     * Zero-length array used only as a monitor between flush, run and the loop's flush handling.
     */
    protected final byte[] lock = new byte[0];
    /**
     * Holds at most one pending input frame, as enqueue rejects a frame when the queue is not
     * empty.
     */
    protected final ConcurrentLinkedQueue<D> inputQueue;
    /**
     * Carries the next state of the loop; start puts the first IDLE there.
     */
    protected final ConcurrentLinkedQueue<ResampleState> stateQueue;
    protected final float timeScale;
    protected final double step;
    protected final long startTime;
    protected final long endTime;
    protected final String name;
    protected final String sourceId;
    private boolean running;
    protected boolean packetDone;
    protected boolean outputFull;
    protected boolean stopped;
    protected boolean inputEos;
    protected boolean flushing;
    protected boolean ready;
    protected D currentPacket;
    protected T outputBuffer;
    /**
     * Timestamp in microseconds of the output block being built, moved on by step after each block
     * is delivered or discarded.
     */
    protected double position;
    protected boolean bypass;
    /**
     * Held weakly, so a sink no longer referenced elsewhere may be collected, after which OUTPUT
     * keeps re-queueing itself.
     */
    protected WeakReference<PacketSink> listener;

    public BaseResampler(final String name, final Clip clip, final MediaFormat2 format) {
        super("BaseResampler");

        this.name = name;
        this.sourceId = clip.uniqueId;

        this.listener = new WeakReference<>(null);

        this.inputQueue = new ConcurrentLinkedQueue<>();
        this.stateQueue = new ConcurrentLinkedQueue<>();
        this.currentPacket = null;
        this.outputBuffer = null;
        this.stopped = false;
        this.inputEos = false;
        this.flushing = false;
        this.ready = false;
        this.bypass = false;

        this.timeScale = clip.getPlaybackSpeed();
        this.step = format.getSamplePeriod();

        // We make sure that the start time and the end time are on the "quantized time" grid that is
        // determined by the step. Eg. if the step is 0.5, only 0, 0.5, 1.0, ... are valid timestamps.
        // The startTime is rounded up to the next timestamp and the endTime is rounded down.
        long t = (long)(Math.round(clip.getStart() / step) * step);
        // Start and end snap to the step grid through Math.round and are then moved inward: with
        // step 20000, a start of 25000 rounds to 20000 and becomes 40000, and an end of 95000
        // rounds to 100000 and becomes 80000.
        this.startTime = t < clip.getStart() ? t + (long)step : t;
        t = (long)(Math.round(clip.getEnd() / step) * step);
        this.endTime = t > clip.getEnd() ? t - (long)step : t;
    }

    public void setSink(PacketSink sink) {
        this.listener = new WeakReference<>(sink);
    }

    protected void log(String message) {}
    protected void logError(String message, Exception e) {}
    protected void logDebug(String message) {}

    private void sleepFor(long duration) {
        try {
            sleep(duration);
        } catch (InterruptedException ie) {
            logError("Failed to sleep", ie);
        }
    }

    /**
     * Only sets the flag; the loop notices it at the top of its next pass and then releases what
     * it holds, and with wait set the caller blocks until the thread ends.
     */
    public void stop(boolean wait) {
        stopped = true;
        if (wait) {
            try {
                join();
            } catch (InterruptedException ie) {
                logError("Cannot join", ie);
            }
        }
    }

    /**
     * Add input packet to the pending input queue
     */
    public boolean enqueue(D packet) {
        // A frame is refused while one is still queued, during a flush, after stop, or before the
        // loop runs, so callers must offer it again later.
        if (inputQueue.size() >= 1 || flushing || stopped || !running) {
            return false;
        }
        // After end of stream, frames are reported as accepted but are not queued.
        if (inputEos) {
            return true;
        }
        log("input packet at " + packet.timestampUs + " " + packet.endOfStream);
        return inputQueue.add(packet);
    }

    /**
     * Compute the start position of a new output block as the earliest multiple of our step
     * defined position that intersects the current packet.
     */
    protected abstract double computeStartPosition();

    /**
     * Perform one step of the resampling.
     * <p>
     * This step attempts to fill/deplete the internal buffers and sets the following booleans:
     * packetDone - when the current packet is fully resampled
     * outputFull - when the output buffer has been filled
     */
    protected abstract void resampleStep();

    private void resampleLoop() {
        boolean isNearEnd, isEos = false;
        int steps = 0;
        D outputPacket = null;

        log("Beginning of resampling process");

        isNearEnd = false;
        packetDone = false;
        outputFull = false;
        position = 0;
        // The loop ends once a delivered packet carried end of stream, or after stop.
        while (!inputEos && !stopped) {
            synchronized (lock) {
                // A flush drops the pending output packet, the output buffer, the current packet
                // and queued input, and resets the flags and steps. It then clears flushing and
                // wakes the thread blocked in flush.
                if (flushing) {
                    if (outputPacket != null) {
                        outputPacket.release();
                        outputPacket = null;
                    }
                    if (outputBuffer != null) {
                        releaseOutput();
                        outputBuffer = null;
                    }
                    if (currentPacket != null) {
                        currentPacket.release();
                        currentPacket = null;
                    }
                    while (true) {
                        D input = inputQueue.poll();
                        if (input == null) {
                            inputQueue.clear();
                            packetDone = false;
                            outputFull = false;
                            flushing = false;
                            lock.notify();
                            // Resetting steps makes the next input frame recompute position
                            // through computeStartPosition.
                            steps = 0;
                            isEos = false;
                            isNearEnd = false;
                            break;
                        } else {
                            input.release();
                        }
                    }
                }
            }

            final ResampleState next = stateQueue.poll();
            switch (next) {
                case IDLE:
                    currentPacket = inputQueue.poll();
                    if (currentPacket == null) {
                        // The endOfStream flag of the last packet marks end of stream. The remaining
                        // output is then pushed out without waiting for more input.
                        if (isEos) {
                            stateQueue.add(ResampleState.RESAMPLE);
                        } else {
                            stateQueue.add(ResampleState.IDLE);
                            sleepFor(5);
                        }
                    } else {
                        // Only the first frame after start or a flush sets the start position;
                        // later frames continue from position.
                        if (steps == 0) {
                            position = computeStartPosition();
                            isNearEnd = isNearEnd();
                            ++steps;
                        }
                        // isEos follows the latest frame, so the frame flagged endOfStream makes
                        // RESAMPLE send even a partly filled block to OUTPUT.
                        isEos = currentPacket.endOfStream;
                        stateQueue.add(ResampleState.RESAMPLE);
                    }
                    break;
                case RESAMPLE:
                    if (currentPacket != null) {
                        if (outputBuffer == null) {
                            outputBuffer = createOutputBuffer();
                        }
                        resampleStep();
                        if (packetDone) {
                            packetDone = false;
                            log("RESAMPLE: input packet is fully resampled: " + currentPacket.timestampUs);
                            currentPacket.release();
                            currentPacket = null;
                        }
                        if (outputFull) {
                            log("RESAMPLE: output buffer fulfilled");
                            outputFull = false;
                            stateQueue.add(ResampleState.OUTPUT);
                        } else if (isEos) {
                            log("RESAMPLE: output buffer not filled, but EOS");
                            stateQueue.add(ResampleState.OUTPUT);
                        } else {
                            // Both input packet and output buffer are waiting.
                            stateQueue.add(ResampleState.IDLE);
                        }
                    } else if (isEos) {
                        outputBuffer = createOutputBuffer();
                        stateQueue.add(ResampleState.OUTPUT);
                    } else {
                        // Input packet needed, output is blocked.
                        stateQueue.add(ResampleState.IDLE);
                    }
                    break;
                case OUTPUT:
                    // Blocks before startTime are released unsent while position advances one
                    // step.
                    if (position < startTime) {
                        releaseOutput();
                        outputBuffer = null;

                        // Step to next
                        position += step;
                        logDebug("Output data discarded (this presents before start)");
                        isNearEnd = isNearEnd();

                        if (currentPacket != null) {
                            stateQueue.add(ResampleState.RESAMPLE);
                        } else {
                            // The input packet is released already from above so we request a new
                            // one to get us to the start position
                            stateQueue.add(ResampleState.IDLE);
                        }
                    } else {
                        // The packet is built once and kept across OUTPUT retries until the sink
                        // accepts it; its EOS flag comes from isNearEnd, computed when position
                        // last changed.
                        if (outputPacket == null && outputBuffer != null) {
                            outputPacket = createPacket(outputBuffer, (long)position, isNearEnd);
                            outputBuffer = null;
                        }
                        if (outputPacket != null) {
                            boolean accepted = false;
                            final PacketSink sink = listener.get();
                            if (sink != null) {
                                accepted = sink.accept(outputPacket);
                            }
                            if (accepted) {
                                log("OUTPUT: packet added");

                                // Step to next
                                position += step;
                                isNearEnd = isNearEnd();

                                // Unless this was the end of stream, go on with the current or a new input packet.
                                if (!outputPacket.endOfStream) {
                                    if (currentPacket != null) {
                                        stateQueue.add(ResampleState.RESAMPLE);
                                    } else {
                                        stateQueue.add(ResampleState.IDLE);
                                    }
                                } else {
                                    // Accepting an end-of-stream packet ends the loop at its next
                                    // check.
                                    inputEos = true;
                                }
                                outputPacket = null;
                            } else if (sink != null) {
                                stateQueue.add(ResampleState.OUTPUT);
                                sleepFor(10);
                            } else {
                                stateQueue.add(ResampleState.OUTPUT);
                            }
                        } else {
                            stateQueue.add(ResampleState.IDLE);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        // Cleanup after the loop mirrors the flush path and releases every frame still held.
        if (outputPacket != null) {
            outputPacket.release();
        }
        if (outputBuffer != null) {
            releaseOutput();
            outputBuffer = null;
        }
        if (currentPacket != null) {
            currentPacket.release();
        }
        while (true) {
            D input = inputQueue.poll();
            if (input == null) {
                inputQueue.clear();
                stateQueue.clear();
                log("End of resampling process");
                break;
            } else {
                input.release();
            }
        }
    }

    /**
     * We check whether the current position is near the end position. We keep track of this in isNearEnd
     * because this must be transmitted by the next packet.
     */
    private boolean isNearEnd() {
        // A position within 10 µs of endTime counts as the end, so the block at endTime is sent
        // with its EOS flag set.
        boolean isNearEnd = Math.abs(position - endTime) < 10;
        if (isNearEnd) {
            log("Output EOS");
        }
        return isNearEnd;
    }

    protected abstract void releaseOutput();
    protected abstract D createPacket(T buffer, long timestampUs, boolean isEos);
    protected abstract void onStart();
    protected abstract T createOutputBuffer();
    protected abstract void onStop();

    /**
     * Blocks the caller until the worker clears flushing, either in the loop's flush handling or
     * when run ends. It does nothing if the loop is not running or a flush is already pending, and
     * an interruption while waiting is rethrown unchecked.
     */
    public void flush() {
        synchronized (lock) {
            if (running && !flushing) {
                flushing = true;
                logDebug("clear");
                while (flushing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }
                logDebug("clear end");
            }
        }
    }

    @Override
    public final void run() {
        log("Beginning of resampling thread");
        onStart();
        // With bypass set, the loop never runs and running stays false, so enqueue refuses every
        // frame.
        if (!bypass) {
            running = true;
            resampleLoop();
            // A flush that came while the loop was ending is released here.
            synchronized (lock) {
                running = false;
                flushing = false;
                lock.notify();
            }
        }
        onStop();
        log("End of resampling thread");
    }

    @Override
    public final void start() {
        // Seeds the state queue so that the first loop pass finds IDLE.
        stateQueue.add(ResampleState.IDLE);
        super.start();
    }
}
