/*
 * Base for a codec that runs on its own thread, holding the MediaCodec, its formats and per-run
 * progress flags that subclasses drive through the abstract create, configure, feed and drain
 * hooks. startCodec, stopCodec and releaseCodec wrap the MediaCodec calls so exceptions go to the
 * logging methods instead of propagating, and start failures are kept in codecError. Other threads
 * stop it with requestStop, and releaseResources drops the codec, formats, listener and queued
 * inputs together.
 */
package com.dalnoren.videoedit.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A base class for synchronous Android codecs, each running on its own thread.
 * Derived classes feed input to and drain output from the codec buffers.
 */
public abstract class SynchronousCodec extends Thread {

    protected final String tag = String.valueOf(System.nanoTime());
    protected MediaCodec codec;
    protected MediaFormat inputFormat;
    protected MediaFormat outputFormat;
    protected boolean started;
    protected boolean outputStarted;
    protected boolean outputFormatKnown;
    protected int inputFailures;
    protected int outputFailures;
    protected boolean inputEosSent;
    protected boolean codecEosSent;
    protected boolean outputEos;
    protected int frameCount;

    public SynchronousCodec() {
        // Every instance gets the same thread name; the nanoTime tag in getLogTag is what tells
        // instances apart.
        super("BaseSynchronousCodec");
    }

    protected String getLogTag() {
        return "BSC" + "-" + tag;
    }

    /**
     * An interrupt ends the sleep early and is only logged; the interrupted status stays cleared,
     * so callers cannot see it.
     */
    protected void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logException("Failed to sleep", e);
        }
    }

    /**
     * Sets stopRequested while holding this object's monitor; with wait true it then blocks in
     * join until the thread finishes, still inside the synchronized block. An interrupted join is
     * logged, not rethrown.
     */
    public void requestStop(boolean wait) {
        synchronized (this) {
            stopRequested = true;
            logMessage(LogLevel.crucial, "Force " + getLogTag() + " thread to stop, codecEOSSent " + codecEosSent);
            if (wait) {
                try {
                    join();
                } catch (InterruptedException e) {
                    logException("Cannot join " + getLogTag(), e);
                }
                logMessage(LogLevel.crucial, getLogTag() + " thread joins");
            }
        }
    }

    protected abstract boolean isFormatSupported();

    protected abstract void createCodec();

    protected abstract void configureCodec();

    /**
     * Returns the flags and counters of one run to their initial values; started, codec, formats,
     * pendingInputs and codecError stay unchanged.
     */
    protected void resetState() {
        outputFormatKnown = false;
        inputFailures = 0;
        outputFailures = 0;
        inputEosSent = false;
        codecEosSent = false;
        outputEos = false;
        outputStarted = false;
        frameCount = 0;
    }

    /**
     * A CodecException records code -8; an IllegalStateException or any other Exception records
     * -4.
     */
    protected void startCodec() {
        try {
            codec.start();
        } catch (MediaCodec.CodecException cex) {
            logCodecError("Failed to start codec (codec exception)", cex);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        } catch (IllegalStateException iex) {
            logException("Codec is not in the configured state/just after flush", iex);
            codecError = new CodecError("CodecOperationErrorDomain", -4);
        } catch (Exception ex) {
            logException("Failed to start codec", ex);
            codecError = new CodecError("CodecOperationErrorDomain", -4);
        }
    }

    /**
     * Any Exception, including a NullPointerException when codec is null, is caught and logged, so
     * none escapes.
     */
    protected final void stopCodec() {
        try {
            codec.stop();
        } catch (MediaCodec.CodecException cex) {
            logCodecError("Failed to stop codec (codec exception)", cex);
        } catch (Exception ex) {
            logException("Failed to stop codec", ex);
        }
    }

    protected final void releaseCodec() {
        try {
            if (codec != null) {
                codec.release();
            }
        } catch (MediaCodec.CodecException cex) {
            logCodecError("Failed to release codec (codec exception)", cex);
        } catch (Exception ex) {
            logException("Failed to release codec", ex);
        } finally {
            // Runs even when release fails, so a second call finds null and does nothing.
            codec = null;
        }
    }

    protected abstract void feedInput();

    protected abstract boolean drainOutput();

    /**
     * A later setListener installs a fresh reference in place of the cleared field.
     */
    protected void releaseResources() {
        releaseCodec();
        inputFormat = null;
        outputFormat = null;
        listener = null;
        pendingInputs.clear();
    }

    /**
     * Each level carries a number, from 0 for crucial up to 255 for max.
     */
    public enum LogLevel {
        crucial(0), normal(1), detail(2), max(255);

        private int level = 0;

        LogLevel(int value) {
            this.level = value;
        }
    }

    public static class CodecError {
        public final String domain;
        public final int code;

        public CodecError(String domain, int code) {
            this.domain = domain;
            this.code = code;
        }

        @Override
        public boolean equals(Object second) {
            if (second == null) return false;
            if (this == second) return true;
            if (getClass() != second.getClass()) return false;

            CodecError other = (CodecError) second;

            // The domain is compared with ==, so equality needs the same String instance as well
            // as the same code.
            return this.domain == other.domain && this.code == other.code;
        }

        @Override
        public String toString() {
            return "Error domain = " + domain + ", code = " + code;
        }
    }

    public static class QueuedInput {

        public final int index;
        public final Object payload;

        public QueuedInput(int i) {
            index = i;
            payload = null;
        }

        public QueuedInput(int i, Object o) {
            index = i;
            payload = o;
        }

        @Override
        public boolean equals(Object second) {
            if (second == null) return false;
            if (this == second) return true;
            if (getClass() != second.getClass()) return false;

            QueuedInput other = (QueuedInput) second;

            // Payloads are compared only when both are non-null, so a null payload matches any
            // payload: QueuedInput(3) equals QueuedInput(3, x) but not QueuedInput(4, x).
            boolean payloadMatch = false;
            if (this.payload != null && other.payload != null) {
                payloadMatch = this.payload.equals(other.payload);
            } else {
                payloadMatch = true;
            }
            return this.index == other.index && payloadMatch;
        }

    }

    /**
     * Concurrent queue, usable from more than one thread; releaseResources empties it.
     */
    protected final ConcurrentLinkedQueue<QueuedInput> pendingInputs = new ConcurrentLinkedQueue<QueuedInput>();
    protected CodecError codecError = null;
    /**
     * Weak, so the codec does not keep a listener alive; it starts out with no referent.
     */
    protected WeakReference<ErrorListener> listener = new WeakReference<ErrorListener>(null);
    protected boolean released = false;
    protected boolean stopRequested = false;

    public void setListener(ErrorListener listener) {
        this.listener = new WeakReference<ErrorListener>(listener);
    }

    protected void logError(String message) {

    }

    protected void logMessage(LogLevel level, String message) {

    }

    protected void log(LogLevel level, String message) {

    }

    protected void logException(String message, Exception ex) {
    }

    protected void logCodecError(String message,MediaCodec.CodecException e){

    }
    protected void logWith(LogLevel level, String message) {

    }

    protected void logDetailed(LogLevel level, String message) {

    }

    public interface ErrorListener {
        void onError(CodecError error);
    }

    abstract protected String getCodecName();

}
