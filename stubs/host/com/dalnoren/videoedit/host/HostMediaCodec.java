// Stands in for the device's decoders and encoders behind android.media.MediaCodec. Robolectric's
// ShadowMediaCodec keeps the synchronous buffer queues, the format change and flush; this adds what
// a device's codec does: buffers of the size the format implies, output of that size (a decoded
// video frame is width x height x 3/2 bytes of YUV420, a decoded AAC frame 1024 samples x channels
// x 2 bytes of PCM, an encoded buffer what the bit rate gives for its time), the output format
// (raw for decoders, codec-specific data for encoders), the codec's MediaCodecInfo, and an encoder
// input surface: each frame swapped onto it (HostEGL14) becomes one encoded buffer at its
// presentation time. Pixels and samples are plain; time stamps and end of stream pass through.
package com.dalnoren.videoedit.host;

import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, HostMediaCodec> INPUT_SURFACES = Collections.synchronizedMap(new WeakHashMap<Surface, HostMediaCodec>());
    // Plain H.264 parameter sets (baseline profile) for encoders' output formats.
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5, (byte) 0xC0, 0x44, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, (byte) 0xF2, 0x3C, 0x58, (byte) 0xBA, (byte) 0x80};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private String mime;
    private boolean encoder;
    private int width = 1, height = 1;
    private ImageReader surfaceBuffers;
    private byte[] frame = new byte[0];
    private long bytesPerSecondIn, bytesPerSecondOut;
    private long keyIntervalUs, nextKeyUs, lastUs;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        this.mime = name;
        this.encoder = encoder;
        if (getCodecInfo() == null)
            throw new IllegalArgumentException("No " + (encoder ? "encoder" : "decoder") + " for " + name + " (MediaHost.install registers them)");
        ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", new Plain());
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
            if (info.isEncoder() == encoder && Arrays.asList(info.getSupportedTypes()).contains(mime))
                return info;
        return null;
    }

    @Implementation
    protected Surface createInputSurface() {
        // A valid Surface of the configured size in either graphics mode.
        surfaceBuffers = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        Surface surface = surfaceBuffers.getSurface();
        INPUT_SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        surfaceFrame(lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    static HostMediaCodec forInputSurface(Object surface) {
        return surface instanceof Surface ? INPUT_SURFACES.get(surface) : null;
    }

    /** One frame swapped onto the input surface: one encoded buffer at its time, key frames by the interval. */
    boolean surfaceFrame(long timeUs, int flags) {
        BlockingQueue<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
        ByteBuffer[] inputs = ReflectionHelpers.getField(this, "inputBuffers");
        Integer index;
        try {
            // As on a device, the surface waits while every buffer is still with the app.
            index = free.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (index == null)
            return false;
        inputs[index].clear();
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            inputs[index].put((byte) 1);
            if (timeUs >= nextKeyUs) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                nextKeyUs = keyIntervalUs < 0 ? Long.MAX_VALUE : timeUs + keyIntervalUs;
            }
            lastUs = timeUs;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, inputs[index].position(), timeUs, flags);
        ReflectionHelpers.callInstanceMethod(ShadowMediaCodec.class, this, "makeOutputBufferAvailable",
                ClassParameter.from(int.class, index), ClassParameter.from(MediaCodec.BufferInfo.class, info));
        return true;
    }

    /** Sizes the buffers and turns the configured format into the output format the codec reports. */
    private void configured(MediaFormat format) {
        boolean video = mime.startsWith("video/");
        int in, out;
        if (video) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            int raw = width * height * 3 / 2;
            if (!encoder) {
                int color = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
                if (color != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    color = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                frame = new byte[raw];
                Arrays.fill(frame, (byte) 0x80);
                in = Math.max(maxInput(format), raw / 2);
                out = raw;
                format.setString(MediaFormat.KEY_MIME, "video/raw");
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);
            } else {
                int fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                frame = new byte[Math.max(bitRate(format, width * height * 4) / 8 / fps, 16)];
                frame[3] = 1;
                frame[4] = 0x65;
                in = raw;
                out = frame.length;
                keyIntervalUs = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * 1000000L : 1000000L;
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
        } else {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (!encoder) {
                frame = new byte[1024 * channels * 2];
                in = Math.max(maxInput(format), 8192);
                out = frame.length;
                format.setString(MediaFormat.KEY_MIME, "audio/raw");
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            } else {
                bytesPerSecondIn = rate * channels * 2L;
                bytesPerSecondOut = bitRate(format, 128000) / 8;
                in = Math.max(maxInput(format), 65536);
                out = (int) (in * bytesPerSecondOut / bytesPerSecondIn) + 1;
                int index = 0;
                while (index < AAC_RATES.length - 1 && AAC_RATES[index] > rate)
                    index++;
                // AudioSpecificConfig: AAC LC, sampling frequency index, channel configuration.
                int config = (2 << 11) | (index << 7) | (channels << 3);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
            }
        }
        ByteBuffer[] inputs = ReflectionHelpers.getField(this, "inputBuffers");
        ByteBuffer[] outputs = ReflectionHelpers.getField(this, "outputBuffers");
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = ByteBuffer.allocateDirect(in).order(ByteOrder.LITTLE_ENDIAN);
            outputs[i] = ByteBuffer.allocateDirect(out).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private static int maxInput(MediaFormat format) {
        return format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
    }

    private static int bitRate(MediaFormat format, int otherwise) {
        return format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : otherwise;
    }

    /** The codec's work on one queued buffer: its whole input becomes one output of the implied size. */
    private class Plain implements ShadowMediaCodec.CodecConfig.Codec {
        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            configured(format);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int size = in.remaining();
            in.position(in.limit());
            if (size == 0)
                return;
            if (bytesPerSecondIn > 0)
                out.put(new byte[(int) Math.max(1, size * bytesPerSecondOut / bytesPerSecondIn)]);
            else
                out.put(frame);
        }
    }
}
