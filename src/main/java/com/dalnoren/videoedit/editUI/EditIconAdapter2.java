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

/**
 * Adapter for edit icon cards
 *
 */

public class EditIconAdapter2 extends RecyclerView.Adapter {

    /**
     * iconIds and textIds are parallel, so position i shows iconIds[i] with textIds[i].
     * getItemCount uses only iconIds.length, so textIds must be at least as long.
     */
    private Integer[] iconIds;
    private Integer[] textIds;

    // Class representing view of each Card
    public static class IconViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public TextView title;

        public IconViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.text_edit);
        }

    }

    public EditIconAdapter2(Context context, Integer[] iconIds, Integer[] textIds) {
        this.iconIds = iconIds;
        this.textIds = textIds;
    }


    // Listener for onscreen click
    public interface OnItemClickListener {
        /**
         * Callback invoked when a View in the RecyclerView has been clicked.
         *
         * @param childView a view that has been clicked in the RecyclerView.
         * @param position position of the clicked view in the RecyclerView.
         */
        void onItemClick(View childView, int position);
        /**
         * Callback invoked when a View in the RecyclerView has been clicked and held.
         *
         * @param childView a view that has been clicked in the RecyclerView.
         * @param position position of the clicked view in the RecyclerView.
         */
        void onItemLongClick(View childView, int position);
    }

    // Class for on click listener
    public static class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private OnItemClickListener listener;
        public ItemClickTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent return true on the up
                    // event of a single tap, and that is what fires onItemClick in
                    // onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Only a press over a child is reported; a long press on empty space reports
                    // nothing. Inside this anonymous class, listener is the captured constructor
                    // parameter.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && listener != null) {
                        listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }
            // Always false, so the RecyclerView keeps handling scrolling and this listener's
            // onTouchEvent is never called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder thumbnailViewHolder, int position) {
        bindViewHolder((IconViewHolder)thumbnailViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return iconIds.length;
    }

    public void bindViewHolder(IconViewHolder holder, int position) {
        holder.thumbnail.setBackgroundResource(iconIds[position]);
        // Array entries are unboxed, so a null entry throws NullPointerException. setText(int)
        // treats each textIds entry as a string resource id.
        holder.title.setText(textIds[position]);
    }

    public IconViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_icon_card, parent, false);
        return new IconViewHolder(v);
    }
}
