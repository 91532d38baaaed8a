/*
 * Registers a model loader so that an ApplicationInfo passed to Glide's load() comes back as the
 * app's icon Drawable. registerComponents appends a factory that builds AppIconLoader around the
 * application's PackageManager. For each request the loader makes a cache key from the package
 * name and APK path, plus a fetcher that asks the PackageManager for the icon. The fetch hands
 * over the finished Drawable in one call and holds no stream, so cleanup and cancel have nothing
 * to do.
 */
package com.rennovan.phonecleaner.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Lets Glide load an ApplicationInfo as that app's icon. Declared in the manifest as a
 * GlideModule meta-data entry.
 */
public class AppIconGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Taken from the application context, so the loaders the registry keeps hold no reference
        // to an activity.
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        // append places this loader after any already registered for ApplicationInfo to Drawable.
        registry.append(ApplicationInfo.class, Drawable.class, new ModelLoaderFactory<ApplicationInfo, Drawable>() {
            @NonNull
            @Override
            public ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
                // A new loader is built on each call, but it holds only the shared PackageManager,
                // so all of them behave the same.
                return new AppIconLoader(packageManager);
            }

            @Override
            public void teardown() {
            }
        });
    }

    static class AppIconLoader implements ModelLoader<ApplicationInfo, Drawable> {
        private final PackageManager packageManager;

        AppIconLoader(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        @Override
        public LoadData<Drawable> buildLoadData(@NonNull final ApplicationInfo model, int width, int height, @NonNull Options options) {
            // An APK file and the installed app of the same package are told apart by their path.
            return new LoadData<>(new ObjectKey(model.packageName + ":" + model.sourceDir), new DataFetcher<Drawable>() {
                @Override
                public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
                    try {
                        // The icon is passed to Glide as a ready Drawable in a single callback.
                        callback.onDataReady(packageManager.getApplicationIcon(model));
                    } catch (Exception e) {
                        // Any exception ends this request through onLoadFailed instead of
                        // propagating to Glide's worker.
                        callback.onLoadFailed(e);
                    }
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @NonNull
                @Override
                public Class<Drawable> getDataClass() {
                    return Drawable.class;
                }

                @NonNull
                @Override
                public DataSource getDataSource() {
                    // LOCAL tells Glide the data came from the device and not from a remote
                    // source.
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(@NonNull ApplicationInfo model) {
            // Every ApplicationInfo is accepted, so there is no model this loader passes on to
            // another.
            return true;
        }
    }
}
