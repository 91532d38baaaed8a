/*
 * Wraps the child row's view lookups in a holder, so a RecyclerView adapter finds the icon, title
 * and check once per inflated row and not on every bind.
 */
package com.rennovan.phonecleaner.junkcleaner;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.R;

/**
 * Child rows of the junk list (row_child_junk).
 */
public class ChildRows {

    /**
     * One item of a category: its icon, its title and its check box.
     */
    public static class ChildViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView icon;
        public TextView title;
        public AppCompatImageView check;

        /**
         * Every lookup runs against itemView, so the holder must be built from a row layout that
         * has all three ids; a missing id leaves its field null.
         */
        public ChildViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.child_icon);
            title = itemView.findViewById(R.id.child_title);
            check = itemView.findViewById(R.id.child_check);
        }
    }
}
