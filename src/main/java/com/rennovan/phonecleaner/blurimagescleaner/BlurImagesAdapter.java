/*
 * Displays the blur candidates as selectable rows, newest first, and keeps selection in each
 * item's own checked flag. The list passed to the constructor or setData is sorted in place and
 * kept by reference, so getFileInfos returns the same objects whose flags the rows and the bulk
 * actions change. Each row loads its image with Glide and shows checked through a checkbox icon
 * and a mask. A checkbox tap toggles one flag, redraws that row and then tells the listener; a row
 * tap is passed straight to the listener.
 */
package com.rennovan.phonecleaner.blurimagescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import java.util.Collections;
import java.util.List;

public class BlurImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<BlurImagesScanTask.BlurFileInfo> fileInfos;
    /**
     * May be null; each callback checks it before use.
     */
    private BlurImagesAdapter.OnItemActionListener listener;

    public BlurImagesAdapter(List<BlurImagesScanTask.BlurFileInfo> fileInfos, Context context) {
        this.fileInfos = fileInfos;
        // Collections.sort reorders the caller's list itself, because the reference is kept rather
        // than copied.
        sortByCreatedTime();
        this.context = context;
    }

    public interface OnItemActionListener {
        void onItemClick(int index, View imageView);
        void onSelectionChanged();
    }

    private void onItemClick(int position, BlurImagesAdapter.ItemViewHolder vh, View v) {
        if (listener != null) {
            listener.onItemClick(position, vh.image);
        }
    }

    /**
     * The flag is flipped before the listener runs, so a listener that calls isAllChecked or
     * isNoneChecked sees the new state. notifyItemChanged redraws only this row.
     */
    private void onCheckboxClick(int position, View v) {
        fileInfos.get(position).checked = !fileInfos.get(position).checked;
        notifyItemChanged(position);
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Orders newest first, since a larger createdTime sorts earlier. Times 100, 300, 200 end as
     * 300, 200, 100. Collections.sort is stable, so equal times keep their incoming order.
     */
    private static int compareByCreatedTime(BlurImagesScanTask.BlurFileInfo a, BlurImagesScanTask.BlurFileInfo b) {
        if (a.createdTime > b.createdTime) {
            return -1;
        }
        else if (a.createdTime == b.createdTime) {
            return 0;
        }
        return 1;
    }
    /**
     * An empty list counts as all checked, and isNoneChecked also returns true for it.
     */
    public boolean isAllChecked() {
        for (BlurImagesScanTask.BlurFileInfo fileInfo : fileInfos) {
            if (!fileInfo.checked) {
                return false;
            }
        }
        return true;
    }

    public boolean isNoneChecked() {
        for (BlurImagesScanTask.BlurFileInfo fileInfo : fileInfos) {
            if (fileInfo.checked) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        for (BlurImagesScanTask.BlurFileInfo fileInfo : fileInfos) {
            fileInfo.checked = true;
        }
        // Every flag may have changed, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void setData(List<BlurImagesScanTask.BlurFileInfo> fileInfos){
        this.fileInfos = fileInfos;
        sortByCreatedTime();
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (BlurImagesScanTask.BlurFileInfo fileInfo : fileInfos) {
            fileInfo.checked = false;
        }
        notifyDataSetChanged();
    }

    private void sortByCreatedTime() {
        Collections.sort(fileInfos, (a, b) -> compareByCreatedTime(a, b));
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one row type. Passing false leaves attaching the row to RecyclerView.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.row_sub_layout_duplicate_files, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        BlurImagesAdapter.ItemViewHolder vh = (BlurImagesAdapter.ItemViewHolder) holder;
        // The placeholder shows while loading. On failure the icon is set again, and returning
        // false lets Glide go on with its own failure handling.
        Glide.with(context).load(fileInfos.get(position).path).
        placeholder(R.drawable.ic_file)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        vh.image.setImageResource(R.drawable.ic_file);
                        return false;
                    }
                })
        .into(vh.image);

        // Both branches set the icon and the mask because rows are recycled and would otherwise
        // keep the previous item's look.
        if (fileInfos.get(position).checked) {
            vh.checkBox.setImageResource(R.drawable.ic_checked);
            vh.selectedMask.setVisibility(View.VISIBLE);
        }
        else {
            vh.checkBox.setImageResource(R.drawable.ic_unchecked);
            vh.selectedMask.setVisibility(View.INVISIBLE);
        }

        // Handlers are set again on every bind, so they act on the item bound here.
        vh.itemView.setOnClickListener(v -> onItemClick(position, vh, v));
        vh.checkBox.setOnClickListener(v -> onCheckboxClick(position, v));
    }

    @Override
    public int getItemCount() {
        return fileInfos.size();
    }

    public List<BlurImagesScanTask.BlurFileInfo> getFileInfos() {
        return fileInfos;
    }

    public void setOnItemActionListener(BlurImagesAdapter.OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the image, checkbox and mask once for each inflated row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView image;
        AppCompatImageView checkBox;
        View selectedMask;

        public ItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img_child_item);
            checkBox = view.findViewById(R.id.img_checkbox);
            selectedMask = view.findViewById(R.id.selected_mask);
        }
    }
}
