/*
 * Decodes bitmaps from local file paths off the main thread into ImageViews, going through a
 * BitmapCache. load shows a cached bitmap at once. Otherwise it sets a transparent AsyncDrawable
 * that points back to a new task, then starts that task with the path. When decoding ends, the
 * result is cached and shown only if the view still holds that task's drawable, so a view reused
 * for another load never gets a stale image.
 */
package se.cylanex.miniapps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final BitmapCache bitmapCache;
    private final String cacheKey;

    public BitmapLoader(ImageView imageView, BitmapCache cache, String cacheKey) {
        bitmapCache = cache;
        this.cacheKey = cacheKey;
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        File file = new File(params[0]);

        // A missing file gives null, and onPostExecute then leaves the transparent placeholder in
        // place.
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(params[0]);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                final Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    final BitmapLoader bgtask = ((AsyncDrawable) drawable).getBitmapLoaderTask();
                    // A later load on the same view replaced the drawable with one pointing to
                    // another task, so this result is dropped without being cached.
                    if (this == bgtask) {
                        bitmapCache.addBitmap(cacheKey, bitmap);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    static public void load(String url, ImageView imageView, BitmapCache bitmapCache) {
        Bitmap bitmap = bitmapCache.getBitmap(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            BitmapLoader backgroundTask = new BitmapLoader(imageView, bitmapCache, url);
            AsyncDrawable dr = new AsyncDrawable(backgroundTask);
            imageView.setImageDrawable(dr);
            backgroundTask.execute(url);
        }
    }

    static class AsyncDrawable extends ColorDrawable {
        /**
         * Weak so the placeholder shown in a view does not keep a finished task alive.
         */
        private final WeakReference<BitmapLoader> blReference;

        public AsyncDrawable(BitmapLoader bitmapLoader) {
            super(Color.TRANSPARENT);
            blReference = new WeakReference<BitmapLoader>(bitmapLoader);
        }

        public BitmapLoader getBitmapLoaderTask() {
            return blReference.get();
        }
    }
}
