/*
 * Queries the media store for the device's external videos and shows each one as a row with a
 * thumbnail, a title and an mm:ss duration. onCreate reads the extras and fills the shared videos
 * list once. Only after that does it attach the adapter, which reads the same list for every row.
 * Tapping a row calls onVideoPicked, which picks the target screen from ui and sends the chosen
 * file path to it.
 */
package com.dalnoren.videoedit.Gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.editUI.Clip3dEditActivity;
import com.dalnoren.videoedit.editUI.ClipEditActivity;
import com.dalnoren.videoedit.editUI.EditActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's videos; a tap hands the picked one back to the screen named by the "UI" extra
 * by starting it again with CLEAR_TOP. When Video_Width and Video_Height are set, only videos of
 * that size are listed, so every clip of a project has the same size.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * The target-screen key read from the "UI" extra; onVideoPicked compares it with "UI_1",
     * "UI_2", "UI_3" and "UI_3D".
     */
    private String ui;
    /**
     * Passed on unchanged to the UI_3 and UI_3D targets and not read anywhere else here.
     */
    private String editBuffer;
    // Each row: DATA path, TITLE, DURATION (ms).
    private final List<String[]> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        ui = intent.getStringExtra("UI");
        editBuffer = intent.getStringExtra("EditBuffer");
        // A missing size extra reads as 0, and loadVideos treats 0 as "no filter".
        loadVideos(intent.getIntExtra("Video_Width", 0), intent.getIntExtra("Video_Height", 0));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.gallery_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VideoAdapter());
    }

    private void loadVideos(int width, int height) {
        String[] proj = {MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION};
        String selection = null;
        String[] selectionArgs = null;
        // Both values must be nonzero to filter; a width of 1920 with a height of 0 lists every
        // video.
        if (width != 0 && height != 0) {
            selection = MediaStore.Video.Media.WIDTH + " = ? AND " + MediaStore.Video.Media.HEIGHT + " = ?";
            selectionArgs = new String[]{String.valueOf(width), String.valueOf(height)};
        }
        // Rows come back with the most recently modified file first. A null cursor returns early
        // and leaves the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, selection, selectionArgs, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor == null)
            return;
        // Each row is stored as three strings. The duration stays a string here and is parsed only
        // when a row is bound.
        while (cursor.moveToNext()) {
            videos.add(new String[]{
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))});
        }
        cursor.close();
    }

    private void onVideoPicked(String path, String title) {
        Intent intent;
        // Calling equals on the constant side keeps a null ui from throwing; a null or unknown key
        // falls to the else branch, which closes the gallery without opening anything.
        if ("UI_1".equals(ui)) {
            intent = new Intent(getApplication(), MainActivity.class);
            intent.putExtra("Video_Title", title);
            // Stamps the pick with today's date as year, month and day separated by commas.
            intent.putExtra("Video_Date", new SimpleDateFormat("yyyy, MM, dd").format(new Date()));
        } else if ("UI_2".equals(ui)) {
            intent = new Intent(getApplication(), EditActivity.class);
        } else if ("UI_3".equals(ui)) {
            intent = new Intent(getApplication(), ClipEditActivity.class);
            intent.putExtra("EditBuffer", editBuffer);
        } else if ("UI_3D".equals(ui)) {
            intent = new Intent(getApplication(), Clip3dEditActivity.class);
            intent.putExtra("EditBuffer", editBuffer);
        } else {
            finish();
            return;
        }
        intent.putExtra("Video_Path", path);
        // If the target activity is already in the back stack, every activity above it, this
        // gallery included, is cleared, and the intent goes to that existing screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private static String stringForTime(String durationMs) {
        // A null duration shows as 00:00. "125000" ms gives 125 s, which shows as "02:05". Minutes
        // do not wrap at 60, so 3,725,000 ms shows as "62:05".
        long seconds = durationMs == null ? 0 : Long.parseLong(durationMs) / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Looks up the three child views once per inflated row so that binding does not repeat
     * findViewById.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView durationView;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.gallery_thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.gallery_title);
            durationView = (TextView) itemView.findViewById(R.id.gallery_duration);
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_item, parent, false));
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // Final, so the click listener keeps this row's data. The listener is replaced on
            // every bind, so a recycled row always picks the video it currently shows.
            final String[] video = videos.get(position);
            holder.titleView.setText(video[1]);
            holder.durationView.setText(stringForTime(video[2]));
            // Glide loads the file at the DATA path as a bitmap straight into the row's image
            // view.
            Glide.with(holder.thumbnailView.getContext()).load(video[0]).asBitmap()
                    .into(holder.thumbnailView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVideoPicked(video[0], video[1]);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is fixed once onCreate has loaded the list, because nothing here adds to
            // or clears it later.
            return videos.size();
        }
    }
}
