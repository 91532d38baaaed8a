/*
 * Finds reclaimable storage for a cleaner: per-app cache sizes, junk files and folders under each
 * app's external data directory and across external storage, and stray APK archives. A single
 * instance from getOrCreate owns the result collections. startScan clears them and runs a ScanTask
 * on the thread pool. Its background pass goes through installed packages (cache size, then a walk
 * of the package's Android/data directory, on versions below R), then walks the rest of external
 * storage, and finally checks each found APK against installed versions. Progress and the
 * per-package items reach listeners on the main thread, where the task's item lists are copied
 * into the scanner's; callers then read results through the getters and free space with
 * cleanPackage or deleteFolder.
 */
package com.rennovan.phonecleaner.junkcleaner;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Pair;

import com.rennovan.phonecleaner.DebugLog;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.appsmgr.AppscanTask;
import compat.VersionCompat;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.utils.PendingItems;

import java.io.File;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most result fields are written directly by the scan's background thread, while cacheItems and
 * dataItems are filled only from onProgressUpdate and onCancelled on the main thread.
 */
public class JunkScanner {
    /**
     * Regex patterns shared by every instance and built once per process by initFilters:
     * fileFilters and apkFilter hold whole-path, case-insensitive extension patterns, and
     * folderFilters holds path-segment patterns.
     */
    private static List<String> fileFilters;
    private static List<String> folderFilters;
    private static String apkFilter;

    private static final String TAG = "JunkScanner";
    /**
     * Items must exceed this 65536-byte threshold strictly, so an app with exactly 64 KiB of cache
     * gets no item.
     */
    private static final long MIN_CACHE_BYTES = 64 * 1024;
    /**
     * Size recorded for empty directories, and the floor that a folder's size must exceed to be
     * listed or totalled.
     */
    private static final long EMPTY_SIZE = 0;


    /**
     * The current task. startScan replaces it and stopScan nulls it; the task's callbacks compare
     * themselves against it to drop work from a replaced task.
     */
    ScanTask scanTask;

    List<ScanListener> listeners = new ArrayList<>();
    /**
     * Set by startScan and cleared by stopScan and onPostExecute; onCancelled leaves it as it is.
     */
    boolean scanning = false;
    /**
     * Wall-clock milliseconds of the last scan that reached onPostExecute, or 0 before that.
     */
    long lastScanTime = 0;

    /**
     * Scanner-side copies of the task's per-package items, filled when the finished progress
     * arrives or when the task is cancelled.
     */
    List<AppCacheItem> cacheItems = new ArrayList<>();
    List<AppCacheItem> dataItems = new ArrayList<>();
    /**
     * Per package, the (measured bytes, absolute path) of each data subfolder matched during
     * scanDataDir; cleanPackage deletes these paths.
     */
    private Map<String, List<Pair<Long, String>>> pathSizesByPackage = new HashMap<>();
    /**
     * Per package, data files matched by an extension filter; cleanPackage deletes each one that
     * still exists.
     */
    private Map<String, List<File>> deletableFilesByPackage = new HashMap<>();

    /**
     * Data directories already walked per package, so the external-storage walk skips them instead
     * of counting them twice.
     */
    Set<String> scannedDataPaths = new HashSet<>();
    /**
     * Parsed archive info keyed by the APK's absolute path, filled after the walk for archives the
     * package manager can parse.
     */
    private Map<String, PackageInfo> apkInfos = new HashMap<>();

    /**
     * When true, empty directories are recorded as results instead of being descended into.
     */
    private boolean deleteEmptyDirs = false;


    Context context;

    private static JunkScanner instance;
    private File externalStorage;
    /**
     * With external storage at /storage/emulated/0 this is /storage/emulated/0/Android/data, the
     * root for getDataPath and getCachePath.
     */
    private String dataRoot;
    /**
     * Files under external storage that matched a file filter, sorted by PathComparator at the end
     * of the walk.
     */
    private List<File> junkFiles = new ArrayList<>();
    /**
     * Matched folder path to (total bytes, contained files); empty directories are stored with a
     * null pair, which the listing and total methods skip.
     */
    private Map<String, Pair<Long, List<File>>> folderContents = new HashMap<>();

    /**
     * Found archives with a flag that starts true and is set to false when the archive's version
     * code is higher than the installed package's.
     */
    private List<Pair<File, Boolean>> apkFiles = new ArrayList<>();
    private long apkSize = 0;
    private long junkSize = 0;
    /**
     * Per-folder accumulator: collectFolderContents zeroes it and collectFiles adds to it before
     * the pair is stored.
     */
    private long folderSize = 0;
    /**
     * Per-package running total: scanDataDir zeroes it, and classifyDataFile and
     * classifyFolderData add to it.
     */
    long dataSize = 0;

    /**
     * Builds the filters from this context's resources on first use; the paths are fixed at
     * construction from the external storage directory.
     */
    private JunkScanner(Context context) {
        this.context = context;
        externalStorage = Environment.getExternalStorageDirectory();
        dataRoot = externalStorage + "/Android/data";
        initFilters(context);
    }


    /**
     * Keeps the application context, not the caller's. It returns null when no instance exists yet
     * and context is null, and later calls ignore their context.
     */
    public static JunkScanner getOrCreate(Context context) {
        if (instance == null && context != null) {
            instance = new JunkScanner(context.getApplicationContext());
        }

        return instance;
    }


    /**
     * Returns the stored list itself, not a copy. It returns null for an empty path, an unknown
     * path, or an empty-directory entry.
     */
    public List<File> getFolderFiles(String path) {
        if (!TextUtils.isEmpty(path)) {
            Pair<Long, List<File>> pair = folderContents.get(path);
            if (pair != null && pair.second != null) {
                return pair.second;
            }
        }
        return null;
    }


    public int getFolderFileCount(String path) {
        if (!TextUtils.isEmpty(path)) {
            Pair<Long, List<File>> pair = folderContents.get(path);
            if (pair != null && pair.second != null) {
                return pair.second.size();
            }
        }
        return 0;
    }

    /**
     * Only entries with a pair and a size above zero are kept, so empty-directory entries and
     * folders whose files were all unreadable are left out.
     */
    public List<String> listFolderPaths() {
        List<String> paths = new ArrayList<>();
        Set<String> keys = folderContents.keySet();
        if (keys != null) {
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    Pair<Long, List<File>> pair = folderContents.get(key);
                    if (pair != null && pair.first > EMPTY_SIZE) {
                        paths.add(key);
                    }
                }
            }
        }
        // NameComparator negates the collator, so paths come out in reverse locale order, e.g.
        // "/sdcard/b" before "/sdcard/a".
        Collections.sort(paths, new NameComparator());
        return paths;
    }

    /**
     * Sums the same entries that listFolderPaths returns.
     */
    public long getTotalFolderSize() {
        long totalSize = 0;
        Set<String> keys = folderContents.keySet();
        if (keys != null) {
            for (String key : keys) {
                if (!TextUtils.isEmpty(key)) {
                    Pair<Long, List<File>> pair = folderContents.get(key);
                    if (pair != null && pair.first > EMPTY_SIZE) {
                        totalSize += pair.first;
                    }
                }
            }
        }
        return totalSize;
    }

    /**
     * Returns 0 for an unknown key and for an empty-directory entry, whose pair is null.
     */
    public long getFolderSize(String key) {
        Pair<Long, List<File>> pair = folderContents.get(key);
        long size = EMPTY_SIZE;
        if (pair != null && pair.first != null) {
            size = pair.first;
        }
        return size;
    }

    /**
     * Each list is built only while its static field is null, so resources are read once per
     * process even if several scanners are created.
     */
    void initFilters(Context context) {
        if (fileFilters == null) {
            fileFilters = new ArrayList<>();
            String[] genericFilters = context.getResources().getStringArray(R.array.generic_filter_files);
            for (String filter : genericFilters) {
                fileFilters.add(toExtensionPattern(filter));
            }
        }

        if (folderFilters == null) {
            folderFilters = new ArrayList<>();
            String[] filters = context.getResources().getStringArray(R.array.generic_filter_folders);
            for (String filter : filters) {
                folderFilters.add(toFolderPattern(filter));
                folderFilters.add(getCacheFolderPattern());
            }
        }

        if (apkFilter == null) {
            // Produces the case-insensitive pattern that classifyJunkFile and classifyDataFile use
            // to pick out archives.
            apkFilter = toExtensionPattern(".apk");
        }
    }

    /**
     * Only the size counters are reset here; the task's own counters start fresh with each new
     * ScanTask.
     */
    public void startScan() {
        // A running scan is cancelled before the shared results are cleared.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        scanning = true;
        clearResults();
        apkSize = 0;
        junkSize = 0;
        folderSize = 0;
        // Assigning the new task before it runs makes the old task's queued onProgressUpdate and
        // its onCancelled see a different scanTask and return early.
        scanTask = new ScanTask(context);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * cancel(false) does not interrupt; the background loops stop at their next isCancelled check.
     * Because scanTask becomes null, that task's onCancelled still copies its items and notifies
     * listeners.
     */
    public void stopScan() {
        if (scanTask != null) {
            NativeFileUtil.stopRunning();
            scanTask.cancel(false);
            scanTask = null;
        }
        scanning = false;
    }


    /**
     * Duplicate checks use the listener's equals, so the same listener is notified once per event.
     */
    public void addListener(ScanListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    /**
     * Without recorded folders for the package it deletes only its cache folder under
     * Android/data. Otherwise it deletes each recorded folder, then any still-existing deletable
     * files. The return value is bytes counted by deleteFolder plus the lengths of those files.
     */
    public long cleanPackage(String packageName) {
        long size = 0;
        List<Pair<Long, String>> paths = pathSizesByPackage.get(packageName);
        if (paths == null) {
            size += deleteFolder(getCachePath(packageName));
        } else {
            for (Pair<Long, String> path : paths) {
                long deleted = deleteFolder(path.second);
                // A size different from the one measured during the scan is only printed; the
                // deleted amount is still added.
                if (deleted != path.first) {
                    System.out.println("err");
                }
                size += deleted;
            }
        }

        List<File> deletableFiles = deletableFilesByPackage.get(packageName);
        if (deletableFiles != null) {
            for (File file : deletableFiles) {
                if (file.exists()) {
                    size += file.length();
                    file.delete();
                }
            }
        }

        return size;
    }


    /**
     * Walks the tree with an explicit stack and returns the summed length of files it called
     * delete on. Any exception ends the walk and returns what was counted so far; a missing path
     * returns 0.
     */
    public long deleteFolder(String folderPath) {
        long deletedSize = 0;


        try {
            File folder = new File(folderPath);
            // Stack contains all files to delete
            Stack<File> stack = new Stack<>();
            stack.push(folder);

            while (!stack.isEmpty()) {
                // The top is inspected before popping, so each branch pops exactly one entry per
                // pass.
                if (stack.lastElement().isDirectory()) {
                    File currentFile = stack.pop();
                    File[] content = currentFile.listFiles();
                    if (content != null && content.length > 0) {
                        for (File child : content) {
                            stack.push(child);
                        }
                    } else {
                        // A directory is deleted only when it lists no children at the moment it
                        // is reached.
                        currentFile.delete();
                    }
                } else {
                    File file = stack.pop();
                    if (file != null && file.exists()) {
                        // The length is read just before delete is called.
                        deletedSize += file.length();
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }

        return deletedSize;
    }


    /**
     * Clears collections only; the size counters are reset by startScan, and dataSize by each
     * scanDataDir call.
     */
    public void clearResults() {
        cacheItems.clear();
        dataItems.clear();
        scannedDataPaths.clear();
        pathSizesByPackage.clear();
        deletableFilesByPackage.clear();
        folderContents.clear();
        junkFiles.clear();
        apkFiles.clear();
        apkInfos.clear();
    }

    /**
     * Returns info only for archives the package manager parsed during the last scan; its
     * sourceDir points at the archive file.
     */
    public ApplicationInfo getApplicationInfo(String path) {
        PackageInfo packageInfo = apkInfos.get(path);
        if (packageInfo != null) {
            return packageInfo.applicationInfo;
        }
        return null;
    }

    public void onScanStarted() {

    }

    public void onScanStopped() {

    }

    /**
     * 获取所有超过 64k 的数据目录
     */
    public List<AppCacheItem> getLargeDataItems() {
        // Strictly larger than 65536 bytes: an item of 65537 bytes is kept, one of 65536 is not.
        List<AppCacheItem> largeDataItems = new ArrayList<>();
        for (AppCacheItem item : dataItems) {
            if (item.size > MIN_CACHE_BYTES) {
                largeDataItems.add(item);
            }
        }
        return largeDataItems;
    }


    public static JunkScanner getInstance() {
        return instance;
    }

    /**
     * Any path with "cache" somewhere after a separator matches, e.g.
     * "/sdcard/Android/data/pkg/cache" and also "/sdcard/mycaches".
     */
    private String getCacheFolderPattern() {
        return ".*(\\\\|/).*cache.*(\\\\|/|$).*";
    }

    /**
     * Matched with String.matches, so the whole path must fit. Case is ignored and dots are
     * escaped: "/sdcard/App.APK" matches ".apk", "/sdcard/fooapk" does not.
     */
    private String toExtensionPattern(String extension) {
        // (?i:.+\.log$)
        return "(?i:.+" + extension.replace(".", "\\.") + "$)";
    }

    /**
     * For "temp", "/sdcard/temp" and "/sdcard/temp/a" match but "/sdcard/mytemp" does not. The
     * name is inserted unescaped, so regex characters in it keep their regex meaning.
     */
    private String toFolderPattern(String name) {
        return ".*(\\\\|/)" + name + "(\\\\|/|$).*";
    }

    /**
     * Orders items largest first; equal sizes compare as 0, and a null item sorts before a
     * non-null one.
     */
    private class SizeComparator implements Comparator<AppCacheItem> {
        @Override
        public int compare(AppCacheItem app1, AppCacheItem app2) {
            int result = 0;
            if (app1 != null && app2 != null) {
                if (app1.size > app2.size) {
                    result = -1;
                } else if (app1.size < app2.size) {
                    result = 1;
                }
            } else if (app1 != null && app2 == null) {
                result = 1;
            } else if (app1 == null && app2 != null) {
                result = -1;
            }
            return result;
        }
    }

    /**
     * Reverse locale order of absolute paths; a pair with a null compares as equal.
     */
    private class PathComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            int result = 0;
            if (file1 != null && file2 != null) {
                result = Collator.getInstance(Locale.getDefault()).compare(file1.getAbsolutePath(), file2.getAbsolutePath());
            }
            return -result;
        }
    }

    private class NameComparator implements Comparator<String> {
        @Override
        public int compare(String name1, String name2) {
            int result = 0;
            if (name1 != null && name2 != null) {
                result = Collator.getInstance(Locale.getDefault()).compare(name1, name2);
            }
            return -result;
        }
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }


    /**
     * Each task starts with its own counters. scannedCount drives percent, totalCount is its
     * denominator, and processedCount counts packages handled.
     */
    class ScanTask extends AsyncTask<Void, ScanProgress, Void> {
        int totalCount;
        int scannedCount;
        int processedCount = 0;

        /**
         * True while a reflective size request is outstanding; the observer clears it and the
         * package loop spins until it does.
         */
        AtomicBoolean statsPending = new AtomicBoolean(false);
        /**
         * The task's own item lists. They shadow the scanner's lists of the same names, so
         * background code writes only here, and the main thread copies them over.
         */
        List<AppCacheItem> dataItems = new ArrayList<>();
        List<AppCacheItem> cacheItems = new ArrayList<>();
        Context context;

        public ScanTask(Context context) {
            this.context = context;
        }

        private boolean isProtectedFile(File file) {
            for (String protectedName : PROTECTED_NAMES) {
                if (file.getName().toLowerCase().contains(protectedName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scannedCount = 0;
            // The app's own package is excluded from the per-package pass.
            String appPkgName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packageInfos;
            // VersionCompat decides whether getInstalledPackages can be used directly; otherwise
            // the AppscanTask helper supplies the list.
            if (VersionCompat.canQueryPackages()) {
                packageInfos = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            } else {
                packageInfos = AppscanTask.queryInstalledPackages(context, PackageManager.GET_META_DATA);
            }
            // On R and later no per-package pass runs, so there are no cache or data items and no
            // data directories are marked scanned; the storage walk then covers Android/data if it
            // is readable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // per-package cache sizes are not queried from R on
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // query cache sizes through StorageStatsManager
                if (PendingItems.getAll(JunkScanner.this.context).isEmpty()) {
                    return null;
                }
                StorageStatsManager storageStatsManager = (StorageStatsManager) JunkScanner.this.context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) JunkScanner.this.context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                UserHandle userHandle = android.os.Process.myUserHandle();
                for (PackageInfo pkgInfo : packageInfos) {
                    if (isCancelled()) {
                        // 用户发出取消
                        return null;
                    }
                    if (pkgInfo.packageName == null) {
                        continue;
                    }
                    if (!pkgInfo.packageName.equals(appPkgName)) {
                        long size = 0;
                        // Cache bytes are summed across every storage volume, and a volume whose
                        // query throws adds nothing.
                        for (StorageVolume storageVolume : storageVolumes) {
                            // UUID
                            String uuidStr = storageVolume.getUuid();
                            StorageStats storageStats;
                            try {
                                storageStats = storageStatsManager.queryStatsForPackage(
                                        uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr),
                                        pkgInfo.packageName, userHandle);
                                size += storageStats.getCacheBytes();
                            } catch (Exception e) {
                            }
                        }
                        String appName = pkgInfo.applicationInfo.loadLabel(packageManager).toString();
                        AppCacheItem cacheItem = null;

                        if (size > MIN_CACHE_BYTES) {
                            // 引入缓存包名(for clear)
                            cacheItem = new AppCacheItem(appName, pkgInfo.packageName, size);
                            cacheItems.add(cacheItem);
                        }

                        int percent = 0;
                        processedCount++;
                        // Progress goes out only for packages that produced a cache item; with 120
                        // packages and 30 processed, percent is 30 * 100 / 120 = 25.
                        if (packageInfos.size() > 0 && cacheItem != null) {
                            percent = processedCount * 100 / packageInfos.size();
                            publishProgress(new ItemProgress(cacheItem, percent, null, false));
                        }
                        // collect data
                        scanDataDir(pkgInfo.packageName);

                        if (dataSize > MIN_CACHE_BYTES) {
                            AppCacheItem dataItem = new AppCacheItem(appName, pkgInfo.packageName, dataSize);
                            this.dataItems.add(dataItem);
                        }
                    }
                }
            } else {
                // query cache sizes through the hidden PackageManager API
                IPackageStatsObserver.Stub obs = new IPackageStatsObserver.Stub() {

                    @Override
                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                        if (stats.packageName != null) {
                            for (PackageInfo pkgInfo : packageInfos) {
                                if (pkgInfo.packageName == null) {
                                    continue;
                                }
                                if (!pkgInfo.packageName.equalsIgnoreCase(stats.packageName)) {
                                    continue;
                                }
                                long cacheSize = stats.cacheSize;
                                String appName;
                                try {
                                    appName = pkgInfo.applicationInfo.loadLabel(packageManager).toString();
                                    if (appName == null) {
                                        appName = pkgInfo.packageName;
                                    }
                                } catch (Throwable err) {
                                    // Any failure while loading the label falls back to the
                                    // package name.
                                    appName = pkgInfo.packageName;
                                }
                                AppCacheItem cacheItem = new AppCacheItem(appName, pkgInfo.packageName, cacheSize);
                                if (cacheSize > MIN_CACHE_BYTES) {
                                    cacheItems.add(cacheItem);
                                }

                                int percent = 0;
                                processedCount++;
                                if (packageInfos.size() > 0) {
                                    percent = processedCount * 100 / packageInfos.size();
                                    publishProgress(new ItemProgress(cacheItem, percent, null, false));
                                }
                                // collect data
                                scanDataDir(pkgInfo.packageName);

                                if (dataSize > MIN_CACHE_BYTES) {
                                    AppCacheItem dataItem = new AppCacheItem(appName, pkgInfo.packageName, dataSize);
                                    dataItems.add(dataItem);
                                }

                                break;
                            }
                        }
                        statsPending.set(false);
                    }
                };
                for (PackageInfo packageInfo : packageInfos) {
                    if (isCancelled()) {
                        // 用户发出取消
                        return null;
                    }
                    if (packageInfo.packageName == null) {
                        continue;
                    }
                    if (packageInfo.packageName.equals(appPkgName)) {
                        continue;
                    }

                    String pkgName = packageInfo.packageName;
                    try {
                        Class<?> clazz = packageManager.getClass();
                        Class<?> userHandleClass = UserHandle.class;
                        // myUserId is static, so the receiver passed to invoke is ignored.
                        Method myUserIdMethod = userHandleClass.getDeclaredMethod("myUserId");
                        int userIdVal = (int) myUserIdMethod.invoke(packageManager);
                        Method method;
                        // From N the per-user method is looked up; older versions use
                        // getPackageSizeInfo with the same parameters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            method = clazz.getDeclaredMethod("getPackageSizeInfoAsUser", String.class, int.class, IPackageStatsObserver.class);
                        } else {
                            method = clazz.getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);
                        }

                        // Set before the call so a callback that arrives before the wait loop
                        // starts is not missed.
                        statsPending.set(true);

                        method.invoke(packageManager, pkgName, userIdVal, obs);
                        // wait result
                        while (statsPending.get()) {
                            try {
                                Thread.sleep(10);
                            } catch (Throwable e) {
                            }
                        }
                    } catch (Exception e) {
                        // A failed lookup or call is printed and the loop goes on to the next
                        // package.
                        e.printStackTrace();
                    }
                }
            }

            // Both lists are sorted largest first before the finished progress hands them to the
            // main thread.
            Collections.sort(dataItems, new SizeComparator());
            Collections.sort(cacheItems, new SizeComparator());

            // The finished progress makes onProgressUpdate copy the task's lists and call
            // onResultsPublished.
            publishProgress(new ItemProgress(null, 100, null, true));
            totalCount = 0;

            if (externalStorage != null && externalStorage.isDirectory() && externalStorage.canRead()) {
                totalCount = NativeFileUtil.countFiles(externalStorage.getAbsolutePath());
                // Presumably resets the native counter's running state so later native calls are
                // not stopped; the count is already taken.
                NativeFileUtil.stopRunning();
                if (totalCount <= 0) {
                    // When the native count fails or returns 0, a fixed 10000 is used so percent
                    // never divides by zero; 2500 scanned files then give 25.
                    totalCount = 10000;
                }
                DebugLog.logDebug("get count :" + totalCount);

                List<File> files = new ArrayList<>();
                files.add(externalStorage);
                long lastPublishTime = System.currentTimeMillis();
                // Taking from the front and inserting children at the front makes the walk
                // depth-first. Children go in one by one at index 0, so a directory's last listed
                // child is visited first.
                while (files.size() > 0 && !isCancelled()) {
                    File file = files.get(0);
                    files.remove(0);
                    int percent = scannedCount * 100 / totalCount;
                    if (percent > 100) {
                        percent = 100;
                    }
                    // Path updates are sent at most once every 200 ms during this walk.
                    if (System.currentTimeMillis() - lastPublishTime > 200) {
                        // 限速
                        publishProgress(new PathProgress(file.getAbsolutePath(), percent));
                        lastPublishTime = System.currentTimeMillis();
                    }


                    if (file.isDirectory()) {
                        // Protected directories and everything under them are skipped without
                        // being counted.
                        if (isProtectedFile(file)) {
                            // 目录直接跳过
                            continue;
                        }
                        if (isScannedDataPath(file.getAbsolutePath())) {
                            continue;
                        }
                        // A directory matched by a folder filter is collected whole and not
                        // descended into again.
                        if (collectFolderContents(file)) {
                            continue;
                        }

                        File[] list = file.listFiles();
                        if (list != null) {
                            for (File child : list) {
                                files.add(0, child);
                            }
                        }
                    } else {
                        // is File
                        if (isProtectedFile(file)) {
                            scannedCount++;
                            continue;
                        }
                        // Unreadable files are skipped without being counted.
                        if (!file.canRead()) {
                            continue;
                        }
                        scannedCount++;
                        classifyJunkFile(file);
                    }
                }

                DebugLog.logDebug("scanned:" + scannedCount);
                // Junk files end up in reverse locale order of their paths.
                Collections.sort(junkFiles, new PathComparator());

                // compare apk files with the installed versions
                int count = apkFiles.size();
                // Iterating with set keeps indices stable while flags are replaced.
                for (int i = count - 1; i >= 0; i--) {
                    File file = apkFiles.get(i).first;
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    // Such archives stay flagged true and add nothing to apkSize or apkInfos.
                    if (packageInfo == null) {
                        // skip archives the package manager cannot parse
                        continue;
                    }
                    boolean newerThanInstalled = false;
                    for (PackageInfo info : packageInfos) {
                        if (info.packageName.equals(packageInfo.packageName)) {
                            // With installed version 10 and archive version 12 the archive is
                            // newer and gets false; a package that is not installed keeps true.
                            newerThanInstalled = VersionCompat.supportsLongVersionCode() ? info.getLongVersionCode() < packageInfo.getLongVersionCode() : info.versionCode < packageInfo.versionCode;
                            break;
                        }
                    }
                    if (newerThanInstalled) {
                        apkFiles.set(i, new Pair<>(file, false));
                    }
                    // Only parsable archives count toward apkSize.
                    apkSize += file.length();
                    // Pointing both source paths at the archive lets the returned ApplicationInfo
                    // load resources from that file.
                    packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                    packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                    apkInfos.put(file.getAbsolutePath(), packageInfo);
                }
            }
            return null;
        }

        /**
         * The first matching extension filter records the file as deletable for the package and
         * adds its length to dataSize. Archives go to apkFiles and add nothing to dataSize. It
         * returns whether the file was classified.
         */
        boolean classifyDataFile(File file, String pckgName) {

            for (String filter : fileFilters) {
                if (file.getAbsolutePath().matches(filter)) {
                    if (!deletableFilesByPackage.containsKey(pckgName)) {
                        deletableFilesByPackage.put(pckgName, new ArrayList<>());
                    }
                    deletableFilesByPackage.get(pckgName).add(file);
                    dataSize += file.length();
                    return true;
                }
            }
            if (file.getAbsolutePath().matches(apkFilter)) {
                apkFiles.add(new Pair<>(file, true));
                return true;
            }
            return false;
        }


        /**
         * Returns true when the directory was recorded, so scanDataDir does not descend into it.
         * Empty directories, when enabled, are recorded with size 0. Otherwise the first matching
         * folder filter measures the whole tree, and both path and filter are lowercased before
         * matching.
         */
        boolean classifyFolderData(File file, String pckgName) {

            if (deleteEmptyDirs && isEmptyDir(file)) {
                if (!pathSizesByPackage.containsKey(pckgName)) {
                    pathSizesByPackage.put(pckgName, new ArrayList<>());
                }
                pathSizesByPackage.get(pckgName).add(new Pair<>(EMPTY_SIZE, file.getAbsolutePath()));
                return true;
            }
            for (String filter : folderFilters) {
                String path = file.getAbsolutePath().toLowerCase();
                if (path.matches(filter.toLowerCase())) {
                    long size = measureSize(file);
                    dataSize += size;
                    if (!pathSizesByPackage.containsKey(pckgName)) {
                        pathSizesByPackage.put(pckgName, new ArrayList<>());
                    }
                    pathSizesByPackage.get(pckgName).add(new Pair<>(size, file.getAbsolutePath()));
                    return true;
                }
            }
            return false;
        }


        /**
         * Empty directories, when enabled, are stored with a null pair. A folder that matches a
         * filter has its files collected, their bytes summed into folderSize, and the pair stored
         * under its original-case path. It returns true in both cases so the caller does not
         * descend.
         */
        boolean collectFolderContents(File file) {
            if (deleteEmptyDirs && isEmptyDir(file)) {
                folderContents.put(file.getAbsolutePath(), null);
                return true;
            }

            for (String filter : folderFilters) {
                String path = file.getAbsolutePath().toLowerCase();
                if (path.matches(filter)) {
                    folderSize = 0;
                    List<File> result = collectFiles(file);
                    folderContents.put(file.getAbsolutePath(), new Pair<>(folderSize, result));
                    return true;
                }
            }
            return false;
        }

        /**
         * A file matching an extension filter is added to junkFiles and junkSize. Otherwise an
         * archive is added to apkFiles with the flag true, and anything else is left alone.
         */
        boolean classifyJunkFile(File file) {

            for (String filter : fileFilters) {
                if (file.getAbsolutePath().matches(filter)) {
                    junkFiles.add(file);
                    junkSize += file.length();
                    return true;
                }
            }

            if (file.getAbsolutePath().toLowerCase().matches(apkFilter)) {
                apkFiles.add(new Pair<>(file, true));
                return true;
            }

            return false;
        }

        /**
         * Publishes a PathProgress for every entry it visits, without the 200 ms limit. Readable
         * files are counted, added to the result list, and added to both junkSize and folderSize.
         * Cancellation returns what was gathered so far.
         */
        List<File> collectFiles(File rootPath) {
            List<File> folderFiles = new ArrayList<>();
            List<File> files = new ArrayList<>();
            files.add(rootPath);

            while (files.size() > 0 && !isCancelled()) {
                File file = files.get(0);
                int percent = scannedCount * 100 / totalCount;
                if (percent > 100) {
                    percent = 100;
                }
                publishProgress(new PathProgress(file.getAbsolutePath(), percent));
                files.remove(0);
                if (file.isDirectory()) {
                    File[] list = file.listFiles();
                    if (list != null) {
                        for (File child : list) {
                            files.add(0, child);
                        }
                    }
                } else {
                    if (!file.canRead()) {
                        continue;
                    }
                    scannedCount++;
                    folderFiles.add(file);
                    junkSize += file.length();
                    folderSize += file.length();
                }
            }

            return folderFiles;
        }

        /**
         * Same depth-first walk as collectFiles, but it only sums readable file lengths. These
         * files still raise scannedCount, and a cancelled walk returns a partial size.
         */
        long measureSize(File rootPath) {
            long size = 0;
            List<File> files = new ArrayList<>();
            files.add(rootPath);

            while (files.size() > 0 && !isCancelled()) {
                File file = files.get(0);
                files.remove(0);
                if (file.isDirectory()) {
                    File[] list = file.listFiles();
                    if (list != null) {
                        for (File child : list) {
                            files.add(0, child);
                        }
                    }
                } else {
                    if (!file.canRead()) {
                        continue;
                    }
                    scannedCount++;
                    size += file.length();
                }
            }

            return size;
        }

        boolean isScannedDataPath(String path) {
            if (scannedDataPaths.contains(path)) {
                return true;
            }
            return false;
        }

        /**
         * The path is marked scanned even when the directory does not exist, so the storage walk
         * skips it either way. Directories go through classifyFolderData, readable files through
         * classifyDataFile.
         */
        void scanDataDir(String pckgName) {
            dataSize = 0;
            String dataPath = getDataPath(pckgName);
            scannedDataPaths.add(dataPath);

            File dataDir = new File(dataPath);
            if (dataDir.exists() && dataDir.isDirectory()) {
                List<File> files = new ArrayList<>(1000);
                files.add(dataDir);
                while (files.size() > 0 && !isCancelled()) {
                    File file = files.get(0);
                    files.remove(0);

                    if (file.isDirectory()) {
                        if (isProtectedFile(file)) {
                            // 目录直接跳过
                            continue;
                        }

                        if (classifyFolderData(file, pckgName)) {
                            continue;
                        }

                        File[] list = file.listFiles();
                        if (list != null) {
                            for (File child : list) {
                                files.add(0, child);
                            }
                        }
                    } else {
                        // is File
                        publishProgress(new ItemProgress(null, 0, file.getAbsolutePath(), false));
                        if (isProtectedFile(file)) {
                            scannedCount++;
                            continue;
                        }

                        if (!file.canRead()) {
                            continue;
                        }

                        classifyDataFile(file, pckgName);
                        scannedCount++;

                    }

                }
            } else if (dataDir.exists()) {
                scannedCount++;
                DebugLog.logDebug("conflict app data path:" + dataDir.getAbsolutePath());
            }
        }

        /**
         * True when the lowercased path matches any folder filter as it is stored, with no
         * lowercasing of the filter.
         */
        boolean matchesFolderFilter(File file) {
            String path;
            for (String filter : folderFilters) {
                path = file.getAbsolutePath().toLowerCase();
                if (path.matches(filter)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Throws NullPointerException when listFiles returns null, which happens for
         * non-directories and unreadable ones.
         */
        private synchronized boolean isEmptyDir(File file) {
            return Objects.requireNonNull(file.listFiles()).length == 0;
        }

        /**
         * Runs on the main thread after cancel, instead of onPostExecute, so scanning and
         * lastScanTime stay unchanged here. Items that the finished progress already copied are not
         * added again, and a task that a new scan replaced adds and reports nothing.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            if (scanTask != null && scanTask != this) {
                return;
            }
            for (AppCacheItem item : dataItems) {
                if (!JunkScanner.this.dataItems.contains(item))
                    JunkScanner.this.dataItems.add(item);
            }
            for (AppCacheItem item : cacheItems) {
                if (!JunkScanner.this.cacheItems.contains(item))
                    JunkScanner.this.cacheItems.add(item);
            }
            for (ScanListener listener : listeners) {
                listener.onScanCancelled();
            }
        }

        /**
         * lastScanTime is updated after the listeners run, so onScanFinished still sees the
         * previous scan's time.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            processedCount = 0;
            scanning = false;
            for (ScanListener listener : listeners) {
                listener.onScanFinished();
            }
            lastScanTime = System.currentTimeMillis();
        }

        /**
         * The finished progress copies without checking for duplicates; onCancelled is the path
         * that skips items already present.
         */
        @Override
        protected void onProgressUpdate(ScanProgress... values) {
            // Runs on the main thread, where the scanner's result lists and listeners are touched.
            // An update that a replaced task queued before its cancel is dropped.
            if (scanTask != null && scanTask != this) {
                return;
            }
            // Every publishProgress call here passes a single value, so only the first is read.
            ScanProgress value = values[0];
            if (value instanceof ItemProgress) {
                ItemProgress itemProgress = (ItemProgress) value;
                if (itemProgress.finished) {
                    for (AppCacheItem item : dataItems) {
                        JunkScanner.this.dataItems.add(item);
                    }
                    for (AppCacheItem item : cacheItems) {
                        JunkScanner.this.cacheItems.add(item);
                    }
                }
                for (ScanListener listener : listeners) {
                    if (itemProgress.finished) {
                        listener.onResultsPublished();
                    } else {
                        listener.onItemScanned(itemProgress);
                    }
                }
            } else {
                for (ScanListener listener : listeners) {
                    listener.onPathScanned((PathProgress) value);
                }
            }
        }
    }

    /**
     * For package pkg.name this is dataRoot + "/pkg.name/cache"; cleanPackage deletes it when no
     * folders were recorded for the package.
     */
    String getCachePath(String packageName) {
        return dataRoot + "/" + packageName + "/cache";
    }

    String getDataPath(String packageName) {
        return dataRoot + "/" + packageName;
    }

    /**
     * Lowercase substrings that isProtectedFile checks against each file and directory name.
     */
    private static String[] PROTECTED_NAMES = {"backup", "copy", "copies", "important", "do_not_edit"};


    public static class SizeRecord {
        public String name;
        public long size;

        public SizeRecord(String name, long size) {
        }
    }

    /**
     * Item found during scan
     */
    public static class AppCacheItem {
        /**
         * Item name - application label
         */
        public String label;


        public String packageName;
        /**
         * Item size
         */
        public long size;
        public int kind;
        public boolean selected;


        public AppCacheItem(String label, String packageName, long size) {
            this.label = label;
            this.packageName = packageName;
            this.size = size;
        }

    }


    /**
     * Percent runs from 0 to 100 and is capped at 100 where it is computed from file counts.
     */
    public static class ScanProgress {
        public int percent;

        ScanProgress(int percent) {
            this.percent = percent;
        }
    }

    /**
     * Used in three shapes: a per-package item with package progress, a per-file path with a null
     * item and percent 0, and a final marker with finished true, a null item and percent 100.
     */
    public static class ItemProgress extends ScanProgress {
        /**
         * Scanned item
         */
        public AppCacheItem item;
        boolean finished = false;
        String filePath;

        ItemProgress(AppCacheItem item, int percent, String filePath, boolean finished) {
            super(percent);
            this.item = item;
            this.finished = finished;
            this.filePath = filePath;
        }
    }

    /**
     * Throttled to one every 200 ms in the main walk, but sent for every entry inside
     * collectFiles.
     */
    public static class PathProgress extends ScanProgress {
        /**
         * scanned path
         */
        public String path;

        public PathProgress(String path, int percent) {
            super(percent);
            this.path = path;
        }
    }

    /**
     * Every callback is made on the main thread from onProgressUpdate, onPostExecute or
     * onCancelled.
     */
    public interface ScanListener {
        void onItemScanned(ItemProgress itemProgress);

        void onPathScanned(PathProgress progress);

        void onScanFinished();

        void onScanCancelled();

        void onResultsPublished();
    }

    /**
     * Sum of the lengths of archives the package manager could parse in the last scan.
     */
    public long getApkSize() {
        return apkSize;
    }

    /**
     * The live list; its flags are only final after the scan finishes.
     */
    public List<Pair<File, Boolean>> getApkFiles() {
        return apkFiles;
    }

    public List<File> getJunkFiles() {
        return junkFiles;
    }

    public int getJunkFileCount() {
        return junkFiles.size();
    }

    public long getJunkSize() {
        return junkSize;
    }

    public boolean isScanning() {
        return scanning;
    }

    public long getLastScanTime() {
        return lastScanTime;
    }

    /**
     * Read during the walk, so a change mid-scan applies to directories visited afterwards.
     */
    void setDeleteEmptyDirs(boolean deleteEmptyDirs) {
        this.deleteEmptyDirs = deleteEmptyDirs;
    }
}
