/*
 * Holds the views of a group header row in the similar-images list: a title text and a collapse
 * icon. Both are looked up once from the inflated row.
 */
package com.rennovan.phonecleaner.similarimagescleaner;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.R;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public AppCompatImageView collapseIcon;

    public GroupViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.group_title);
        collapseIcon = itemView.findViewById(R.id.icon_colapse);
    }
}
