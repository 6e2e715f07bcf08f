/*
 * Shows a fixed row of edit tool cards. Each card's icon background and label come from two
 * parallel resource-id arrays read at the same index. No selection is tracked;
 * EditIconTouchListener turns touches into tap and long-press callbacks on an
 * EditIconItemListener, with the card's adapter position.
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

public class EditIconAdapter extends RecyclerView.Adapter<EditIconAdapter.EditIconViewHolder> {

    /**
     * Drawable ids that decide the item count; a shorter labelResIds makes binding throw
     * ArrayIndexOutOfBoundsException.
     */
    private Integer[] iconResIds;
    /**
     * String resource ids, passed to TextView.setText(int) after unboxing, so each is looked up as
     * a resource.
     */
    private Integer[] labelResIds;

    /**
     * The arrays are stored by reference; the Context parameter is not kept.
     */
    public EditIconAdapter(Context context, Integer[] resIds, Integer[] labelIds) {
        this.iconResIds  = resIds;
        this.labelResIds = labelIds;
    }

    @Override
    public int getItemCount() {
        return iconResIds.length;
    }

    @Override
    public EditIconAdapter.EditIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(EditIconViewHolder holder, int position) {
        bindView(holder, position);
    }

    public static class EditIconViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView  label;

        public EditIconViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            label     = (TextView) itemView.findViewById(R.id.text_edit);
        }
    }

    public void bindView(EditIconViewHolder holder, int position) {
        // Sets the icon as the background drawable, so it stretches to the view's size.
        holder.thumbnail.setBackgroundResource(iconResIds[position]);
        holder.label.setText(labelResIds[position]);
    }

    public EditIconViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflates edit_icon_card.xml unattached; RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_icon_card, parent, false);
        return new EditIconViewHolder(itemView);
    }

    public static class EditIconTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private EditIconItemListener clickListener;

        public EditIconTouchListener(Context context, final RecyclerView recyclerView,
                                     final EditIconItemListener listener) {
            this.clickListener = listener;
            // Tap-up returns true so onInterceptTouchEvent can detect a finished tap, and long
            // presses go straight to the listener.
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
            // Reports a click only when a card is under the touch and a tap has just completed;
            // the position can be NO_POSITION (-1).
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, view.getChildAdapterPosition(child));
            }
            // Returning false leaves every touch to the card views themselves.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    /**
     * Callbacks receive the touched card view and its adapter position.
     */
    public interface EditIconItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
