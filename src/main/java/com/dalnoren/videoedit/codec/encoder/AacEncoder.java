/*
 * Encodes 16-bit PCM audio into AAC through the state machine it inherits from Encoder. It changes
 * only the codec type, the sample-rate check, the queue limit and how a packet is fed. In the feed
 * state, feedInput copies as many bytes of currentPacket as fit into one codec input buffer. It
 * then either releases the packet or replaces it with the leftover bytes, whose timestamp moves
 * forward by the length of the samples already sent. The sample rate is read in the format check,
 * and the channel count is read when a packet is split.
 */
package com.dalnoren.videoedit.codec.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.Frame;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AacEncoder extends Encoder {
    public AacEncoder(MediaFormat format) {
        super(format);
    }

    @Override
    protected String getLogTag() {
        return "AENC-" + tag;
    }

    @Override
    protected String getCodecName() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    @Override
    protected boolean isFormatSupported() {
        // Called from createCodec right after the codec is created, so codec is set here; a false
        // result fails setup with code -2.
        MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(getCodecName());
        return capabilities.getAudioCapabilities().isSampleRateSupported(inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    @Override
    protected void feedInput() {
        // Only ByteFrame packets are fed; any other packet stays as currentPacket and this call
        // does nothing.
        if (currentPacket instanceof ByteFrame) {
            logMessage(LogLevel.detail, "Send to codec input buffer");

            // If the dequeue throws, -256 is kept, so that case also lands in the no-buffer branch
            // below.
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

            // A negative id, from the 20 ms timeout or from a failed dequeue, counts as an input
            // failure. run reports an error once 120 failures pile up with no successful queue in
            // between.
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
                    byte[] bytes = ((ByteFrame)currentPacket).getBytes();
                    int size = bytes.length;
                    boolean truncated = size > buffer.remaining();
                    // Example: a 10000-byte packet and an 8192-byte buffer copy 8192 bytes and
                    // leave 1808 bytes for the next round.
                    int length = Math.min(size, buffer.remaining());
                    buffer.put(bytes, 0, length);

                    // A packet whose endOfStream flag is set is queued as end of stream once it fits
                    // whole, which also keeps the drain state polling afterwards.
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

                        inputFailures = 0;
                        frameCount += 1;

                        // Example: 4096 bytes of stereo 44100 Hz audio are 4096/2/2 = 1024 sample
                        // frames. So the rest starts 1024*1000000/44100 = 23219 µs later, using
                        // integer division.
                        if (truncated) {
                            // The bytes that did not fit stay current, timed after the 16-bit
                            // samples queued here, and keep the packet's end-of-stream flag.
                            Frame rest = new ByteFrame(Arrays.copyOfRange(bytes, length, size), size - length, 0, 0,
                                    currentPacket.timestampUs + length / 2 / inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 1000000L / inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                    currentPacket.endOfStream, currentPacket.sourceTag, currentPacket.debugInfo);
                            // The rest holds its own copy of the leftover bytes, so the original
                            // packet can be released here.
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

    @Override
    protected int getMaxQueueSize() {
        // Lets queuePacket hold up to 20 waiting packets, against 1 in the base Encoder.
        return 20;
    }
}
