/*
 * Audio variant of DecoderUnit. It supplies the media decoder and an AudioResampler, which the
 * DecoderUnit constructor builds, connects and starts.
 */
package com.dalnoren.videoedit.decoder2;

import com.dalnoren.videoedit.decoder.MediaDecoder;
import com.dalnoren.videoedit.resample.AudioResampler;
import com.dalnoren.videoedit.resample.BaseResampler;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;

public class AudioDecoder extends DecoderUnit {

    public AudioDecoder(String name, Clip clip, MediaFormat2 settings) {
        super(name, clip, settings);
    }

    @Override
    protected MediaDecoder createDecoder(String name, Clip clip) {
        // Fully qualified because it has the same simple name as this class.
        return new com.dalnoren.videoedit.decoder.AudioDecoder(name, clip);
    }

    @Override
    protected BaseResampler createResampler(String name, Clip clip, MediaFormat2 settings) {
        return new AudioResampler(name, clip, settings);
    }

    @Override
    protected String getTag() {
        return "ADEC-Unit";
    }

}
