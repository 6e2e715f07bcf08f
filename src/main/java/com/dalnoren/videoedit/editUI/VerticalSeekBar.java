/*
 * A SeekBar drawn and measured rotated by 90 degrees so it runs vertically, with its own touch
 * handling that maps the finger's vertical position to progress. The change listener is kept here
 * and not passed to SeekBar. The listener is notified by onTouchEvent and setProgressAndThumb, and
 * both use lastProgress to skip a repeated value.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context) {
		super(context);
	}

	private OnSeekBarChangeListener onChangeListener;

	// The bar is drawn rotated by 90 degrees, so width and height are swapped.
	protected void onDraw(Canvas canvas) {
		canvas.rotate(90);
		// After the rotation the drawing lies outside the view, and this shift moves it back into
		// the view's bounds.
		canvas.translate(0, -this.getWidth());
		super.onDraw(canvas);
	}

	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs swapped, then swaps the resulting size back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passing the sizes swapped makes SeekBar lay out its track along the long, vertical side.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
		// Until this is set the listener is null, and both onTouchEvent and setProgressAndThumb
		// call it unchecked, so it must be set before use.
		this.onChangeListener = onChangeListener;
	}

	private int lastProgress = 0;

	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		// Re-running the swapped size layout redraws the thumb at the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (progress != lastProgress) {
			lastProgress = progress;
			onChangeListener.onProgressChanged(this, progress, true);
		}
	}

	public synchronized void setMaximum(int maximum) {
		setMax(maximum);
	}
	
	public synchronized int getMaximum() {
		return getMax();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) { 
			return false; 
		}
		int progress = 0; 
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onChangeListener.onStartTrackingTouch(this);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_MOVE:
				super.onTouchEvent(event);
				// Example: max 100, height 400 and y 100 give 25. A finger above the top is
				// clamped to 0, and one below the bottom to max.
				progress = (int) (getMax() * event.getY() / getHeight());
				progress = progress < 0 ? 0 : progress;
				progress = progress > getMax() ? getMax() : progress;
				setProgress(progress);
				if (progress != lastProgress) {
					lastProgress = progress;
					onChangeListener.onProgressChanged(this, progress, true);
				}
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(event);
				onChangeListener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;
			case MotionEvent.ACTION_UP:
				// Unlike cancel, the up event is not passed to SeekBar.
				onChangeListener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;
		}
		return true;
	}

}
