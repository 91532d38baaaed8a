// Stand-in for the maker's common library com.enlightment.common (not served): a RecyclerView
// adapter over groups and their children. Each group is a header row followed, while it is
// expanded, by its child rows; groups start expanded. Positions are worked out from the subclass's
// counts on every call, so a plain notifyDataSetChanged also picks up new counts.
package com.enlightment.common.widget.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public abstract class ExpandableRecyclerViewAdapter<G extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set on the view type of child rows, so group and child types never share a value.
     */
    private static final int CHILD_TYPE_FLAG = 1 << 30;
    private final Set<Integer> collapsedGroups = new HashSet<>();

    public ExpandableRecyclerViewAdapter() {
    }

    /**
     * For a grid: group headers span the full width, children take one column each.
     */
    public ExpandableRecyclerViewAdapter(final GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isGroupPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    protected abstract int getGroupCount();

    protected abstract int getChildCount(int groupPosition);

    protected abstract G onCreateGroupViewHolder(ViewGroup parent, int viewType);

    protected abstract C onCreateChildViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindGroupViewHolder(G holder, int groupPosition);

    protected abstract void onBindChildViewHolder(C holder, int groupPosition, int childPosition);

    /**
     * View type of a group header, from 0 up to 2^30 - 1.
     */
    protected int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    /**
     * View type of a child row, from 0 up to 2^30 - 1.
     */
    protected int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    public boolean isGroupExpanded(int groupPosition) {
        return !collapsedGroups.contains(groupPosition);
    }

    public void expandGroup(int groupPosition) {
        if (collapsedGroups.remove(groupPosition))
            notifyItemRangeInserted(getGroupAdapterPosition(groupPosition) + 1, getChildCount(groupPosition));
    }

    public void collapseGroup(int groupPosition) {
        if (collapsedGroups.add(groupPosition))
            notifyItemRangeRemoved(getGroupAdapterPosition(groupPosition) + 1, getChildCount(groupPosition));
    }

    /**
     * Rebinds the group's header and, while it is expanded, its child rows.
     */
    public void notifyGroupChanged(int groupPosition) {
        notifyItemRangeChanged(getGroupAdapterPosition(groupPosition),
                1 + (isGroupExpanded(groupPosition) ? getChildCount(groupPosition) : 0));
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        if (isGroupExpanded(groupPosition))
            notifyItemChanged(getGroupAdapterPosition(groupPosition) + 1 + childPosition);
    }

    /**
     * For a new set of groups: every group is expanded again and all rows are rebound.
     */
    public void resetGroups() {
        collapsedGroups.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int group = 0; group < getGroupCount(); group++)
            count += 1 + visibleChildCount(group);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] groupChild = findGroupChild(position);
        if (groupChild[1] < 0)
            return getGroupItemViewType(groupChild[0]);
        return getChildItemViewType(groupChild[0], groupChild[1]) | CHILD_TYPE_FLAG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ((viewType & CHILD_TYPE_FLAG) != 0)
            return onCreateChildViewHolder(parent, viewType & ~CHILD_TYPE_FLAG);
        return onCreateGroupViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] groupChild = findGroupChild(position);
        if (groupChild[1] < 0)
            onBindGroupViewHolder((G) holder, groupChild[0]);
        else
            onBindChildViewHolder((C) holder, groupChild[0], groupChild[1]);
    }

    private int visibleChildCount(int groupPosition) {
        return isGroupExpanded(groupPosition) ? getChildCount(groupPosition) : 0;
    }

    private int getGroupAdapterPosition(int groupPosition) {
        int position = 0;
        for (int group = 0; group < groupPosition; group++)
            position += 1 + visibleChildCount(group);
        return position;
    }

    private boolean isGroupPosition(int position) {
        return findGroupChild(position)[1] < 0;
    }

    /**
     * The group and child at an adapter position; child -1 for the group's header row.
     */
    private int[] findGroupChild(int position) {
        for (int group = 0; group < getGroupCount(); group++) {
            if (position == 0)
                return new int[]{group, -1};
            int children = visibleChildCount(group);
            if (position <= children)
                return new int[]{group, position - 1};
            position -= 1 + children;
        }
        throw new IndexOutOfBoundsException();
    }
}
