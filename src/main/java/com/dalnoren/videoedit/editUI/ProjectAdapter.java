/*
 * Lists saved editing projects as cards and runs per-project actions from each card's overflow
 * menu: export through ExportActivity, delete, rename and duplicate. Each action changes three
 * things together: the ProjectList.xml index through ProjectManager, the per-project XML under
 * DCIM/VideoEditor, and the in-memory list. Tapping a card copies the project's title, date, path
 * and position into both the intent and MainActivity's static fields, then opens EditActivity.
 * exportProject rebuilds a TimelineEditor from the project's XML clips and text overlays and
 * starts an Exporter that writes an mp4 under DCIM/3DClip. A background HandlerThread spins on
 * exportDone, which the exporter's onStopped callback sets, before it shows a toast and asks the
 * media scanner to index the file; release tears down the editor, the exporter and that thread.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.common.StereoMode;
import com.dalnoren.videoedit.effect.model.TextOverlay;
import com.dalnoren.videoedit.export.Exporter;
import com.dalnoren.videoedit.timeline.TimelineEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Mutated in place by refresh and the menu actions, and indexed by adapter position in step
     * with the Project elements of ProjectList.xml, so this list's order must match the file's
     * order.
     */
    private List<VideoInfo> projects;
    private TimelineEditor videoEditor;
    private Exporter videoExporter;
    /**
     * Made anew by each exportProject call; release stops only the ones from the latest call.
     */
    Handler handler;
    HandlerThread handlerThread;
    private ProjectManager projectManager;
    private String exportPath;
    /**
     * Record the path and stereo mode of the latest export.
     */
    String outputPath;
    int exportMode;

    private static final File PHOTO_DIR = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), "Eye-Plug Photos");
    private static final File TEMP_DIR = new File(PHOTO_DIR.getAbsolutePath(),
            File.separator + "aaa");

    public ProjectAdapter(Context context, List<VideoInfo> projects) {
        this.context = context;
        this.projects = projects;
    }

    /**
     * Reloads this adapter's own list from ProjectList.xml and redraws every row.
     */
    public void refresh() {
        // Clearing and refilling keeps the same list object, so whoever passed it in sees the
        // reload; loadProjects returns an empty list when parsing fails, which leaves the screen
        // empty.
        projects.clear();
        projects.addAll(new ProjectManager().loadProjects());
        notifyDataSetChanged();
    }

    private void notifyMediaScanner(Context context, String newFile) {
        // A null MIME-type array lets the scanner infer the type from the file's extension, and
        // the callback only logs the resulting content Uri.
        MediaScannerConnection.scanFile(
                context,
                new String[]{newFile},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path
                                + " was scanned seccessfully: " + uri);
                    }
                });
    }

    /**
     * Keeps the holder instead of a position so the row's current position is read at click time,
     * after any inserts or removals since the menu was shown.
     */
    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        ProjectViewHolder holder;

        public MenuItemClickListener(ProjectViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int position = holder.getAdapterPosition();

            Log.d("MyProjectAdapter", "position = " + position);
            // ProjectManager keeps no state beyond its file constants, so a new one per click
            // rereads ProjectList.xml on each action.
            projectManager = new ProjectManager();
            switch (menuItem.getItemId()) {
                case R.id.save_to_gallery:
                    Intent exportActivity = new Intent(context.getApplicationContext(),
                            ExportActivity.class);
                    // The export screen receives only the list position and must look the project
                    // up by that index.
                    exportActivity.putExtra("Project_Position", position);
                    context.startActivity(exportActivity);
                    break;
                case R.id.delete_project:
                    try {
                        projectManager.deleteProject(position);
                        // Reached only if deleteProject succeeded, so a failed index update leaves
                        // the project's file and row in place.
                        deleteProjectXml(projects.get(position).getTitle());
                        // notifyItemRangeChanged rebinds the rows below, so the position that each
                        // row's tap handler captured in bindProject moves up by one to match.
                        projects.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, projects.size());
                        Toast.makeText(context, "delete project : " + position, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e("MyProjectAdapter", e.getMessage());
                    }
                    break;
                case R.id.rename_project:
                    // A null root is passed because the dialog supplies the view's parent when it
                    // is shown.
                    View view = LayoutInflater.from(context).inflate(R.layout.rename_layout, null);
                    final EditText editText = (EditText) view.findViewById(R.id.edit_text);
                    new AlertDialog.Builder(context).setTitle(R.string.custom_rename).setView(view)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The position is the one read when the menu item was
                                        // tapped, not when OK is pressed; only result 1 (renamed)
                                        // or 0 (no file on either side) goes on to change the
                                        // index, the list and the visible title.
                                        int res = renameProjectXml(projects.get(position).getTitle(), editText.getText().toString());
                                        if (res == 1 || res == 0) {
                                            projectManager.updateProjectField("title", position, editText.getText().toString());
                                            projects.get(position).setTitle(editText.getText().toString());
                                            Log.d("MyProjectAdapter", "video_title = " + editText.getText().toString());
                                            Log.d("MyProjectAdapter", "video_title1 = " + projects.get(position).getTitle());
                                            holder.titleView.setText(editText.getText().toString());
                                        }
                                    } catch (Exception e) {
                                        Log.e("MyProjectAdapter", e.getMessage());
                                    }
                                }
                            }).show();

                    break;
                case R.id.duplicate_project:
                    // The suffix has the 15-character form yyyyMMdd_HHmmss, so duplicating "Trip"
                    // gives "Trip" plus that stamp, and the title differs for copies made in
                    // different seconds.
                    String currentTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String currentDate = new SimpleDateFormat("yyyy, MM, dd").format(new Date());
                    try {
                        // Both file steps come before any list change, and the catch breaks out,
                        // so a failure here leaves the list and rows untouched.
                        copyProjectXml(projects.get(position).getTitle(), projects.get(position).getTitle() + currentTimeStamp);
                        // insertProjectNode puts the copy before the node at this position, so in
                        // the index the copy takes the original's slot and the original moves down
                        // one, matching projects.add below.
                        projectManager.addProject(position, projects.get(position).getTitle() + currentTimeStamp, currentDate, projects.get(position).getPath());
                    } catch (Exception e) {
                        Log.e("MyProjectAdapter", e.getMessage());
                        break;
                    }
                    // The arguments are evaluated before the insert, so get(position) here still
                    // returns the original project.
                    projects.add(position, new VideoInfo(projects.get(position).getTitle() + currentTimeStamp, currentDate, projects.get(position).getPath()));
                    notifyItemInserted(position);
                    notifyItemRangeChanged(position, projects.size());
                    break;
            }
            return false;
        }
    }

    /**
     * Each tap builds a new popup anchored on the overflow icon, with a listener bound to this
     * holder.
     */
    private void showPopupMenu(View view, ProjectViewHolder holder) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_project, popup.getMenu());
        popup.setOnMenuItemClickListener(new MenuItemClickListener(holder));
        popup.show();
    }

    private void deleteProjectXml(String title) {
        // The per-project file is DCIM/VideoEditor/<title>.xml; the boolean from delete is
        // ignored, so a missing file is passed over quietly.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + title + ".xml");
        file.delete();
    }

    /**
     * Copies in 1 KB chunks. The nested finally blocks close the output and then the input, each
     * one even if the other step throws. FileOutputStream truncates an existing destination, so a
     * file with dstTitle is overwritten.
     */
    private void copyProjectXml(String srcTitle, String dstTitle) throws IOException {
        File srcFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + srcTitle + ".xml");
        File dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + dstTitle + ".xml");
        InputStream is = new FileInputStream(srcFile);
        try {
            OutputStream os = new FileOutputStream(dstFile);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Returns 1 if renamed, 2 if renameTo failed, 0 if neither file exists, and 3 whenever a file
     * with the new title already exists.
     */
    private int renameProjectXml(String srcTitle, String dstTitle) {
        File srcFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + srcTitle + ".xml");
        File dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + dstTitle + ".xml");
        // Set before any check, so MainActivity.videoTitle takes the new title even when the
        // result is 2 or 3.
        MainActivity.videoTitle = dstTitle;
        int result = 3;
        if (srcFile.exists() && !dstFile.exists()) {
            if (srcFile.renameTo(dstFile))
                result = 1;   //File Renamed successfully
            else
                result = 2;   //File was not successfully renamed
        } else if (!srcFile.exists() && !dstFile.exists())
            result = 0;   //Neither file exists, nothing to rename

        return result;
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProjectViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createProjectViewHolder is the only place this adapter makes
        // holders.
        bindProject((ProjectViewHolder) holder, position);
    }

    public static class ProjectViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView dateView;
        public ImageView thumbnailView;
        public ImageView overflowView;

        public ProjectViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.item_title);
            dateView = (TextView) itemView.findViewById(R.id.count);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            overflowView = (ImageView) itemView.findViewById(R.id.overflow);
        }
    }

    /**
     * The click handler captures position when the row binds, so it stays right only while rows
     * are rebound after inserts and removals; each bind replaces the listeners left by the
     * previous one.
     */
    public void bindProject(ProjectViewHolder holder, final int position) {
        holder.titleView.setText(projects.get(position).getTitle());
        holder.dateView.setText(projects.get(position).getDate());

        holder.overflowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder, not the bound position, is passed so the menu reads the row's
                // position when an item is chosen.
                showPopupMenu(holder.overflowView, holder);
            }
        });

        // Glide decodes the project's path into a bitmap for the card; thumbnail(1.0f) asks for
        // the preview at the full size of the view.
        Glide.with(holder.thumbnailView.getContext())
                .load(projects.get(position).getPath()).asBitmap()
                .thumbnail(1.0f).into(holder.thumbnailView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same four values go into the intent extras and the static fields, so code
                // reading either source sees the same project.
                Intent intent = new Intent(context.getApplicationContext(), EditActivity.class);
                intent.putExtra("Project_Title", projects.get(position).getTitle());
                intent.putExtra("Project_Date", projects.get(position).getDate());
                intent.putExtra("Project_Video_Path", projects.get(position).getPath());
                intent.putExtra("Project_Position", position);
                MainActivity.videoTitle = projects.get(position).getTitle();
                MainActivity.videoDate = projects.get(position).getDate();
                MainActivity.videoPath = projects.get(position).getPath();
                MainActivity.position = position;
                context.startActivity(intent);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Consuming the long press stops the plain click listener from firing for the same
                // gesture.
                return true;
            }
        });
    }

    /**
     * Volatile so the waiter thread sees the write made from the exporter callback; exportProject
     * resets it before each export starts.
     */
    private volatile boolean exportDone = false;
    /**
     * Spins on the handler thread until onStopped sets exportDone. Because that thread has its own
     * Looper, the Toast can be made there, and the media scan follows once the toast is shown.
     */
    private Runnable exportWaiter = new Runnable() {
        @Override
        public void run() {

            try {
                while (!exportDone) {
                    // Busy-wait until the exporter reports completion.
                }
            } catch (Exception e) {
                Log.e("MyProjectAdapter", e.getMessage());
            }

            Toast.makeText(context, "export project success", Toast.LENGTH_SHORT).show();

            // Notify media scanner.
            notifyMediaScanner(context, exportPath);
        }
    };

    /**
     * Converts the project at position into a timeline and starts exporting it. stereoMode 1, 2
     * and 3 pick SBS, half-SBS 4:3 and half-SBS 16:9; any other value exports 2D. The call returns
     * as soon as the waiter is posted, and completion arrives through exportListener.
     */
    public void exportProject(int position, int stereoMode) {

        VideoXmlManager videoXmlManager = new VideoXmlManager(projects.get(position).getTitle(),
                projects.get(position).getPath(), 0);
        List<ClipInfo> clips = videoXmlManager.parseVideos();
        // A project whose XML yields no clips throws IndexOutOfBoundsException here, before any
        // export field changes.
        String path = clips.get(0).getPath();
        List<TextInfo> texts = videoXmlManager.parseTexts();

        videoEditor = new TimelineEditor();

        ClipInfo.addToTimeline(videoEditor, clips);

        List<TextOverlay> textOverlays = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {

            // Stored times are multiplied by 1000 for TextOverlay; a stored start of "2500"
            // becomes 2500000. A value that is not a number throws NumberFormatException and stops
            // the whole export.
            long startTime = 1000 * Long.parseLong(texts.get(i).getStartTime());
            long endTime = 1000 * Long.parseLong(texts.get(i).getEndTime());
            String text = texts.get(i).getContent();
            float colorR = Float.parseFloat(texts.get(i).getColorR());
            float colorG = Float.parseFloat(texts.get(i).getColorG());
            float colorB = Float.parseFloat(texts.get(i).getColorB());
            float alpha = Float.parseFloat(texts.get(i).getColorA());
            float originx = Float.parseFloat(texts.get(i).getShift());
            float scale = Float.parseFloat(texts.get(i).getScale());
            float x = Float.parseFloat(texts.get(i).getPositionX());
            float y = Float.parseFloat(texts.get(i).getPositionY());

            TextOverlay textOverlay = new TextOverlay(startTime, endTime, text);
            textOverlay.setColor(colorR, colorG, colorB, alpha);
            textOverlay.setOriginX(originx);
            textOverlay.setScale(scale);
            textOverlay.setX(x);
            textOverlay.setY(y);
            // Each overlay goes into the timeline's effects, which buildProject later takes into
            // the export.
            videoEditor.getEffects().addItem(textOverlay);
            textOverlays.add(textOverlay);
        }

        String currentTimeStamp;
        // The prefix names the mode in the file name; mode 2 gives HSBS_4_3_ followed by the
        // 15-character stamp and ".mp4".
        if (stereoMode == 1)
            currentTimeStamp = "SBS_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        else if (stereoMode == 2)
            currentTimeStamp = "HSBS_4_3_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        else if (stereoMode == 3)
            currentTimeStamp = "HSBS_16_9_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        else
            currentTimeStamp = "2D_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File myDirectory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + "/3DClip");

        exportPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + "/3DClip" + "/" + currentTimeStamp + ".mp4";
        outputPath = exportPath;
        exportMode = stereoMode;

        // mkdir makes only the last level, so this relies on DCIM already existing.
        if (!myDirectory.exists())
            myDirectory.mkdir();

        // Reset before the exporter is built so that only this export's onStopped can end the
        // waiter.
        exportDone = false;
        videoExporter = new Exporter(videoEditor.buildProject(), exportPath, exportListener,
                StereoMode.fromCode(stereoMode));
        videoExporter.finishInput();

        // Each export starts a new thread for the waiter.
        handlerThread = new HandlerThread("name");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(exportWaiter);
    }

    /**
     * Forwards exporter events to MainActivity's static dispatchers; progress is scaled from a
     * fraction to a percent, so 0.25 is sent as 25.
     */
    private final Exporter.ExporterCallback exportListener = new Exporter.ExporterCallback() {
        @Override
        public void onProgress(float progress) {

            Log.v("MyProjectAdapter", "wmExporter onProgressChanged " + progress);

            MainActivity.dispatchExportProgress(100 * progress);
        }

        @Override
        public void onStopped() {

            Log.d("MyProjectAdapter", "onFinished: ");

            MainActivity.dispatchExportFinished();

            // Set after the finished dispatch, so the waiter's toast and scan come after
            // MainActivity is told the export ended.
            exportDone = true;
        }
    };

    public ProjectViewHolder createProjectViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.project_card, parent, false);

        return new ProjectViewHolder(itemView);
    }

    /**
     * Works like ColorTouchListener: it never intercepts, reports a click when the detector sees a
     * single tap come up, and reports a long click from the detector's long-press callback.
     */
    public static class ProjectTouchListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public ProjectTouchListener(Context context, final RecyclerView recyclerView,
                                    final OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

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
     * Releases the editor and then the exporter, and nulls each so a second call skips them.
     * removeCallbacks drops the waiter only if it has not started running, and quit stops the
     * looper after its current message.
     */
    public void release() {

        if (videoEditor != null) {
            videoEditor.release();
            videoEditor = null;
        }

        if (videoExporter != null) {
            videoExporter.release();
            videoExporter = null;
        }

        if (handler != null) {
            handler.removeCallbacks(exportWaiter);
        }

        if (handlerThread != null) {
            handlerThread.quit();
        }
    }
}
