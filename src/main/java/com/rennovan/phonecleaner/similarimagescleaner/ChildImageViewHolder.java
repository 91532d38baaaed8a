/*
 * Holds the views of one image cell in the similar-images list: the photo, a checkbox image and a
 * selection overlay. Each is looked up once, when the holder is created.
 */
package com.rennovan.phonecleaner.similarimagescleaner;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.R;

public class ChildImageViewHolder extends RecyclerView.ViewHolder {
    AppCompatImageView childImage;
    AppCompatImageView checkBox;
    View selectedMask;

    public ChildImageViewHolder(View itemView) {
        super(itemView);
        childImage = itemView.findViewById(R.id.img_child_item);
        checkBox = itemView.findViewById(R.id.img_checkbox);
        selectedMask = itemView.findViewById(R.id.selected_mask);
    }
}
