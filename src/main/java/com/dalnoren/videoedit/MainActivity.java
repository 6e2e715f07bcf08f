/*
 * Shows the saved project list and acts on what the launching intent carries. On a fresh start it
 * loads projects through ProjectManager and, when the intent holds a video title, date and path,
 * stores that video as a new project at index 0, reads its duration from MediaStore, creates its
 * folder through VideoXmlManager and opens EditActivity. It then binds the reloaded list to a
 * RecyclerView through ProjectAdapter. When the intent carries a non-zero export style, it starts
 * that export through the adapter and shows an overlay, which the static dispatch methods update
 * through listeners set here.
 */
package com.dalnoren.videoedit;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.dalnoren.videoedit.Gallery.GalleryActivity;
import com.dalnoren.videoedit.editUI.EditActivity;
import com.dalnoren.videoedit.editUI.ProjectAdapter;
import com.dalnoren.videoedit.editUI.ProjectManager;
import com.dalnoren.videoedit.editUI.VideoInfo;
import com.dalnoren.videoedit.editUI.VideoXmlManager;

import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Title, date and path of the video being opened, copied from the intent extras in
     * openProject; they stay null when the intent lacks them.
     */
    public static String videoTitle;
    public static String videoDate;
    public static String videoPath;
    public int projectCount;
    /**
     * Index of the project being edited, shared statically; openProject sets it to 0 before
     * starting EditActivity.
     */
    public static int position;

    List<VideoInfo> projectList;
    RecyclerView recyclerView;
    ProjectAdapter projectAdapter;
    ProjectManager projectManager;
    TextView exportProgress;
    ImageView exportBackground;
    private int projectPosition;
    private int exportStyle;
    /**
     * Static so that export code can report without holding this activity; each setter replaces
     * the previous listener, so only the last one registered hears anything.
     */
    private static ExportProgressListener progressListener;
    private static ExportFinishedListener finishedListener;

    /**
     * Does nothing while no listener is set. The listener registered in onCreate posts to the UI
     * thread, so this may be called from a worker thread.
     */
    public static void dispatchExportProgress(float progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }
    public static void dispatchExportFinished() {
        if (finishedListener != null) {
            finishedListener.onFinished();
        }
    }
    public static void setProgressListener(ExportProgressListener listener) {
        progressListener = listener;
    }
    public static void setFinishedListener(ExportFinishedListener listener) {
        finishedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("MainActivity", "onCreate:");
        setContentView(R.layout.activity_main);
        // The HTML font tag turns the action bar title black.
        setTitle(Html.fromHtml("<font color='#000000'>My Projects </font>"));//顯示action bar title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Asks for every permission declared in the manifest that is not yet held; nothing runs on
        // grant, and each denied permission is named in a short toast.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(MainActivity.this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
            }
            @Override
            public void onDenied(String permString) {
                Toast.makeText(MainActivity.this,
                        String.format(Locale.getDefault(), "Permission \"%1$s\" has been denied.", permString), Toast.LENGTH_SHORT).show();
            }
        });

        //load projects
        projectManager = new ProjectManager();
        // Runs before loadProjects so the project file exists to be read.
        projectManager.ensureProjectFile();
        projectList = projectManager.loadProjects();
        projectCount = projectList.size();
        Log.d("MainActivity", "ProjectListSize: " + projectCount);

        // Called with the count taken before adding, so 0 means the list was empty; the list is
        // reloaded below because openProject may have stored a new project. A recreated screen
        // (saved state present) stored and opened its project the first time.
        if (savedInstanceState == null)
            openProject(projectCount);

        projectList = projectManager.loadProjects();
        projectCount = projectList.size();
        Log.d("MainActivity", "ProjectListSize: " + projectCount);

        //set recyclerView Adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // One vertical column of project rows.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        projectAdapter = new ProjectAdapter(this, projectList);
        recyclerView.setAdapter(projectAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //click long click
        recyclerView.addOnItemTouchListener(new ProjectAdapter.ProjectTouchListener(getApplicationContext(), recyclerView,
                new ProjectAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Toast.makeText(MainActivity.this, "Item " + position + " is clicked.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        Toast.makeText(MainActivity.this, "Item " + position + " is long clicked.", Toast.LENGTH_SHORT).show();
                    }
                }));

        //export progress bar
        exportBackground = (ImageView) findViewById(R.id.export_background);
        exportProgress = (TextView) findViewById(R.id.export_progress);
        // The export overlay starts hidden and is shown only when an export style was passed in.
        exportBackground.setVisibility(View.GONE);
        exportProgress.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Both extras default to 0, and an Export_Style of 0 means no export was requested.
        projectPosition = intent.getIntExtra("Project_Position", 0);
        exportStyle = intent.getIntExtra("Export_Style", 0);
        Log.d("MainActivity", "Project_Position = " + projectPosition);
        Log.d("MainActivity", "Export_Style = " + exportStyle);
        if (exportStyle != 0) {
            projectAdapter.exportProject(projectPosition, exportStyle);

            exportBackground.setVisibility(View.VISIBLE);
            // Making the overlay clickable lets it take taps itself while the export runs.
            exportBackground.setClickable(true);
            exportProgress.setVisibility(View.VISIBLE);
            setProgressListener(new ExportProgressListener() {
                @Override
                public void onProgress(final float progress) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both listener callbacks go through runOnUiThread because views may
                            // only be changed on the UI thread.
                            exportProgress.setTextColor(0xffbbbbbb);
                            // Two decimals followed by a percent sign, e.g. a progress of 42.5
                            // shows "42.50 % ".
                            exportProgress.setText(String.format("%.2f", progress) + " % ");
                        }
                    });
                }
            });
            setFinishedListener(new ExportFinishedListener() {
                @Override
                public void onFinished() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the export finishes, the overlay is hidden again and the list
                            // below becomes usable.
                            exportBackground.setVisibility(View.GONE);
                            exportProgress.setVisibility(View.GONE);
                        }
                    });
                }
            });
            // Only the field is cleared; the intent still holds the original Export_Style extra.
            exportStyle = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the system's result to the permissions library so it can call the onGranted or
        // onDenied callbacks given above.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {//結束
        super.onDestroy();
        Log.v("MainActivity", "onDestroy:");
        // Lets the adapter free whatever it holds once the screen is gone.
        projectAdapter.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The "new" action opens the gallery, tagged with the UI extra "UI_1", to pick a video for
        // a new project.
        if (item.getItemId() == R.id.action_new) {
            Intent intent = new Intent(getApplication(), GalleryActivity.class);
            intent.putExtra("UI", "UI_1");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {//開始
        super.onResume();
        // Reloads from storage each time the screen returns, so projects added or changed on other
        // screens appear.
        projectList = projectManager.loadProjects();
        projectAdapter.refresh();
        Log.v("MainActivity", "onResume:");
    }

    private void openProject(int position) {
        Log.v("MainActivity", "activity_new_project:");
        // Nothing is stored or opened unless all three extras are present.
        Intent intent1 = getIntent();
        videoTitle = intent1.getStringExtra("Video_Title");
        videoDate = intent1.getStringExtra("Video_Date");
        videoPath = intent1.getStringExtra("Video_Path");

        try {
            if (videoTitle != null && videoDate != null && videoPath != null) {
                // With an empty list the project is appended; otherwise it is inserted at index 0,
                // so in both cases it ends up first.
                if (position == 0)
                    projectManager.appendProject(videoTitle, videoDate, videoPath);
                else
                    projectManager.addProject(0, videoTitle, videoDate, videoPath);

                //get video duration
                ContentResolver contentResolverDuration= getContentResolver();
                String [] proj = {MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.WIDTH,
                        MediaStore.Video.Media.HEIGHT,
                        MediaStore.Video.Media.DURATION};
                // Looks the video up by its file path, newest match first, only to read its
                // duration.
                Cursor cursorDuration = contentResolverDuration.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        MediaStore.Images.Media.DATA + " like ? ",
                        new String[] {videoPath},
                        MediaStore.Video.Media.DATE_MODIFIED + " DESC"
                );
                // Moves onto the first matching row. If none matches, reading the duration throws;
                // the catch below logs it, and the project added above stays stored.
                cursorDuration.moveToNext();
                // MediaStore gives the duration in milliseconds.
                int duration = cursorDuration.getInt(cursorDuration.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                cursorDuration.close();

                // The project's folder is built from its title, path and duration.
                VideoXmlManager videoXmlManager = new VideoXmlManager(videoTitle, videoPath, duration);
                videoXmlManager.createFolder();

                // The index handed to EditActivity has to follow where the project was stored
                // above: index 0 in both branches. EditActivity and the clip screens read it from
                // the static field.
                MainActivity.position = 0;
                Intent intent2 = new Intent(getApplication(), EditActivity.class);
                intent2.putExtra("Project_Title", videoTitle);
                intent2.putExtra("Project_Date", videoDate);
                intent2.putExtra("Project_Video_Path", videoPath);
                intent2.putExtra("Project_Position", MainActivity.position);
                Log.d("MainActivity", "Project_Position1 = " + MainActivity.position);
                startActivity(intent2);
            }
        } catch (Exception ex) {
            // Any failure here is only logged, so the list screen still shows.
            Log.e("MainActivity", ex.getMessage());
        }
    }

    /**
     * Receives export progress as a percentage.
     */
    public interface ExportProgressListener {
        void onProgress(float progress);
    }
    /**
     * Called once an export ends, so the overlay can be hidden.
     */
    public interface ExportFinishedListener {
        void onFinished();
    }
}
