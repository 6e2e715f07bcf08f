/*
 * Checks that setPaused and flush on a ProcessThread return instead of blocking when called while
 * the worker is inside process and its input then ends. Two latches order the threads: processing
 * tells the test the worker has entered process, and proceed holds it there until the caller
 * thread is waiting, after which process sets endOfInput. A caller still alive after the bounded
 * joins counts as hung.
 */
package com.dalnoren.videoedit.common.processing;

import static org.junit.Assert.assertFalse;

import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.codec.frame.FrameBatch;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ProcessThreadTest {
    private final CountDownLatch processing = new CountDownLatch(1);
    private final CountDownLatch proceed = new CountDownLatch(1);
    // Its input ends while it processes the first batch.
    private final ProcessThread<Frame, Frame> worker = new ProcessThread<Frame, Frame>() {
        @Override
        protected void prepare() {
        }

        @Override
        protected void cleanup() {
        }

        @Override
        protected Frame process(FrameBatch<Frame> batch) {
            processing.countDown();
            try {
                proceed.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Setting endOfInput only after proceed opens makes the input end while the request is
            // already pending.
            endOfInput = true;
            return null;
        }
    };

    /** Makes the request on a thread of its own while the worker processes, then lets the input end. */
    private Thread askAsTheInputEnds(Runnable request) throws Exception {
        worker.start();
        // queueInput can refuse the batch at first, so the test retries every 5 ms until it is
        // taken.
        while (!worker.queueInput(new FrameBatch<Frame>(new ArrayList<Frame>(), 0, false))) {
            Thread.sleep(5);
        }
        processing.await();
        Thread caller = new Thread(request);
        // Daemon, so a caller that never returns does not keep the test JVM from exiting.
        caller.setDaemon(true);
        caller.start();
        // Waits until the caller blocks in WAITING inside the request, or has already returned,
        // before the input is let end.
        while (caller.isAlive() && caller.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        proceed.countDown();
        // Bounded joins: a caller still alive after 5 seconds is what the tests treat as a hang.
        worker.join(5000);
        caller.join(5000);
        return caller;
    }

    @Test
    public void aPauseAskedAsTheInputEndsReturns() throws Exception {
        assertFalse(askAsTheInputEnds(() -> worker.setPaused(true)).isAlive());
    }

    @Test
    public void aFlushAskedAsTheInputEndsReturns() throws Exception {
        assertFalse(askAsTheInputEnds(worker::flush).isAlive());
    }
}
