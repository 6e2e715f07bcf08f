/*
 * Drives a RecyclerView strip of video clip cards for the editor, and the final list entry is
 * drawn as an "add clip" button rather than a real clip. bindView loads each thumbnail through one
 * shared Glide request, shows the clip's trimmed duration, and wires taps that do one of three
 * things: select a clip and seek EditActivity.player, open GalleryActivity from the add entry, or
 * delete the clip. selectedPosition is shared by all rows, and each change is followed by
 * notifyDataSetChanged so every visible card re-runs its overlay check. Deletion updates the
 * stored clip data, the list, the composition and the player, in that order. ClipTouchListener and
 * ClipItemListener offer a separate tap and long-press route.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.dalnoren.videoedit.Gallery.GalleryActivity;
import com.dalnoren.videoedit.R;

import java.util.List;

public class ClipAdapter2 extends RecyclerView.Adapter<ClipAdapter2.ClipViewHolder> {

    /**
     * Built once in the constructor and reused for every bind, which only supplies the clip path
     * through load().
     */
    private final BitmapRequestBuilder<String, Bitmap> thumbnailLoader;
    /**
     * bindView treats index getItemCount() - 1 as the add entry, so real clips occupy indices 0 to
     * getItemCount() - 2.
     */
    private List<ClipInfo> clips;
    /**
     * Index of the highlighted card, shared by every row and every listener; starting at 0 means
     * the first clip is highlighted before any tap.
     */
    private int selectedPosition = 0;
    private String projectTitle;
    private String projectFolder;
    private int projectPosition;
    private Context context;
    private ProjectManager pathStore;
    /**
     * Recreated inside each removal before deleteVideo is called.
     */
    private VideoXmlManager clipManager;
    /**
     * Assigned in inflateViewHolder, so it stays null until the first view holder is created;
     * setClipChanged checks for that.
     */
    private VideoEditFragment selectionNotifier;
    /**
     * Holds the last index passed to setClipChanged.
     */
    int clipChangedIndex = 0;

    /**
     * The Glide chain loads a bitmap from a string model, shows a 10% size thumbnail first,
     * centre-crops, shows ui2_media_load_error on failure, skips the fade-in and then applies
     * HalfFrameCropTransformation.
     */
    public ClipAdapter2(Context context, List<ClipInfo> clips, String projectTitle,
                        String projectFolder, int projectPosition) {
        this.context        = context;
        this.clips          = clips;
        this.projectTitle   = projectTitle;
        this.projectFolder  = projectFolder;
        this.projectPosition= projectPosition;

        // Thumbnail request shared by every bound clip
        thumbnailLoader = Glide.with(context)
                .fromString()
                .asBitmap()
                .thumbnail(0.1f)
                .centerCrop()
                .error(R.drawable.ui2_media_load_error)
                .dontAnimate()
                .transform(new HalfFrameCropTransformation(context));
    }

    @Override
    public int getItemCount() {
        // The count includes the add entry, so three clips plus the add entry report 4.
        return clips.size();
    }

    @Override
    public ClipAdapter2.ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ClipViewHolder holder, int position) {
        bindView(holder, position);
    }

    /**
     * Inner class holding the five views of one clip_card.xml row; bindView toggles
     * selectedOverlay and removeButton together and hides durationBackground on the add entry.
     */
    public class ClipViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView selectedOverlay;
        public TextView durationText;
        public ImageView removeButton;
        public ImageView durationBackground;

        public ClipViewHolder(View itemView) {
            super(itemView);
            thumbnail           = (ImageView) itemView.findViewById(R.id.thumbnail);
            selectedOverlay     = (ImageView) itemView.findViewById(R.id.thumbnail_selected);
            durationText        = (TextView) itemView.findViewById(R.id.text_time);
            removeButton        = (ImageView) itemView.findViewById(R.id.thumbnail_remove);
            durationBackground  = (ImageView) itemView.findViewById(R.id.bg_video_duration);
        }
    }

    /**
     * Format a duration given in seconds into "HH:MM:SS" / "MM:SS" / "00:00".
     */
    public static String formatDuration(int durationSeconds) {
        // Zero or negative input short-circuits. Under an hour gives MM:SS: for example, 125 s is
        // 2 minutes and 5 seconds, "02:05".
        if (durationSeconds <= 0) return "00:00";

        int totalMinutes = durationSeconds / 60;
        if (totalMinutes < 60) {
            int seconds = durationSeconds % 60;
            return padTwoDigits(totalMinutes) + ":" + padTwoDigits(seconds);
        }

        // From one hour up, 3725 s gives 62 total minutes, so hours 1, minutes 2 and seconds 3725
        // - 3600 - 120 = 5, which formats as "01:02:05".
        int hours = totalMinutes / 60;
        // 100 hours or more (360000 s and up) is clamped to a fixed string instead of printing
        // three hour digits.
        if (hours > 99) return "99:59:59";

        int minutes = totalMinutes % 60;
        int seconds = durationSeconds - hours * 3600 - minutes * 60;
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07". Values of 10 and above, and negatives,
     * print unchanged: 12 gives "12" and -3 gives "-3".
     */
    public static String padTwoDigits(int value) {
        return (value >= 0 && value < 10) ? "0" + Integer.toString(value) : "" + value;
    }

    /**
     * Fills one card and wires its listeners. position is captured final by the anonymous
     * listeners, so they keep the index the card had when it was bound until the next rebind.
     */
    public void bindView(final ClipViewHolder holder, final int position) {
        // Binding row 0 writes the first clip's path into the project's "path" field through
        // ProjectManager; a failure is only logged, and binding continues.
        if (position == 0) {
            try {
                // Store the first clip's path for the project
                pathStore = new ProjectManager();
                pathStore.updateProjectField(
                        "path", projectPosition, clips.get(position).getPath());
            } catch (Exception e) {
                Log.e("ClipAdapter", e.getMessage());
            }
        }

        // Compute the visible (trimmed) duration for the clip badge
        float totalTime = Integer.parseInt(clips.get(position).getTotalTime());
        // Trim values are parsed as integers and speed as a float; a non-numeric string throws
        // NumberFormatException, which nothing in bindView catches.
        float trimStart = Integer.parseInt(clips.get(position).getTrimStart());
        float trimEnd   = Integer.parseInt(clips.get(position).getTrimEnd());
        float speed     = Float.parseFloat(clips.get(position).getSpeed());
        // Playback length after speed is applied: trimStart 1000, trimEnd 7000 and speed 2 give
        // 3000, which the badge shows in seconds.
        float durationMs = (trimEnd - trimStart) / speed;

        // Load the clip thumbnail
        thumbnailLoader.load(clips.get(position).getPath()).into(holder.thumbnail);
        // The cast applies before the division, so 3000.0 becomes 3000 and integer-divides to 3,
        // giving "00:03"; any fractional second is dropped.
        holder.durationText.setText(formatDuration((int) durationMs / 1000));

        // The last item is always the "add clip" button
        if (position == getItemCount() - 1) {
            // For the add entry, the add-clips drawable replaces the clip thumbnail requested
            // above, because a new Glide into() on the same ImageView supersedes the earlier
            // request. The badge and its text are cleared.
            holder.durationBackground.setVisibility(View.GONE);
            holder.durationText.setText("");
            Glide.with(context)
                    .load(R.drawable.ui_2_video_add_clips)
                    .asBitmap()
                    .thumbnail(0.1f)
                    .into(holder.thumbnail);
        } else {
            // Rows are recycled, so a holder that last showed the add entry must have its badge
            // background made visible again.
            holder.durationBackground.setVisibility(View.VISIBLE);
        }

        // --- Click: select and seek, or open gallery for the add button ---
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared selection changes first, and notifyDataSetChanged rebinds every
                // visible card so the overlay moves to this one.
                selectedPosition = position;
                notifyDataSetChanged();

                // Only real clips seek the player, using the clip index as the segment index.
                if (position != getItemCount() - 1) {
                    EditActivity.player.seekToSegment(selectedPosition);
                }

                // Report the clicked clip's trimmed duration
                float trimStart = Integer.parseInt(clips.get(position).getTrimStart());
                float trimEnd   = Integer.parseInt(clips.get(position).getTrimEnd());
                float speed     = Float.parseFloat(clips.get(position).getSpeed());
                // Unlike the badge, this value is not divided by 1000. The add entry also reports
                // the trim values parsed from its own list entry.
                EditActivity.notifyListener((int)((trimEnd - trimStart) / speed));

                // The add entry launches the gallery with the project title and position plus
                // EditActivity's current video width and height.
                if (position == getItemCount() - 1) {
                    // Open gallery to add more clips
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("UI",                 "UI_2");
                    intent.putExtra("Project_Title",      projectTitle);
                    intent.putExtra("Project_Position",   projectPosition);
                    intent.putExtra("Video_Width",        EditActivity.videoWidth);
                    intent.putExtra("Video_Height",       EditActivity.videoHeight);
                    context.startActivity(intent);
                }
            }
        });

        // --- Apply selected/unselected visual state ---
        if (selectedPosition == position && selectedPosition != getItemCount() - 1) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        }

        // Re-apply the visual state whenever another clip is selected
        selectionNotifier.setSelectionListener(new VideoEditFragment.SelectionListener() {
            @Override
            public void onSelected(int clipIndex) {
                selectedPosition = clipIndex;
                if (selectedPosition == position && selectedPosition != getItemCount() - 1) {
                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                    holder.removeButton.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedOverlay.setVisibility(View.GONE);
                    holder.removeButton.setVisibility(View.GONE);
                }
                notifyDataSetChanged();
            }
        });

        // --- Remove button ---
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ClipAdapter", "position = " + position);
                // lastItemIndex is read before the list shrinks, so three clips plus the add entry
                // give 2.
                selectedPosition = position;
                int lastItemIndex = getItemCount() - 2; // index of the final real clip
                notifyDataSetChanged();

                try {
                    // Remove the clip from the project data
                    clipManager = new VideoXmlManager(projectTitle, projectFolder, 0);
                    // The stored clip data is deleted first; if that throws, the catch only logs
                    // it, and the list, composition and player stay untouched.
                    clipManager.deleteVideo(position);

                    // notifyItemRemoved animates the row away, and notifyItemRangeChanged rebinds
                    // the shifted rows so their captured positions are refreshed.
                    clips.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, clips.size());

                    // Removing the final real clip seeks back one index (2 to 1 in the example
                    // above). The clip at the removed index leaves the composition, and the
                    // preview is rebuilt.
                    if (selectedPosition == lastItemIndex) {
                        // Deleted the last clip → select the new last clip
                        EditActivity.player.seekToSegment(selectedPosition - 1);
                    } else {
                        // For any other index the segment index stays the same and now points at
                        // the clip that moved into the removed slot.
                        EditActivity.player.seekToSegment(selectedPosition);
                    }
                    // The composition drops the same index as the list, then the player receives
                    // the rebuilt project so playback matches the strip.
                    EditActivity.composition.removeClip(position);
                    EditActivity.player.setSource(EditActivity.composition.buildProject(), true);

                    // After index 0 is removed, the clip that followed it now sits at index 0, and
                    // its path becomes the project's stored path.
                    if (position == 0) {
                        pathStore = new ProjectManager();
                        pathStore.updateProjectField(
                                "path", projectPosition, clips.get(position).getPath());
                    }

                    // When only the add entry is left, no real clips remain, so
                    // EditActivity.videoWidth is reset to 0.
                    if (getItemCount() <= 1) {
                        EditActivity.videoWidth = 0;
                    }
                } catch (Exception e) {
                    Log.e("ClipAdapter", e.getMessage());
                }
            }
        });
    }

    /**
     * Inflates clip_card.xml without attaching it, then replaces selectionNotifier with a new
     * VideoEditFragment on every call. The notifier used by bindView and setClipChanged is
     * therefore the one from the latest inflation.
     */
    public ClipViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.clip_card, parent, false);
        ClipViewHolder holder = new ClipViewHolder(itemView);
        selectionNotifier = new VideoEditFragment();
        return holder;
    }

    /** Records the changed clip index and forwards it to the selection notifier. */
    public void setClipChanged(int clipIndex) {
        clipChangedIndex = clipIndex;
        Log.d("ClipAdapter", "setClipChanged: " + clipIndex);
        // Before any view holder exists, selectionNotifier is null, so the index is stored but not
        // forwarded.
        if (selectionNotifier != null) {
            selectionNotifier.notifyChanged(clipIndex);
        }
    }

    // --- Touch listener ---
    public static class ClipTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Built in the constructor. A finished tap makes onTouchEvent return true, and a long
         * press reports the card under the finger.
         */
        private GestureDetector gestureDetector;
        private ClipItemListener clickListener;

        public ClipTouchListener(Context context, final RecyclerView recyclerView,
                                 final ClipItemListener listener) {
            this.clickListener = listener;
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // Returning true makes gestureDetector.onTouchEvent return true on the
                            // up event of a tap, which is what triggers onItemClick below.
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && listener != null) {
                                // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1)
                                // for a child whose adapter position is not known, such as one
                                // being removed.
                                listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                            }
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            // Every event is fed to the detector, but a click is reported only when a card lies
            // under the touch and the detector has just finished a tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, view.getChildAdapterPosition(child));
            }
            // Returning false never intercepts, so the card's own click listener and its remove
            // button still receive the touch.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    /**
     * Callbacks from ClipTouchListener, each given the touched card view and its adapter position.
     */
    public interface ClipItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
