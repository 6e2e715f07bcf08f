/*
 * Runs one worker thread that steps through the tracks of one type at a fixed sample period. It
 * keeps one decoder unit per (track id, clip id) pair and hands the frames for each step to a
 * listener as one batch. The constructor computes the window for time zero, creates its units on
 * the caller's thread, queues the first action and starts the thread. The run loop pulls actions
 * in the cycle PRELOAD_DU, BUILD_OUTPUT_ARRAY, OUTPUT, ADVANCE, and each case queues the next one.
 * seek() and stopAndJoin() are called from other threads and break into that cycle through the
 * shared seekTarget and stopRequested fields.
 */
package com.dalnoren.videoedit.decoder2;

import android.util.Pair;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.timeline.Clip;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.Track;
import com.dalnoren.videoedit.timeline.TrackSet;
import com.dalnoren.videoedit.timeline2.TimeRange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
  DecoderManager: a single DecoderUnit is attached to a clip
  DecoderManager causes DecoderUnit to decode requested frames and output them
*/

public abstract class DecoderManager<D extends Frame> extends Thread {

  /**
   * Each case of the switch in run queues the action that follows it. SEEK is never queued; it is
   * chosen whenever seekTarget is set.
   */
  private enum Action {
    PRELOAD_DU,
    BUILD_OUTPUT_ARRAY,
    OUTPUT,
    ADVANCE,
    SEEK
  }

  /**
   * Returning false makes the OUTPUT case offer the same batch again after 10 ms.
   */
  public interface Listener {
    boolean onBatch(FrameBatch batch);
  }

  /**
   * Kept as a double, so currentTime accumulates fractional periods instead of truncating them at
   * each step.
   */
  private final double stepSize;  // in us
  /**
   * Duration of the longest track, found in the constructor; ADVANCE stops queueing work once
   * currentTime reaches it.
   */
  private final long duration;  // in us

  private final HashMap<String, Track> tracks;
  private final MediaFormat2 timeBase;
  /**
   * The end-of-stream frame of this clip is what sets endOfStream on a batch in buildOutput.
   */
  private final String longestClipId;
  /**
   * Held weakly, so once the listener is collected, deliver returns false and OUTPUT keeps
   * retrying.
   */
  protected WeakReference<Listener> listenerRef;

  private final ArrayList<Pair<String, String>> windowUnits;    // (track id, clip id) pairs covering the current time
  private final ArrayList<Pair<String, String>> outputUnits;    // pairs still waiting for a frame at the current time
  /**
   * Pairs covering the point 300000 us ahead, which PRELOAD_DU creates units for before the window
   * reaches them.
   */
  private final ArrayList<Pair<String, String>> lookaheadUnits;
  /**
   * Frames already matched to the current step; they are held across BUILD_OUTPUT_ARRAY retries
   * until every output unit has supplied one.
   */
  private final ArrayList<Frame> pendingFrames;
  /**
   * A unit stays here until it fails, is released, drops out of the window during a seek, or the
   * thread ends.
   */
  private final HashMap<Pair<String, String>, DecoderUnit> units;

  private boolean stopRequested;
  protected boolean finished;
  private boolean seeking;
  /**
   * Monitor for the seek handshake: seek() waits on it, and the SEEK case notifies it after the
   * units are repositioned.
   */
  private final byte[] seekLock = new byte[0];
  /**
   * A value of -1 means no seek is pending. Any value of zero or more preempts the queued actions
   * on the next loop pass.
   */
  private long seekTarget;
  /**
   * Playhead in microseconds; it grows by stepSize per ADVANCE or is set by doSeek.
   */
  private double currentTime;
  private boolean eosReached;

  /**
   * Holds at most one action, because the constructor and each case of run queue at most one
   * successor, and SEEK clears the queue first.
   */
  private final ConcurrentLinkedQueue<Action> actions;

  public DecoderManager(TrackSet trackSet, TrackType type) {

    units = new HashMap<>(3);

    Track[] typeTracks = trackSet.getTracks(type);
    tracks = new HashMap<>(typeTracks.length);

    for (Track track : typeTracks) {
      tracks.put(track.uniqueId, track);
    }

    timeBase = trackSet.getTransform(type);
    stepSize = timeBase.getSamplePeriod();

    // Find the longest clip
    String longestClipId = "";
    long maxLength = 0;
    for (Track track : tracks.values()) {
      // For each track, the clip found one microsecond before the track's end counts as its last
      // clip. The track with the greatest duration that has such a clip supplies both duration and
      // longestClipId; if no track qualifies, duration stays 0.
      ArrayList<Clip> clips = track.clipsAt(track.getFormat().getDuration() - 1);
      if (clips.size() > 0 && track.getFormat().getDuration() > maxLength) {
        longestClipId = clips.get(0).uniqueId;
        maxLength = track.getFormat().getDuration();
      }
    }
    duration = maxLength;
    this.longestClipId = longestClipId;

    listenerRef = new WeakReference<>(null);

    windowUnits = new ArrayList<>(3);
    lookaheadUnits = new ArrayList<>(3);
    outputUnits = new ArrayList<>(3);
    pendingFrames = new ArrayList<>(3);

    // currentTime still holds its default of 0 here, so the window and the units created before
    // the thread starts are those at the start of the timeline.
    refreshWindow();
    createUnits(windowUnits);

    actions = new ConcurrentLinkedQueue<>();
    actions.add(Action.PRELOAD_DU);
    stopRequested = false;
    finished = false;
    eosReached = false;
    seeking = false;
    seekTarget = -1;
    // Starting the thread last means every field above is set before run reads it.
    start();
  }

  public void setListener(Listener listener) {
    listenerRef = new WeakReference<>(listener);
  }

  /**
   * Units that already exist are reused, so calling this again with the same keys creates nothing.
   * Each key's first element must name a track in tracks.
   */
  private void createUnits(ArrayList<Pair<String, String>> unitKeys) {
    DecoderUnit unit;

    for (Pair<String, String> key : unitKeys) {
      unit = units.get(key);
      if (unit == null) {
        // new unit
        logDebug("Create new DU " + key.second);
        unit = createUnit(key.first, tracks.get(key.first).findClip(key.second), timeBase);
        units.put(key, unit);
      }
    }
  }

  private boolean deliver(FrameBatch<D> outputBatch) {
    Listener listener = listenerRef.get();
    return listener != null && listener.onBatch(outputBatch);
  }

  protected abstract DecoderUnit createUnit(String sourceId, Clip clip, MediaFormat2 timeBase);

  protected abstract void onRelease();

  protected abstract void onStop();

  protected void logInfo(String message){};

  protected void logWarning(String message){};

  protected void logDebug(String message){};

  protected void logError(String message, Exception ex){};

  protected boolean isLogging(){return true;}

  protected String getTag() {
    return "DEC-Manager";
  };

  protected abstract void initialize();

  protected abstract void onTick();

  protected abstract void onLoopEnd();

  private void sleepMs(long ms){
    try {
      sleep(ms);
    } catch (InterruptedException e) {
      logError("Failed to sleep", e);
    }
  };

  private void doSeek(long trackTime){
    // Snaps the target to the nearest step. For example, with stepSize 40000 a target of 60000
    // gives 1.5, which rounds to 2, so currentTime becomes 80000.
    currentTime = Math.round(trackTime/stepSize)*stepSize;

    refreshWindow();

    // Iterates over a copy so that entries can be removed from the live map inside the loop.
    HashMap<Pair<String, String>, DecoderUnit> toBeKeeped = new HashMap<>(units);
    // Force stop not-ready or failed decoder unit
    for(Map.Entry<Pair<String, String>, DecoderUnit> entry : toBeKeeped.entrySet()){
      // Units that have errored, have no output ready or were released are dropped outright. The
      // rest are kept only if they still cover the new time.
      if (entry.getValue().hasError() || !entry.getValue().isOutputReady() || entry.getValue().isReleased()){
        logDebug("Remove unavailable DU before seeking" + entry.getValue().getTag());
        entry.getValue().release(true);
        units.remove(entry.getKey());
        continue;
      }
      if (!windowUnits.contains(entry.getKey())){
        entry.getValue().release(true);
        units.remove(entry.getKey());
      }
    }
    toBeKeeped.clear();

    createUnits(windowUnits);

    for (Map.Entry<Pair<String, String>, DecoderUnit> entry : units.entrySet()){
      // Wait for new DU, unless it has been released
      while (!entry.getValue().isReady() && !entry.getValue().isReleased()){
        sleepMs(10);
        logInfo("Waiting new DU starting up");
      }
      entry.getValue().seekTo((long)currentTime);
    }

  };

  private void refreshWindow() {

    windowUnits.clear();
    outputUnits.clear();
    lookaheadUnits.clear();

    long currentTrackTime = (long) currentTime;
    // The lookahead point is 300000 us (0.3 s) past the current time.
    long lookAheadTrackTime = currentTrackTime + 300000L;

    for (Track track : tracks.values()) {
      for (Clip clip : track.getClips()) {
        TimeRange clipRange = clip.getRange();
        // A clip covering the current time enters both lists, so every covering unit must supply a
        // frame before the step is output.
        if (clipRange.containsTime(currentTrackTime)) {
          windowUnits.add(Pair.create(track.uniqueId, clip.uniqueId));
          outputUnits.add(Pair.create(track.uniqueId, clip.uniqueId));
        }
        if (clipRange.containsTime(lookAheadTrackTime)) {
          lookaheadUnits.add(Pair.create(track.uniqueId, clip.uniqueId));
        }
      }
    }

  };

  // Removes decoder units that failed or were released
  private void removeUnavailableUnits() {
    // Unlike doSeek, this keeps units that merely have no output ready yet, so a slow unit is
    // waited for instead of being recreated.
    HashMap<Pair<String, String>, DecoderUnit> toBeKeeped = new HashMap<>(units);
    // Force stop failed or released decoder units
    for(Map.Entry<Pair<String, String>, DecoderUnit> entry : toBeKeeped.entrySet()){
      if (entry.getValue().hasError() || entry.getValue().isReleased()){
        logDebug("Remove unavailable DU " + entry.getValue().getTag() + " " + entry.getValue().hasError() + " " + entry.getValue().isReleased());
        entry.getValue().release(false);
        units.remove(entry.getKey());
      }
    }
    toBeKeeped.clear();
  };

  private FrameBatch buildOutput() {

    // Loop through all media units in the time window
    boolean eos = false;
    // Iterates over a copy because matched keys are removed from outputUnits inside the loop; keys
    // satisfied on an earlier call are not visited again.
    for (Pair<String, String> key : new ArrayList<>(outputUnits)) {
      DecoderUnit unit = units.get(key);
      if (unit == null){
        throw new RuntimeException(getTag() + ": No matched DU when building output");
      }
      Frame frame;
      // Polled frames are handled in turn. One within 1042 us of currentTime is taken, one ahead
      // is pushed back, and one behind is released. For example, at currentTime 80000 a frame at
      // 40000 is released, and one at 80500 (diff 500) is taken.
      while ((frame=unit.poll()) != null) {
        double diff = Math.abs(frame.timestampUs-currentTime);
        if (diff <= 1042){
          pendingFrames.add(frame);
          outputUnits.remove(key);
          // End of stream is flagged when the clip stored in longestClipId gives its last frame at
          // this step.
          if (key.second.equals(longestClipId) && frame.endOfStream){
            eos = true;
          }
          break;
        }
        if (frame.timestampUs > currentTime){
          // It seems this DU contains data in the future; the frame is kept for its step
          if( isLogging()) {
            logWarning("DU only contains future data");
            logWarning("currentTime " + currentTime + " " + frame.timestampUs);
          }
          // The frame goes back to the unit so a later pass sees it again, and the key stays in
          // outputUnits.
          unit.unpoll(frame);
          break;
        }
        frame.release();
      }

    }

    // A batch is built only once every output unit has supplied a frame; otherwise null is
    // returned and the matched frames wait in pendingFrames. The list is copied before clearing so
    // the batch keeps its frames.
    if (outputUnits.size() == 0) {
      FrameBatch result = new FrameBatch<>(new ArrayList<Frame>(pendingFrames), (long) currentTime, eos);
      pendingFrames.clear();
      return result;
    }
    return null;
  };

  /**
   * Blocks the caller until the worker thread finishes the SEEK case and notifies seekLock.
   * Returns false at once if another seek is already waiting.
   */
  public boolean seek(long trackTime) {
    boolean ret = true;
    if (!seeking) {
      logDebug("seekToTrackTime " + trackTime);
      synchronized (seekLock) {
        seeking = true;
        seekTarget = trackTime;
        try {
          seekLock.wait();
        } catch (InterruptedException e) {
          logError("Failed to wait for seeking", e);
        }
        seekTarget = -1;
        seeking = false;
      }
      logDebug("seekToTrackTime " + trackTime + " end");
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * The loop checks the stop flag at the top of each pass; join then waits for the thread to run
   * its cleanup and exit.
   */
  public void stopAndJoin() {
    synchronized (this) {
      stopRequested = true;
      try {
        join();
      } catch (InterruptedException e) {
        logError("Cannot join", e);
      }

    }
  }

  @Override
  public void run() {
    logInfo("Beginning of decoder manager thread");

    initialize();

    Action action;
    FrameBatch outputBatch = null;

    currentTime = 0;

    while (!finished && !stopRequested) {

      if (seekTarget >= 0) {
        action = Action.SEEK;
        // Queued actions belong to the old time, and SEEK queues its own PRELOAD_DU.
        actions.clear();
      } else {
        // Grab the next action
        action = actions.poll();
      }
      if (action == null) {
        // Nothing to do
        sleepMs(50);
        continue;
      }
      onTick();

      switch (action) {


        case PRELOAD_DU:
          logInfo("PRELOAD_DU");
          createUnits(lookaheadUnits);
          if (windowUnits.size() > 0) {       // Build output if any clip covers the current time
            actions.add(Action.BUILD_OUTPUT_ARRAY);
          }else{
            // When no clip covers the current time, the step is skipped without output.
            actions.add(Action.ADVANCE);
          }
          break;

        case BUILD_OUTPUT_ARRAY:
          if (isLogging()) {
            String str = "BUILD_OUTPUT_ARRAY at " + currentTime + ", waiting ";
            for (Pair<String, String> key : outputUnits) {
              DecoderUnit unit = units.get(key);
              if (unit != null){
                str += "[" + key.second + " " + unit.getTimestamp() + "] ";
              }else{
                str += "[" + key.second + " DU not found] ";
              }

            }
            logInfo(str);
          }


          // outputBatch lives across passes so that OUTPUT, SEEK and the final cleanup can reach
          // it.
          outputBatch = buildOutput();
          if (outputBatch != null){
            actions.add(Action.OUTPUT);
          }else{
            // If all media units are either not ready or are not able to deliver any frame
            // Cannot continue to OUTPUT
            removeUnavailableUnits();
            createUnits(windowUnits);
            actions.add(Action.BUILD_OUTPUT_ARRAY);
            sleepMs(10);
          }
          break;

        case OUTPUT:
          if (outputBatch == null) {
            throw new RuntimeException(getTag() + ": Entering output state when no data to output");
          }
          if (deliver(outputBatch)) {
            if (outputBatch.endOfStream ) {
              logInfo("EOS packet output");
              eosReached = true;
              actions.add(Action.ADVANCE);
            } else {
              actions.add(Action.ADVANCE);
              sleepMs(10);
            }
            outputBatch = null;
          }else{
            actions.add(Action.OUTPUT);
            sleepMs(10);
          }
          break;

        case ADVANCE:
          /* Advance the current time by one step; stop scheduling once duration is reached. */
          logInfo("ADVANCE " + (long)currentTime + " " + (long)(currentTime + stepSize));
          // Example: with stepSize 40000 and duration 100000, steps 0, 40000 and 80000 are
          // processed; at 120000 nothing more is queued and the window is not refreshed.
          currentTime += stepSize;

          if (currentTime < duration) {
            refreshWindow();
            actions.add(Action.PRELOAD_DU);
            sleepMs(10);
          }
          break;

        case SEEK:
          logInfo("SEEK " + seekTarget);
          // A batch not yet delivered and any matched frames belong to the old time, so they are
          // released before the units are repositioned.
          if (outputBatch != null){
            outputBatch.release();
            outputBatch = null;
          }
          for (Frame frame : pendingFrames){
            frame.release();
          }
          pendingFrames.clear();

          doSeek(seekTarget);

          eosReached = false;
          seekTarget = -1;
          logInfo("SEEK end " + currentTime);
          actions.add(Action.PRELOAD_DU);
          // Notifying last wakes the caller of seek() only after currentTime is set and PRELOAD_DU
          // is queued for the new time.
          synchronized (seekLock){
            seekLock.notify();
          }
          break;
      }

      onLoopEnd();
    }

    // After the loop, this thread releases the batch, the pending frames and every unit, then runs
    // onRelease before emptying the unit map.
    onStop();
    actions.clear();

    if (outputBatch != null) {
      outputBatch.release();
    }

    for (Frame frame : pendingFrames){
      frame.release();
    }
    pendingFrames.clear();
    if (windowUnits != null){
      windowUnits.clear();
    }
    if (lookaheadUnits != null){
      lookaheadUnits.clear();
    }

    for (Map.Entry<Pair<String, String>, DecoderUnit> entry : units.entrySet()) {
      entry.getValue().release(false);
    }

    onRelease();

    units.clear();

    logInfo("End of decoder manager thread");
  }

}
