/*
 * Shows scanned duplicate files as an expandable grid: each group is a header with its file count,
 * and each child is a thumbnail tile with a check mark. The check flags live on the
 * DuplicatedFileInfo objects inside the groups list itself. The bulk select methods, tile clicks
 * and the hosting screen therefore all read and write the same state. A tile click flips one flag,
 * rebinds that tile and tells the registered listener, while the bulk changes rebind everything.
 * Thumbnails come from Glide, and files whose load failed are remembered by crc so they get the
 * generic icon without another attempt.
 */
package com.rennovan.phonecleaner.duplicatedfilescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rennovan.phonecleaner.DebugLog;
import com.rennovan.phonecleaner.R;
import com.enlightment.common.widget.expandablerecyclerview.ExpandableRecyclerViewAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

//
//checked marks a duplicate item as selected for deletion
//
public class DuplicatedFilesAdapter extends ExpandableRecyclerViewAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    /**
     * Group and child positions from the base class index directly into these lists; the list is
     * kept by reference from the caller, not copied.
     */
    private List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups;
    private Context context;
    private OnItemCheckedListener listener;
    /**
     * Crc values of files whose thumbnail load failed. Since the key is the crc, any other file
     * with the same crc is also shown with the generic icon from then on, and nothing here ever
     * clears the set.
     */
    Set<Long> failedCrcs = new HashSet<>();

    public DuplicatedFilesAdapter(GridLayoutManager manager, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups, Context ctx) {
        super(manager);
        this.groups = groups;
        this.context = ctx;
    }

    /**
     * True only when every file in every group is checked; with no groups, or only empty ones, it
     * is also true.
     */
    public boolean isAllChecked() {
        for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: groups)
            for(DuplicateFilesScanTask.DuplicatedFileInfo item: g)
                if(!item.checked)
                    return false;
        return true;
    }

    /**
     * The first file of each group is left unchecked and the rest are checked: a group of three
     * becomes unchecked, checked, checked, and a one-file group ends fully unchecked.
     */
    public void selectAllExceptFirst() {
        for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: groups) {
            boolean notCheck = true;
            for(DuplicateFilesScanTask.DuplicatedFileInfo item: g) {
                if(notCheck) {
                    item.checked = false;
                    notCheck = false;
                }
                else {
                    item.checked = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Mirror of isAllChecked: true when no file is checked, and also true for an empty list, so
     * both can hold at the same time.
     */
    public boolean isNoneChecked() {
        for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: groups)
            for(DuplicateFilesScanTask.DuplicatedFileInfo item: g)
                if(item.checked)
                    return false;
        return true;
    }

    public void selectAll() {
        for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: groups)
            for(DuplicateFilesScanTask.DuplicatedFileInfo item: g)
                item.checked = true;
        notifyDataSetChanged();
    }

    /**
     * Takes the new list by reference, so flags the adapter changes later are seen by the caller
     * holding the same list.
     */
    public void setGroups(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups) {
        this.groups = groups;
        resetGroups();
    }

    public void deselectAll() {
        for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: groups)
            for(DuplicateFilesScanTask.DuplicatedFileInfo item: g)
                item.checked = false;
        notifyDataSetChanged();
    }

    public List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> getGroups() {
        return groups;
    }

    /**
     * Called after a tile click has already flipped the flag and requested a rebind, with that
     * tile's group and child positions.
     */
    public static interface OnItemCheckedListener {
        void onItemChecked(int groupPos, int childItemPos);
    }

    public void setItemCheckListener(OnItemCheckedListener listener) {
        this.listener = listener;
    }

    /**
     * Binds one file tile: the thumbnail, the check mark and mask from the item's flag, and a
     * click handler that toggles the flag.
     */
    @Override
    protected void onBindChildViewHolder(final RecyclerView.ViewHolder cvh, final int group, final int child) {
        DebugLog.logDebug("onbindchildvh:" + group + " ," + child);
        final ChildItemViewHolder childHolder = (ChildItemViewHolder)cvh;
        //files whose thumbnail failed to load before are not passed to glide again
        if(!failedCrcs.contains(groups.get(group).get(child).crc)) {
            // Glide gets the file path as its model and shows the file icon while loading.
            Glide.with(context).load(groups.get(group).get(child).path).placeholder(R.drawable.ic_file)
                    .listener(new RequestListener<Drawable>()
                    {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the crc is recorded and the icon is set by hand;
                            // returning false leaves Glide to run its own failure handling on the
                            // target as well.
                            failedCrcs.add(groups.get(group).get(child).crc);
                            childHolder.thumbnail.setImageResource(R.drawable.ic_file);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded image into the view as
                            // usual.
                            return false;
                        }
                    }).into(childHolder.thumbnail);
        }
        else {
            // A load still pending for the tile's earlier file is cancelled first.
            Glide.with(context).clear(childHolder.thumbnail);
            childHolder.thumbnail.setImageResource(R.drawable.ic_file);
        }
        // A checked file shows the filled check mark and the mask; otherwise the mask is
        // INVISIBLE, so it still keeps its space in the tile.
        if(groups.get(group).get(child).checked) {
            childHolder.checkbox.setImageResource(R.drawable.ic_checked);
            childHolder.selectedMask.setVisibility(View.VISIBLE);
        }
        else {
            childHolder.checkbox.setImageResource(R.drawable.ic_unchecked);
            childHolder.selectedMask.setVisibility(View.INVISIBLE);
        }
        // The handler captures the positions from this bind; notifyChildChanged rebinds the tile,
        // which refreshes both the visuals and the captured positions.
        childHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groups.get(group).get(child).checked = !groups.get(group).get(child).checked;
                notifyChildChanged(group, child);
                if (listener != null)
                    listener.onItemChecked(group, child);
            }
        });
    }

    @Override
    protected int getGroupCount() {
        return groups.size();
    }

    @Override
    protected int getChildCount(int group) {
        return groups.get(group).size();
    }

    @Override
    protected void onBindGroupViewHolder(RecyclerView.ViewHolder gvh, final int group) {
        DebugLog.logDebug("onbindgroupvh:" + group);
        GroupViewHolder groupHolder = (GroupViewHolder)gvh;
        // Header text is the formatted count of files in the group.
        groupHolder.title.setText(context.getString(R.string.duplicate_files_group_fmt, groups.get(group).size()));
        if (isGroupExpanded(group)) {
            groupHolder.collapseIcon.setImageResource(R.drawable.ic_expanded);
        } else {
            groupHolder.collapseIcon.setImageResource(R.drawable.ic_collapsed);
        }
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGroup(group, v);
            }
        };
        gvh.itemView.setOnClickListener(clickListener);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new ChildItemViewHolder(LayoutInflater.from(context).inflate(R.layout.row_sub_layout_duplicate_files, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.row_layout_duplicate_files, parent, false));
    }

    /**
     * Flips a group between expanded and collapsed and rebinds its header so the arrow icon
     * matches the new state.
     */
    private void toggleGroup(int group, View v) {
        if (isGroupExpanded(group)) {
            collapseGroup(group);
            notifyGroupChanged(group);
        } else {
            expandGroup(group);
            notifyGroupChanged(group);
        }
    }
}
