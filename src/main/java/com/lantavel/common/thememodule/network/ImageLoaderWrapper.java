/*
 * Wraps the process-wide Universal Image Loader singleton, which all methods here share. init
 * configures it once, with PackageResDownloader as the downloader, so both http urls and
 * package-resource urls go through the same caches. Display calls must come after init, since the
 * loader refuses to display before it is configured. release destroys the loader, and a later init
 * builds a fresh configuration. The remaining helpers check the disk cache, classify failures, and
 * cancel, pause or resume loading.
 */
package com.lantavel.common.thememodule.network;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import com.lantavel.common.thememodule.utils.AccessResUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.InputStream;

/**
 * The module's image loading over Universal Image Loader. Besides http urls it loads the
 * "drawable://&lt;package&gt;+&lt;resId&gt;" urls that AccessResUtils.assembleInstalledResUrl
 * makes, from that package's resources.
 */
public class ImageLoaderWrapper {
    /**
     * Images are kept in both the memory and the disk cache.
     */
    private static final DisplayImageOptions sDefaultDisplayOp = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();
    /**
     * For images already in the disk cache: no delay and no view reset, so the cached image takes
     * the placeholder's place at once (the loader keeps its synchronous mode to itself).
     */
    public static DisplayImageOptions sDiskSyncDisplayOp = new DisplayImageOptions.Builder()
            .cloneFrom(sDefaultDisplayOp).delayBeforeLoading(0).resetViewBeforeLoading(false).build();

    /**
     * Does nothing when already initialised. Each of threadPoolSize (0), displayOptions,
     * diskCache and memoryCache (null) keeps the loader's default.
     */
    public static synchronized void init(int threadPoolSize, Context context, DisplayImageOptions displayOptions,
                                         DiskCache diskCache, MemoryCache memoryCache) {
        // Synchronized together with release, so an init and a destroy never run at the same time.
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) {
            return;
        }
        // The loader outlives any activity, so it holds only the application context.
        Context appContext = context.getApplicationContext();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(appContext)
                .defaultDisplayImageOptions(null != displayOptions ? displayOptions : sDefaultDisplayOp)
                .imageDownloader(new PackageResDownloader(appContext));
        // A size of 0 or below keeps the loader's default pool size.
        if (threadPoolSize > 0) {
            builder.threadPoolSize(threadPoolSize);
        }
        if (null != diskCache) {
            builder.diskCache(diskCache);
        }
        if (null != memoryCache) {
            builder.memoryCache(memoryCache);
        }
        loader.init(builder.build());
    }

    public static void postDisplayTask(String url, ImageView view, ImageLoadingListener listener,
                                       ImageLoadingProgressListener progressListener) {
        // null options: the loader's configured default
        postDisplayTask(url, view, null, listener, progressListener);
    }

    public static void postDisplayTask(String url, ImageView view, DisplayImageOptions options,
                                       ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // ImageViewAware ties the task to the view, so a later display on the same view replaces
        // the earlier task.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(view), options, listener,
                progressListener);
    }

    public static boolean isInDiskCache(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        // Before init there is no disk cache to look in, so the answer is false.
        if (!loader.isInited() || null == url) {
            return false;
        }
        File file = DiskCacheUtils.findInCache(url, loader.getDiskCache());
        return null != file && file.exists();
    }

    public static boolean isUrlFromDiskCache(String url) {
        return isInDiskCache(url);
    }

    /**
     * Only IO_ERROR and NETWORK_DENIED count as network trouble; decoding, out-of-memory and
     * unknown failures do not.
     */
    public static boolean isNetworkError(FailReason failReason) {
        return null != failReason && (FailReason.FailType.IO_ERROR == failReason.getType()
                || FailReason.FailType.NETWORK_DENIED == failReason.getType());
    }

    public static void cancelLoadTask(ImageView view) {
        if (ImageLoader.getInstance().isInited()) {
            // cancelDisplayTask is guarded because a destroyed or never-initialised loader has no
            // tasks to cancel.
            ImageLoader.getInstance().cancelDisplayTask(view);
        }
    }

    public static void pauseImageLoader() {
        // Pausing holds loading tasks until resumeImageLoader is called.
        ImageLoader.getInstance().pause();
    }

    public static void resumeImageLoader() {
        ImageLoader.getInstance().resume();
    }

    /** Stops all loading; the next init starts the loader anew. */
    public static synchronized void release() {
        if (ImageLoader.getInstance().isInited()) {
            // destroy drops the configuration, so isInited is false afterwards and init runs in
            // full again.
            ImageLoader.getInstance().destroy();
        }
    }

    private static class PackageResDownloader extends BaseImageDownloader {
        PackageResDownloader(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromDrawable(String imageUri, Object extra) {
            String path = Scheme.DRAWABLE.crop(imageUri);
            int split = path.lastIndexOf('+');
            if (split < 0) {
                // With no '+' the url is handed to the base downloader, which reads a drawable of
                // this app by its id.
                return super.getStreamFromDrawable(imageUri, extra);
            }
            Resources res = AccessResUtils.getRes(context, path.substring(0, split));
            if (null == res) {
                // Throwing lets the loader report a failed load instead of displaying anything.
                throw new Resources.NotFoundException("no package for " + imageUri);
            }
            // A resource part that is not a number throws NumberFormatException.
            return res.openRawResource(Integer.parseInt(path.substring(split + 1)));
        }
    }
}
