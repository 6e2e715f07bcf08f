/*
 * Binds the generic decoder manager to the video tracks of a track set, creating a
 * VideoDecoderUnit for each clip it needs. Logging checks return false, and every lifecycle hook
 * is left empty.
 */
package com.dalnoren.videoedit.decoder2;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.TrackSet;

public class VideoDecoderManager extends DecoderManager {

  public VideoDecoderManager(TrackSet trackSet) {
    super(trackSet, TrackType.VIDEO);
  }

  @Override
  protected DecoderUnit createUnit(String sourceId, Clip clip, MediaFormat2 timeBase) {
    return new VideoDecoderUnit(sourceId, clip, timeBase);
  }

  /**
   * Returning false skips building the BUILD_OUTPUT_ARRAY status string and the future-data
   * warnings.
   */
  @Override
  protected boolean isLogging() {
    return false;
  }

  @Override
  protected String getTag() {
    return "VDEC-Manager";
  }

  @Override
  protected void initialize() {

  }

  @Override
  protected void onRelease() {

  }

  @Override
  protected void onStop() {

  }

  @Override
  protected void onTick() {

  }

  @Override
  protected void onLoopEnd() {

  }
}
