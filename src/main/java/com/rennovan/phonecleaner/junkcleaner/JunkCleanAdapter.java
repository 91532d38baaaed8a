/*
 * Shows the results of a junk scan as up to four expandable groups (app caches, junk folders, junk
 * files, APKs) and tracks which entries the user has ticked. All data is read on demand from the
 * JunkScanner singleton, and only while it is not scanning; otherwise the readers return null or
 * zero. refresh() must run after a scan to rebuild the group list, preselect entries and total
 * their sizes. During cleaning, setCleaningState() and setProgress() switch group rows to progress
 * views and hide children, and getSelectedPaths() hands each phase its ticked paths or package
 * names.
 */
package com.rennovan.phonecleaner.junkcleaner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.enlightment.common.widget.expandablerecyclerview.ExpandableRecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import compat.VersionCompat;

/**
 * Group rows and child rows use different holder classes, and each binder casts the generic holder
 * to the class its create method built. Both the group type and the child type are derived from
 * rowTypes, so the two always agree for a given group position.
 */
public class JunkCleanAdapter extends ExpandableRecyclerViewAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    /**
     * Group type codes stored in rowTypes. The child codes below reuse the same numbers one for
     * one, and getChildItemViewType maps each group code to its matching child code.
     */
    static private final int GROUP_APP_CACHE = 1;
    static private final int GROUP_JUNK_FOLDER = 2;
    static private final int GROUP_JUNK_FILE = 3;
    static private final int GROUP_APK = 4;
    static private final int CHILD_APP_CACHE = 1;
    static private final int CHILD_JUNK_FOLDER = 2;
    static private final int CHILD_JUNK_FILE = 3;
    static private final int CHILD_APK = 4;
    /**
     * Maps group position to group type. refresh() fills it in the fixed order app cache, folder,
     * file, APK and skips empty categories. For example, if only junk files and APKs were found,
     * it holds [3, 4] and group 0 is the junk file group.
     */
    private List<Integer> rowTypes = new ArrayList<Integer>(); // 数据类型
    /**
     * Selection sets keyed by package name for app caches and by absolute path for the other three
     * groups. Their strings are what getSelectedPaths returns.
     */
    private Set<String> selectedAppPackages = new HashSet<>();
    private Set<String> selectedFolders = new HashSet<>();
    private Set<String> selectedJunkFiles = new HashSet<>();
    private Set<String> selectedApks = new HashSet<>();
    /**
     * Folder list taken from the scanner by loadFolderPaths and kept until the next refresh. Its
     * order gives the child positions in the folder group, and the group checkbox reselects from
     * it.
     */
    List<String> folderPaths = new ArrayList<>();
    /**
     * Set only in refresh(); per-row and per-group toggles leave it unchanged. It sums every
     * preselected cache, folder and junk file plus the length of every listed APK, flagged or not.
     */
    private long totalSelectedSize = 0L;

    /**
     * Drives the group rows. While the state names a group's phase, that group shows a progress
     * view instead of its checkbox. Any state other than CLEANING_NONE makes getChildCount report
     * zero children.
     */
    public enum CleaningState {
        CLEANING_NONE,
        CLEANING_APP_CACHE,
        CLEANING_JUNK_FOLDER,
        CLEANING_JUNK_FILE,
        CLEANING_APKS,
        CLEANING_DONE,
    }

    CleaningState cleaningState = CleaningState.CLEANING_NONE;
    /**
     * Per-group progress values, reset to 0 by refresh(). The group binders treat exactly 100 as a
     * finished phase and show the ok icon in place of the checkbox.
     */
    int appCacheProgress = 0;
    int junkFolderProgress = 0;
    int junkFileProgress = 0;
    int apkProgress = 0;

    /**
     * Uses the application context, so the details screen is started without the row's own
     * context.
     */
    private static void openAppDetails(JunkScanner.AppCacheItem item, View view) {
        FileSizeUtils.showAppDetails(view.getContext().getApplicationContext(), item.packageName);
    }

    /**
     * Flips membership of the APK's absolute path and updates the checkbox image at once on the
     * bound holder. notifyChildChanged then asks for a rebind, which reads the same set and shows
     * the same image.
     */
    private void toggleApk(File apkFile, ChildRows.ChildViewHolder holder, int groupPosition, int childPosition, View view) {
        if (selectedApks.contains(apkFile.getAbsolutePath())) {
            selectedApks.remove(apkFile.getAbsolutePath());
            holder.check.setImageResource(R.drawable.ic_unchecked);
        } else {
            selectedApks.add(apkFile.getAbsolutePath());
            holder.check.setImageResource(R.drawable.ic_checked);
        }
        notifyChildChanged(groupPosition, childPosition);
    }

    /**
     * The group is renotified after expanding or collapsing so that onBindGroupViewHolder redraws
     * the arrow icon to match the new state.
     */
    private void toggleGroup(int groupPosition, View view) {
        if (isGroupExpanded(groupPosition)) {
            collapseGroup(groupPosition);
            notifyGroupChanged(groupPosition);
        } else {
            expandGroup(groupPosition);
            notifyGroupChanged(groupPosition);
        }
    }

    @Override // ExpandableRecyclerViewAdapter
    public int getGroupCount() {
        return rowTypes.size();
    }

    /**
     * Returns null while a scan is running or when there is no scanner instance. Every caller
     * below checks for null and falls back to zero or an empty result.
     */
    List<JunkScanner.AppCacheItem> getAppCacheItems() {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getLargeDataItems();
        else
            return null;
    }

    /**
     * A child position indexes the scanner's APK list directly, so the list order is the row
     * order. An index past the end gives null, and bindApkChild then leaves the row as it was.
     */
    Pair<File, Boolean> getApkPair(int index) {
        List<Pair<File, Boolean>> apks = getApkItems();
        if (apks == null || apks.size() <= index)
            return null;
        return apks.get(index);
    }

    /**
     * Also rejects negative indexes. A null result makes bindAppCacheChild skip icon, title and
     * checkbox, and makes the row click do nothing.
     */
    JunkScanner.AppCacheItem getAppCacheItem(int index) {
        List<JunkScanner.AppCacheItem> items = getAppCacheItems();
        if (items == null || index < 0 || items.size() <= index)
            return null;
        return items.get(index);
    }

    List<File> getFolderFiles(String path) {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getFolderFiles(path);
        else
            return null;
    }

    List<Pair<File, Boolean>> getApkItems() {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getApkFiles();
        else
            return null;
    }

    List<File> getJunkFiles() {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getJunkFiles();
        else
            return null;
    }

    int getFolderCount() {
        return folderPaths.size();
    }

    /**
     * When the scanner is busy or absent, the previous folderPaths is kept. refresh() has already
     * cleared the selections by then, so a kept list is not reselected unless it is non-empty.
     */
    void loadFolderPaths() {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            folderPaths =  junkScanner.listFolderPaths();
    }

    int getFolderFileCount(String folder) {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getFolderFileCount(folder);
        else
            return 0;
    }

    long getJunkFolderSize() {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getTotalFolderSize();
        else
            return 0;
    }

    /**
     * The scanner looks up application info by the APK's absolute path. A null result makes
     * bindApkChild show the generic APK icon.
     */
    ApplicationInfo findApplicationInfo(String apkPath) {
        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null && !junkScanner.isScanning())
            return junkScanner.getApplicationInfo(apkPath);
        else
            return null;
    }

    File getJunkFileAt(int index) {
        List<File> files = getJunkFiles();
        if (files == null || files.size() <= index)
            return null;
        return files.get(index);
    }

    int getApkCount() {
        List<Pair<File, Boolean>> items = getApkItems();
        if (items != null)
            return items.size();
        else
            return 0;
    }

    int getAppCacheCount() {
        List<JunkScanner.AppCacheItem> items = getAppCacheItems();
        if (items != null)
            return items.size();
        else
            return 0;
    }

    int getJunkFileCount() {
        List<File> items = getJunkFiles();
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Throws if groupPosition is outside rowTypes, so callers must use positions below
     * getGroupCount().
     */
    @Override // ExpandableRecyclerViewAdapter
    public int getGroupItemViewType(int groupPosition) {
        return rowTypes.get(groupPosition);
    }

    @Override // ExpandableRecyclerViewAdapter
    public int getChildCount(int groupPosition) {
        // groups show no children while a cleaning is running or done
        if (cleaningState != CleaningState.CLEANING_NONE)
            return 0;
        // Each count comes straight from the scanner, or from folderPaths for folders. A group
        // whose data is unavailable reports 0 children.
        switch (getGroupItemViewType(groupPosition)) {
            case GROUP_APP_CACHE:
                return getAppCacheCount();
            case GROUP_JUNK_FOLDER:
                return getFolderCount();
            case GROUP_JUNK_FILE:
                return getJunkFileCount();
            case GROUP_APK:
                return getApkCount();
        }
        return 0;
    }

    @Override // ExpandableRecyclerViewAdapter
    public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        return new GroupRows.GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.row_group_junk, viewGroup, false));
    }

    @Override // ExpandableRecyclerViewAdapter
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        return new ChildRows.ChildViewHolder(LayoutInflater.from(context).inflate(R.layout.row_child_junk, viewGroup, false));
    }

    @Override // ExpandableRecyclerViewAdapter
    public void onBindGroupViewHolder(RecyclerView.ViewHolder viewHolder, int groupPosition) {
        // The whole group row, not just the arrow, toggles expansion. The lambda captures the
        // position at bind time.
        View.OnClickListener expandCollapseListener = (View v) -> toggleGroup(groupPosition, v);
        GroupRows.GroupViewHolder holder = (GroupRows.GroupViewHolder) viewHolder;
        // The arrow is hidden when the group has nothing to expand. This includes every cleaning
        // state, because getChildCount returns 0 then.
        if (getChildCount(groupPosition) == 0) {
            holder.arrow.setVisibility(View.INVISIBLE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
            if (isGroupExpanded(groupPosition)) {
                holder.arrow.setImageResource(R.drawable.ic_expanded);
            } else {
                holder.arrow.setImageResource(R.drawable.ic_collapsed);
            }
        }
        holder.itemView.setOnClickListener(expandCollapseListener);
        // Runs before the per-group binder, which sets the checkbox image again afterwards.
        if (cleaningState == CleaningState.CLEANING_DONE)
            holder.checkBox.setImageResource(R.drawable.ic_ok_icon);
        switch (getGroupItemViewType(groupPosition)) {
            case GROUP_APP_CACHE:
                bindAppCacheGroup(holder, groupPosition);
                break;
            case GROUP_JUNK_FOLDER:
                bindFolderGroup(holder, groupPosition);
                break;
            case GROUP_JUNK_FILE:
                bindFileGroup(holder, groupPosition);
                break;
            case GROUP_APK:
                bindApkGroup(holder, groupPosition);
                break;
        }
    }

    @Override // ExpandableRecyclerViewAdapter
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
        ChildRows.ChildViewHolder viewHolder = (ChildRows.ChildViewHolder) holder;
        switch (getChildItemViewType(groupPosition, childPosition)) {
            case CHILD_APP_CACHE:
                bindAppCacheChild(viewHolder, groupPosition, childPosition);
                break;
            case CHILD_JUNK_FOLDER:
                bindFolderChild(viewHolder, groupPosition, childPosition);
                break;
            case CHILD_JUNK_FILE:
                bindFileChild(viewHolder, groupPosition, childPosition);
                break;
            case CHILD_APK:
                bindApkChild(viewHolder, groupPosition, childPosition);
                break;
        }
    }

    /**
     * Unknown group codes fall back to the app cache child type. This cannot arise from refresh(),
     * which only adds the four known codes.
     */
    @Override // ExpandableRecyclerViewAdapter
    public int getChildItemViewType(int groupPosition, int childPosition) {
        switch (getGroupItemViewType(groupPosition))
        {
            case GROUP_APP_CACHE:
                return CHILD_APP_CACHE;
            case GROUP_JUNK_FOLDER:
                return CHILD_JUNK_FOLDER;
            case GROUP_JUNK_FILE:
                return CHILD_JUNK_FILE;
            case GROUP_APK:
                return CHILD_APK;
            default:
                return CHILD_APP_CACHE;
        }
    }

    /**
     * A full data-set notification is used because the change affects every group row (progress
     * view versus checkbox) and every child count.
     */
    public void setCleaningState(CleaningState state) {
        cleaningState = state;
        notifyDataSetChanged();
    }

    /**
     * Only stores the value. It shows on screen at the next bind, for example after
     * setCleaningState or a notify call. CLEANING_NONE and CLEANING_DONE are ignored.
     */
    public void setProgress(CleaningState state, int progress) {
        switch (state) {
            case CLEANING_JUNK_FILE:
                junkFileProgress = progress;
                break;
            case CLEANING_JUNK_FOLDER:
                junkFolderProgress = progress;
                break;
            case CLEANING_APP_CACHE:
                appCacheProgress = progress;
                break;
            case CLEANING_APKS:
                apkProgress = progress;
                break;
        }
    }

    /**
     * Resetting progress to 0 removes the finished ok icons from an earlier run. Clearing rowTypes
     * and all four selection sets first means each call starts from an empty state.
     */
    public void refresh() {
        appCacheProgress = 0;
        junkFolderProgress = 0;
        junkFileProgress = 0;
        apkProgress = 0;
        rowTypes.clear();
        selectedAppPackages.clear();
        selectedFolders.clear();
        selectedJunkFiles.clear();
        selectedApks.clear();
        totalSelectedSize = 0L;
        List<JunkScanner.AppCacheItem> appCacheList = getAppCacheItems();
        // Every app cache found is preselected, and its size is added to the total.
        if (appCacheList != null && appCacheList.size() > 0) {
            rowTypes.add(GROUP_APP_CACHE);
            for (JunkScanner.AppCacheItem item : appCacheList) {
                selectedAppPackages.add(item.packageName);
                totalSelectedSize += item.size;
            }
        }
        loadFolderPaths();
        if (folderPaths != null && folderPaths.size() > 0) {
            rowTypes.add(GROUP_JUNK_FOLDER);
            for (String folder : folderPaths) {
                selectedFolders.add(folder);
            }
        }
        // The folder total is taken from the scanner as one figure rather than summed per folder.
        // It is added even when no folder group was created, in which case the scanner presumably
        // reports 0.
        totalSelectedSize += getJunkFolderSize();
        List<File> junkFiles = getJunkFiles();
        if (junkFiles != null && junkFiles.size() > 0) {
            rowTypes.add(GROUP_JUNK_FILE);
            for (File file : junkFiles) {
                selectedJunkFiles.add(file.getAbsolutePath());
                totalSelectedSize += file.length();
            }
        }
        // Unlike the other groups, APK lengths are summed for every file, while only flagged files
        // are preselected. The same flag chooses the installed label in bindApkChild.
        List<Pair<File, Boolean>> apks = getApkItems();
        if (apks != null && apks.size() > 0) {
            rowTypes.add(GROUP_APK);
            for (Pair<File, Boolean> apk : apks) {
                // only APKs flagged in the pair are preselected
                if (apk.second) {
                    selectedApks.add(apk.first.getAbsolutePath());
                }
                totalSelectedSize += apk.first.length();
            }
        }
        // Called last, after rowTypes holds the new groups.
        resetGroups();
    }

    /**
     * Compares sizes only, and requires at least one selection. For example, with 3 cache items
     * and 3 selected packages it returns true; with 0 items it returns false even though both
     * counts are 0.
     */
    public boolean allAppCacheSelected() {
        return selectedAppPackages.size() > 0 && (selectedAppPackages.size() == getAppCacheCount());
    }

    /**
     * Returns the text after the last slash and strips trailing slashes by recursing. For example,
     * "/a/b/" finds the slash at index 4, which equals length-1, so it retries with "/a/b" and
     * returns "b". A path with no slash is returned as is, and "/" yields an empty string because
     * index 0 is not stripped.
     */
    String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            return path;
        }
        // if the slash appears as the last trailing character of the name:
        if (separator > 0 && separator == (path.length() - 1)) {
            // trim any trailing slashes
            return getFileName(path.substring(0, path.length() - 1));
        }
        return path.substring(separator + 1);
    }

    /**
     * The shared pattern of the four group binders: show the progress view while this group's
     * phase runs; otherwise show the ok icon once progress reached 100; otherwise show a tick if
     * anything in the group is selected and append a count and size to the title.
     */
    void bindFolderGroup(GroupRows.GroupViewHolder holder, int groupPosition) {
        boolean isSumInfo = false;
        if (cleaningState == CleaningState.CLEANING_JUNK_FOLDER) {
            holder.progressView.setProgress(junkFolderProgress);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // The padding is zeroed only here for the ok icon and is never restored, so a recycled
            // holder keeps zero padding.
            if (junkFolderProgress == 100) {
                holder.checkBox.setPadding(0, 0, 0, 0);
                holder.checkBox.setImageResource(R.drawable.ic_ok_icon);
            } else {
                if (selectedFolders != null && selectedFolders.size() > 0) {
                    holder.checkBox.setImageResource(R.drawable.ic_checked);
                } else {
                    holder.checkBox.setImageResource(R.drawable.ic_unchecked);
                }
                isSumInfo = true;
            }
        }
        holder.groupIcon.setImageResource(R.drawable.ic_group_folder);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any selection, even partial, counts as selected, so a click clears all. Only an
                // empty selection is refilled with every folder in folderPaths.
                if (selectedFolders != null && selectedFolders.size() > 0) {
                    selectedFolders.clear();
                } else {
                    selectedFolders.clear();
                    for (String path : folderPaths) {
                        selectedFolders.add(path);
                    }
                }
                JunkCleanAdapter.this.notifyGroupChanged(groupPosition);
            }
        });
        String groupTitle = holder.itemView.getContext().getString(R.string.junk_folders);
        // The title gets the form name(count)(size). For example, 5 folders give "(5)" followed by
        // the formatted total from getJunkFolderSize in a second pair of brackets.
        if (isSumInfo) {
            int count = getFolderCount();
            groupTitle = groupTitle + "(";
            groupTitle += count;
            groupTitle += ")";
            groupTitle += "(";
            groupTitle += FileSizeUtils.formatSize(getJunkFolderSize());
            groupTitle += ")";
        }
        holder.groupTitle.setText(groupTitle);
    }

    String formatFolderSize(String folderPath) {
        JunkScanner junkScanner = JunkScanner.getInstance();
        long size = (junkScanner != null && !junkScanner.isScanning()) ? junkScanner.getFolderSize(folderPath) : 0;
        return FileSizeUtils.formatSize(size);
    }

    void bindFileGroup(GroupRows.GroupViewHolder holder, int groupPosition) {
        // The file list is read once per bind and captured by the click listener below, so
        // select-all uses the list as it was when this row was bound.
        List<File> files = getJunkFiles();
        boolean isSumInfo = false;
        if (cleaningState == CleaningState.CLEANING_JUNK_FILE) {
            holder.progressView.setProgress(junkFileProgress);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (junkFileProgress == 100) {
                holder.checkBox.setPadding(0, 0, 0, 0);
                holder.checkBox.setImageResource(R.drawable.ic_ok_icon);
            } else {
                if (selectedJunkFiles != null && selectedJunkFiles.size() > 0) {
                    holder.checkBox.setImageResource(R.drawable.ic_checked);
                } else {
                    holder.checkBox.setImageResource(R.drawable.ic_unchecked);
                }
                isSumInfo = true;
            }
        }
        holder.groupIcon.setImageResource(R.drawable.ic_group_file);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When files is null and nothing is selected, the click changes nothing but still
                // renotifies the group.
                if (selectedJunkFiles != null && selectedJunkFiles.size() > 0) {
                    selectedJunkFiles.clear();
                } else if (files != null) {
                    selectedJunkFiles.clear();
                    for (File file : files) {
                        selectedJunkFiles.add(file.getAbsolutePath());
                    }
                }
                JunkCleanAdapter.this.notifyGroupChanged(groupPosition);
            }
        });
        String groupTitle = holder.itemView.getContext().getString(R.string.junk_files);
        if (isSumInfo) {
            int count = (files != null) ? files.size() : 0;
            groupTitle = groupTitle +  "(";
            groupTitle += count;
            groupTitle += ")";
            groupTitle += "(";
            groupTitle += formatJunkFileSize(files);
            groupTitle += ")";
        }
        holder.groupTitle.setText(groupTitle);
    }

    String formatJunkFileSize(List<File> files) {
        long size = 0L;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return FileSizeUtils.formatSize(size);
    }

    void bindApkGroup(GroupRows.GroupViewHolder holder, int groupPosition) {
        boolean isSumInfo = false;
        if (cleaningState == CleaningState.CLEANING_APKS) {
            holder.progressView.setProgress(apkProgress);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (apkProgress == 100) {
                holder.checkBox.setPadding(0, 0, 0, 0);
                holder.checkBox.setImageResource(R.drawable.ic_ok_icon);
            } else {
                if (selectedApks != null && selectedApks.size() > 0) {
                    holder.checkBox.setImageResource(R.drawable.ic_checked);
                } else {
                    holder.checkBox.setImageResource(R.drawable.ic_unchecked);
                }
                isSumInfo = true;
            }
        }
        // Read after the state branch and captured by the listener. Select-all adds every listed
        // APK, not only the flagged ones that refresh() preselects.
        List<Pair<File, Boolean>> items = getApkItems();
        holder.groupIcon.setImageResource(R.drawable.ic_group_apk);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedApks != null && selectedApks.size() > 0) {
                    selectedApks.clear();
                } else if (items != null) {
                    for (Pair<File, Boolean> apk : items) {
                        selectedApks.add(apk.first.getAbsolutePath());
                    }
                }
                JunkCleanAdapter.this.notifyGroupChanged(groupPosition);
            }
        });
        String groupTitle = holder.itemView.getContext().getString(R.string.junk_apks);
        if (isSumInfo) {
            int count = (items != null) ? items.size() : 0;
            groupTitle = groupTitle + "(";
            groupTitle += count;
            groupTitle += ")";
            groupTitle += "(";
            groupTitle += formatApkSize(items);
            groupTitle += ")";
        }
        holder.groupTitle.setText(groupTitle);
    }

    String formatApkSize(List<Pair<File, Boolean>> items) {
        long size = 0L;
        if (items != null) {
            for (Pair<File, Boolean> item : items) {
                size += item.first.length();
            }
        }
        return FileSizeUtils.formatSize(size);
    }

    /**
     * Sums the sizes reported by the scanner for each cache item, not file lengths on disk.
     */
    String formatAppCacheSize(List<JunkScanner.AppCacheItem> items) {
        long size = 0L;
        if (items != null) {
            for (JunkScanner.AppCacheItem item : items) {
                size += item.size;
            }
        }
        return FileSizeUtils.formatSize(size);
    }

    void bindAppCacheGroup(GroupRows.GroupViewHolder holder, int groupPosition) {
        boolean isSumInfo = false;
        if (cleaningState == CleaningState.CLEANING_APP_CACHE) {
            holder.progressView.setProgress(appCacheProgress);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (appCacheProgress == 100) {
                holder.checkBox.setPadding(0, 0, 0, 0);
                holder.checkBox.setImageResource(R.drawable.ic_ok_icon);
            } else {
                if (selectedAppPackages != null && selectedAppPackages.size() > 0) {
                    holder.checkBox.setImageResource(R.drawable.ic_checked);
                } else {
                    holder.checkBox.setImageResource(R.drawable.ic_unchecked);
                }
                isSumInfo = true;
            }
        }
        // Captured by the click listener; select-all rebuilds the set from this list, so it uses
        // the items as they were at bind time.
        List<JunkScanner.AppCacheItem> items = getAppCacheItems();
        holder.groupIcon.setImageResource(R.drawable.ic_group_app_cache);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedAppPackages != null && selectedAppPackages.size() > 0) {
                    selectedAppPackages.clear();
                } else {
                    if (selectedAppPackages == null)
                        selectedAppPackages = new HashSet<>();
                    selectedAppPackages.clear();
                    if (items != null) {
                        for (JunkScanner.AppCacheItem item : items) {
                            selectedAppPackages.add(item.packageName);
                        }
                    }
                }
                JunkCleanAdapter.this.notifyGroupChanged(groupPosition);
            }
        });
        String groupTitle = holder.itemView.getContext().getString(R.string.app_cache);
        if (isSumInfo) {
            int count = (items != null) ? items.size() : 0;
            groupTitle = groupTitle + "(";
            groupTitle += count;
            groupTitle += ")";
            groupTitle += "(";
            groupTitle += formatAppCacheSize(items);
            groupTitle += ")";
        }
        holder.groupTitle.setText(groupTitle);
    }

    void bindAppCacheChild(ChildRows.ChildViewHolder holder, int groupPosition, int childPosition)
    {
        holder.check.setVisibility(View.VISIBLE);
        Context context = holder.itemView.getContext();
        // When VersionCompat.needsAppContext() is true, the application context is used for both
        // the package manager and Glide instead of the row's context.
        if (VersionCompat.needsAppContext())
            context = context.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // Uses childPosition as a direct index into the scanner's cache list.
        JunkScanner.AppCacheItem item = getAppCacheItem(childPosition);
        if (item != null) {
            // A failed package lookup shows the APK icon.
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(item.packageName, 0);
                Glide.with(context).load(applicationInfo).into(holder.icon);
            } catch (Throwable t) {
                Glide.with(context).load(R.drawable.ic_apk).into(holder.icon);
            }
            holder.title.setText(item.label + "(" + FileSizeUtils.formatSize(item.size) + ")");
            if (selectedAppPackages.contains(item.packageName)) {
                holder.check.setImageResource(R.drawable.ic_checked);
            } else {
                holder.check.setImageResource(R.drawable.ic_unchecked);
            }
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is captured at bind time, so the toggle acts on the package shown
                    // when the row was bound.
                    if (selectedAppPackages.contains(item.packageName)) {
                        selectedAppPackages.remove(item.packageName);
                    } else {
                        selectedAppPackages.add(item.packageName);
                    }
                    JunkCleanAdapter.this.notifyChildChanged(groupPosition, childPosition);
                }
            });
        }
        // Set even when item is null; the null check inside makes such a row's click do nothing.
        holder.itemView.setOnClickListener((View v) -> {
            if (item != null) openAppDetails(item, v);
        });
    }

    void bindFolderChild(ChildRows.ChildViewHolder holder, int groupPosition, int childPosition)
    {
        // Folder rows show the full path as their title, not the short name from getFileName.
        holder.icon.setImageResource(R.drawable.ic_folder);
        if (folderPaths != null && folderPaths.size() > childPosition) {
            String path = folderPaths.get(childPosition);
            // A null entry leaves the recycled holder's title, checkbox and listener unchanged.
            if (path == null)
                return;
            holder.title.setText(path);
            if (selectedFolders.contains(path)) {
                holder.check.setImageResource(R.drawable.ic_checked);
            } else {
                holder.check.setImageResource(R.drawable.ic_unchecked);
            }
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedFolders.contains(path)) {
                        selectedFolders.remove(path);
                    } else {
                        selectedFolders.add(path);
                    }
                    JunkCleanAdapter.this.notifyChildChanged(groupPosition, childPosition);
                }
            });
        }
    }

    void bindFileChild(ChildRows.ChildViewHolder holder, int groupPosition, int childPosition)
    {
        holder.check.setVisibility(View.VISIBLE);
        // Returns early with the checkbox visible when the index is past the end of the list or
        // the list is unavailable.
        File file = getJunkFileAt(childPosition);
        if (file == null)
            return;
        // Lower-cased so that extensions such as ".PNG" or ".Jpg" also get an image thumbnail.
        String name = file.getAbsolutePath().toLowerCase();
        if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif")) {
            Context context = holder.itemView.getContext();
            if (VersionCompat.needsAppContext())
                context = context.getApplicationContext();
            // Image files are loaded by Glide from a file URI as their own thumbnail; other files
            // get a generic icon.
            Glide.with(context).load(Uri.fromFile(file)).into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.ic_file);
        }
        holder.title.setText(getFileName(file.getAbsolutePath()));
        if (selectedJunkFiles.contains(file.getAbsolutePath())) {
            holder.check.setImageResource(R.drawable.ic_checked);
        } else {
            holder.check.setImageResource(R.drawable.ic_unchecked);
        }
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedJunkFiles.contains(file.getAbsolutePath())) {
                    selectedJunkFiles.remove(file.getAbsolutePath());
                } else {
                    selectedJunkFiles.add(file.getAbsolutePath());
                }
                JunkCleanAdapter.this.notifyChildChanged(groupPosition, childPosition);
            }
        });
    }

    void bindApkChild(ChildRows.ChildViewHolder holder, int groupPosition, int childPosition)
    {
        Pair<File, Boolean> apkState = getApkPair(childPosition);
        if (apkState == null)
            return;
        Context context = holder.itemView.getContext();
        if (VersionCompat.needsAppContext())
            context = context.getApplicationContext();
        // Icon load errors are swallowed, so a failing Glide request leaves whatever image the
        // holder already had.
        ApplicationInfo applicationInfo = findApplicationInfo(apkState.first.getAbsolutePath());
        if (applicationInfo != null) {
            try {
                Glide.with(context).load(applicationInfo).into(holder.icon);
            } catch (Throwable t) {}
        } else {
            holder.icon.setImageResource(R.drawable.ic_apk);
        }
        // The pair's flag picks the installed or not-installed label. The label is put in brackets
        // before the file name, for example "(installed)app.apk" if that is what the resource
        // says.
        String prefix = "(" + (apkState.second ? holder.itemView.getContext().getResources().getString(R.string.apk_installed) : holder.itemView.getContext().getResources().getString(R.string.apk_not_installed)) + ")";
        File apkFile = apkState.first;
        holder.title.setText(prefix + getFileName(apkFile.getAbsolutePath()));
        if (selectedApks.contains(apkFile.getAbsolutePath())) {
            holder.check.setImageResource(R.drawable.ic_checked);
        } else {
            holder.check.setImageResource(R.drawable.ic_unchecked);
        }
        // Delegates to toggleApk, which updates the image itself before renotifying the row.
        holder.check.setOnClickListener((View v) -> toggleApk(apkFile, holder, groupPosition, childPosition, v));
    }

    /**
     * Copies the selection into a new list, so the caller can iterate it while the user keeps
     * toggling rows. For CLEANING_APP_CACHE the strings are package names, not paths.
     * CLEANING_NONE and CLEANING_DONE return an empty list.
     */
    public List<String> getSelectedPaths(CleaningState state) {
        List<String> paths = new ArrayList<>();
        Set<String> files = null;
        switch (state) {
            case CLEANING_APKS:
                files = selectedApks;
                break;
            case CLEANING_JUNK_FILE:
                files = selectedJunkFiles;
                break;
            case CLEANING_JUNK_FOLDER:
                files = selectedFolders;
                break;
            case CLEANING_APP_CACHE:
                files = selectedAppPackages;
                break;
        }
        if (files != null) {
            for (String file : files) {
                paths.add(file);
            }
        }
        return paths;
    }

    public long getTotalSelectedSize() {
        return totalSelectedSize;
    }

    /**
     * Needs at least one group and a positive refresh-time total. Because totalSelectedSize is not
     * updated by toggles, unticking everything does not make this return false.
     */
    public boolean hasSelection() {
        return rowTypes.size() > 0 && getTotalSelectedSize() > 0;
    }
}
