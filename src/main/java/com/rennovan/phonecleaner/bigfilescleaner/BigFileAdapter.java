/*
 * Shows the big files found by a scan as RecyclerView rows, each with a thumbnail, its formatted
 * size, its path and a checkbox. Every list handed in, whether at construction or through
 * setFiles, is sorted in place largest first, so row positions index the same list that getFiles
 * returns. Row clicks, checkbox clicks and the bulk check methods change the checked flag stored
 * on each entry and then refresh the views. A registered OnItemActionListener hears item clicks
 * and checkbox-driven selection changes.
 */
package com.rennovan.phonecleaner.bigfilescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Adapter listing the found big files
public class BigFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference, so sorting and check toggles change the caller's own list.
     */
    private List<BigFilesScanTask.BigFileInfo> files;
    private OnItemActionListener listener;

    public BigFileAdapter(List<BigFilesScanTask.BigFileInfo> files, Context context)
    {
        this.files = files;
        this.sortBySize();
        this.context = context;
    }
    static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView valueText;
        AppCompatImageView thumbnail;
        AppCompatImageView checkbox;
        View selectedMask;
        public FileViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tv_child_title);
            valueText = view.findViewById(R.id.tv_child_value);
            thumbnail = view.findViewById(R.id.img_child_item);
            checkbox = view.findViewById(R.id.img_checkbox);
            selectedMask = view.findViewById(R.id.selected_mask);
        }
    }


    /**
     * Callbacks to the host screen; onSelectionChanged fires only from a checkbox tap, never from
     * checkAll or uncheckAll.
     */
    public interface OnItemActionListener {
        void onItemClick(int position, View view);
        void onSelectionChanged();
    }

    /**
     * Orders larger sizes first, so sizes 5, 20 and 10 sort to 20, 10, 5; equal sizes compare as
     * 0, and because Collections.sort is stable such files keep their earlier order.
     */
    private static int compareBySizeDesc(BigFilesScanTask.BigFileInfo a, BigFilesScanTask.BigFileInfo b){
            if(a.size>b.size)
        return -1;
else if(a.size==b.size)
        return 0;
        else
        return 1;
    }
    /**
     * Also returns true on an empty list, since no entry fails the check.
     */
    public boolean isAllChecked() {
        Iterator<BigFilesScanTask.BigFileInfo> it = this.files.iterator();
        while(it.hasNext()) {
            if(!it.next().checked) return false;
        }
        return true;
    }

@Override
public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final FileViewHolder viewHolder = (FileViewHolder) holder;

        // Load a thumbnail of the file, falling back to the generic file icon
        Glide.with(context).load(files.get(position).path).placeholder(R.drawable.ic_file).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                //set the default thumbnail
                viewHolder.thumbnail.setImageResource(R.drawable.ic_file);
                // Returning false lets Glide carry on with its own failure handling after the
                // generic icon has been set.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(viewHolder.thumbnail);

        // The value line holds the full path, while the title line holds the size formatted by
        // FileSizeUtils.
        viewHolder.valueText.setText(this.files.get(position).path);
        viewHolder.titleText.setText(FileSizeUtils.formatSize(
                this.files.get(position).size));
        // Rows are recycled, so both branches set the checkbox icon and the mask to undo whatever
        // a previous row left behind.
        if(this.files.get(position).checked) {
            viewHolder.checkbox.setImageResource(R.drawable.ic_checked);
            viewHolder.selectedMask.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.checkbox.setImageResource(R.drawable.ic_unchecked);
            viewHolder.selectedMask.setVisibility(View.INVISIBLE);
        }
        viewHolder.itemView.setOnClickListener((View view) -> {
            onItemClick(position, viewHolder, view);
        });
        viewHolder.checkbox.setOnClickListener((View view) -> {
            onCheckClick(position, view);
        });
}

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.row_big_files,parent,false));
    }

    /**
     * Also returns true on an empty list.
     */
    public boolean isNoneChecked() {
        Iterator<BigFilesScanTask.BigFileInfo> it = this.files.iterator();
        while(it.hasNext()) {
            if(it.next().checked) return false;
        }
        return true;
    }

    /**
     * Refreshes every row at once because any flag may have changed; the listener is not called.
     */
    public void checkAll() {
        Iterator<BigFilesScanTask.BigFileInfo> it = this.files.iterator();
        while(it.hasNext()) {
            it.next().checked = true;
        }
        this.notifyDataSetChanged();
    }

    public void setFiles(List<BigFilesScanTask.BigFileInfo> files) {
        this.files = files;
        this.sortBySize();
        this.notifyDataSetChanged();
    }

    public void uncheckAll() {
        Iterator<BigFilesScanTask.BigFileInfo> it = this.files.iterator();
        while(it.hasNext()) {
            it.next().checked = false;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Sorts the held list in place, so callers holding the same list see the new order.
     */
    private void sortBySize()
    {
        Collections.sort(this.files, BigFileAdapter::compareBySizeDesc);
    }

    private void onItemClick(int position, final FileViewHolder viewHolder, View view)
    {
        // Passes the row's thumbnail view, not the clicked view, to the listener; with no listener
        // set the click does nothing.
        if(this.listener != null)
            this.listener.onItemClick(position, viewHolder.thumbnail);
    }

    private void onCheckClick(int position, View view)
    {
        // Flips the stored flag, rebinds only this row to show the new icon and mask, then tells
        // the listener that the selection has changed.
        this.files.get(position).checked = !this.files.get(position).checked;
        this.notifyItemChanged(position);
        if(this.listener != null) listener.onSelectionChanged();
    }

    // Inherited methods
    @Override
    public int getItemCount() {
        return this.files.size();
    }
    // Inherited method ended

    // getters & setters
    public List<BigFilesScanTask.BigFileInfo> getFiles() {
        return files;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }
    // getters & setters ended

}
