/*
 * Caches the five views of a junk-category header row in one holder. They are looked up once when
 * the row view is created, so binding only has to set their state. The ring is a RingProgressBar,
 * whose setProgress clamps to 0..100.
 */
package com.rennovan.phonecleaner.junkcleaner;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.widget.RingProgressBar;

/**
 * Group rows of the junk list (row_group_junk).
 */
public class GroupRows {

    /**
     * One category header: its icon and title, the expand arrow, the group check box and the ring
     * shown while the category is cleaned.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView arrow;
        public AppCompatImageView checkBox;
        public RingProgressBar progressView;
        public AppCompatImageView groupIcon;
        public TextView groupTitle;

        /**
         * findViewById returns null for an id the inflated layout lacks, so a layout without one
         * of these ids fails only when an adapter touches that field.
         */
        public GroupViewHolder(View itemView) {
            super(itemView);
            arrow = itemView.findViewById(R.id.group_arrow);
            checkBox = itemView.findViewById(R.id.group_check);
            progressView = itemView.findViewById(R.id.group_progress);
            groupIcon = itemView.findViewById(R.id.group_icon);
            groupTitle = itemView.findViewById(R.id.group_title);
        }
    }
}
