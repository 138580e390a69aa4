/*
 * Keeps decoded bitmaps in a byte-sized memory cache that outlives activity recreation, and also
 * serves as Volley's ImageLoader cache. getCache looks up a view-less fragment by tag in the given
 * FragmentManager, adding one when absent, and keeps the single BitmapCache there. Because that
 * fragment is retained, calls after a configuration change return the same instance with its
 * bitmaps. Bitmaps go in through addBitmap or putBitmap, come out through getBitmap, and clear
 * empties the cache.
 */
package se.cylanex.miniapps;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache implements ImageLoader.ImageCache {

    private static final String FRAGMENT_TAG = "bitmapCache";
    private LruCache<String, Bitmap> memCache;
    /**
     * Share of the heap given to the cache: with a 64 MB maxMemory the budget is 64 × 0.125 = 8 MB
     * of pixel data.
     */
    static final float maxMemPercent = 0.125f;

    static public BitmapCache getCache(FragmentManager fragmentManager) {
        RetainFragment mRetainFragment = getRetainFragment(fragmentManager);
        BitmapCache bitmapCache = mRetainFragment.getBitmapCache();
        if (bitmapCache == null) {
            bitmapCache = new BitmapCache();
            mRetainFragment.setBitmapCache(bitmapCache);
        }
        return bitmapCache;
    }

    private BitmapCache() {
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() * maxMemPercent);

        memCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting in bytes matches the byte budget; a 100×100 ARGB_8888 bitmap has 400
                // row bytes and counts as 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    static public class RetainFragment extends Fragment {
        private BitmapCache bitmapCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setBitmapCache(BitmapCache bc) {
            bitmapCache = bc;
        }

        public BitmapCache getBitmapCache() {
            return bitmapCache;
        }
    }

    public void addBitmap(String key, Bitmap bm) {
        // The first bitmap stored under a key is kept and later ones are ignored; the null checks
        // keep nulls away from LruCache.put.
        if (key != null && bm != null && memCache.get(key) == null) {
            memCache.put(key, bm);
        }
    }

    public Bitmap getBitmap(String key) {
        return memCache.get(key);
    }

    private static RetainFragment getRetainFragment(FragmentManager fragmentManager) {
        RetainFragment mRetainFragment = (RetainFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(mRetainFragment, FRAGMENT_TAG).commit();
        }
        return mRetainFragment;
    }

    public void clear() {
        memCache.evictAll();
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        addBitmap(url, bitmap);
    }
}
