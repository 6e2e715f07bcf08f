/*
 * Audio-track DecoderManager. It passes TrackType.AUDIO to the base, builds an AudioDecoder unit
 * whenever the base class asks for one, turns logging off and leaves the initialize, tick,
 * loop-end, stop and release hooks empty.
 */
package com.dalnoren.videoedit.decoder2;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TrackSet;

public class AudioExtractor extends DecoderManager {

    public AudioExtractor(TrackSet trackSet) {
        super(trackSet, TrackType.AUDIO);
    }

    @Override
    protected DecoderUnit createUnit(String trackName, Clip clip, MediaFormat2 settings) {
        return new AudioDecoder(trackName, clip, settings);
    }

    @Override
    protected boolean isLogging() {
        return false;
    }

    @Override
    protected String getTag() {
        return "ADEC-Manager";
    }

    @Override
    protected void initialize() {

    }

    @Override
    protected void onTick() {

    }

    @Override
    protected void onLoopEnd() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onRelease() {

    }
}
