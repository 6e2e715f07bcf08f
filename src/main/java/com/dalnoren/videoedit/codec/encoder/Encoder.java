/*
 * Runs a MediaCodec encoder on its own thread as a state machine. start queues the setup state,
 * and each state handled in run queues the next one into pendingInputs. Callers hand packets in
 * through queuePacket; the feed state moves them one at a time into currentPacket for feedInput.
 * The drain state pulls an encoded buffer into outputPacket, and the delivery state offers it to
 * the OutputSink until the sink takes it. Failures are counted in inputFailures and outputFailures
 * or recorded in codecError. Errors found after the setup, start, feed or drain steps go to the
 * error listener, and then the release state frees the codec and any pending packets.
 */
package com.dalnoren.videoedit.codec.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dalnoren.videoedit.codec.SynchronousCodec;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.CodecBuffer;
import com.dalnoren.videoedit.codec.frame.Frame;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class Encoder extends SynchronousCodec {
    /**
     * Receives each encoded packet. Returning true takes the packet; false leaves it pending, and
     * the delivery state offers it again every 10 ms.
     */
    public interface OutputSink {
        boolean onOutput(CodecBuffer output);
    }

    /**
     * Called on the encode thread: once when output starts, and when the codec reports its output
     * format.
     */
    public interface EncoderListener {
        void onFirstOutput();
        void onFormatChanged(MediaFormat format);
    }

    /**
     * The packet being fed. The encoder releases it once it is fully queued, or in
     * releaseResources.
     */
    protected Frame currentPacket;
    /**
     * Filled by queuePacket and polled by the encode thread in the feed state, which is why it is
     * a concurrent queue.
     */
    protected final ConcurrentLinkedQueue<Frame> inputQueue;
    /**
     * Held weakly, so the encoder does not keep the sink alive. Once the sink is collected, a
     * pending output is offered again and again without being taken.
     */
    protected WeakReference<OutputSink> outputListener;
    protected WeakReference<EncoderListener> formatListener;
    /**
     * At most one encoded packet waiting for the sink. While it is set, the drain state passes
     * control to delivery instead of feeding.
     */
    protected CodecBuffer outputPacket;
    /**
     * Highest presentation time seen so far; starting at -1 lets an output at time 0 be taken.
     */
    private long lastPresentationTime;

    /**
     * Both listener references start as empty WeakReferences rather than null, so the encode
     * thread can call get() before any listener is set.
     */
    public Encoder(MediaFormat format) {
        inputFormat = format;

        inputQueue = new ConcurrentLinkedQueue<>();

        outputListener = new WeakReference<>(null);
        formatListener = new WeakReference<>(null);

        outputPacket = null;
        lastPresentationTime = -1L;
    }

    @Override
    protected String getLogTag() {
        return "bENC-" + tag;
    }

    public void setOutputListener(OutputSink listener) {
        outputListener = new WeakReference<>(listener);
    }

    public void setFormatListener(EncoderListener listener) {
        formatListener = new WeakReference<>(listener);
    }

    /**
     * Only sets the flag; the encode thread sees it on its next loop pass, drops its queued states
     * and runs release. With wait, the caller blocks until the thread ends. An interrupt while
     * waiting is logged and the call returns.
     */
    @Override
    public void requestStop(boolean wait) {
        synchronized (this) {
            stopRequested = true;
            logMessage(LogLevel.crucial, "Force decoding thread to stop, codecEOSSent " + codecEosSent);

            if (wait) {
                try {
                    join();
                } catch (InterruptedException e) {
                    logException("Cannot join", e);
                }
                logMessage(LogLevel.crucial, "Decoding thread joins");
            }
        }
    }

    /**
     * Example: with the base limit of 1, a second packet is refused until the feed state has
     * polled the first.
     */
    public boolean queuePacket(Frame packet) {
        // Refused once released (set after RELEASE) or when the queue is full; on false the packet
        // is not kept and stays with the caller.
        if (!released && inputQueue.size() < getMaxQueueSize()) {
            log(LogLevel.normal, "input packet at " + packet.timestampUs + " " + packet.endOfStream);
            return inputQueue.add(packet);
        }

        return false;
    }

    /**
     * Failures here set codecError instead of throwing; the setup state checks it and skips
     * configuring. The subclass format check runs only when the codec was created, because it
     * reads codec.
     */
    @Override
    protected void createCodec() {
        try {
            codec = MediaCodec.createEncoderByType(getCodecName());
        } catch (IllegalArgumentException e) {
            logException("Invalid MIME name", e);
            codecError = new CodecError("CodecOperationErrorDomain", -1);
        } catch (NullPointerException e) {
            logException("No MIME name input", e);
            codecError = new CodecError("CodecOperationErrorDomain", -1);
        } catch (IOException e) {
            logError("Failed to create codec");
            codecError = new CodecError("CodecOperationErrorDomain", -1);
        }

        if (codecError == null && !isFormatSupported()) {
            logError("Unacceptable format");
            codecError = new CodecError("CodecOperationErrorDomain", -2);
        }
    }

    /**
     * Configures for encoding with no surface or crypto. A refused format maps to -2, a wrong
     * codec state or any other failure to -3, and a codec exception to -8.
     */
    @Override
    protected void configureCodec() {
        try {
            codec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (MediaCodec.CodecException e) {
            logCodecError("Failed to config codec (codec exception)", e);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        } catch (IllegalArgumentException e) {
            logException("Format is unacceptable", e);
            codecError = new CodecError("CodecOperationErrorDomain", -2);
        } catch (IllegalStateException e) {
            logException("Codec not in the uninitialized state " + codec, e);
            codecError = new CodecError("CodecOperationErrorDomain", -3);
        } catch (Exception e) {
            logException("Failed to config codec", e);
            codecError = new CodecError("CodecOperationErrorDomain", -3);
        }
    }

    /**
     * Feeds any packet whose data is a byte array; run calls it only with currentPacket set.
     * Unlike AacEncoder, the leftover part keeps the original timestamp.
     */
    @Override
    protected void feedInput() {
        if (currentPacket.getData() instanceof byte[]) {

            int inputBufferId = -256;
            try {
                long timeoutUs = 20000;
                inputBufferId = codec.dequeueInputBuffer(timeoutUs);
            } catch (MediaCodec.CodecException e) {
                logCodecError("Failed to dequeue input buffer (codec exception)", e);
                codecError = new CodecError("CodecOperationErrorDomain", -8);
            } catch (IllegalStateException e) {
                logException("Failed to dequeue input buffer (wrong state)", e);
                inputFailures += 1;
            } catch (Exception e) {
                logException("Failed to dequeue input buffer", e);
                inputFailures += 1;
            }

            // A negative id comes either from the 20 ms timeout or from a throw that left -256;
            // both count as an input failure.
            if (inputBufferId >= 0) {
                ByteBuffer buffer = null;
                try {
                    buffer = codec.getInputBuffer(inputBufferId);
                } catch (MediaCodec.CodecException e) {
                    logCodecError("Failed to get input buffer (codec exception)", e);
                    codecError = new CodecError("CodecOperationErrorDomain", -8);
                } catch (Exception e) {
                    logException("Failed to get input buffer", e);
                    inputFailures += 1;
                }

                if (buffer != null) {
                    byte[] bytes = (byte[])currentPacket.getData();
                    int size = bytes.length;
                    // A packet that does not fit is queued in parts, one input buffer each, and
                    // only its last part carries end of stream.
                    boolean truncated = size > buffer.remaining();
                    int length = Math.min(size, buffer.remaining());
                    buffer.put(bytes, 0, length);

                    inputEosSent = currentPacket.endOfStream && !truncated;

                    try {
                        if (inputEosSent) {
                            codec.queueInputBuffer(inputBufferId, 0, length, currentPacket.timestampUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            codecEosSent = true;
                            log(LogLevel.detail, "Send end-of-stream to codec " + currentPacket.timestampUs);
                        } else {
                            codec.queueInputBuffer(inputBufferId, 0, length, currentPacket.timestampUs, 0);
                            log(LogLevel.detail, "Send to codec " + currentPacket.timestampUs);
                        }

                        // A successful queue clears the failure streak and adds one to the count
                        // of inputs waiting to be drained.
                        inputFailures = 0;
                        frameCount += 1;

                        if (truncated) {
                            // The bytes that did not fit stay current for the next input buffer.
                            Frame rest = new ByteFrame(Arrays.copyOfRange(bytes, length, size), size - length, 0, 0,
                                    currentPacket.timestampUs, currentPacket.endOfStream, currentPacket.sourceTag, currentPacket.debugInfo);
                            currentPacket.release();
                            currentPacket = rest;
                        } else {
                            currentPacket.release();
                            currentPacket = null;
                        }
                    } catch (MediaCodec.CodecException e) {
                        logCodecError("Failed to dequeue input buffer (codec exception)", e);
                        codecError = new CodecError("CodecOperationErrorDomain", -8);
                    } catch (Exception e) {
                        logException("Failed to queue input buffer", e);
                        inputFailures += 1;
                    }
                }
            } else {
                inputFailures += 1;
            }
        }
    }

    /**
     * Waits up to 1 ms for one output buffer. A buffer becomes outputPacket and ends the call at
     * once, so a call produces at most one pending packet. Format and buffer-change notices are
     * handled in place, and a timeout counts as an output failure.
     */
    @Override
    protected boolean drainOutput() {
        boolean result = false;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        int outputBufferId = -1;
        // If dequeue threw, this stays false and the id stays -1, which equals
        // INFO_TRY_AGAIN_LATER. The flag keeps that case from being counted a second time or being
        // treated as an unexpected result.
        boolean triedToDequeue = false;

        try {
            long timeoutUs = 1000;
            outputBufferId = codec.dequeueOutputBuffer(info, timeoutUs);
            triedToDequeue = true;
        } catch (MediaCodec.CodecException e) {
            logCodecError("Failed to dequeue output buffer (codec exception)", e);
            codecError = new CodecError("CodecOperationErrorDomain", -8);
        } catch (IllegalStateException e) {
            logException("Failed to dequeue output buffer (wrong state)", e);
            outputFailures += 1;
        } catch (Exception e) {
            logException("Failed to dequeue output buffer", e);
            outputFailures += 1;
        }

        if (outputBufferId >= 0) {
            ByteBuffer buffer = null;
            try {
                buffer = codec.getOutputBuffer(outputBufferId);
            } catch (MediaCodec.CodecException e) {
                logCodecError("Failed to get output buffer (codec exception)", e);
                codecError = new CodecError("CodecOperationErrorDomain", -8);
            } catch (Exception e) {
                logException("Failed to get output buffer", e);
                outputFailures += 1;
            }

            if (buffer != null) {
                if (!outputStarted) {
                    // outputStarted marks that output has started, so onFirstOutput fires only once
                    // while it stays true.
                    outputStarted = true;

                    EncoderListener sink = formatListener.get();
                    if (sink != null) {
                        sink.onFirstOutput();
                    }
                }

                // Presentation times never go back: outputs at 1000 and then at 900 both carry
                // 1000 in their CodecBuffer.
                if (info.presentationTimeUs > lastPresentationTime) {
                    lastPresentationTime = info.presentationTimeUs;
                }

                outputPacket = new CodecBuffer(buffer, info, lastPresentationTime, true);
                log(LogLevel.crucial, "Output packet created " + outputPacket.getPresentationTimeUs() + " " + outputPacket.isEndOfStream());

                if (outputPacket.isEndOfStream()) {
                    outputEos = true;
                    logMessage(LogLevel.detail, "Receive end-of-stream");
                }

                // Each output lowers the count of inputs waiting to be drained, but never below 0.
                frameCount = Math.max(frameCount - 1, 0);
                outputFailures = 0;

                // Position and limit mark the encoded bytes inside the buffer before it is handed
                // back to the codec.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);

                try {
                    codec.releaseOutputBuffer(outputBufferId, false);
                } catch (MediaCodec.CodecException e) {
                    logCodecError("Failed to release output buffer (codec exception)", e);
                    codecError = new CodecError("CodecOperationErrorDomain", -8);
                } catch (Exception e) {
                    logException("Failed to release output buffer", e);
                }

                if (outputEos || outputPacket != null) {
                    return result;
                }
            } else {
                return result;
            }
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            logMessage(LogLevel.detail, "Buffer pointers changed");
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // outputFormatKnown is set once a format was seen; a second change throws.
            if (outputFormatKnown) {
                throw new RuntimeException(getLogTag() + ": format changed twice");
            }

            logMessage(LogLevel.detail, "Output format changed " + codec.getOutputFormat().toString());
            outputFormat = codec.getOutputFormat();
            outputFormatKnown = true;

            EncoderListener listener = formatListener.get();
            if (listener != null) {
                listener.onFormatChanged(outputFormat);
            }
        } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER && triedToDequeue) {
            outputFailures += 1;
        } else if (triedToDequeue) {
            throw new RuntimeException(getLogTag() + ": unexpected result from dequeOutputBuffer " + outputBufferId);
        }

        if (outputBufferId >= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Runs in the release state. It clears the output sink, lets the base class free its
     * resources, then releases currentPacket. Packets accepted by queuePacket but never fed are
     * released one by one until poll returns null.
     */
    @Override
    protected void releaseResources() {
        outputListener = null;

        super.releaseResources();

        if (currentPacket != null) {
            currentPacket.release();
            currentPacket = null;
        }

        for (; ;) {
            Frame packet = inputQueue.poll();
            if (packet != null) {
                packet.release();
            } else {
                inputQueue.clear();
                break;
            }
        }
    }

    /**
     * Limit checked by queuePacket; the base class allows one waiting packet.
     */
    protected int getMaxQueueSize() {
        return 1;
    }

    /**
     * Each pass takes one state from pendingInputs and handles it. Every known state except
     * release queues exactly one next state. So the loop ends when release leaves the queue empty,
     * when release has run after a stop request, or on interrupt.
     */
    @Override
    public void run() {
        log(LogLevel.normal, "Beginning of encode thread");

        // A stop request still runs the RELEASE state once; released is set there.
        while (!(stopRequested && released) && !isInterrupted()) {
            QueuedInput control;
            // A stop request drops the queued states and goes straight to release, even in the
            // middle of feeding or draining.
            if (stopRequested) {
                pendingInputs.clear();
                control = new QueuedInput(65534);
            } else {
                control = pendingInputs.poll();
                if (control == null) {
                    break;
                }
            }

            switch (control.index) {
                case 65521:
                    log(LogLevel.normal, "State: SETUP_CODEC");

                    // A create failure skips configure and start and goes straight to error
                    // reporting.
                    createCodec();

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                        break;
                    }

                    configureCodec();
                    resetState();

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                        break;
                    }

                    pendingInputs.add(new QueuedInput(65522));
                    break;

                case 65522:
                    log(LogLevel.normal, "State: START_CODEC");

                    startCodec();

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                        break;
                    }

                    pendingInputs.add(new QueuedInput(65523));
                    break;

                case 65523:
                    log(LogLevel.normal, "State: FEED_CODEC");

                    started = true;

                    // A new packet is polled only when the previous one is fully queued; a split
                    // remainder stays current.
                    if (currentPacket == null) {
                        currentPacket = inputQueue.poll();
                        if (currentPacket == null) {
                            pendingInputs.add(new QueuedInput(65523));
                            // With nothing to feed, the feed state tries again every 10 ms.
                            pause(10L);
                            break;
                        }
                    }

                    feedInput();

                    // 120 failed feed attempts in a row fail the encoder: -6 if end of stream was
                    // already queued, otherwise -5.
                    if (inputFailures >= 120) {
                        if (inputEosSent) {
                            codecError = new CodecError("CodecOperationErrorDomain", -6);
                        } else {
                            codecError = new CodecError("CodecOperationErrorDomain", -5);
                        }
                    }

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                        break;
                    }

                    //  Drain once frames are pending in the codec
                    if (frameCount > 0) {
                        pendingInputs.add(new QueuedInput(65524));
                        break;
                    }

                    pendingInputs.add(new QueuedInput(65523));
                    pause(10L);
                    break;

                case 65524:
                    log(LogLevel.normal, "State: DRAIN_CODEC");

                    // drainOutput returns right after taking a buffer, so one pass here yields at
                    // most one outputPacket.
                    while (drainOutput()) {
                    }

                    // 120 drain attempts in a row without an output buffer fail the encoder with
                    // -7.
                    if (outputFailures >= 120) {
                        codecError = new CodecError("CodecOperationErrorDomain", -7);
                    }

                    if (codecError != null) {
                        pendingInputs.add(new QueuedInput(65535, codecError));
                        break;
                    }

                    if (outputPacket != null) {
                        pendingInputs.add(new QueuedInput(65526));
                        break;
                    }

                    // Once end of stream has been queued there is no more input, so drain repeats
                    // until output arrives. Otherwise control goes back to feeding.
                    if (codecEosSent) {
                        pendingInputs.add(new QueuedInput(65524));
                        break;
                    }

                    pendingInputs.add(new QueuedInput(65523));
                    break;

                case 65525:
                    log(LogLevel.normal, "State: STOP_CODEC");

                    // Reached only after the end-of-stream output has been delivered; release
                    // follows.
                    stopCodec();

                    pendingInputs.add(new QueuedInput(65534));
                    break;

                case 65526:
                    // The sink takes the packet by returning true. Otherwise the packet is offered
                    // again after 10 ms, and no feeding or draining happens in the meantime.
                    OutputSink sink = outputListener.get();
                    if (sink != null && sink.onOutput(outputPacket)) {
                        outputPacket = null;
                    }

                    if (outputPacket != null) {
                        pendingInputs.add(new QueuedInput(65526));
                        pause(10L);
                        break;
                    }

                    // Once the end-of-stream packet has been delivered, the encoder stops and
                    // releases itself.
                    if (outputEos) {
                        pendingInputs.add(new QueuedInput(65525));
                        break;
                    }

                    if (codecEosSent) {
                        pendingInputs.add(new QueuedInput(65524));
                        break;
                    }

                    //  Try to feed more input if there is nothing to drain
                    pendingInputs.add(new QueuedInput(65523));
                    break;

                case 65534:
                    log(LogLevel.normal, "State: RELEASE");

                    releaseResources();

                    released = true;
                    break;

                case 65535:
                    // The error goes to the listener's onError, then release follows and the
                    // thread ends.
                    CodecError error = (CodecError)control.payload;
                    logError("State: REPORT_ERROR domain=" + error.domain + " code=" + error.code);

                    ErrorListener errorListener = listener.get();
                    if (errorListener != null) {
                        errorListener.onError(error);
                    }

                    pendingInputs.add(new QueuedInput(65534));
                    break;

                default:
                    logError("Unknown encode control state");
                    break;
            }
        }

        log(LogLevel.normal, "End of encode thread");
    }

    @Override
    public void start() {
        // The setup state is queued before the thread starts, so the first poll in run finds it.
        // An empty queue would make run exit at once.
        pendingInputs.add(new QueuedInput(65521));

        super.start();
    }
}
