/*
 * Shows a horizontal strip of audio-editing tool icons and opens the multi-music screen when the
 * first one is tapped. onCreateView reads the current project title from MainActivity's static
 * field and builds the strip from the icons and titles arrays. It then installs a touch listener
 * whose position-0 branch first copies the project XML to the "edit_buffer" file through
 * copyProjectXml. Next it clears the paused flag on EditActivity's shared player, then starts
 * MultiMusicActivity with the title and buffer name as extras.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioFragment extends Fragment {

    RecyclerView recyclerView;
    EditAudioIconAdapter adapter;

    /**
     * icons and titles are parallel arrays: index i of each describes item i in the strip, and
     * that index is the position onItemClick receives, so both arrays must keep the same length
     * and order.
     */
    private Integer[] icons = {
            R.drawable.multi_music_button_selector
    };

    private Integer[] titles = {
            R.string.audio_edit_multi_music
    };

    String projectTitle;

    public AudioFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.audio_fragment, container, false);

        // The title is captured once per view creation, so the click handler does not see a later
        // change to MainActivity.videoTitle until the view is rebuilt.
        projectTitle = MainActivity.videoTitle;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_audio_edit);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new EditAudioIconAdapter(getActivity(), icons, titles);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new EditAudioIconAdapter.EditAudioIconTouchListener(getActivity(), recyclerView, new EditAudioIconAdapter.EditAudioIconItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                switch (position) {
                    case 0:
                        intent = new Intent(getActivity(), MultiMusicActivity.class);
                        intent.putExtra("Project_Title", projectTitle);
                        intent.putExtra("EditBuffer", "edit_buffer");

                        // The copy runs before startActivity, but a failure is only logged, so
                        // MultiMusicActivity still opens with whatever buffer file is already on
                        // disk.
                        try {
                            copyProjectXml(projectTitle, "edit_buffer");
                        } catch (Exception e) {
                            Log.e("AudioFragment", e.getMessage());
                        }

                        // The paused flag is cleared only when it is set.
                        if (EditActivity.player.isPaused()) {
                            EditActivity.player.setPaused(false);
                        }

                        startActivity(intent);

                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        return rootView;
    }

    /**
     * Copies DCIM/VideoEditor/<title>.xml over DCIM/VideoEditor/<buffer>.xml in 1024-byte chunks.
     * For example, title "trip" with buffer "edit_buffer" copies trip.xml to edit_buffer.xml. A
     * missing source throws before the destination is opened, and the nested finally blocks close
     * the output, then the input, even when a read or write fails.
     */
    static void copyProjectXml(String title, String buffer) throws IOException {

        File srcFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + title + ".xml");
        File dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/VideoEditor/" + buffer + ".xml");

        InputStream in = new FileInputStream(srcFile);

        try {
            OutputStream out = new FileOutputStream(dstFile);

            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop stops on any non-positive count.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
