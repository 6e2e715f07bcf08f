/*
 * Shows a fixed row of audio-edit tool cards. Each card pairs an icon background and a text label
 * taken from two parallel resource-id arrays at the same index. The adapter keeps no selection
 * state; EditAudioIconTouchListener reports taps and long presses, with the card's adapter
 * position, to an EditAudioIconItemListener.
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
import android.widget.TextView;

import com.dalnoren.videoedit.R;

public class EditAudioIconAdapter extends RecyclerView.Adapter<EditAudioIconAdapter.EditAudioIconViewHolder> {

    /**
     * Drawable ids whose length sets the item count; labelResIds needs at least as many entries,
     * or binding throws ArrayIndexOutOfBoundsException.
     */
    private Integer[] iconResIds;
    /**
     * String resource ids; unboxed to int, they select TextView.setText(int), which looks them up
     * as resources.
     */
    private Integer[] labelResIds;

    /**
     * Both arrays are kept by reference, and the Context argument is not stored.
     */
    public EditAudioIconAdapter(Context context, Integer[] resIds, Integer[] labelIds) {
        this.iconResIds  = resIds;
        this.labelResIds = labelIds;
    }

    @Override
    public int getItemCount() {
        return iconResIds.length;
    }

    @Override
    public EditAudioIconAdapter.EditAudioIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(EditAudioIconViewHolder holder, int position) {
        bindView(holder, position);
    }

    public static class EditAudioIconViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView  label;

        public EditAudioIconViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            label     = (TextView) itemView.findViewById(R.id.text_edit);
        }
    }

    public void bindView(EditAudioIconViewHolder holder, int position) {
        // The icon is set as the view's background rather than its image source, so it fills the
        // view's bounds.
        holder.thumbnail.setBackgroundResource(iconResIds[position]);
        holder.label.setText(labelResIds[position]);
    }

    public EditAudioIconViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, as RecyclerView requires for item views.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_audio_icon_card, parent, false);
        return new EditAudioIconViewHolder(itemView);
    }

    public static class EditAudioIconTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private EditAudioIconItemListener clickListener;

        public EditAudioIconTouchListener(Context context, final RecyclerView recyclerView,
                                          final EditAudioIconItemListener listener) {
            this.clickListener = listener;
            // A finished tap makes onTouchEvent return true; a long press reports the card under
            // the finger.
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && listener != null) {
                                listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                            }
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            // A click fires only over a card on a completed tap; the position may be NO_POSITION
            // (-1).
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, view.getChildAdapterPosition(child));
            }
            // Returning false never intercepts, so the touch still reaches the card's own views.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    /**
     * Receives the tapped or long-pressed card and its adapter position.
     */
    public interface EditAudioIconItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
