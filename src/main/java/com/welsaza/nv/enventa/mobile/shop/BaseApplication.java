/*
 * Sets up process-wide state when the app starts and hands out shared loaders and managers that
 * are built on first request. onCreate stores the instance in a static field and then sets up the
 * memory cache, the user agent, default preferences, the login and recently visited singletons, an
 * HTTP response cache and the font interceptor. The getters are synchronized on the application
 * and each builds its object only while the field is null; the article and shipment tracking
 * loaders are built on the shared RemoteDataLoader. onLowMemory clears Settings and drops every
 * held object on a background thread under the same lock, so the next getter call builds a fresh
 * one.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.Application;
import android.net.http.HttpResponseCache;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartManager;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.AsyncArticleLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.RecentlyVisitedProducts;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.AsyncShipmentTrackingLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.io.IOException;

/**
 * The application class. Initializes global state and lazily provides the shared
 * loaders and managers, which are released again on low memory.
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";


    /**
     * Set in onCreate; isTestVersion dereferences it, so calling that before onCreate throws a
     * NullPointerException.
     */
    private static Application sInstance;

    /**
     * {@link AsyncImageLoader}.
     */
    private AsyncImageLoader mAsyncImageLoader;
    /**
     * {@link RemoteDataLoader} Is used by {@link #mAsyncArticleLoader}, this is not initialized
     * by {@link #mAsyncArticleLoader}!
     */
    private RemoteDataLoader mRemoteDataLoader;
    /**
     * {@link AsyncArticleLoader}.
     */
    private AsyncArticleLoader mAsyncArticleLoader;
    /**
     * {@link AsyncShipmentTrackingLoader}.
     */
    private AsyncShipmentTrackingLoader mAsyncShipmentTrackingLoader;
    /**
     * {@link CartManager}.
     */
    private CartManager mCartManager;

    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;
        MemoryCache.init(this);

        initUserAgent();
        initPreferences();
        LoginManager.createInstance(this);
        RecentlyVisitedProducts.createInstance(this);

        enableHttpCaching();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSans-Light.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());
    }

    public static boolean isTestVersion() {
        // The installer name is null when no installer is recorded, for example for an app
        // installed over adb, so such installs count as a test version.
        final String appInstallerPackage = sInstance.getPackageManager().getInstallerPackageName(sInstance.getPackageName());
        return TextUtils.isEmpty(appInstallerPackage);
    }

    private void initUserAgent() {
        // With the version name 3.2.9 this yields "<user_agent>/3.2.9 (<installation id>)", which
        // is then placed in front of the existing system agent, separated by a space.
        String userAgent = getString(R.string.user_agent) + "/" + BuildConfig.VERSION_NAME + " (" + Installation.id(this) + ")";
        String systemUserAgent = System.getProperty("http.agent");
        // The old value is kept after the app part, so calling this a second time in one process
        // would repeat the app part.
        System.setProperty("http.agent", userAgent + " " + systemUserAgent);
    }

    /**
     * Initializes the default preference values.
     */
    private void initPreferences() {
        // With readAgain false, the defaults are written only on the first run and never overwrite
        // values the user has already set.
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
    }

    /**
     * Enables caching of response in the local file system.
     */
    private void enableHttpCaching() {
        enableHttpCachingAPI14();
    }

    /**
     * Enables caching of response in the local file system via {@link HttpResponseCache}.
     */
    private void enableHttpCachingAPI14() {
        try {
            // Skips the install when a cache is already installed in this process.
            if (HttpResponseCache.getInstalled() == null) {
                File httpCacheDir = new File(getApplicationContext().getCacheDir(), "http_cache");
                // 10 * 1024 * 1024 = 10,485,760 bytes.
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            }
        } catch (IOException e) {
            // A failure is only logged, and the app keeps running without a response cache.
            Log.i(TAG, "HTTP response cache failed:" + e);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        // The release runs on its own thread, so this callback returns without waiting for the
        // lock, which a getter on another thread may hold.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The getters hold the same lock, so none sees a half-released object.
                synchronized (BaseApplication.this) {
                    try
                    {
                        Settings.setInstance(null);
                        if (mAsyncImageLoader != null)
                        {
                            mAsyncImageLoader.shutdown();
                            mAsyncImageLoader = null;
                        }
                        if (mRemoteDataLoader != null) {
                            mRemoteDataLoader = null;
                        }
                        if (mAsyncArticleLoader != null) {
                            // Loaders that run background work are terminated before they are
                            // dropped; the RemoteDataLoader and the CartManager are only
                            // dereferenced.
                            mAsyncArticleLoader.terminate();
                            mAsyncArticleLoader = null;
                        }
                        if (mAsyncShipmentTrackingLoader != null) {
                            mAsyncShipmentTrackingLoader.terminate();
                            mAsyncShipmentTrackingLoader = null;
                        }
                        if (mCartManager != null) {
                            mCartManager = null;
                        }
                    }
                    catch (Exception exc)
                    {
                        // An exception from one shutdown skips the releases that follow it in this
                        // block.
                        exc.printStackTrace();
                    }
                }
            }
        });
        t.start();
        super.onLowMemory();
    }

    /**
     * @return returns {@link #mAsyncImageLoader}.
     */
    public synchronized AsyncImageLoader getImageLoader() {
        // Returns the same instance on every call until onLowMemory clears the field.
        if (mAsyncImageLoader == null) {
            mAsyncImageLoader = new AsyncImageLoader(this);
        }
        return mAsyncImageLoader;
    }

    /**
     * @return returns {@link #mRemoteDataLoader}.
     */
    public synchronized RemoteDataLoader getRemoteDataLoader() {
        if (mRemoteDataLoader == null) {
            mRemoteDataLoader = new RemoteDataLoader(this);
        }
        return mRemoteDataLoader;
    }

    /**
     * @return returns {@link #mAsyncArticleLoader}.
     */
    public synchronized AsyncArticleLoader getAsyncArticleLoader() {
        if (mAsyncArticleLoader == null) {
            // Nesting this call is fine because synchronized locks are reentrant; after a
            // low-memory release, the rebuilt article loader gets a new RemoteDataLoader as well.
            RemoteDataLoader remoteDataLoader = getRemoteDataLoader();
            mAsyncArticleLoader = new AsyncArticleLoader(remoteDataLoader);
        }
        return mAsyncArticleLoader;
    }

    /**
     * @return returns {@link #mAsyncShipmentTrackingLoader}.
     */
    public synchronized AsyncShipmentTrackingLoader getAsyncShipmentTrackingLoader() {
        if (mAsyncShipmentTrackingLoader == null) {
            RemoteDataLoader remoteDataLoader = getRemoteDataLoader();
            mAsyncShipmentTrackingLoader = new AsyncShipmentTrackingLoader(remoteDataLoader);
        }
        return mAsyncShipmentTrackingLoader;
    }

    /**
     * @return returns {@link #mCartManager}.
     */
    public synchronized CartManager getCartManager() {
        if (mCartManager == null) {
            // A new manager is created after each low-memory release.
            mCartManager = new CartManager(this);
        }
        return mCartManager;
    }

}
