/*
 * Holds a 4:2:0 YUV picture as separate byte planes along with its color format, size and crop
 * edges. The decoder constructor copies planes out of a codec buffer for five YUV420 color formats
 * and leaves planes null for other formats or short buffers; the second constructor stores a given
 * plane array as it is. isSemiPlanar decides between two and three planes, and getPlane,
 * getPlaneCount and getData read them until release drops them.
 */
package com.dalnoren.videoedit.codec.frame;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * A 4:2:0 YUV frame stored as separate planes, plus its size and crop edges.
 */
public class YuvFrame extends Frame<byte[][]> {

    public final int colorFormat, width, height;

    public final float cropTop, cropBottom;

    public final float cropLeft, cropRight;

    private byte[][] planes;

    /**
     * Use this ctor to pass in the bytes that a decoder outputted.
     */
    public YuvFrame(ByteBuffer buffer, MediaCodec.BufferInfo info, int colorFmt,
                    int w, int h,
                    float top, float bottom, float left, float right,
                    long timestamp, boolean endOfStream, String tag, String debug) {
        super(timestamp, endOfStream, tag, debug);

        colorFormat = colorFmt;
        width = w;
        height = h;

        cropTop = top;
        cropBottom = bottom;

        cropLeft = left;
        cropRight = right;

        switch (colorFmt) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:// 19
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:// 20
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:// 21
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:// 39
                // For example, width 1280 and height 720 give 921600 luma bytes, and at least
                // 1382400 bytes are required. A short buffer or a non-positive luma size leaves
                // planes null.
                final int lumaSize = width * height;
                if ((info.size < (lumaSize * 3 / 2)) || lumaSize <= 0) {
                    planes = null;
                } else {
                    // The limit is set before the position so an offset beyond the old limit does
                    // not make position throw.
                    buffer.limit(info.offset + info.size);
                    buffer.position(info.offset);

                    if (isSemiPlanar()) {
                        // Semi-planar data is the luma plane followed by one interleaved chroma
                        // plane of half its size, 460800 bytes at 1280x720.
                        final int chromaSize = width * height / 2;
                        planes = new byte[2][];
                        planes[0] = new byte[lumaSize];
                        planes[1] = new byte[chromaSize];
                        buffer.get(planes[0]);
                        buffer.get(planes[1]);
                    } else {
                        // Two chroma planes of a quarter of the luma size each, 230400 bytes at
                        // 1280x720; the total read never exceeds lumaSize * 3 / 2, which the size
                        // check keeps within info.size.
                        final int chromaSize = width * height / 4;
                        // planar YUV
                        planes = new byte[3][];
                        planes[0] = new byte[lumaSize];
                        planes[1] = new byte[chromaSize];
                        planes[2] = new byte[chromaSize];
                        buffer.get(planes[0]);
                        buffer.get(planes[1]);
                        buffer.get(planes[2]);
                    }
                }
                // Position and limit return to the valid region whether or not planes were copied.
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                break;
            default:
                break;
        }
    }

    public YuvFrame(byte[][] yuvBytes, int colorFmt, int w, int h,
                    float top, float bottom, float left, float right,
                    long timestampUs, boolean endOfStream, String tag, String debug) {
        super(timestampUs, endOfStream, tag, debug);
        // The array is stored, not copied, so release also nulls the entries of the caller's
        // array.
        this.planes = yuvBytes;
        colorFormat = colorFmt;
        width = w;
        height = h;

        cropTop = top;
        cropBottom = bottom;

        cropLeft = left;
        cropRight = right;
    }

    public byte[] getPlane(int i) {
        // Null after release, when no planes were copied, or for an index outside 0 to
        // getPlaneCount() - 1.
        return (planes == null || i < 0 || i >= planes.length) ? null : planes[i];
    }


    public byte[][] getPlanes() {
        return planes;
    }

    @Override
    public void release() {
        if (planes != null) {
            for (int i = 0; i < planes.length; i++) {
                planes[i] = null;
            }
            planes = null;
        }
    }

    @Override
    public byte[][] getData() {
        return getPlanes();
    }

    public int getPlaneCount() {
        return planes == null ? 0 : planes.length;
    }

    /**
     * Only the three semi-planar formats return true; every other format counts as planar.
     */
    public boolean isSemiPlanar() {
        boolean semi = false;
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:// 39:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21
                semi = true;
                break;
            default:
                semi = false;
                break;
        }
        return semi;
    }
}
