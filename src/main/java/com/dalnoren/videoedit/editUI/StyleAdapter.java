package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoren.videoedit.R;

/**
 * Static list of text style names. Each entry is a string resource id, and the item count comes
 * from that array.
 */
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.StyleViewHolder> {

    private Integer[] styleResIds;

    public StyleAdapter(Context context, Integer[] stringResIds) {
        this.styleResIds = stringResIds;
    }

    @Override
    public int getItemCount() {
        return styleResIds.length;
    }

    @Override
    public StyleAdapter.StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_style_card, parent, false);
        return new StyleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder, int position) {
        // setText(int) treats the value as a string resource id.
        holder.label.setText(styleResIds[position]);
    }

    public static class StyleViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public StyleViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text_style);
        }
    }
}
