/*
 * Loads local image files into ImageViews. displayImage, called on the main thread, records which
 * path each view should show and uses the LRU cache when it can; otherwise it works out a target
 * size, decodes on one of three pool threads with power-of-two subsampling, caches the bitmap and
 * posts it back to the main thread. The bindings map is read and written only on the main thread,
 * while the cache is used from both sides. The single instance is made lazily under a lock.
 */
package com.selnetix.jutils.module.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载：后台按View尺寸压缩解码，内存缓存
 */
public class ImageLoader {

    private static ImageLoader mInstance;

    private LruCache<String, Bitmap> mCache;
    /**
     * Up to three files decode at once; further requests wait in the pool's queue.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so posted results run where views may be touched.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    /** 每个ImageView最后绑定的路径，只在主线程读写 */
    private Map<ImageView, String> mBindings = new WeakHashMap<ImageView, String>();

    private ImageLoader() {
        // Cache limit in bytes: one eighth of the heap, e.g. a 256 MB heap gives a 32 MB cache.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed by their pixel bytes, so the limit above counts memory and
                // not the number of images.
                return value.getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (mInstance == null) mInstance = new ImageLoader();
        return mInstance;
    }

    /**
     * 显示图片，在主线程调用；加载完成时View已绑定其它路径则不设置
     */
    public void displayImage(final String path, final ImageView imageView) {
        // Recorded before any early return, so a null path or a new path also cancels a load still
        // running for this view.
        mBindings.put(imageView, path);
        if (path == null) return;
        Bitmap bitmap = mCache.get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Size is read here on the main thread, before the work moves to the pool.
        final int[] size = getViewSize(imageView);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = decode(path, size[0], size[1]);
                // A file that cannot be decoded is neither cached nor shown, so a later call tries
                // it again.
                if (result == null) return;
                mCache.put(path, result);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only sets the bitmap if the view still wants this path; a view reused in
                        // a list for another path is left alone.
                        if (path.equals(mBindings.get(imageView))) imageView.setImageBitmap(result);
                    }
                });
            }
        });
    }

    /** View尚未测量时依次取布局参数、屏幕尺寸 */
    private static int[] getViewSize(ImageView imageView) {
        DisplayMetrics dm = imageView.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // A width of MATCH_PARENT (-1) or WRAP_CONTENT (-2) is not positive, so it also falls
        // through to the screen size.
        if (width <= 0 && lp != null) width = lp.width;
        if (height <= 0 && lp != null) height = lp.height;
        if (width <= 0) width = dm.widthPixels;
        if (height <= 0) height = dm.heightPixels;
        return new int[]{width, height};
    }

    private static Bitmap decode(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // 取2的幂，使解码后的宽高都不小于View
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
