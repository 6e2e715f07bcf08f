package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * Video tab of EditActivity: the project's clip strip and the row of video-edit tools. Each tool
 * opens its editing screen on a copy of the project file (edit_buffer.xml).
 */
public class VideoEditFragment extends Fragment {

    // The clip strip; EditActivity notifies it of the segment now playing.
    public ClipAdapter2 clipAdapter;

    RecyclerView clipRecyclerView;
    RecyclerView editRecyclerView;
    EditIconAdapter2 editAdapter;

    /**
     * ClipAdapter2 registers its listener on a new instance per created holder and notifies
     * through another one, so the listener is shared by all instances.
     */
    private static SelectionListener selectionListener = null;

    // editIcons and editLabels are parallel; the index is the tool position handled below.
    private Integer[] editIcons = {
            R.drawable.clip_edit_button_selector,
            R.drawable.three_d_edit_button_selector
    };

    private Integer[] editLabels = {
            R.string.video_edit_clip_edit,
            R.string.video_edit_3d_edit
    };

    String projectTitle;
    int selectedPosition = 0;

    public VideoEditFragment() {

    }

    public interface SelectionListener {
        void onSelected(int clipIndex);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void notifyChanged(int clipIndex) {
        if (selectionListener != null) {
            selectionListener.onSelected(clipIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_fragment, container, false);

        projectTitle = MainActivity.videoTitle;

        // Clip strip
        clipRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_clip);
        clipRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        clipAdapter = new ClipAdapter2(getActivity(), EditActivity.clipList, projectTitle, MainActivity.videoPath, MainActivity.position);
        clipRecyclerView.setAdapter(clipAdapter);
        clipRecyclerView.setItemAnimator(new DefaultItemAnimator());
        clipRecyclerView.addOnItemTouchListener(new ClipAdapter2.ClipTouchListener(getActivity(), clipRecyclerView, new ClipAdapter2.ClipItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only recorded for the tools; the adapter itself seeks the player.
                selectedPosition = position;
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Edit tool row
        editRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_video_edit);
        editRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        editAdapter = new EditIconAdapter2(getActivity(), editIcons, editLabels);
        editRecyclerView.setAdapter(editAdapter);
        editRecyclerView.setItemAnimator(new DefaultItemAnimator());
        editRecyclerView.addOnItemTouchListener(new EditIconAdapter2.ItemClickTouchListener(getActivity(), editRecyclerView, new EditIconAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                Intent intent;
                // Position indexes editIcons and editLabels.
                switch (position) {
                    case 0:
                        intent = new Intent(getActivity(), ClipEditActivity.class);
                        intent.putExtra("Position", selectedPosition);
                        startEditing(intent);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), Clip3dEditActivity.class);
                        startEditing(intent);
                        break;
                }
            }

            @Override
            public void onItemLongClick(View childView, int position) {
            }
        }));

        return rootView;
    }

    /**
     * The editing screens work on edit_buffer.xml and rename it over the project file on OK. If
     * the copy fails it is only logged, as in AudioFragment.
     */
    private void startEditing(Intent intent) {
        intent.putExtra("Project_Title", projectTitle);
        intent.putExtra("EditBuffer", "edit_buffer");

        try {
            AudioFragment.copyProjectXml(projectTitle, "edit_buffer");
        } catch (Exception e) {
            Log.e("VideoEditFragment", e.getMessage());
        }

        if (EditActivity.player.isPaused()) {
            EditActivity.player.setPaused(false);
        }

        startActivity(intent);
    }

}
