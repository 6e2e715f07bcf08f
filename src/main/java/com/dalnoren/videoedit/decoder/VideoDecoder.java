/*
 * Decodes the clip's AVC video track through MediaDecoder's state machine and wraps each output
 * buffer in a YuvFrame. Each frame carries the color format, size and a normalized crop window.
 * onOutputFormat fills those fields when the codec reports its output format, and createPacket
 * reads them for every later frame. isFormatSupported rejects input whose width or height lies
 * outside the codec's supported ranges.
 */
package com.dalnoren.videoedit.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Range;

import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.codec.frame.YuvFrame;
import com.dalnoren.videoedit.timeline.Clip;

import java.nio.ByteBuffer;

/**
 * 视频解码器
 */
public class VideoDecoder extends MediaDecoder {
    /**
     * Written only by onOutputFormat. Size 0 with crop 0..1 means the size was missing or the
     * color format was not one of the listed YUV420 layouts.
     */
    private int colorFormat;
    private int width;
    private int height;
    private float cropLeft;
    private float cropRight;
    private float cropTop;
    private float cropBottom;

    public VideoDecoder(String tag, Clip clip) {
        super(tag, clip);
    }

    protected YuvFrame createVideoPacket(ByteBuffer buffer, MediaCodec.BufferInfo info, long timestamp, boolean endOfStream) {
        return new YuvFrame(buffer, info, colorFormat, width, height, cropTop, cropBottom, cropLeft, cropRight, timestamp, endOfStream, decoderName, trackName);
    }

    @Override
    protected String getLogTag() {
        return "VDEC-" + tag;
    }

    // 获取输出的像素格式， 亮度，色度
    @Override
    protected void onOutputFormat(MediaFormat format) {

        // -1 marks a missing color format and leads to the default branch.
        if(format.containsKey(MediaFormat.KEY_COLOR_FORMAT))
            colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        else
            colorFormat = -1;

        // 检测输出的像素格式
        switch (colorFormat) {
            // Only these YUV420 layouts get their size and crop read. Any other color format
            // yields size 0 and the full crop.
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                if(format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);

                    if(format.containsKey(MediaFormat.KEY_CROP_LEFT) && format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                        int left = format.getInteger(MediaFormat.KEY_CROP_LEFT);
                        int right = format.getInteger(MediaFormat.KEY_CROP_RIGHT);
                        // Crop edges become fractions of width − 1, so the last column maps to
                        // 1.0. Example: width 1920 with crop right 1919 gives 1.0, and crop right
                        // 1279 gives 1279 / 1919 ≈ 0.666.
                        cropLeft = (float)left / (width - 1);
                        cropRight = (float)right / (width - 1);
                    }
                    else {
                        cropLeft = 0;
                        cropRight = 1.0f;
                    }

                    // 竖向也要检测
                    if(format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                        int top = format.getInteger(MediaFormat.KEY_CROP_TOP);
                        int bottom = format.getInteger(MediaFormat.KEY_CROP_BOTTOM);
                        // Same normalization vertically. Example: height 1088 with crop bottom
                        // 1079 gives 1079 / 1087 ≈ 0.993.
                        cropTop = (float)top / (height - 1);
                        cropBottom = (float)bottom / (height - 1);
                    }
                    else {
                        cropTop = 0;
                        cropBottom = 1.0f;
                    }
                }
                else {
                    // 没有宽高，宽高为0，裁剪取全幅
                    width = 0;
                    height = 0;
                    cropLeft = 0;
                    cropRight = 1.0f;
                    cropTop = 0;
                    cropBottom = 1.0f;
                }
                break;
            default:
                width = 0;
                height = 0;
                cropLeft = 0;
                cropRight = 1.0f;
                cropTop = 0;
                cropBottom = 1.0f;
                break;
        }
    }

    @Override
    protected Frame createPacket(ByteBuffer buffer, MediaCodec.BufferInfo info, long timestamp, boolean endOfStream) {
        return createVideoPacket(buffer, info, timestamp, endOfStream);
    }

    @Override
    protected String getCodecName() {
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    @Override
    protected boolean isFormatSupported() {
        // Reads the selected input track's size. createCodec calls this only after the codec
        // exists, since the capabilities come from it.
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        MediaCodecInfo.VideoCapabilities video = codec.getCodecInfo().getCapabilitiesForType(getCodecName()).getVideoCapabilities();
        Range<Integer> widthRange = video.getSupportedWidths();
        Range<Integer> heightRange = video.getSupportedHeights();
        return widthRange.contains(width) && heightRange.contains(height);
    }

    @Override
    protected String[] getSupportedMimeTypes() {
        return new String[]{MediaFormat.MIMETYPE_VIDEO_AVC};
    }

}
