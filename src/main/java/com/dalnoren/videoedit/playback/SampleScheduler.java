/*
 * Paces decoded video and audio frames to a sink according to their timestamps, using a dedicated
 * high-priority thread. Producers submit one frame at a time per track (0 video, 1 audio). The
 * TimeUpdater thread loops under a shared lock. It compares wall-clock time since the last send
 * with the gap between timestamps, keeps the tracks in step, and hands due frames to the
 * FrameSink. Flushed frames move to a ready list that the thread releases while its own pbuffer
 * EGL context is current. stop ends the thread and joins it before clearing the track states.
 */
package com.dalnoren.videoedit.playback;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.dalnoren.videoedit.common.TrackType;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.timeline.TrackSet;
import com.dalnoren.videoedit.opengl.egl.EglResManager;

import java.util.ArrayList;

public class SampleScheduler {
    public interface FrameSink {
        boolean accept(int track, Frame sample);
    }

    /**
     * Guards the track states and pendingFlags shared between callers and the TimeUpdater thread.
     */
    private final byte[] lock = new byte[0];

    private final FrameSink callback;
    private final TrackState[] tracks;
    private final boolean[] pendingFlags;
    private TimeUpdater updater;
    private boolean running;

    public SampleScheduler(TrackSet composition, FrameSink callback) {
        this.callback = callback;
        if(callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        if(composition == null) {
            throw new IllegalArgumentException("media composition is null");
        }

        tracks = new TrackState[2];
        // Each TrackState copies the timing it is given, so these instances supply only interval
        // and end.
        tracks[0] = new TrackState(0, new PacketTiming("(V)", composition, TrackType.VIDEO));
        tracks[1] = new TrackState(1, new PacketTiming("(A)", composition, TrackType.AUDIO));
        pendingFlags = new boolean[2];
        pendingFlags[0] = pendingFlags[1] = false;
        // The TimeUpdater constructor starts the thread and blocks until its EGL setup has
        // finished.
        updater = new TimeUpdater();
        running = true;
    }

    public void stop() {
        // Cleared first, so submit refuses frames while shutdown proceeds.
        running = false;
        synchronized (lock) {
            // reset moves pending frames to ready, so the thread's final drain releases them
            // before it exits.
            for(TrackState s : tracks) {
                s.reset();
            }
        }
        if(updater != null) {
            updater.stopThread();
            updater = null;
        }
        // Tracks are nulled only after the join, so the thread never reads a null entry.
        synchronized (lock) {
            for(int i = 0; i < tracks.length; i++) {
                tracks[i] = null;
            }
        }
    }

    public boolean submit(int type, Frame sample) {
        if(!running) {
            return false;
        }
        synchronized(lock) {
            // type indexes the array directly; values other than 0 and 1 throw.
            return this.tracks[type].enqueue(sample);
        }
    }

    public void flush() {
        synchronized (lock) {
            for(TrackState s : tracks) {
                s.reset();
            }
        }
    }

    private class TimeUpdater extends Thread {
        private TimeUpdater() {
            super("PbTimeUpdater");
            setPriority(Thread.MAX_PRIORITY);
            stopRequested = false;
            failed = false;
            synchronized (this) {
                // Started while holding the lock, so run's notifyAll cannot come before the wait.
                start();
                try {
                    // Returns even when initEgl failed; in that case run skips its loop and exits.
                    wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;
        private boolean stopRequested;
        private boolean failed;

        private void updateTimes() {
            long currentTime = System.nanoTime() / 1000L;
            int nPastDue = 0;
            long eps = 0L;
            for(TrackState s : tracks) {
                // A track counts as past due when now minus its last send is below eps. When every
                // track counts, each track with a pending frame is flagged at once.
                if(currentTime-s.lastSentTime() < eps) {
                    nPastDue++;
                }
            }
            if(nPastDue == tracks.length) {
                for(TrackState s : tracks) {
                    if(s.pendingCount() > 0) {
                        pendingFlags[s.index] = true;
                    }
                }
            } else if(nPastDue == 0) {
                // check individual track times
                for(TrackState s : tracks) {
                    // The per-track path flags a frame as due when the wall time since the last
                    // send is at least its timestamp gap.
                    if(s.isDue(currentTime)) {
                        // Until a track has sent its first frame, that frame goes out as soon as
                        // it is due, with no cross-track check.
                        if(s.isBeforeStart()) {
                            if(s.pendingCount() > 0) {
                                pendingFlags[s.index] = true;
                            }
                            continue;
                        }
                        // Once a track's cursor has reached its end, its frames pass without
                        // cross-track checks.
                        if(s.isTimingAtEnd()) {
                            pendingFlags[s.index] = true;
                            continue;
                        }
                        if(s.isAtLastPts()) {
                            // same pts as the frame sent last
                            pendingFlags[s.index] = true;
                            continue;
                        }
                        // A frame may go only if no other track lags behind it. Example: video
                        // cursor 66,666 gives offset 66,676. Audio pts 50,000 passes that check,
                        // while audio pts 70,000 waits.
                        long pts = s.nextPts();
                        boolean canSend = true;
                        for (TrackState ts : tracks) {
                            if(ts == s) {
                                continue;
                            }
                            long otherTime = ts.timingOffset();
                            if(pts < otherTime || ts.isTimingAtEnd()) {
                                continue;
                            }
                            if(pts != otherTime) {
                                canSend = false;
                                break;
                            }
                            if(!ts.isDue(currentTime)) {
                                canSend = false;
                                break;
                            }

                        }
                        if(canSend) {
                            pendingFlags[s.index] = true;
                        }
                    }
                }
            }
            // Flagged tracks are sent in index order, with one timestamp taken after all
            // decisions.
            long timestamp = System.nanoTime() / 1000L;
            for(int track = 0; track < pendingFlags.length; track++) {
                if(pendingFlags[track]) {
                    // A frame refused by the sink stays pending and is retried on a later pass;
                    // the flag is cleared either way.
                    tracks[track].sendFrame(timestamp);
                    pendingFlags[track] = false;
                }
            }

        }

        private void stopThread() {
            this.stopRequested = true;
            try {
                // Waits until run has drained the ready frames and released EGL.
                join();
            } catch (InterruptedException ignored) {}
        }

        /**
         * Creates a private context on a 16x16 pbuffer, so frames can be released with a context
         * current. Any failure sets failed, which makes run skip the loop.
         */
        private void initEgl() {
            display = EglResManager.getInstance().getDisplay();
            if (display == EGL14.EGL_NO_DISPLAY) {
                failed = true;
                return;
            }

            EGLConfig[] configs = new EGLConfig[1];
            int[] attribList = EglResManager.configAttribs;
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(
                    display,
                    attribList,
                    0,
                    configs,
                    0,
                    configs.length,
                    numConfigs,
                    0)) {
                failed = true;
                return;

            }
            context = EglResManager.getInstance().createContext(configs[0]);

            if (context == EGL14.EGL_NO_CONTEXT) {
                failed = true;
                return;
            }

            attribList = new int[] {
                    EGL14.EGL_WIDTH, 16,
                    EGL14.EGL_HEIGHT, 16,
                    EGL14.EGL_NONE
            };
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], attribList, 0);

            if(surface == EGL14.EGL_NO_SURFACE) {
                failed = true;
            }
        }
        private void releaseEgl() {
            if(display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if(surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                EglResManager.getInstance().destroyContext(context);
                EGL14.eglReleaseThread();
                EglResManager.getInstance().releaseDisplay();
            }
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            surface = EGL14.EGL_NO_SURFACE;
        }

        private boolean makeCurrent() {
            // Skips eglMakeCurrent when no context exists or the pbuffer is already the current
            // draw surface.
            if(context == EGL14.EGL_NO_CONTEXT || EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW) == surface) {
                return true;
            }
            return EGL14.eglMakeCurrent(display, surface, surface, context);
        }

        @Override
        public void run() {
            initEgl();
            synchronized (this) {
                notifyAll();
            }
            // Spins without sleeping and takes the lock on every pass.
            for(; !failed && !stopRequested && !this.isInterrupted();) {
                synchronized (lock) {
                    makeCurrent();
                    updateTimes();
                    for(TrackState s : tracks) {
                        for(Frame sample = s.pollReady(); sample != null ; sample = s.pollReady()) {
                            sample.release();
                        }
                    }

                }
            }
            // A final drain releases frames moved to ready by stop's reset.
            makeCurrent();
            synchronized (lock) {
                for(TrackState s : tracks) {
                    for(Frame sample = s.pollReady(); sample != null ; sample = s.pollReady()) {
                        sample.release();
                    }
                }
            }

            releaseEgl();
        }
    }

    private class TrackState {
        private final int index;
        private PacketTiming timing;
        private final ArrayList<Frame> pending;
        private final ArrayList<Frame> ready;
        private long lastPts;
        private long lastSent;

        private TrackState(int index, PacketTiming timing) {
            this.index = index;
            // Copies the timing so that each track advances its own cursor.
            this.timing = new PacketTiming(String.valueOf(index), timing);
            this.pending = new ArrayList<>();
            this.ready = new ArrayList<>();
            lastPts = -1;
            lastSent = -1;
        }

        public boolean enqueue(Frame sample) {
            // Holds at most one pending frame and refuses new ones once the scheduler has stopped.
            if(!running || pending.size() >= 1) {
                return false;
            }
            pending.add(sample);
            return true;
        }

        private void reset() {
            // Pending frames move to ready for the thread to release, and the track returns to its
            // before-start state.
            ready.addAll(pending);
            pending.clear();
            lastPts = -1;
            lastSent = -1;
            timing.alignTo(0L);
        }

        private void sendFrame(long now) {
            Frame frame = pending.get(0);
            if(callback.accept(index, frame)) {
                // The first accepted frame aligns the cursor. Example: pts 40,000 with interval
                // 33,333 aligns to 66,666, and the advance below moves it to 99,999.
                if(lastPts < 0) {
                    timing.alignTo(frame.timestampUs);
                }
                if(lastPts != frame.timestampUs) {
                    lastPts = frame.timestampUs;
                    timing.advance();
                }
                lastSent = now;
                pending.remove(0);
            }
        }

        private Frame pollReady() {
            if(ready.size() > 0) {
                return ready.remove(0);
            }
            return null;
        }

        private boolean isDue(long now) {
            // Example: lastPts 0, next pts 33,333 and lastSent 1,000,000 make the frame due from
            // now = 1,033,333.
            return pending.size() > 0 && (now-lastSent) >= pending.get(0).timestampUs - lastPts;
        }

        private  int pendingCount() {
            return pending.size();
        }

        private long nextPts() {
            return pending.size() > 0 ? pending.get(0).timestampUs : -1;
        }

        private long lastSentTime() {
            return lastSent;
        }

        private long timingOffset() {
            // The cursor plus 10 µs of slack. The value is 0 before the track's first send, so
            // frames with pts 0 or more on other tracks are compared against 0.
            return lastPts >= 0 ? (long) timing.getCurrentTime() + 10 : 0L;
        }

        private boolean isBeforeStart() {
            return lastPts < 0;
        }

        private boolean isTimingAtEnd() {
            return timing.isAtEnd();
        }

        private boolean isAtLastPts() {
            return pending.size() > 0 && (lastPts == pending.get(0).timestampUs);
        }
    }
}
