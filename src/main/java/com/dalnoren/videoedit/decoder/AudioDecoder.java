/*
 * Decodes the clip's AAC audio track through MediaDecoder's state machine and wraps each decoded
 * output buffer in a ByteFrame. When the codec reports its output format, onOutputFormat records
 * the sample rate and channel count and derives bufferSize. createPacket delegates to
 * createAudioPacket, so frames built after that call carry those three values.
 */
package com.dalnoren.videoedit.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dalnoren.videoedit.codec.frame.ByteFrame;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.timeline.Clip;

import java.nio.ByteBuffer;

/**
 * 音频解码器
 */
public class AudioDecoder extends MediaDecoder {
    /**
     * Zero until onOutputFormat runs. It is then set from the output format, or defaults to 44100
     * Hz stereo.
     */
    private int sampleRate;
    private int channelCount;
    private int bufferSize;

    public AudioDecoder(String tag, Clip clip) {
        super(tag, clip);
    }

    // 在mediadecoder中要创建一帧待处理的数据，在子类中实现
    protected ByteFrame createAudioPacket(ByteBuffer buffer, MediaCodec.BufferInfo info, long timestamp, boolean endOfStream) {
        return new ByteFrame(buffer, info, bufferSize, sampleRate, channelCount, timestamp, endOfStream, decoderName, trackName);
    }

    @Override
    protected String getLogTag() {
        return "ADEC-" + tag;
    }

    @Override
    protected void onOutputFormat(MediaFormat format) {
        // Both keys must be present. If either is missing, both values fall back to 44100 Hz and 2
        // channels, so reported and default values are never mixed.
        if(format.containsKey(MediaFormat.KEY_SAMPLE_RATE) && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        else {
            sampleRate = 44100;
            channelCount = 2;
        }

        // 以下的1e6，是为了从微秒换算成秒
        bufferSize = (int)Math.round(sampleRate * 2.0 * channelCount * durationUs / 1e6);

        // Rounds up to a multiple of 4: 4097 gives (1024 + 1) × 4 = 4100, and 4096 is unchanged.
        if(bufferSize % 4 != 0) bufferSize = ( bufferSize / 4 + 1) * 4;

    }

    @Override
    protected Frame createPacket(ByteBuffer buffer, MediaCodec.BufferInfo info, long timestamp, boolean endOfStream) {
        return createAudioPacket(buffer, info, timestamp, endOfStream);
    }

    @Override
    protected String getCodecName() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    @Override
    protected boolean isFormatSupported() {
        // Reads the selected input track's rate. createCodec calls this only after the codec was
        // created, since the capabilities come from it.
        int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        MediaCodecInfo.AudioCapabilities audio = codec.getCodecInfo().getCapabilitiesForType(getCodecName()).getAudioCapabilities();
        return audio.isSampleRateSupported(sampleRate);
    }

    @Override
    protected String[] getSupportedMimeTypes() {
        return new String[]{MediaFormat.MIMETYPE_AUDIO_AAC};
    }
}
