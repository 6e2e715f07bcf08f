/*
 * Implements the two factories of DecoderUnit for a video clip: one returns a VideoDecoder for the
 * clip, and the other returns a VideoResampler built against the timeline's time base. The tag
 * distinguishes video units in logs.
 */
package com.dalnoren.videoedit.decoder2;

import com.dalnoren.videoedit.decoder.MediaDecoder;
import com.dalnoren.videoedit.decoder.VideoDecoder;
import com.dalnoren.videoedit.resample.BaseResampler;
import com.dalnoren.videoedit.resample.VideoResampler;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;

public class VideoDecoderUnit extends DecoderUnit {

  public VideoDecoderUnit(String sourceId, Clip clip, MediaFormat2 timeBase) {
    super(sourceId, clip, timeBase);
  }

  @Override
  protected MediaDecoder createDecoder(String uniqueId, Clip clip) {
    return new VideoDecoder(uniqueId, clip);
  }

  @Override
  protected BaseResampler createResampler(String uniqueId, Clip clip, MediaFormat2 timeBase) {
    return new VideoResampler(uniqueId, clip, timeBase);
  }

  @Override
  protected String getTag() {
    return "VDEC-Unit";
  }
}
