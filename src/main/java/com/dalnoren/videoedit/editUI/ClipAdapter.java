/*
 * Binds a project's clip list to a row of thumbnail cards and drives Clip3dEditActivity's preview
 * from that row. Each card shows a Glide thumbnail and the clip's trimmed, speed-adjusted length.
 * The last list entry is an "add clips" card that opens GalleryActivity instead. Tapping a card
 * selects it, seeks the shared player and reports a duration. Its remove button deletes the clip
 * from the edit-buffer XML, the list and the composition, then rebuilds the player source.
 * selectedPosition holds the selection; a position listener registered on Clip3dEditActivity
 * during each bind can also change it, and setChangedPosition pushes positions the other way.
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

public class ClipAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list object, so removals here also change the caller's list; the final
     * entry is the add card.
     */
    private List<ClipInfo> clips;
    private String projectTitle, projectDir, editBuffer;
    private int projectPosition;
    private ProjectManager pathWriter;
    private VideoXmlManager projectWriter;

    private Context context;
    /**
     * One Glide request is built once and reused for every card. It loads a 10% thumbnail first,
     * center-crops, shows an error drawable, skips the fade and applies
     * HalfFrameCropTransformation.
     */
    private final BitmapRequestBuilder<String, Bitmap> imageCache;

    /**
     * Index of the highlighted card, starting at the first clip.
     */
    private int selectedPosition = 0;

    public ClipAdapter(Context context, List<ClipInfo> clips,
                       String projectTitle, String projectDir, int projectPosition, String editBuffer) {
        this.context = context;
        this.clips = clips;
        this.projectTitle = projectTitle;
        this.projectDir = projectDir;
        this.projectPosition = projectPosition;
        this.editBuffer = editBuffer;

        imageCache = Glide.with(context)
                .fromString()
                .asBitmap()
                .thumbnail(0.1f)
                .centerCrop()
                .error(R.drawable.ui2_media_load_error)
                .dontAnimate()
                .transform(new BitmapTransformation[]{new HalfFrameCropTransformation(context)});
    }

    /**
     * Turns seconds into "mm:ss" under an hour and "hh:mm:ss" up to 99 hours, capping at
     * "99:59:59"; zero or negative gives "00:00". Example: 75 gives "01:15". Example: 3725 is 62
     * minutes, so it takes the hour branch: 1 hour, 62 % 60 = 2 minutes and 3725 - 3600 - 120 = 5
     * seconds, giving "01:02:05".
     */
    public static String formatTime(int time) {
        String formattedTime;
        if (time <= 0) {
            formattedTime = "00:00";
        } else if (time / 60 < 60) {
            formattedTime = twoDigits(time / 60) + ":" + twoDigits(time % 60);
        } else if (time / 60 / 60 > 99) {
            formattedTime = "99:59:59";
        } else {
            formattedTime = twoDigits(time / 60 / 60) + ":" + twoDigits((time / 60) % 60) + ":" + twoDigits(time - (time / 60 / 60 * 3600) - ((time / 60) % 60) * 60);
        }
        return formattedTime;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07"; 42 or a negative value is returned
     * unchanged.
     */
    public static String twoDigits(int count) {
        if (count >= 0 && count < 10) {
            return "0" + Integer.toString(count);
        } else {
            return count + "";
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createClipHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindClip((ClipViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    public void bindClip(final ClipViewHolder holder, final int position) {
        imageCache.load(clips.get(position).getPath()).into(holder.thumbnail);
        // The trim strings are parsed as int before being widened to float, so a value such as
        // "1.5" throws NumberFormatException.
        float totalTime = Float.parseFloat(String.valueOf(Integer.parseInt(clips.get(position).getTotalTime())));
        float trimStart = Float.parseFloat(String.valueOf(Integer.parseInt(clips.get(position).getTrimStart())));
        int trimEnd = Integer.parseInt(clips.get(position).getTrimEnd());
        float speed = Float.parseFloat(clips.get(position).getSpeed());

        // Example: trimStart 0, trimEnd 300000 and speed 30 give 10000, which is shown below
        // as 10 seconds, "00:10".
        float duration = (trimEnd - trimStart) / speed;

        // The cast applies to duration before the division, so the integer division drops the last
        // three digits, as in 10500 → 10.
        holder.timeText.setText(formatTime((int) duration / 1000));

        // The last item is the "add clips" entry.
        if (position == getItemCount() - 1) {
            holder.durationBackground.setVisibility(View.GONE);
            holder.timeText.setText("");
            Glide.with(context).load(Integer.valueOf(R.drawable.ui_2_video_add_clips)).asBitmap().thumbnail(0.1f).into(holder.thumbnail);
        } else {
            holder.durationBackground.setVisibility(View.VISIBLE);
        }

        // The listener captures this bind's position; notifyItemRangeChanged after a removal
        // rebinds the cards that follow, which refreshes the captured value.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Rebinding every card moves the highlight and the remove button to the new
                // selection only.
                notifyDataSetChanged();

                // The add card has no segment to seek to, but the player is still unpaused.
                if (position != getItemCount() - 1) {
                    Clip3dEditActivity.player.seekToSegment(selectedPosition);
                }
                Clip3dEditActivity.player.setPaused(false);

                float selectedTrimStart = Float.parseFloat(String.valueOf(Integer.parseInt(clips.get(position).getTrimStart())));

                // Reports the tapped item's trimmed length divided by its speed, truncated to int.
                // The add card takes this path too, so its entry also needs parseable trim and
                // speed fields.
                Clip3dEditActivity.dispatchCompletion((int) ((Integer.parseInt(clips.get(position).getTrimEnd()) - selectedTrimStart)
                        / Float.parseFloat(clips.get(position).getSpeed())));

                if (position == getItemCount() - 1) {
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("UI", "UI_3D");
                    intent.putExtra("Project_Title", projectTitle);
                    intent.putExtra("Project_Position", projectPosition);
                    intent.putExtra("Video_Width", Clip3dEditActivity.videoWidth);
                    intent.putExtra("Video_Height", Clip3dEditActivity.videoHeight);
                    intent.putExtra("EditBuffer", editBuffer);
                    context.startActivity(intent);
                }
            }
        });

        // The add card is never highlighted, even when selectedPosition points at it.
        if ((selectedPosition == position) && (selectedPosition != getItemCount() - 1)) {
            holder.selectedThumbnail.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        } else {
            holder.selectedThumbnail.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        }

        // Registers a listener on Clip3dEditActivity that captures this card's holder and
        // position. notifyDataSetChanged then rebinds every card, so all of them reflect
        // changePosition, not just the captured one.
        Clip3dEditActivity.setPositionListener(new Clip3dEditActivity.PositionListener() {
            @Override
            public void onPositionChanged(int changePosition) {
                selectedPosition = changePosition;

                if ((selectedPosition == position) && (selectedPosition != getItemCount() - 1)) {
                    holder.selectedThumbnail.setVisibility(View.VISIBLE);
                    holder.removeButton.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedThumbnail.setVisibility(View.GONE);
                    holder.removeButton.setVisibility(View.GONE);
                }

                notifyDataSetChanged();
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Clip3dAdapterUI3", "position = " + position);

                selectedPosition = position;
                // The count is taken before removal and includes the add card. Example: 3 clips
                // plus the add card give clipSize 4. Removing position 2 matches clipSize - 2, so
                // the player seeks to 1.
                int clipSize = getItemCount();

                try {
                    // The XML is deleted first, so if the delete throws, the list, adapter and
                    // composition stay unchanged.
                    projectWriter = new VideoXmlManager(editBuffer, projectDir, 0);
                    projectWriter.deleteVideo(position);
                    clips.remove(position);

                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, clips.size());

                    // The preview reloads the editor without the clip, then seeks. After the last
                    // real clip is removed nothing is left at its index, so the index before it
                    // is used instead.
                    Clip3dEditActivity.composition.removeClip(position);
                    Clip3dEditActivity.player.setSource(Clip3dEditActivity.composition.buildProject(), false);
                    if (selectedPosition == clipSize - 2) {
                        Clip3dEditActivity.player.seekToSegment(selectedPosition - 1);
                    } else {
                        Clip3dEditActivity.player.seekToSegment(selectedPosition);
                    }

                    // After the first clip is removed, the project's path field takes the new
                    // first entry's path. If no real clip remains, that entry is the add card.
                    if (position == 0) {
                        pathWriter = new ProjectManager();
                        pathWriter.updateProjectField("path", projectPosition, clips.get(position).getPath());
                    }

                    // When only the add card remains, the shared videoWidth is reset to 0.
                    if (getItemCount() <= 1) {
                        Clip3dEditActivity.videoWidth = 0;
                    }
                } catch (Exception e) {
                    Log.e("Clip3dAdapterUI3", e.getMessage());
                }
            }
        });
    }

    /**
     * Every card uses the clip_card layout, whatever viewType is.
     */
    public ClipViewHolder createClipHolder(ViewGroup parent, int viewType) {
        View clipItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.clip_card, parent, false);
        return new ClipViewHolder(clipItemView);
    }

    public class ClipViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail, selectedThumbnail, removeButton, durationBackground;
        public TextView timeText;

        public ClipViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            selectedThumbnail = (ImageView) view.findViewById(R.id.thumbnail_selected);
            timeText = (TextView) view.findViewById(R.id.text_time);
            removeButton = (ImageView) view.findViewById(R.id.thumbnail_remove);
            durationBackground = (ImageView) view.findViewById(R.id.bg_video_duration);
        }
    }

    /**
     * Turns touches into item callbacks carrying the adapter position of the child under the
     * finger. A click is reported when the GestureDetector returns true, which for this gesture
     * listener happens on single tap up. A long press goes through onLongPress.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener listener;

        private GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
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
            // Returning false leaves the gesture with the RecyclerView, so scrolling keeps working
            // alongside the click detection.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Remembers the last position passed to setChangedPosition, which also forwards it to
     * Clip3dEditActivity.dispatchPosition.
     */
    int changedPosition = 0;

    public void setChangedPosition(int position) {
        changedPosition = position;
        Log.d("Clip3dAdapterUI3", "setClipChanged: " + position);
        Clip3dEditActivity.dispatchPosition(position);
    }

}
