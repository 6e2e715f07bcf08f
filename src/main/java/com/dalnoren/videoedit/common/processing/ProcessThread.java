/*
 * Runs a worker thread that takes batches of input frames from a small bounded queue, passes each
 * through the subclass's process() and hands the result to an output listener, while other threads
 * can pause, flush or stop it. A controlling thread feeds work with queueInput(). The run loop
 * passes one state token through IDLE (take a batch), PROCESS (call process) and OUTPUT (offer the
 * result until it is accepted). Pause and flush are handshakes: the caller sets a request flag
 * under that request's lock and waits, and the loop answers at the top of its next pass by
 * releasing held frames and notifying. prepare() runs before any work is accepted, and cleanup()
 * runs after every frame has been released.
 */
package com.dalnoren.videoedit.common.processing;

import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.codec.frame.Frame;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Din is the frame type inside each input batch and Dout is the type process() returns; subclasses
 * supply prepare, process and cleanup, and may override maxQueueSize and the log hooks.
 */
public abstract class ProcessThread<Din extends Frame,Dout extends Frame> extends Thread {
    // Monitors for the pause and flush handshakes
    private final byte[] pauseLock = new byte[0];
    private final byte[] flushLock = new byte[0];

    // Variables accessed by both thread and controlling process
    private ConcurrentLinkedQueue<FrameBatch<Din>> inputQueue = new ConcurrentLinkedQueue<>();
    /**
     * Held weakly, so the thread does not keep the listener alive; if the listener is gone, the
     * OUTPUT state keeps its frame and retries every 10 ms.
     */
    protected WeakReference<OutputListener> outputListener;
    /**
     * Holds one state while the loop runs: each pass polls one, and every branch adds exactly one
     * back, so the queue acts as the current state.
     */
    protected final ConcurrentLinkedQueue<State> stateQueue;
    /**
     * Request flags are set by a controlling thread and cleared by the run loop; queueInput
     * refuses input while any of pauseRequested, flushRequested or stopRequested is set.
     */
    private boolean pauseRequested;
    private boolean paused;
    private boolean flushRequested;
    /**
     * Set only while the loop runs; setPaused and flush wait for the thread only while this is
     * true.
     */
    private boolean running;
    private boolean stopRequested;

    // Pause value handed from setPaused() to the thread
    private boolean pendingPaused;
    /**
     * When true, the loop ends after its current pass; if it is already true when run() starts,
     * running is never set and no input is accepted.
     */
    protected boolean endOfInput = false;

    /**
     * Called on the processing thread. Returning false keeps the frame and offers it again after
     * 10 ms; returning true hands the frame to the listener, and the thread no longer releases it.
     */
    public interface OutputListener {
        // True if output accepted, false otherwise
        boolean onOutput(Frame frame);
    }

    /**
     * Steps of the run loop: IDLE takes a batch, PROCESS turns it into an output frame, and OUTPUT
     * offers that frame to the listener.
     */
    private enum State {
        IDLE,
        PROCESS,
        OUTPUT,
    }

    public ProcessThread() {
        outputListener = new WeakReference<>(null);
        stateQueue = new ConcurrentLinkedQueue<>();
        pauseRequested = false;
        paused = false;
        flushRequested = false;
        running = false;
        stopRequested = false;
    }

    @Override
    protected void finalize() throws Throwable {
        logInfo("Finalize");
        super.finalize();
    }

    /**
     * An interrupt ends the sleep early and is only logged, so the loop just continues; the
     * exception clears the thread's interrupt status.
     */
    private void sleepMs(long ms) {
        try {
            sleep(ms);
        } catch (InterruptedException ex) {
            logError("Failed to sleep", ex);
        }
    }

    /**
     * Must not be called from the processing thread itself, because joining the current thread
     * waits forever.
     */
    private void stopAndJoin() {
        stopRequested = true;
        logDebug("Force process thread to stop");
        try {
            this.join();
            logDebug("Process thread join");
        } catch (InterruptedException ex) {
            logError("Failed to join process thread", ex);
        }
    }

    /**
     * Clears the listener before joining, so no further output is delivered, then blocks until the
     * loop has released its frames and called cleanup(). The loop checks stopRequested only
     * between passes, so this waits out any process() call in progress.
     */
    public final void release() {
        logDebug("release");
        stopRequested = true;
        outputListener = new WeakReference<>(null);
        stopAndJoin();
        logDebug("release: end");
    }

    public void setOutputListener(OutputListener listener) {
        outputListener = new WeakReference<>(listener);
    }

    /**
     * Upper bound on batches waiting in inputQueue; with the default of 3, a fourth queueInput
     * call made before the loop takes a batch returns false.
     */
    protected int maxQueueSize() { return 3; }

    /**
     * Blocks until the processing thread has applied the value, so it must be called from another
     * thread. If a pause request is already pending, the call returns at once and its value is not
     * applied. While the thread is not running, the value is stored directly. An interrupt while
     * waiting is rethrown as a RuntimeException.
     */
    public final void setPaused(boolean pause) {
        synchronized (pauseLock) {
            if (running) {
                if (!pauseRequested) {
                    pauseRequested = true;
                    pendingPaused = pause;
                    while (pauseRequested) { // Control process thread pause
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            } else {
                // Thread not running: apply the value directly
                paused = pause;
            }
        }
    }

    /**
     * Returns false without taking the batch when the thread is not running, when a pause, flush
     * or stop is pending, or when the queue is full; the caller then still owns the batch.
     */
    public final boolean queueInput(FrameBatch<Din> frame) {
        return running && !flushRequested && !pauseRequested && !stopRequested && inputQueue != null && inputQueue.size() < maxQueueSize()
            ? inputQueue.add(frame) : false;
    }

    protected abstract void prepare();
    protected abstract void cleanup();
    protected abstract Dout process(FrameBatch<Din> frameBatch);

    /**
     * Shows the last value the loop applied, or the value set directly while not running; a pause
     * request that is still pending is not yet visible here.
     */
    public final boolean isPaused() {
        return paused;
    }

    /**
     * Blocks until the loop has released every queued batch and any frames it holds; returns at
     * once if the thread is not running or another flush is pending. Must be called from a thread
     * other than the processing thread.
     */
    public final void flush() {
        synchronized (flushLock) {
            if (!running || flushRequested) {
                ; // Nothing to flush
            } else { // Request flush
                flushRequested = true;

                while (flushRequested) { // Control process thread flush
                    try {
                        flushLock.wait();
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    /**
     * No-op hooks; subclasses override them to route this class's log messages.
     */
    protected void logTrace(String s) {};
    protected void logDebug(String s) {};
    protected void logInfo(String s) {};
    protected void logWarn(String s) {};
    protected void logError(String s, Exception e) {};

    /**
     * Order matters: prepare() runs before running is set, so queueInput rejects input during
     * preparation, and running is cleared before the final drain so no new batch is accepted after
     * it.
     */
    @Override
    public final void run() {
        logInfo("Beginning of process thread");
        prepare();

        FrameBatch<Din> inputFrame = null;
        Dout outputFrame = null;

        // Return immediately if end of input already received
        if (!endOfInput) {
            // Seeds the single state token that the loop passes from step to step.
            stateQueue.add(State.IDLE);

            running = true;
        }

        while (!endOfInput && !stopRequested) {
            // Process pause-related operation if any
            synchronized (pauseLock) {
                if (pauseRequested) {
                    // The pause value is applied here, between steps, so it never changes in the
                    // middle of process() or an output attempt.
                    paused = pendingPaused;

                    // Clear all frames from input/output queues
                    if (inputFrame != null) {
                        // Frames already taken are released and dropped; batches still queued are
                        // kept and processed after the pause change.
                        inputFrame.release();
                        inputFrame = null;
                    }
                    if (outputFrame != null) {
                        outputFrame.release();
                        outputFrame = null;
                    }

                    pauseRequested = false;

                    // Signal controlling process that it is done pausing
                    pauseLock.notify();
                }
            }

            // Process flush operation if any
            synchronized (flushLock) {
                if (flushRequested) {

                    // Clear all frames from input queue
                    FrameBatch<Din> frame;
                    // Unlike pause, a flush also empties the input queue and releases each batch.
                    while ((frame = inputQueue.poll()) != null) {
                        frame.release();
                    }

                    // Clear all frames from input/output queues
                    if (inputFrame != null) {
                        inputFrame.release();
                        inputFrame = null;
                    }
                    if (outputFrame != null) {
                        outputFrame.release();
                        outputFrame = null;
                    }

                    flushRequested = false;
                    // Only one caller can be waiting, because flush() returns at once while a
                    // request is pending.
                    flushLock.notify();
                }
            }

            // Takes the one state token; each case below puts back exactly one.
            State state = stateQueue.poll();
            switch (state) {
                case IDLE:
                    // A batch kept by a paused PROCESS step is reused here instead of polling a
                    // new one.
                    if (inputFrame == null) {
                        inputFrame = inputQueue.poll();
                    }
                    if (inputFrame != null) {
                        stateQueue.add(State.PROCESS);
                    } else {
                        stateQueue.add(State.IDLE);
                        sleepMs(10); // Avoid flooding state queue
                    }
                    break;

                case PROCESS:
                    if (inputFrame != null) {
                        // process() may return null; OUTPUT then goes straight back to IDLE.
                        outputFrame = process(inputFrame);
                        // Don't release inputFrame if paused so it can be reused
                        if (!paused) {
                            inputFrame.release();
                            inputFrame = null;
                        }
                        // Back in IDLE, a kept batch skips the poll and goes straight to PROCESS
                        // again, so while paused the same input is processed on every cycle.
                        stateQueue.add(State.OUTPUT);
                    } else {
                        stateQueue.add(State.IDLE);
                        sleepMs(10); // Avoid flooding state queue
                    }
                    break;

                case OUTPUT:
                    if (outputFrame != null) {
                        OutputListener listener = outputListener.get();
                        if (listener != null) {
                            // On acceptance the frame is dropped without release because the
                            // listener now owns it; on refusal it is offered again after 10 ms,
                            // and no new input is taken meanwhile.
                            if (listener.onOutput(outputFrame)) {
                                stateQueue.add(State.IDLE);
                                sleepMs(10); // Avoid flooding state queue
                                outputFrame = null;
                            } else {
                                stateQueue.add(State.OUTPUT);
                                sleepMs(10);
                            }
                        } else { // Keep waiting until outputListener set by caller
                            stateQueue.add(State.OUTPUT);
                            sleepMs(10);
                        }
                    } else {
                        stateQueue.add(State.IDLE);
                        sleepMs(10); // Avoid flooding state queue
                    }
                    break;
            }
        }

        // Cleared first so queueInput refuses new batches while the queue is drained below.
        running = false;

        // Clear all frames from input queue
        FrameBatch<Din> frame;
        // Everything the thread still owns is released, whether the loop ended through a stop or
        // through end of input.
        while ((frame = inputQueue.poll()) != null) {
            frame.release();
        }

        if (inputFrame != null) {
            inputFrame.release();
        }
        if (outputFrame != null) {
            outputFrame.release();
        }

        // A pause or flush still pending is answered, so its caller does not wait forever.
        synchronized (pauseLock) {
            pauseRequested = false;
            pauseLock.notify();
        }
        synchronized (flushLock) {
            flushRequested = false;
            flushLock.notify();
        }
        // cleanup() runs last, after all frames are released and any waiting caller has been
        // woken.
        cleanup();
        logInfo("End of process thread");
    }
}
