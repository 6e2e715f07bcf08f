/*
 * Binds the clip strip of ClipEditActivity. Each card shows a thumbnail loaded through one shared
 * Glide request and the clip's trimmed duration, and the final list entry acts as an "add clip"
 * button. Taps update the shared selectedPosition, seek and unpause
 * ClipEditActivity.playbackController, and report the clip's length; a tap on the add entry
 * launches GalleryActivity with the edit buffer name. Selection changes arriving through
 * ClipEditActivity's static listener, like every tap, end in notifyDataSetChanged so all visible
 * cards re-check their overlay. Removal deletes the clip from the edit buffer's stored data, then
 * from the list, the timeline and the player.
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
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.dalnoren.videoedit.Gallery.GalleryActivity;
import com.dalnoren.videoedit.R;

import java.util.List;

/**
 * Horizontal clip strip adapter used by {@link ClipEditActivity}.
 */
public class ClipAdapterUI3 extends RecyclerView.Adapter<ClipAdapterUI3.ClipUI3ViewHolder> {

    /**
     * Request chain fixed at construction; each bind only calls load() with a clip path.
     */
    private final BitmapRequestBuilder<String, Bitmap> thumbnailLoader;
    /**
     * The last index is drawn as the add entry, so real clips are 0 to getItemCount() - 2.
     */
    private List<ClipInfo> clips;
    /**
     * Index of the highlighted card, shared by all rows and listeners; it starts on the first
     * clip.
     */
    private int selectedPosition = 0;
    private String projectTitle;
    private String projectFolder;
    private int projectPosition;
    /**
     * Passed to VideoXmlManager as its first argument when deleting, and forwarded to the gallery
     * as the EditBuffer extra, so removals change this buffer's data rather than projectTitle's.
     */
    private String editBuffer;
    private Context context;
    private ProjectManager pathStore;
    private VideoXmlManager clipManager;
    /**
     * Stores the last index given to setClipChanged.
     */
    int clipChangedIndex = 0;

    /**
     * Glide loads a bitmap from a path string, shows a 10% size preview first, centre-crops, falls
     * back to ui2_media_load_error, skips animation and applies HalfFrameCropTransformation passed
     * as a one-element array.
     */
    public ClipAdapterUI3(Context context, List<ClipInfo> clips, String projectTitle,
                          String projectFolder, int projectPosition, String editBuffer) {
        this.context        = context;
        this.clips          = clips;
        this.projectTitle   = projectTitle;
        this.projectFolder  = projectFolder;
        this.projectPosition= projectPosition;
        this.editBuffer     = editBuffer;

        // Thumbnail request shared by every bound clip
        thumbnailLoader = Glide.with(context)
                .fromString()
                .asBitmap()
                .thumbnail(0.1f)
                .centerCrop()
                .error(R.drawable.ui2_media_load_error)
                .dontAnimate()
                .transform(new BitmapTransformation[]{new HalfFrameCropTransformation(context)});
    }

    @Override
    public int getItemCount() {
        // The count includes the add entry, so two clips give 3.
        return clips.size();
    }

    @Override
    public ClipAdapterUI3.ClipUI3ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ClipAdapterUI3.ClipUI3ViewHolder holder, int position) {
        bindView(holder, position);
    }

    /**
     * ViewHolder for a single clip card. Field layout matches ClipAdapter2.ClipViewHolder
     * (same clip_card.xml layout).
     */
    public class ClipUI3ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up by id in the constructor; bindView shows or hides selectedOverlay
         * together with removeButton.
         */
        public ImageView thumbnail;
        public ImageView selectedOverlay;
        public TextView durationText;
        public ImageView removeButton;
        public ImageView durationBackground;

        public ClipUI3ViewHolder(View itemView) {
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
     * Same implementation as ClipAdapter2.formatDuration().
     */
    public static String formatDuration(int durationSeconds) {
        // Non-positive input gives "00:00". Under an hour, 59 gives "00:59" and 60 gives "01:00".
        if (durationSeconds <= 0) return "00:00";
        int totalMinutes = durationSeconds / 60;
        if (totalMinutes < 60) {
            int seconds = durationSeconds % 60;
            return padTwoDigits(totalMinutes) + ":" + padTwoDigits(seconds);
        }
        // For 7384 s there are 123 total minutes, so hours 2, minutes 3 and seconds 7384 - 7200 -
        // 180 = 4, which formats as "02:03:04".
        int hours = totalMinutes / 60;
        // Anything from 100 hours up returns the fixed ceiling string.
        if (hours > 99) return "99:59:59";
        int minutes = totalMinutes % 60;
        int seconds = durationSeconds - hours * 3600 - minutes * 60;
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    /**
     * Only 0 to 9 get a leading zero: 5 becomes "05", while 42 and -1 print as "42" and "-1".
     */
    public static String padTwoDigits(int value) {
        return (value >= 0 && value < 10) ? "0" + Integer.toString(value) : "" + value;
    }

    /**
     * Unlike ClipAdapter2, binding row 0 does not write the project path here; that write happens
     * only when index 0 is removed.
     */
    public void bindView(final ClipAdapterUI3.ClipUI3ViewHolder holder, final int position) {
        // Load the clip thumbnail
        thumbnailLoader.load(clips.get(position).getPath()).into(holder.thumbnail);

        // Compute visible (trimmed) duration for the badge
        float totalTime  = Integer.parseInt(clips.get(position).getTotalTime());
        // Integer.parseInt and Float.parseFloat throw NumberFormatException on non-numeric text,
        // and bindView does not catch it.
        float trimStart  = Integer.parseInt(clips.get(position).getTrimStart());
        float trimEnd    = Integer.parseInt(clips.get(position).getTrimEnd());
        float speed      = Float.parseFloat(clips.get(position).getSpeed());
        // For example, trimStart 0, trimEnd 4500 and speed 1.5 give 3000.
        float durationMs = (trimEnd - trimStart) / speed;
        // The int cast happens before dividing, so 2999.9 becomes 2999, and 2999 / 1000 gives 2
        // seconds, "00:02".
        holder.durationText.setText(formatDuration((int) durationMs / 1000));

        // Last item is always the "add clip" button — same as ClipAdapter2
        if (position == getItemCount() - 1) {
            // The add entry hides the badge and loads the add-clips drawable into the same
            // ImageView, superseding the clip thumbnail request made above.
            holder.durationBackground.setVisibility(View.GONE);
            holder.durationText.setText("");
            Glide.with(context)
                    .load(Integer.valueOf(R.drawable.ui_2_video_add_clips))
                    .asBitmap()
                    .thumbnail(0.1f)
                    .into(holder.thumbnail);
        } else {
            // A recycled holder that last showed the add entry needs its badge background
            // restored.
            holder.durationBackground.setVisibility(View.VISIBLE);
        }

        // --- Click: select and seek, or open gallery for the add button ---
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection updates first, then every visible card is rebound so the highlight
                // moves here.
                selectedPosition = position;
                notifyDataSetChanged();

                if (position != getItemCount() - 1) {
                    // Only real clips seek; the clip index doubles as the segment index.
                    ClipEditActivity.playbackController.seekToSegment(selectedPosition);
                }

                // Playback is unpaused on every tap, including taps on the add entry.
                ClipEditActivity.playbackController.setPaused(false);

                // Report the clicked clip's trimmed duration
                float trimStart = Integer.parseInt(clips.get(position).getTrimStart());
                float trimEnd   = Integer.parseInt(clips.get(position).getTrimEnd());
                float clipSpeed = Float.parseFloat(clips.get(position).getSpeed());
                // The value passed to notifyPlaybackEnd is not divided by 1000, unlike the badge
                // value.
                ClipEditActivity.notifyPlaybackEnd((int) ((trimEnd - trimStart) / clipSpeed));

                // The add entry opens the gallery with the title, position, current video size and
                // the edit buffer name.
                if (position == getItemCount() - 1) {
                    // Open gallery to add more clips
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("UI",                 "UI_3");
                    intent.putExtra("Project_Title",      projectTitle);
                    intent.putExtra("Project_Position",   projectPosition);
                    intent.putExtra("Video_Width",        ClipEditActivity.videoWidth);
                    intent.putExtra("Video_Height",       ClipEditActivity.videoHeight);
                    intent.putExtra("EditBuffer",         editBuffer);
                    context.startActivity(intent);
                }
            }
        });

        // --- Apply selected/unselected visual state ---
        if (selectedPosition == position && selectedPosition != getItemCount() - 1) {
            // Overlay and remove button appear together only on the selected real clip, so the add
            // entry never shows them.
            holder.selectedOverlay.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        }

        // Re-apply the visual state whenever another clip is selected
        ClipEditActivity.setClipSelectListener(new ClipEditActivity.ClipSelectListener() {
            @Override
            public void onClipSelected(int clipIndex) {
                // Each bind registers this callback anew on the static ClipEditActivity hook,
                // capturing this holder and position. It restyles this holder, then rebinds all
                // rows.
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
                Log.d("ClipAdapterUI3", "position = " + position);
                // There is no notifyDataSetChanged before removal here. lastItemIndex is taken
                // before the list shrinks, so five items give 3.
                selectedPosition = position;
                int lastItemIndex = getItemCount() - 2; // index of final real clip

                try {
                    // Remove the clip from the edit buffer data
                    clipManager = new VideoXmlManager(editBuffer, projectFolder, 0);
                    // Stored data goes first; if deleteVideo throws, the catch logs it and nothing
                    // else changes.
                    clipManager.deleteVideo(position);

                    // The row is animated out, and the rows after it are rebound so their captured
                    // positions are refreshed.
                    clips.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, clips.size());

                    // Removing the final real clip seeks to the previous index. The clip at the
                    // removed index leaves the timeline, and the preview is rebuilt.
                    if (selectedPosition == lastItemIndex) {
                        // Removing the last real clip seeks one back: with five items, removing
                        // index 3 seeks to 2.
                        ClipEditActivity.playbackController.seekToSegment(selectedPosition - 1);
                    } else {
                        // For any other index the same segment index now holds the clip that
                        // followed the removed one.
                        ClipEditActivity.playbackController.seekToSegment(selectedPosition);
                    }
                    // The timeline drops the same index, and the player is handed the rebuilt
                    // project.
                    ClipEditActivity.timeline.removeClip(position);
                    ClipEditActivity.playbackController.setSource(ClipEditActivity.timeline.buildProject(), true);

                    // The clip that moved into index 0 supplies the project's stored path.
                    if (position == 0) {
                        pathStore = new ProjectManager();
                        pathStore.updateProjectField(
                                "path", projectPosition, clips.get(position).getPath());
                    }

                    // When only the add entry remains, ClipEditActivity.videoWidth is cleared to
                    // 0.
                    if (getItemCount() <= 1) {
                        ClipEditActivity.videoWidth = 0;
                    }
                } catch (Exception e) {
                    Log.e("ClipAdapterUI3", e.getMessage());
                }
            }
        });
    }

    /**
     * Inflates clip_card.xml unattached; unlike ClipAdapter2, no notifier object is created here.
     */
    public ClipUI3ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View clipItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.clip_card, parent, false);
        return new ClipUI3ViewHolder(clipItemView);
    }

    /**
     * Records the changed clip index and passes it on to ClipEditActivity.
     */
    public void setClipChanged(int clipIndex) {
        clipChangedIndex = clipIndex;
        Log.d("ClipAdapterUI3", "setClipChanged: " + clipIndex);
        // Forwarded without a null check, since the target is a static method on ClipEditActivity.
        ClipEditActivity.notifyClipSelected(clipIndex);
    }

    // --- Touch listener (same logic as ClipAdapter2.ClipTouchListener) ---
    public static class ClipUI3TouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Reports a finished tap through onTouchEvent's return value, and reports long presses
         * directly to the listener.
         */
        private GestureDetector gestureDetector;
        private ClipUI3ItemListener clickListener;

        public ClipUI3TouchListener(Context context, final RecyclerView recyclerView,
                                    final ClipUI3ItemListener listener) {
            this.clickListener = listener;
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // Returning true lets onInterceptTouchEvent recognise the up event of
                            // a tap.
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && listener != null) {
                                // The position can be RecyclerView.NO_POSITION (-1) for a child
                                // that has no current adapter position.
                                listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                            }
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View child = view.findChildViewUnder(e.getX(), e.getY());
            // A click needs a card under the touch and a tap the detector has just completed.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, view.getChildAdapterPosition(child));
            }
            // Never intercepts, so the itemView and remove button listeners still fire.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    /**
     * Callbacks from ClipUI3TouchListener, each given the card view and its adapter position.
     */
    public interface ClipUI3ItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
