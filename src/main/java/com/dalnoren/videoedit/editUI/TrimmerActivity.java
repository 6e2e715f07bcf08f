/*
 * Full-screen trim screen for one clip of ClipEditActivity's static clip list. onCreate reads the
 * video path, clip index and edit-buffer name from the intent. It seeds the K4LVideoTrimmer with
 * the clip's saved trim range and registers itself for trim and video events. onTrimFinished
 * writes the new range to the edit-buffer XML and the shared clip object, then returns to
 * ClipEditActivity with the values as extras. cancelAction tears down the trimmer and closes.
 */
package com.dalnoren.videoedit.editUI;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;
import com.dalnoren.videoedit.editUI.OnK4LVideoListener;
import com.dalnoren.videoedit.editUI.OnTrimVideoListener;

import java.util.List;

public class TrimmerActivity extends AppCompatActivity implements
        OnTrimVideoListener, OnK4LVideoListener {

    private K4LVideoTrimmer trimmer;
    private ProgressDialog progressDialog;
    int position;
    String editBuffer;
    List<ClipInfo> clips;
    VideoXmlManager projectWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trimmer);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This shares ClipEditActivity's list object, so the setters in onTrimFinished change the
        // clips that activity sees.
        clips = ClipEditActivity.clips;

        final Intent extraIntent = getIntent();
        String path = "";

        int trimStart = 0;

        int trimEnd = 0;

        // Without an intent, path stays "" and position stays 0.
        if (extraIntent != null) {
            path = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
            position = extraIntent.getIntExtra("Position", 0);
            editBuffer = extraIntent.getStringExtra("EditBuffer");
        }

        Log.d("TrimmerActivity", "onCreate: clip_edit_path_select = " + path);

        // The starting range comes from the stored clip, not from the intent, and both strings
        // must parse as int.
        trimStart = Integer.parseInt(clips.get(position).getTrimStart());
        trimEnd = Integer.parseInt(clips.get(position).getTrimEnd());

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        trimmer = (K4LVideoTrimmer) findViewById(R.id.timeLine);
        if (trimmer != null) {
            trimmer.setMaxDuration(300);
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnK4LVideoListener(this);
            trimmer.setDestinationPath("/storage/emulated/0/DCIM/CameraCustom/");
            trimmer.setVideoURI(Uri.parse(path));
            trimmer.setVideoInformationVisibility(true);

            trimmer.setTrimRange(trimStart, trimEnd);
        }
    }

    @Override
    public void cancelAction() {
        progressDialog.cancel();
        trimmer.destroy();
        this.finish();
    }

    @Override
    public void onVideoPrepared() {
        // Posting through runOnUiThread lets the Toast show whichever thread delivers the
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimmerActivity.this, "onVideoPrepared", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTrimFinished(int trimStart, int trimEnd, int trimTime) {

        final Intent intent = new Intent(getApplication(), ClipEditActivity.class);
        // If ClipEditActivity is already in the task, the activities above it are finished and it
        // is brought forward instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        projectWriter = new VideoXmlManager(editBuffer, MainActivity.videoPath, 0);

        // A failed XML write is only logged, while the in-memory clip is still updated, so the
        // file and the list can disagree.
        try {
            projectWriter.updateVideo("trimStart", position, String.valueOf(trimStart));
            projectWriter.updateVideo("trimEnd", position, String.valueOf(trimEnd));
        } catch (Exception e) {
            Log.e("TrimmerActivity", e.getMessage());
        }

        clips.get(position).setTrimStart(String.valueOf(trimStart));
        clips.get(position).setTrimEnd(String.valueOf(trimEnd));

        intent.putExtra("Trim_Start", trimStart);
        intent.putExtra("Trim_End", trimEnd);
        intent.putExtra("Trim_Time", trimTime);
        intent.putExtra("EditBuffer", editBuffer);
        startActivity(intent);

        this.finish();
    }

    @Override
    public void onError(final String message) {
        progressDialog.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrimmerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
