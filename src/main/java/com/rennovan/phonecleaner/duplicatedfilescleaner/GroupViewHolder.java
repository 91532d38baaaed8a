/*
 * Keeps the title text view and collapse icon found once in an inflated row, so an adapter can
 * fill them on each bind without searching the row's view tree again.
 */
package com.rennovan.phonecleaner.duplicatedfilescleaner;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.R;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public AppCompatImageView collapseIcon;
    public GroupViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.group_title);
        collapseIcon = itemView.findViewById(R.id.icon_colapse);
    }
}
