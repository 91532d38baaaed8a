/*
 * Fills the main menu list with six feature buttons and starts the chosen feature once its checks
 * pass. Each row's click goes to requestPermissionFor, which asks for read and write external
 * storage through PermissionX. openFeature runs only when every one of those permissions is
 * granted. openFeature then applies the feature's own gate (usage access, or all-files access on
 * Android R and above), records a last-used time in CleanerPrefs and starts the feature's
 * activity. The activity is held through a SoftReference, and openFeature and requestPermissionFor
 * return early once it has been cleared.
 */
package com.rennovan.phonecleaner;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.appsmgr.AppsMgrActivity;
import com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivity;
import com.rennovan.phonecleaner.blurimagescleaner.BlurImagesCleanActivity;
import com.rennovan.phonecleaner.duplicatedfilescleaner.DuplicatedFilesCleanActivity;
import com.rennovan.phonecleaner.similarimagescleaner.SimilarImagesCleanActivity;
import com.rennovan.phonecleaner.taskkiller.TaskKillerActivity;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import compat.VersionCompat;

// Adapter for the main menu
public class MainMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A soft reference, so the adapter does not by itself keep MainActivity alive; every get()
     * result has to be null-checked.
     */
    SoftReference<MainActivity> activityRef;
    /**
     * Fixed list built in the constructor; its order is the on-screen order, and getItemCount
     * reports its size, six.
     */
    List<MainMenuItem> menuItems;

    /**
     * Caches the icon and label views, which are looked up once for each inflated row_main_button
     * layout.
     */
    static class MenuViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView icon;
        TextView label;

        MenuViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(R.id.img_main_button);
            this.label = view.findViewById(R.id.tv_main_button);
        }
    }

    public MainMenuAdapter(MainActivity activity) {
        this.activityRef = new SoftReference<>(activity);
        this.menuItems = new ArrayList<>();
        this.menuItems.add(new MainMenuItem(MainMenuItem.MenuItemType.JUNK_CLEANER, R.drawable.ic_junk,R.string.junk_cleaner));
        this.menuItems.add(new MainMenuItem(MainMenuItem.MenuItemType.APPS_MGR, R.drawable.ic_analytics, R.string.apps_storage_analytics));
        this.menuItems.add(new MainMenuItem(MainMenuItem.MenuItemType.BIG_FILES_CLEANER, R.drawable.ic_big_files, R.string.big_files_cleaner));
        this.menuItems.add(new MainMenuItem(MainMenuItem.MenuItemType.SIMILAR_IMAGES_CLEANER, R.drawable.ic_similar_images, R.string.similar_images_cleaner));
        this.menuItems.add(new MainMenuItem(MainMenuItem.MenuItemType.DUPPLICATED_FILES_CLEANER, R.drawable.ic_duplicate, R.string.duplicate_files_cleaner));
        this.menuItems.add(new MainMenuItem(MainMenuItem.MenuItemType.BLUR_IMAGES_CLEANER, R.drawable.ic_blur, R.string.blur_images_cleaner));
    }

    // Need a permission check before opening the next
    void openFeature(MainMenuItem.MenuItemType featureType) {
        // If the activity has been reclaimed, the request is dropped without any feedback.
        MainActivity activity = activityRef.get();
        if(null == activity) return;

        // Each case returns without starting anything when its gate fails; on success it stores
        // the current time for that feature where shown, then launches it.
        switch(featureType) {
            // The apps manager checks usage access with no version branch, and the last-analyze
            // time is saved only after that check passes.
            case APPS_MGR:
                if(!activity.checkUsageAccess()) {
                    return;
                }
                CleanerPrefs.setLastAppsAnalyzeTime(activity, System.currentTimeMillis());
                // intent is declared here, but a switch body is one scope, so the MEMORY_BOOSTER
                // case below reuses this variable and assigns it itself.
                Intent intent = new Intent(activity, AppsMgrActivity.class);
                activity.startActivity(intent);
                break;
            case JUNK_CLEANER:
                // On Android R and above the junk cleaner needs all-files access and shows the
                // grant dialog instead when it is missing; on older versions usage access is
                // checked in its place.
                if(VersionCompat.isAtLeastR()) {
                    if(!Environment.isExternalStorageManager()) {
                        DialogHelper.showManageStorageDialog(activity);
                        return;
                    }
                } else if(!activity.checkUsageAccess()) {
                    return;
                }
                activity.openJunkCleaner();
                break;
            case MEMORY_BOOSTER:
                if(!activity.checkUsageAccess()) {
                    return;
                }
                intent = new Intent(activity, TaskKillerActivity.class);
                activity.startActivity(intent);
                break;
            // For the four file and image cleaners, the all-files check applies only on Android R
            // and above. Below R there is no check here beyond the storage permissions requested
            // before openFeature.
            case SIMILAR_IMAGES_CLEANER:
                if(VersionCompat.isAtLeastR()) {
                    if(!Environment.isExternalStorageManager()) {
                        DialogHelper.showManageStorageDialog(activity);
                        return;
                    }
                }
            {
                CleanerPrefs.setLastSimilarImagesCleanTime(activity, System.currentTimeMillis());
                Intent similarImagesIntent = new Intent(activity, SimilarImagesCleanActivity.class);
                activity.startActivity(similarImagesIntent);
            }
            break;
            case DUPPLICATED_FILES_CLEANER:
                if(VersionCompat.isAtLeastR()) {
                    if(!Environment.isExternalStorageManager()) {
                        DialogHelper.showManageStorageDialog(activity);
                        return;
                    }
                }
            {
                CleanerPrefs.setLastDuplicatedFilesCleanTime(activity, System.currentTimeMillis());
                Intent duplicatedFilesIntent = new Intent(activity, DuplicatedFilesCleanActivity.class);
                activity.startActivity(duplicatedFilesIntent);
            }
            break;
            case BLUR_IMAGES_CLEANER:
                if(VersionCompat.isAtLeastR()) {
                    if(!Environment.isExternalStorageManager()) {
                        DialogHelper.showManageStorageDialog(activity);
                        return;
                    }
                }
            {
                CleanerPrefs.setLastBlurryImagesCleanTime(activity, System.currentTimeMillis());
                Intent blurImagesIntent = new Intent(activity, BlurImagesCleanActivity.class);
                activity.startActivity(blurImagesIntent);
            }
            break;
            case BIG_FILES_CLEANER:
                if(VersionCompat.isAtLeastR()) {
                    if(!Environment.isExternalStorageManager()) {
                        DialogHelper.showManageStorageDialog(activity);
                        return;
                    }
                }
            {
                CleanerPrefs.setLastBigFilesCleanTime(activity, System.currentTimeMillis());
                Intent bigFilesIntent = new Intent(activity, BigFilesCleanActivity.class);
                activity.startActivity(bigFilesIntent);
            }
            break;
        }
    }

    /**
     * Runs on every tap, so openFeature is reached only through this permission result.
     */
    void requestPermissionFor(MainMenuItem.MenuItemType featureType) {
        MainActivity activity = activityRef.get();
        if(null == activity) return;
        String[] permissions = new String[]{READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE};
        PermissionX.init(activity)
                .permissions(permissions)
                .onExplainRequestReason((scope, deniedList) -> MainMenuAdapter.showPermissionRationale(activity, scope, deniedList))
                .request((allGranted, grantedList, deniedList) -> onPermissionResult(featureType, allGranted, grantedList, deniedList));
    }

    /**
     * When PermissionX has denied permissions that need explaining, shows its request-reason
     * dialog with the shared rationale text and an OK button, which lets PermissionX request them
     * again.
     */
    private static void showPermissionRationale(MainActivity activity, ExplainScope explainScope, List deniedPermissions) {
        explainScope.showRequestReasonDialog(deniedPermissions, activity.getResources().getString(R.string.common_permission_rational), activity.getResources().getString(R.string.common_dialog_ok));
    }

    /**
     * Opens the feature only when every requested permission was granted; on partial or full
     * denial nothing happens, and the two lists are not used.
     */
    private void onPermissionResult(MainMenuItem.MenuItemType featureType, boolean allGranted, List grantedList, List deniedList) {
        if(allGranted) {
            openFeature(featureType);
        }
    }

    private void onButtonClicked(MainMenuItem menuItem, View v) {
        requestPermissionFor(menuItem.type);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The lambda captures this position's item, so a recycled holder gets a new listener on
        // each bind and a click always opens the item last bound to it.
        MainMenuItem menuItem = menuItems.get(position);
        // The cast holds because onCreateViewHolder creates only MenuViewHolder instances, for the
        // single view type.
        MenuViewHolder menuHolder = (MenuViewHolder) holder;
        menuHolder.itemView.setOnClickListener(v -> onButtonClicked(menuItem, v));
        menuHolder.icon.setImageResource(menuItem.iconRes);
        menuHolder.label.setText(menuItem.titleRes);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MainActivity activity = activityRef.get();
        if(null == activity) return null;
        // Inflated with the parent for its layout params but not attached (false), because
        // RecyclerView attaches rows itself.
        View row = LayoutInflater.from(activity).inflate(R.layout.row_main_button, parent, false);
        return new MenuViewHolder(row);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }
}
