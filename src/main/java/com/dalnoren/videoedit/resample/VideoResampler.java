package com.dalnoren.videoedit.resample;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.YuvFrame;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;

/**
 * Video resampler. Each input frame covers its timestamp plus or minus halfFrameDuration. It is
 * emitted for every output position inside that span, so it may repeat, or it may be skipped.
 */
public class VideoResampler extends BaseResampler<YuvFrame, byte[][]> {
    private final double outputDuration;
    private final double halfFrameDuration;

    // copied from the current input packet
    private int colorFormat;
    private int width;
    private int height;
    private float cropTop;
    private float cropBottom;
    private float cropLeft;
    private float cropRight;

    public VideoResampler(final String name, final Clip clip, final MediaFormat2 format) {
        super(name, clip, format);
        this.outputDuration = format.getSamplePeriod();

        // Half of the input frame period, scaled by the playback speed
        this.halfFrameDuration = clip.getSource().getTrackFormat(TrackType.VIDEO).getSamplePeriod() / timeScale / 2.;
    }

    /**
     * Creates a packet with the output buffer and relevant parameters
     */
    @Override
    protected YuvFrame createPacket(byte[][] buffer, long timestampUs, boolean isEos) {
        return new YuvFrame(
                buffer,  // separate planes
                colorFormat, width,
                height,
                cropTop, cropBottom,
                cropLeft, cropRight,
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
        // First output grid point at or after the frame's start. Example: timestamp 100000, half
        // 16666 and duration 40000 give ceil(2.08)·40000 = 120000.
        return Math.ceil((currentPacket.timestampUs - halfFrameDuration) / outputDuration) * outputDuration;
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
        // A position past the frame's span emits nothing and asks for the next frame.
        if (currentPacket.timestampUs + halfFrameDuration > position) {
            copyPlanes();

            // save parameters for packet creation
            colorFormat = currentPacket.colorFormat;
            width = currentPacket.width;
            height = currentPacket.height;
            cropTop = currentPacket.cropTop;
            cropBottom = currentPacket.cropBottom;
            cropLeft = currentPacket.cropLeft;
            cropRight = currentPacket.cropRight;

            outputFull = true;
            if (position + outputDuration > currentPacket.timestampUs + halfFrameDuration) {
                // This is the last output period that intersects this input packet
                packetDone = true;
            }
        } else {
            packetDone = true;
        }
    }

    protected byte[][] newPlaneArray() {
        // One slot per plane of the current input packet
        return currentPacket != null ? new byte[currentPacket.getPlaneCount()][] : new byte[0][];
    }

    @Override
    protected void releaseOutput() {
        outputBuffer = null;
    }

    @Override
    protected void onStop() {
        // empty
    }

    @Override
    protected byte[][] createOutputBuffer() {
        return newPlaneArray();
    }

    private void copyPlanes() {
        for (int i = 0; i < currentPacket.getPlaneCount(); ++i) {
            // The output stores the arrays returned by getPlane.
            outputBuffer[i] = currentPacket.getPlane(i);
        }
    }
}
