package com.welsaza.nv.enventa.mobile.shop;

import android.app.ActivityManager;
import android.content.Context;

import androidx.collection.LruCache;

/**
 * Provides holding objects in memory so that they may be shared across
 * different Activities.
 */
public final class MemoryCache {

    private static final String TAG = "MemoryCache";

    private static LruCache<String,Object> sCache;

    public static void init(Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The LruCache counts entries, not bytes, since sizeOf is not overridden, so an eighth of
        // the memory class is reckoned at 8 KiB an entry: a 64 MB memory class gives 1024 entries.
        final int cacheSize = 1024 * 1024 * activityManager.getMemoryClass() / 8 / (8 * 1024);
        sCache = new LruCache<String, Object>(cacheSize);
    }

    public static void add(String key, Object value) {
        assertCacheInitialized();
        sCache.put(key, value);
    }

    public static void remove(String key) {
        assertCacheInitialized();
        sCache.remove(key);
    }

    public static Object get(String key) {
        assertCacheInitialized();
        return sCache.get(key);
    }

    public static void clear() {
        assertCacheInitialized();
        sCache.evictAll();
    }

    /**
     * Every public method calls this first, so using the cache before init() fails with a
     * RuntimeException.
     */
    private static void assertCacheInitialized() {
        if (sCache == null) {
            throw new RuntimeException("init() not called yet!");
        }
    }
}
