/*
 * Shows the image for a FileVersion in an ImageView, downloading it first when the local file is
 * missing. loadImage is the entry point: it moves itself onto the UI thread and shows an existing
 * file synchronously. Otherwise it starts a task whose onFileDownloaded decodes the downloaded
 * file into the view. A FileImageView receives a supplier or a future of the file instead of a
 * bitmap. The view is held weakly, so a pending download does not keep it alive.
 */
package com.brisalio.threading;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.WebConnection;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

public class ImageDownloadTask<V extends ImageView> extends FileDownloadTask {
    private final WeakReference<V> imageViewRef;
    /**
     * Decode size for the download path only; the synchronous paths in loadImage always use
     * largestSafeScale.
     */
    private GraphicsUtil.Scale scale = largestSafeScale();

    //
    // Static methods
    //

    public static GraphicsUtil.Scale largestSafeScale() {
        return GraphicsUtil.Scale.SCALE_1024x1024;
    }

    /**
     * A null view gives an immediate null future. On the UI thread, a null version or an already
     * present file is shown synchronously and no task starts. Called from another thread, the
     * load runs on the UI thread, as views are changed there only.
     */
    public static <V extends ImageView> ListenableFuture<File> loadImage(@Nullable final V imageView, @Nullable final FileVersion imageFileVersion) {
        if (imageView == null) {
            return Futures.immediateFuture(null);
        }

        // If we're on the UI thread, then synchronously return something.
        boolean onUIThread = (Looper.getMainLooper() == Looper.myLooper());
        if (!onUIThread) {
            final SettableFuture<File> loaded = SettableFuture.create();
            // Re-enters loadImage on the main looper and forwards that call's future, so a caller
            // on any thread gets a future for the same outcome.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loaded.setFuture(loadImage(imageView, imageFileVersion));
                }
            });
            return loaded;
        }
        if (onUIThread) {
            if (imageFileVersion == null) {
                setImageFromFile(imageView, null, largestSafeScale());
                return Futures.immediateFuture(null);
            }

            File imageFile = Platform.getFile(imageFileVersion.get_path());
            if (imageFile.exists()) {
                setImageFromFile(imageView, imageFile, largestSafeScale());
                return Futures.immediateFuture(imageFile);
            }
        }

        // Reached when the file is missing. The constructor clears the view's drawable.
        ImageDownloadTask fileDisplayTask = new ImageDownloadTask<V>(imageView, imageFileVersion);
        ListenableFuture<File> fileDownloadFuture = fileDisplayTask.start();

        if (imageView instanceof FileImageView) {
            FileImageView fileImageView = (FileImageView)imageView;
            fileImageView.setFileFuture(fileDownloadFuture);
            // the view picks up the file from the future itself, so the task must not set it again
            fileDisplayTask.imageViewRef.clear();
        }

        return fileDownloadFuture;
    }

    public ImageDownloadTask(V imageView, long uid) {
        // The main-looper handler makes onFileDownloaded run on the UI thread. setImageDrawable
        // below touches the view, so the constructor must also be called there, which loadImage
        // ensures.
        super(new Handler(Looper.getMainLooper()), uid);
        this.imageViewRef = new WeakReference<>(imageView);
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask(V imageView, @Nullable FileVersion fileVersion) {
        super(new Handler(Looper.getMainLooper()), fileVersion);
        this.imageViewRef = new WeakReference<>(imageView);
        imageView.setImageDrawable(null);
    }

    public ImageDownloadTask(V imageView, String name) {
        super(new Handler(Looper.getMainLooper()), name);
        this.imageViewRef = new WeakReference<>(imageView);
        imageView.setImageDrawable(null);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ImageDownloadTask setScale(GraphicsUtil.Scale scale) {
        this.scale = scale;
        return this;
    }

    @Override
    protected Mailbox<WebConnection.Response> setupEvent(Notifier notifier) {
        return super.setupEvent(notifier);
    }

    @Override
    protected void onFileDownloaded(@Nullable File file) {
        // get returns null if the view was collected or if loadImage cleared the reference for a
        // FileImageView; the static helper then does nothing. Clearing afterwards drops the last
        // hold on the view.
        setImageFromFile(imageViewRef.get(), file);
        imageViewRef.clear();
    }

    protected void setImageFromFile(V view, @Nullable File file) {
        setImageFromFile(view, file, scale);
    }

    //
    // private static methods
    //

    private static void setImageFromFile(ImageView view, @Nullable File file, GraphicsUtil.Scale scale) {
        // A FileImageView gets a supplier of the file, even when the file is null. Other views get
        // a null bitmap, which clears them, or a bitmap scaled to scale. If decoding returns null,
        // the view is left as it was, which after the constructor is empty.
        if (view != null) {
            if (view instanceof FileImageView) {
                FileImageView fileImageView = (FileImageView)view;
                fileImageView.setFile(Suppliers.ofInstance(file));
            } else if (file == null) {
                view.setImageBitmap(null);
            } else {
                Bitmap scaledBitmap = GraphicsUtil.getScaledBitmap(view.getContext(), file, scale);
                if (scaledBitmap != null) {
                    view.setImageBitmap(scaledBitmap);
                }
            }
        }
    }

}
