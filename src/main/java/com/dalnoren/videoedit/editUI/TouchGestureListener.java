/*
 * Abstract touch listener that sorts each press into taps, a long press, a drag or a fling using
 * four CountDownTimers and reports them through abstract callbacks. ACTION_DOWN resets the flags
 * and starts the timers, ACTION_MOVE chooses between drag and fling once the finger leaves the
 * slop radius, and ACTION_UP ends the gesture or counts a tap. Taps are batched: each quick
 * release restarts a 500 ms window, and onTapCount fires only when that window expires, with the
 * total count. The view size is cached so the slop can be rescaled and subclasses told through
 * onSizeChanged.
 */
package com.dalnoren.videoedit.editUI;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * Class for Judging touch gestures.
 */

public abstract class TouchGestureListener implements View.OnTouchListener {

    public abstract void onTapCount(float x, float y, int count);

    public abstract void onLongPress(float x, float y);

    public abstract void onDragStart(float x, float y);

    public abstract void onDrag(float startX, float startY, float nowX, float nowY);

    public abstract void onDragEnd(float startX, float startY, float endX, float endY);

    public abstract void onFling(float startX, float startY, float speedX, float speedY);

    public abstract void onSizeChanged();

    /**
     * Taps collected in the current window; reset to 0 when the window expires or when a slow
     * release happens.
     */
    private int tapCount = 0;
    private boolean pressTimeout = false;
    private boolean longPressed = false;
    private float downX = 0f;
    private float downY = 0f;
    private float upX = 0f;
    private float upY = 0f;

    // 0: none, 2: dragging, 3: fling
    private int gestureState;


    /**
     * Becomes true 100 ms after the press; decides whether a move past the slop turns into a drag
     * or a fling.
     */
    private boolean dragAllowed = false;
    private VelocityTracker velocityTracker = null;

    protected int viewWidth = -1;
    protected int viewHeight = -1;
    /**
     * Movement radius in pixels beyond which a press can no longer be a tap; always recomputed as
     * 5% of the smaller view side.
     */
    private float touchSlop = 100f;

    public TouchGestureListener(View view) {
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        // If the view is not laid out yet its size is 0 and so is the slop; onTouch recomputes it
        // on the first event with a different size. Example: 1080x1920 gives 54 px.
        touchSlop = Math.min(viewWidth, viewHeight) * 0.05f;
    }


    // Press timer to determine if the press lasted too long for a tap
    // Time: 200 milliseconds
    private final CountDownTimer pressTimer = new CountDownTimer(200, 200) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            pressTimeout = true;
        }
    };

    // Long press timer to determine if it is long press
    // Time: 1000 milliseconds
    private final CountDownTimer longPressTimer = new CountDownTimer(1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            longPressed = true;
        }
    };

    // Tap window timer
    // Time: 500 milliseconds
    private final CountDownTimer tapWindowTimer = new CountDownTimer(500, 500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if(tapCount > 0) {
                onTapCount(upX, upY, tapCount);
            }
            tapCount = 0;
        }
    };


    /**
     * Separates flings from drags: movement past the slop within the first 100 ms of a press is
     * classed as a fling.
     */
    private final CountDownTimer dragDelayTimer = new CountDownTimer(100, 100) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            dragAllowed = true;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Checked on every event so that a layout change after construction updates the slop
        // before any gesture logic uses it.
        if(v.getWidth() != viewWidth || v.getHeight() != viewHeight) {
            viewWidth = v.getWidth();
            viewHeight = v.getHeight();
            touchSlop = Math.min(viewWidth, viewHeight) * 0.05f;
            onSizeChanged();
        }
        Log.d("Avery", "w " + v.getWidth() + " h " + v.getHeight());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressTimeout = false;
                longPressed = false;
                dragAllowed = false;
                pressTimer.start();
                // Cancelling the window without firing keeps tapCount, so a press starting within
                // 500 ms of the last quick release adds to the same count.
                tapWindowTimer.cancel();
                longPressTimer.start();
                downX = event.getX();
                downY = event.getY();
                dragDelayTimer.start();
                gestureState = 0;
                // The tracker is recycled and set to null on every ACTION_UP, so a fresh one is
                // normally obtained here.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                break;
            case MotionEvent.ACTION_UP:
                tapWindowTimer.cancel();
                pressTimer.cancel();
                longPressTimer.cancel();
                dragDelayTimer.cancel();
                upX = event.getX();
                upY = event.getY();
                // State 2 was entered in ACTION_MOVE and is cleared here; state 3 is left as it is
                // and reset by the next ACTION_DOWN.
                if(gestureState == 2) {
                    gestureState = 0;
                    onDragEnd(downX, downY, upX, upY);
                } else if(gestureState == 3) {
                    // Units of 1000 give velocity in pixels per second; only ACTION_MOVE events
                    // were added to the tracker.
                    velocityTracker.computeCurrentVelocity(1000);
                    float speedX = velocityTracker.getXVelocity();
                    float speedY = velocityTracker.getYVelocity();
                    onFling(downX, downY, speedX, speedY);
                } else if (!pressTimeout) {
                    tapWindowTimer.start();
                    tapCount++;
                } else {
                    // Held past 200 ms: reported as a long press only if held at least 1000 ms,
                    // and only on release; holds between 200 and 1000 ms report nothing and clear
                    // the tap count.
                    if(longPressed) {
                        onLongPress(downX, downY);
                    }
                    tapCount = 0;
                }
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                upX = event.getX();
                upY = event.getY();
                if(gestureState == 2) {
                    onDrag(downX, downY, upX, upY);
                } else {
                    // Drag and fling are considered only while no taps are pending, so moving
                    // during the second press of a multi-tap sequence starts neither; distance is
                    // measured straight from the down point.
                    if(tapCount == 0 && Math.sqrt((upX - downX) * (upX - downX) + (upY - downY) * (upY - downY)) > touchSlop) {
                        // Once state 2 or 3 is set it holds until release; later moves in state 3
                        // only feed the velocity tracker.
                        if (dragAllowed == true) {
                            gestureState = 2;
                            onDragStart(downX, downY);
                        } else {
                            gestureState = 3;
                        }
                    }
                }
                break;
            default:
        }

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

}
