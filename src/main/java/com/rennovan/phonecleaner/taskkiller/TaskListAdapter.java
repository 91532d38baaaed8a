/*
 * Keeps its own list of AppProcess rows, filled by copying from the constructor or from
 * setProcesses, so later changes to the caller's list do not reach the adapter. Each row shows the
 * label as text and gets its icon by handing the package's ApplicationInfo to Glide.
 * removeProcess, clear and setProcesses change the list and notify the RecyclerView, while
 * getProcesses returns a separate, filtered list for the caller to act on.
 */
package com.rennovan.phonecleaner.taskkiller;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rennovan.phonecleaner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the scanned processes of the task killer, one row with the app's icon and label each.
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskViewHolder> {
    private Activity activity;
    /**
     * Never null; every change to it must be followed by a notify call so RecyclerView's positions
     * stay in step with the data.
     */
    private List<AppProcess> processes = new ArrayList<>();

    public TaskListAdapter(Activity activity, List<AppProcess> processes) {
        this.activity = activity;
        // A null argument leaves the list empty instead of failing.
        if (processes != null)
            this.processes.addAll(processes);
    }

    /**
     * A copy of the processes to kill, so clearing the list afterwards leaves it whole. Protected
     * packages (marked by the scan) are left out.
     */
    public List<AppProcess> getProcesses() {
        // Example: with three processes of which one is protected, the copy holds two and the
        // adapter's own list keeps all three.
        List<AppProcess> copy = new ArrayList<>();
        for (AppProcess process : processes) {
            if (!process.isProtectedPackage())
                copy.add(process);
        }
        return copy;
    }

    public void setProcesses(List<AppProcess> processes) {
        this.processes.clear();
        if (processes != null)
            this.processes.addAll(processes);
        // The whole content may have changed, so no per-item notification can be derived here.
        notifyDataSetChanged();
    }

    public void clear() {
        processes.clear();
        notifyDataSetChanged();
    }

    public void removeProcess(AppProcess process) {
        // indexOf compares with equals, so a process that matches nothing is ignored; the index
        // found before removal is the one reported to notifyItemRemoved.
        int index = processes.indexOf(process);
        if (index >= 0) {
            processes.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Drops the list and the activity when the screen is destroyed.
     */
    public void release() {
        // Unlike clear, this sends no change notification.
        processes.clear();
        activity = null;
    }

    @Override
    public int getItemCount() {
        return processes.size();
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        return new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_task, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {
        AppProcess process = processes.get(position);
        holder.name.setText(process.getLabel());
        // A package that is gone keeps the recycled icon.
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and the empty catch below also swallows anything the Glide call throws.
            ApplicationInfo info = holder.itemView.getContext().getPackageManager().getApplicationInfo(process.getPackageName(), 0);
            // The ApplicationInfo model is turned into the app icon by the loader that
            // AppIconGlideModule registers.
            Glide.with(activity).load(info).into(holder.icon);
        } catch (Throwable t) {
        }
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView icon;
        TextView name;

        public TaskViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.task_icon);
            name = itemView.findViewById(R.id.task_name);
        }
    }
}
