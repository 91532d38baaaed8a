/*
 * Shows groups of similar images in an expandable grid: each group gets a header titled with its
 * date and item count, and each item gets a thumbnail with a check mark. Groups are sorted newest
 * first, both in the constructor and in setData. The selection lives in each item's own checked
 * field. A child's checkbox, or the bulk select methods, change it, and single toggles are
 * reported through ItemActionListener. Tapping a header expands or collapses that group.
 */
package com.rennovan.phonecleaner.similarimagescleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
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

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import compat.VersionCompat;

public class ExpandableDuplicateAdapter extends ExpandableRecyclerViewAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {

    /**
     * Twelve month labels, with index 0 as the first month. They are read only when java.time is
     * unavailable.
     */
    String[] monthNames;

    /**
     * onItemClick fires for a tap on a child row outside its checkbox. onCheckChanged fires after
     * a child's checked flag has already been flipped.
     */
    public interface ItemActionListener {
        void onItemClick(View v, int groupPos, int childPos);
        void onCheckChanged(int groupPos, int childPos);
    }

    /**
     * Outer list is the groups, inner lists are their items. Sorting reorders this very list, so
     * the caller's list is reordered too.
     */
    private List<List<SimilarImagesScanTask.SimilarFileInfo>> groups;
    private Context context;
    private ItemActionListener listener;

    /**
     * getMonthNames and the sort run before context is assigned; neither of them reads it.
     */
    public ExpandableDuplicateAdapter(GridLayoutManager layoutManager, List<List<SimilarImagesScanTask.SimilarFileInfo>> groups, Context context) {
        super(layoutManager);
        this.groups = groups;
        monthNames = getMonthNames();
        sortGroupsByDate();
        this.context = context;
    }

    /**
     * Tries narrow standalone names first, then short names only if the first lookup gave null.
     * The map is keyed by name, so months sharing a name collapse into one key. Any result other
     * than exactly 12 entries falls back to the fixed English abbreviations.
     */
    public static String[] getMonthNames() {
        List<Pair<String, Integer>> infos = new ArrayList<>();
        Map<String, Integer> months = null;
        try {
            months = Calendar.getInstance().getDisplayNames(Calendar.MONTH, Calendar.NARROW_STANDALONE, Locale.getDefault());
        } catch (Exception e) {}
        if (null == months) {
            try {
                months = Calendar.getInstance().getDisplayNames(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            } catch (Exception e) {}
        }
        // Values are Calendar month indices 0 to 11, so sorting by them puts the names in calendar
        // order.
        if (null != months && months.size() == 12) {
            for (String name : months.keySet()) {
                infos.add(new Pair<>(name, Integer.valueOf(months.get(name))));
            }
            Collections.sort(infos, new Comparator<Pair<String, Integer>>() {
                @Override
                public int compare(Pair<String, Integer> i1, Pair<String, Integer> i2) {
                    if (i1.second.intValue() < i2.second.intValue()) {
                        return -1;
                    } else if (i1.second.intValue() > i2.second.intValue()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        } else {
            return new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                    "Aug", "Sep", "Oct", "Nov", "Dec"};
        }
        if (infos.size() != 12) {
            return new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                    "Aug", "Sep", "Oct", "Nov", "Dec"};
        } else {
            String[] results = new String[infos.size()];
            for (int i = 0; i < infos.size(); i++) {
                results[i] = infos.get(i).first;
            }
            return results;
        }
    }

    /**
     * Returns 0 for a null or empty group, so such groups sort after any group with a positive
     * time. Otherwise it takes only the year, month and day of the first item's createdTime. The
     * remaining fields come from a fresh Calendar.
     */
    long getGroupDateMillis(List<SimilarImagesScanTask.SimilarFileInfo> group) {
        if (group == null || group.size() == 0) {
            return 0;
        }
        long date = group.get(0).createdTime;
        Calendar group_date = Calendar.getInstance();
        group_date.setTime(new Date(date));
        Calendar cal = Calendar.getInstance();
        cal.set(group_date.get(Calendar.YEAR), group_date.get(Calendar.MONTH), group_date.get(Calendar.DAY_OF_MONTH));
        return cal.getTimeInMillis();
    }

    private void sortGroupsByDate() {
        // The comparator is reversed: a larger (later) date returns -1. This puts the newest
        // groups first.
        Collections.sort(groups, new Comparator<List<SimilarImagesScanTask.SimilarFileInfo>>() {
            @Override
            public int compare(List<SimilarImagesScanTask.SimilarFileInfo> lhs, List<SimilarImagesScanTask.SimilarFileInfo> rhs) {
                long ldate = getGroupDateMillis(lhs), rdate = getGroupDateMillis(rhs);
                if (ldate > rdate) return -1;
                if (ldate == rdate) return 0;
                return 1;
            }
        });
    }

    /**
     * Replaces the data and sorts it in place, just like the constructor, before resetGroups is
     * called.
     */
    public void setData(List<List<SimilarImagesScanTask.SimilarFileInfo>> data) {
        groups = data;
        sortGroupsByDate();
        resetGroups();
    }

    /**
     * Flips the flag on the shared item and redraws just that child. The listener is told
     * afterwards, so it sees the new state.
     */
    private void toggleChildChecked(int groupPosition, int childPosition, View view) {
        groups.get(groupPosition).get(childPosition).checked = !groups.get(groupPosition).get(childPosition).checked;
        notifyChildChanged(groupPosition, childPosition);
        if (listener != null) {
            listener.onCheckChanged(groupPosition, childPosition);
        }
    }

    /**
     * Either branch redraws the header, which lets onBindGroupViewHolder swap the expand or
     * collapse icon.
     */
    private void toggleGroupExpanded(int groupPosition, View view) {
        if (isGroupExpanded(groupPosition)) {
            collapseGroup(groupPosition);
            notifyGroupChanged(groupPosition);
        } else {
            expandGroup(groupPosition);
            notifyGroupChanged(groupPosition);
        }
    }

    @Override
    protected int getChildCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    protected int getGroupCount() {
        return groups.size();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int childViewType) {
        // Inflates with the context given to the constructor, not the parent's context.
        return new ChildImageViewHolder(LayoutInflater.from(context).inflate(R.layout.row_sub_layout_duplicate_files, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int groupViewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.row_layout_duplicate_files, parent, false));
    }

    @Override
    protected void onBindChildViewHolder(final RecyclerView.ViewHolder holder, final int groupPosition, final int childPosition) {
        DebugLog.logDebug("onbindchildvh:" + groupPosition + " ," + childPosition);
        final ChildImageViewHolder childHolder = (ChildImageViewHolder) holder;
        // A failed load swaps in the file icon. Returning false from either callback leaves
        // Glide's normal handling of the target in place.
        Glide.with(context)
                .load(groups.get(groupPosition).get(childPosition).path)
                .placeholder(R.drawable.ic_file)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        DebugLog.logDebug("load failed:" + e);
                        childHolder.childImage.setImageResource(R.drawable.ic_file);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(childHolder.childImage);
        // The checkbox image and the selection mask both follow the item's checked flag on every
        // bind. Recycled holders therefore never keep a stale state.
        if (groups.get(groupPosition).get(childPosition).checked) {
            childHolder.checkBox.setImageResource(R.drawable.ic_checked);
            childHolder.selectedMask.setVisibility(View.VISIBLE);
        } else {
            childHolder.checkBox.setImageResource(R.drawable.ic_unchecked);
            childHolder.selectedMask.setVisibility(View.INVISIBLE);
        }
        // The positions are captured at bind time. They stay correct only while the item is
        // rebound after any change to the data.
        childHolder.checkBox.setOnClickListener((View v)->{
            toggleChildChecked(groupPosition, childPosition, v);
        });
        childHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, groupPosition, childPosition);
                }
            }
        });
    }

    /**
     * Example title: month index 2 and day 5 on the fallback path give monthNames[2] + " 5, " +
     * year. A three-item group then appends "(3)".
     */
    @Override
    protected void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
        DebugLog.logDebug("onbindgroupvh:" + groupPosition);
        GroupViewHolder groupHolder = (GroupViewHolder) holder;
        long date = getGroupDateMillis(groups.get(groupPosition));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObj = new Date(date);
        String strDate;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateObj);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);
            // With java.time, a localized medium-style date is used; otherwise monthNames supplies
            // the month.
            if (VersionCompat.supportsJavaTime()) {
                DateTimeFormatter f = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                // Calendar months start at 0 and Month.of starts at 1, hence the +1.
                LocalDate ldate = LocalDate.of(year, Month.of(month + 1), day);
                strDate = ldate.format(f);
            } else {
                strDate = monthNames[month] + " " + day + ", " + year;
            }
        } catch (Exception ex) {
            // Any exception on either path falls back to a fixed year-month-day pattern.
            strDate = formatter.format(dateObj);
        }
        groupHolder.titleView.setText(strDate + "(" + groups.get(groupPosition).size() + ")");

        // The icon mirrors the base adapter's expansion state at the moment of binding.
        if (isGroupExpanded(groupPosition)) {
            groupHolder.collapseIcon.setImageResource(R.drawable.ic_expanded);
        } else {
            groupHolder.collapseIcon.setImageResource(R.drawable.ic_collapsed);
        }

        View.OnClickListener onCollapse = (View v)-> {
                toggleGroupExpanded(groupPosition, v);
        };
        groupHolder.itemView.setOnClickListener(onCollapse);
    }

    /**
     * Returns the live list, so the caller's changes to the groups or their checked flags are
     * reflected in the adapter.
     */
    public List<List<SimilarImagesScanTask.SimilarFileInfo>> getGroups() {
        return groups;
    }

    /**
     * With no items at all, both this method and isNoneChecked return true.
     */
    public boolean isAllChecked() {
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : groups) {
            for (SimilarImagesScanTask.SimilarFileInfo item : group) {
                if (!item.checked) return false;
            }
        }
        return true;
    }

    public boolean isNoneChecked() {
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : groups) {
            for (SimilarImagesScanTask.SimilarFileInfo item : group) {
                if (item.checked) return false;
            }
        }
        return true;
    }

    /**
     * None of the bulk methods calls the listener's onCheckChanged; they only redraw everything.
     */
    public void selectAll() {
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : groups) {
            for (SimilarImagesScanTask.SimilarFileInfo item : group) {
                item.checked = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves the first item of each group in its current order unchecked and checks the rest. A
     * single-item group therefore ends up fully unchecked.
     */
    public void selectAllExceptFirst() {
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : groups) {
            boolean first = true;
            for (SimilarImagesScanTask.SimilarFileInfo item : group) {
                if (first) {
                    item.checked = false;
                    first = false;
                } else {
                    item.checked = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : groups) {
            for (SimilarImagesScanTask.SimilarFileInfo item : group) {
                item.checked = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * May be null; every call site checks for null before calling it.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
