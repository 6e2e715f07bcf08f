/*
 * Converts timestamped 16-bit PCM input frames into fixed-size output blocks at the output sample
 * rate and channel count, with playback speed folded into the read step. The base class loop calls
 * computeStartPosition once per run, then calls resampleStep repeatedly, and calls createPacket
 * when a block is full or the stream ends. fractionalPos, inputByteOffset and outOffset carry the
 * read and write cursors between resampleStep calls, and newSampleBuffer or releaseOutput reset
 * the write cursor.
 */
package com.dalnoren.videoedit.resample;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;

public class AudioResampler extends BaseResampler<ByteFrame,byte[]> {

    private final int inFrameBytes;
    private final float inputIncrement;
    private final double usPerInputByte;
    private final int inSampleRate;

    private final int outChannels;
    private final int outFrameBytes;
    private final int outSampleRate;
    private final double usPerOutputByte;

    private int outBufferSize;

    private float fractionalPos;
    private int inputByteOffset;
    private int outOffset;

    public AudioResampler(final String name, final Clip clip, final MediaFormat2 format) {
        super(name, clip, format);

        // Input format descriptors
        this.inSampleRate = clip.getSource().getTrackFormat(TrackType.AUDIO).getSampleRate();
        // Two bytes per channel per sample frame, so stereo input gives 4 bytes per frame.
        this.inFrameBytes = clip.getSource().getTrackFormat(TrackType.AUDIO).getChannelCount() * 2;

        // Output format descriptors
        this.outSampleRate = format.getSampleRate();
        this.outChannels = format.getChannelCount();
        this.outFrameBytes = outChannels * 2;

        // Calculated process parameters
        this.inputIncrement = (timeScale * inSampleRate) / outSampleRate;
        // Time of one input byte in output microseconds; stereo 48000 Hz at speed 2 gives
        // 1000000/4/48000/2, about 2.6 µs.
        this.usPerInputByte = 1000000. / inFrameBytes / inSampleRate / timeScale;

        this.fractionalPos = 0;
        this.inputByteOffset = 0;

        // Output fields
        this.usPerOutputByte = 1000000. / outFrameBytes / outSampleRate;
        // Bytes in one output block lasting getSamplePeriod microseconds; 44100 Hz mono at 10000
        // µs gives 882.
        this.outBufferSize  = (int) Math.round(outSampleRate * 2.0 * outChannels * format.getSamplePeriod() / 1000000.);
        // Rounds the block size up to a multiple of 4, so 882 becomes 884 while 3840 stays as it
        // is.
        this.outBufferSize = outBufferSize % 4 != 0 ? (1 + outBufferSize / 4) * 4 : outBufferSize;
    }

    /**
     * Creates a packet with the output buffer and relevant parameters
     */
    @Override
    protected ByteFrame createPacket(byte[] buffer, long timestampUs, boolean isEos) {
        return new ByteFrame(buffer, outBufferSize,
                outSampleRate, outChannels,
                timestampUs, isEos, name, sourceId);
    }

    @Override
    protected void onStart() {
        // empty
    }

    /**
     * Compute the start position of a new output block as the earliest multiple of our step defined
     * position that intersects the current packet.
     */
    @Override
    protected double computeStartPosition() {
        // Floors the time of the current read point onto the step grid; a packet at 25000 µs with
        // fractionalPos 0 and step 20000 starts at 20000.
        return Math.floor((currentPacket.timestampUs + Math.round(fractionalPos * inFrameBytes * usPerInputByte)) / step) * step;
    }

    /**
     * Perform one step of the resampling.
     * <p>
     * This step attempts to fill/deplete the internal buffers and sets the following booleans:
     * packetDone - when the current packet is fully resampled
     * outputFull - when the output buffer has been filled
     */
    @Override
    protected void resampleStep() {
        final long inputUs = currentPacket.timestampUs + Math.round(fractionalPos * inFrameBytes * usPerInputByte);
        final long outputUs = (long) (position + outOffset * usPerOutputByte);
        // Before copying, a gap of more than 100 µs between the input read time and the output
        // write time is closed: a lagging input skips forward by the gap in whole input frames,
        // otherwise the output offset is recomputed from the gap.
        if (Math.abs(inputUs - outputUs) > 100) {
            if (inputUs < outputUs) {
                fractionalPos += (float) (((outputUs - inputUs) / usPerInputByte) / inFrameBytes);
                inputByteOffset = (int) (Math.floor(fractionalPos) * inFrameBytes);
            } else {
                outOffset = Math.max(0, (int) Math.round((double) Math.round((inputUs - outputUs) / usPerOutputByte) / outFrameBytes) * outSampleRate);
            }
        }

        log("RESAMPLE: resample packet " + currentPacket.timestampUs + " " + fractionalPos + " " + inputByteOffset);

        // Only the smaller of the two frame sizes is copied per output frame; extra bytes in a
        // larger output frame keep the zero fill of the fresh buffer.
        final int frameCopyBytes = Math.min(inFrameBytes, outFrameBytes);
        final byte[] bytes = currentPacket.getBytes();
        // Takes input frame floor(fractionalPos) for each output frame until either the packet or
        // the block runs out, so one call may set both flags.
        while (inputByteOffset < bytes.length && outOffset < outBufferSize) {
            System.arraycopy(bytes, inputByteOffset, outputBuffer, outOffset, frameCopyBytes);
            fractionalPos += inputIncrement;
            inputByteOffset = (int) (Math.floor(fractionalPos) * inFrameBytes);
            outOffset += outFrameBytes;
        }
        if (inputByteOffset >= bytes.length) {
            log("RESAMPLE: input packet is fully resampled " + fractionalPos + " " + inputByteOffset);
            // The fraction left at packet end is dropped, and the next packet is read from its
            // first frame.
            fractionalPos = 0;
            inputByteOffset = 0;
            packetDone = true;
        }
        if (outOffset >= outBufferSize) {
            outOffset = 0;
            outputFull = true;
        }
    }

    protected byte[] newSampleBuffer() {
        outOffset = 0;
        return new byte[outBufferSize];
    }

    @Override
    protected void releaseOutput() {
        outOffset = 0;
        outputBuffer = null;
    }

    @Override
    protected void onStop() {
        // empty
    }

    @Override
    protected byte[] createOutputBuffer() {
        return newSampleBuffer();
    }
}
