/*
 * Shows an array of colours as swatch tiles in a RecyclerView and turns taps and long presses on
 * those tiles into callbacks that carry the adapter position. onCreateViewHolder inflates
 * edit_text_color_card and keeps its thumbnail ImageView in a ColorViewHolder. onBindViewHolder
 * paints that view's background with the colour at the row's index. ColorTouchListener watches
 * touches without consuming them: it passes events to a GestureDetector, reports a click when the
 * detector sees a single tap come up, and reports a long click from the detector's long-press
 * callback.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnoren.videoedit.R;

public class ColorAdapter extends RecyclerView.Adapter {

    /**
     * Held as given, so the row count and every swatch follow this array's length and entries;
     * each entry is used as a colour int.
     */
    private Integer[] colors;

    public ColorAdapter(Context context, Integer[] colors) {
        this.colors = colors;
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColorViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createColorViewHolder is the only place this adapter makes
        // holders.
        bindColor((ColorViewHolder) holder, position);
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        public ImageView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);

            colorView = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    public void bindColor(ColorViewHolder holder, final int position) {

        // The Integer is unboxed here, so a null entry in the array throws NullPointerException
        // while the row binds.
        holder.colorView.setBackgroundColor(colors[position]);
    }

    public ColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {

        // Passing parent lets the card's layout params resolve, and attachToRoot is false because
        // RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_text_color_card, parent, false);

        return new ColorViewHolder(itemView);
    }

    public static class ColorTouchListener implements RecyclerView.OnItemTouchListener {

        private ColorAdapter.OnColorClickListener listener;
        private GestureDetector gestureDetector;

        public ColorTouchListener(Context context, final RecyclerView recyclerView,
                                    final ColorAdapter.OnColorClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                // Returning true makes gestureDetector.onTouchEvent return true for the ACTION_UP
                // that ends a tap, which onInterceptTouchEvent uses as its click signal.
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    // The press is matched to a row by the coordinates of the event the detector
                    // passes here.
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child != null && listener != null) {
                        listener.onColorLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // The child and listener checks come first, so only events that land on a row reach
            // the detector, and a click fires only when the detector reports a single tap up.
            if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
                listener.onColorClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // Returning false leaves scrolling and child clicks to RecyclerView, so this
            // listener's onTouchEvent is never called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public interface OnColorClickListener {

        void onColorClick(View view, int position);

        void onColorLongClick(View view, int position);
    }
}
