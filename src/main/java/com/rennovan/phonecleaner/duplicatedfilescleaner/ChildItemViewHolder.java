/*
 * Holds one file tile's views, looked up once when the holder is built: the thumbnail, the check
 * mark image, and the mask the adapter shows when the file is selected.
 */
package com.rennovan.phonecleaner.duplicatedfilescleaner;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.R;

public class ChildItemViewHolder extends RecyclerView.ViewHolder {
    AppCompatImageView thumbnail;
    AppCompatImageView checkbox;
    View selectedMask;

    public ChildItemViewHolder(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(R.id.img_child_item);
        checkbox = itemView.findViewById(R.id.img_checkbox);
        selectedMask = itemView.findViewById(R.id.selected_mask);
    }
}
