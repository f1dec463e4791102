package com.torsania.torsania;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread: subclasses say how one item becomes a Bitmap in
 * {@link #processBitmap(Object)}, and {@link #loadImage(Object, ImageView)} shows the loading
 * image at once and the bitmap when it is ready.
 */
public abstract class ImageLoader {
    private static final int FADE_IN_TIME = 200;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context mContext;
    private final int mImageSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseWorkLock = new Object();
    private LruCache<String, Bitmap> mMemoryCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    private boolean mPauseWork = false;

    public ImageLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    public int getImageSize() {
        return mImageSize;
    }

    /**
     * Runs on a background thread. Returns null when there is no image for the data.
     */
    protected abstract Bitmap processBitmap(Object data);

    public void loadImage(final Object data, final ImageView imageView) {
        // The tag names the item the view shows now, so a late result for a recycled view is
        // dropped.
        final String key = data == null ? null : String.valueOf(data);
        imageView.setTag(key);
        Bitmap cached = key == null || mMemoryCache == null ? null : mMemoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(mLoadingBitmap);
        if (key == null) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseWorkLock) {
                    while (mPauseWork) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                final Bitmap bitmap = processBitmap(data);
                if (bitmap == null) {
                    return;
                }
                if (mMemoryCache != null) {
                    mMemoryCache.put(key, bitmap);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(imageView.getTag())) {
                            setImageBitmap(imageView, bitmap);
                        }
                    }
                });
            }
        });
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mContext.getResources(), bitmap)});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Holds the decoding of further images while true, for example while a list flings.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Keeps decoded images in a memory cache of the given share (0.05 to 0.8) of the app's memory.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        int kiloBytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * Decodes an image at about the requested size: the largest power-of-two reduction that keeps
     * both sides at least as large as requested. A size of 0 or less decodes at full size.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor,
                                                           int reqWidth, int reqHeight) {
        // Read once, so the second decode does not depend on the descriptor's position. The
        // stream is left open: the caller closes the descriptor.
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(fileDescriptor);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            data = bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
