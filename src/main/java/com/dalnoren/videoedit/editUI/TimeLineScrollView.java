/*
 * A HorizontalScrollView that reports its horizontal scroll offset to one optional listener each
 * time computeScroll runs.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class TimeLineScrollView extends HorizontalScrollView {

    private OnScrollListener listener;

    public TimeLineScrollView(Context context) {
        super(context);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void computeScroll() {
        // The framework calls computeScroll while drawing, including during a fling. The listener
        // therefore sees offsets while the view settles, and it may receive the same value more
        // than once.
        super.computeScroll();
        if (listener != null) {
            listener.onScrollChanged(this.getScrollX());
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    public interface OnScrollListener {
        void onScrollChanged(int scrollX);
    }

}
