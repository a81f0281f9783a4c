/*
 * Downloads each image over HTTP into a file named by the SHA-1 of its URI under an external cache
 * folder, or, without external storage, into a per-thread scratch file deleted after decoding,
 * then decodes it with optional downsampling. The public loadImage stamps the view with a fresh id
 * and queues work on a one-thread delegator, which routes the job to the cache pool if a finished
 * file exists, else to the web pool. Results are posted to the handler's thread and delivered only
 * if the view's id still matches. blockedFiles, which is also the lock, marks files being written
 * so concurrent jobs for one URI wait.
 */
package com.welsaza.nv.enventa.mobile.shop.components.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.WorkingThread;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.DefaultExecutorService;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.WorkingThreadFactoryImpl;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.utils.HttpClientFactory;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads images asynchronously from the web or a file cache and binds them to views.
 */
public class AsyncImageLoader {
    private static final String TAG = "ImageLoader";
    private static final boolean D = false;

    /**
     * Keys for View tags: the first holds the bitmap last delivered to a view, the second the id
     * of the load that view currently expects.
     */
    private static final int TAG_BITMAP = 1110713124;
    private static final int TAG_LOADING_ID = 1110713125;

    /**
     * onImageLoaded runs on the handler's thread, and only when no view was given or the view
     * still carries this load's id; it is called on failure too.
     */
    public static interface Callback {
        /**
         * Called if image has been loaded and for which reason ever to notify
         * about the loading result.
         *
         * @param result
         */
        void onImageLoaded(Result result);
    }

    /**
     * Options for one load; a width or height of -1 leaves that side unbounded, and recycleBitmap
     * decides whether the bitmap a view held before is recycled when a new load starts for it.
     */
    public static class Params {

        public static final int NOT_DEFINED = -1;

        public static final int DEFAULT_MAX_WIDTH = -1;
        public static final int DEFAULT_MAX_HEIGHT = -1;
        /**
         * In bytes; larger downloads are refused unless loadUnknownContentLength is set.
         */
        public static final long DEFAULT_MAX_CONTENT_LENGTH = 4 * 1024 * 1024;
        public static final boolean DEFAULT_LOAD_UNKNOWN_CONTENT_LENGTH = false;
        public static final boolean DEFAULT_RECYCLE_BITMAP = true;

        public int maxWidth;
        public int maxHeight;
        public long maxContentLength;
        /**
         * When true the length check is skipped altogether, so neither an unknown length nor one
         * above maxContentLength is refused.
         */
        public boolean loadUnknownContentLength;
        public boolean recycleBitmap;

        public Params() {
            this.maxWidth = DEFAULT_MAX_WIDTH;
            this.maxHeight = DEFAULT_MAX_HEIGHT;
            this.maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;
            this.loadUnknownContentLength = DEFAULT_LOAD_UNKNOWN_CONTENT_LENGTH;
            this.recycleBitmap = DEFAULT_RECYCLE_BITMAP;
        }
    }

    /**
     * Filled on a worker thread and then handed to the callback; fields stay -1 or null where
     * their step did not run, e.g. originalWidth and sampleSize stay -1 when no max size was set,
     * since bounds are then not decoded separately.
     */
    public static class Result {
        public static final int NOT_DEFINED = -1;

        public boolean restoredFromCache;
        public int sampleSize;
        public int originalWidth, originalHeight;
        public long originalFileSize;
        public Throwable errorDuringLoading;
        public Bitmap bitmap;

        public Result() {
            this.restoredFromCache = false;
            this.sampleSize = Result.NOT_DEFINED;
            this.originalWidth = this.originalHeight = Result.NOT_DEFINED;
            this.originalFileSize = Result.NOT_DEFINED;
            this.errorDuringLoading = null;
            this.bitmap = null;
        }
    }

    private Context mContext;

    /**
     * Created with no looper argument, so it posts to the thread that constructed the loader,
     * which therefore needs a looper.
     */
    private final Handler handler;
    private final ExecutorService webLoaderExecutor;
    private final ExecutorService cacheLoaderExecutor;
    /**
     * A single daemon thread that only decides which pool runs a job, keeping the cache-file
     * lookup off the caller's thread; with one thread, jobs are routed in call order.
     */
    private final ExecutorService workDelegator;
    private final HttpClient httpClient;

    private final File externalCacheFolder, internalCacheFolder;

    /**
     * Files currently being written to; waiting jobs wait on this set's monitor and writers call
     * notifyAll on it when they release a file.
     */
    private final Set<File> blockedFiles;
    /**
     * Memoizes uri to cache file; emptied wholesale once it exceeds 1000 entries.
     */
    private final Map<String, File> cacheFiles;
    /**
     * URIs that answered 404 or whose file could not be decoded; loadImage fails them at once with
     * an IOException instead of downloading.
     */
    private final Set<String> invalidURIs;
    /**
     * Source of load ids; the first id is 1.
     */
    private final AtomicInteger jobCounter;

    public AsyncImageLoader(Context ctx) {
        super();

        this.mContext = ctx;

        this.handler = new Handler();
        this.workDelegator = Executors.newFixedThreadPool(1, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AsyncImageLoader-WorkDelegator");
                t.setDaemon(true);
                return t;
            }

        });

        this.webLoaderExecutor = createWebLoaderExecutor();
        this.cacheLoaderExecutor = createCacheLoaderExecutor();

        this.blockedFiles = Collections.synchronizedSet(new HashSet<File>());
        this.cacheFiles = Collections.synchronizedMap(new HashMap<String, File>());
        this.invalidURIs = Collections.synchronizedSet(new HashSet<String>());
        this.jobCounter = new AtomicInteger();

        this.httpClient = initHttpClient();
        this.externalCacheFolder = initExternalCacheFolder("de.layer_grosshandel");
        this.internalCacheFolder = ctx.getCacheDir();

        // Runs a SharedPreferences read, and possibly a cache clear, on the constructing thread.
        checkIfCacheFilesAreTooOld();
    }

    protected ExecutorService createWebLoaderExecutor() {
        DefaultExecutorService executor = new DefaultExecutorService(4, 50, new WorkingThreadFactoryImpl(
                "WebImageLoader"));
        // With core-thread timeout on, even core workers end after 60 idle seconds, so an idle
        // loader holds no web threads.
        executor.allowCoreThreadTimeOut(true);
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);

        return executor;
    }

    /**
     * A separate pool lets reads of finished cache files proceed while downloads occupy the web
     * pool.
     */
    protected ExecutorService createCacheLoaderExecutor() {
        DefaultExecutorService executor = new DefaultExecutorService(2, 50, new WorkingThreadFactoryImpl(
                "CacheImageLoader"));
        executor.allowCoreThreadTimeOut(true);
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);

        return executor;
    }

    protected HttpClient initHttpClient() {
        return HttpClientFactory.createNewInstance(null);
    }

    /**
     * Only builds the path; the folder is created by mkdirs on the first download.
     */
    protected File initExternalCacheFolder(String cacheName) {
        return new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                                + "data" + File.separator + cacheName + File.separator + "cache" + File.separator
                                + ".imagecache");
    }

    /**
     * Loads the image behind the given uri in the background and binds it to the given view.
     */
    public void loadImage(final String uri, final Callback c, final View imgToProcess, final Params params) {
        // A null uri is ignored silently: no id is taken, the view's tags are untouched and the
        // callback never fires.
        if (uri == null) {
            return;
        }

        final Integer loadingId = this.jobCounter.incrementAndGet();
        // Null params become the defaults.
        final Params ps = (params != null) ? params : new Params();

        if (imgToProcess != null) {
            Bitmap b = (Bitmap) imgToProcess.getTag(AsyncImageLoader.TAG_BITMAP);
            // With recycleBitmap set, the bitmap this loader last delivered to the view is
            // recycled here, so the view must not draw it afterwards.
            if (b != null && ps.recycleBitmap) {
                b.recycle();
            }

            imgToProcess.setTag(AsyncImageLoader.TAG_BITMAP, null);
            // Stamping the new id before queuing means any older job still running for this view
            // finds a different id in fireImageLoaded and drops its result.
            imgToProcess.setTag(AsyncImageLoader.TAG_LOADING_ID, loadingId);
        }

        // After shutdown the request is dropped without any callback.
        if (!this.workDelegator.isShutdown()) {
            this.workDelegator.execute(new Runnable() {

                @Override
                public void run() {
                    _loadImage(uri, c, imgToProcess, ps, loadingId);
                }

            });
        }
    }

    /**
     * Runs on the delegator thread; the worker fills a fresh Result through the three-argument
     * loadImage and then posts it, so the callback fires on failure as well. If the chosen pool is
     * shut down, nothing runs and no callback fires.
     */
    private void _loadImage(final String uri, final Callback c, final View imgToProcess, final Params params,
                            final Integer loadingId) {
        final Result result = new Result();

        ExecutorService e = (isImageCachedOnExternalStorage(uri)) ? this.cacheLoaderExecutor : this.webLoaderExecutor;
        if (!e.isShutdown()) {
            e.execute(new Runnable() {

                @Override
                public void run() {
                    loadImage(uri, result, params);

                    fireImageLoaded(uri, c, result, imgToProcess, params, loadingId);
                }

            });
        }
    }

    /**
     * Posts delivery to the handler's thread, where the view's tags are read and set; because the
     * id check runs there, a cancel or newer request made before the post runs suppresses this
     * result.
     */
    private final void fireImageLoaded(final String uri, final Callback c, final Result result,
                                       final View imgToProcess, final Params params, final Integer loadingId) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Only deliver the result if the view has not been reused for a newer request.
                if (imgToProcess == null || loadingId.equals(imgToProcess.getTag(AsyncImageLoader.TAG_LOADING_ID))) {
                    // Kept in the tag so the next loadImage for this view can recycle it.
                    if (imgToProcess != null) imgToProcess.setTag(AsyncImageLoader.TAG_BITMAP, result.bitmap);
                    if (c != null) {
                        c.onImageLoaded(result);
                    }
                }
            }

        };
        this.handler.post(r);
    }

    /**
     * Drops the load still pending for the view: its result no longer reaches the view or its
     * callback.
     */
    public void cancel(View imgToProcess) {
        // A null tag never equals an Integer id. The running job is not stopped; only its delivery
        // is.
        imgToProcess.setTag(AsyncImageLoader.TAG_LOADING_ID, null);
    }

    /**
     * shutdownNow interrupts workers, which ends jobs waiting on blockedFiles, and discards queued
     * jobs without callbacks.
     */
    public void shutdown() {
        this.webLoaderExecutor.shutdownNow();
        this.cacheLoaderExecutor.shutdownNow();
        this.workDelegator.shutdownNow();
        this.httpClient.getConnectionManager().shutdown();
    }

    public void clearCachedFiles() {
        if (this.externalCacheFolder.exists()) {
            Runtime runtime = Runtime.getRuntime();
            try {
                Log.v(TAG, "Start removing cachefiles...");
                // exec starts rm as a separate process without waiting for it to finish; an
                // IOException from starting it is ignored.
                runtime.exec(new String[] { "rm", "-r", externalCacheFolder.getPath() });
                Log.v(TAG, "Finish removing cachefiles...");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs on a worker thread and reports only through result: bitmap on success,
     * errorDuringLoading on failure, both left null when uri is empty, params are null or no cache
     * name can be computed. The uri itself is the cache key.
     */
    protected void loadImage(String uri, Result result, Params params) {
        String cacheKey = uri;

        if (TextUtils.isEmpty(uri)) {
            Log.w(TAG, "Uri is null or empty. Return empty bitmap.");
            return;
        }

        if (params == null) {
            Log.w(TAG, "Illegal usage: Params are null.");
            return;
        }

        File dst;
        // Choosing the target file and claiming it happen under one lock, so two jobs for the same
        // uri never both download into the same file.
        synchronized (this.blockedFiles) {
            while (true) {
                // Checked on every pass, so a job woken after another job got a 404 fails at once
                // rather than downloading again.
                if (this.invalidURIs.contains(uri)) {
                    result.errorDuringLoading = new IOException("URI not available.");
                    return;
                }
                if (!IOUtils.isExternalCacheAvailable()) {
                    // Without external storage, the file is named after the thread and reused by
                    // it; it is never read by another job.
                    dst = computeInternalCacheFileFor(Thread.currentThread(), this.internalCacheFolder);
                    this.blockedFiles.add(dst);
                    break;
                } else {
                    // Null here means SHA-1 was unavailable; the job ends with neither bitmap nor
                    // error.
                    if ((dst = getExternalCacheFileFor(cacheKey)) == null) return;

                    if (blockedFiles.contains(dst)) {
                        // Cache file is in use by another job; wait until it is released.
                        try {
                            // wait releases the lock; after a notifyAll the loop re-evaluates
                            // everything, since the writer may have failed and removed the file.
                            blockedFiles.wait();
                        } catch (InterruptedException ex) {
                            // shutdown() interrupts the workers: keep the flag and end this job
                            Thread.currentThread().interrupt();
                            result.errorDuringLoading = ex;
                            return;
                        }
                    } else {
                        // Not blocked and present means an earlier job finished writing it, so it
                        // is read without claiming; a missing file is claimed and this job becomes
                        // its writer.
                        if (!dst.exists()) {
                            this.blockedFiles.add(dst);
                        }

                        break;
                    }
                }
            }
        }

        if (isExternalCacheFile(dst)) {
            if (dst.exists()) {
                result.restoredFromCache = true;
            } else {
                try {
                    loadBitmapFromWeb(uri, dst, params);
                } catch (Throwable t) {
                    result.errorDuringLoading = t;
                    return;
                } finally {
                    // Released in finally so waiters wake on success and failure alike; notifyAll
                    // also wakes jobs waiting on other files, which simply loop and check again.
                    synchronized (this.blockedFiles) {
                        blockedFiles.remove(dst);
                        blockedFiles.notifyAll();
                    }
                }
            }

            // Decoding happens outside the lock; the file is complete at this point and stays for
            // later loads.
            result.bitmap = loadBitmapFromCache(params, result, dst, uri);
        } else {
            // The scratch file is downloaded, decoded and then deleted whatever the outcome, so
            // nothing persists outside the external cache.
            try {
                loadBitmapFromWeb(uri, dst, params);
                result.bitmap = loadBitmapFromCache(params, result, dst, uri);
            } catch (Throwable t) {
                result.errorDuringLoading = t;
            } finally {
                // Delete cachefile.
                dst.delete();

                synchronized (this.blockedFiles) {
                    blockedFiles.remove(dst);
                    blockedFiles.notifyAll();
                }
            }
        }
    }

    /**
     * Reads blockedFiles without its lock, so the answer can be stale; it only picks the pool, and
     * loadImage checks again under the lock.
     */
    private final boolean isImageCachedOnExternalStorage(String uri) {
        File f = getExternalCacheFileFor(uri);

        return (f != null && !blockedFiles.contains(f) && f.exists());
    }

    /**
     * The file name is the SHA-1 of the key's bytes in the default charset, formatted by
     * IOUtils.bytesToHexString, so one uri maps to one file across runs. A race between get and
     * put only builds an equal File twice, and File equality is by path.
     */
    private final File getExternalCacheFileFor(String cacheKey) {
        File f = this.cacheFiles.get(cacheKey);
        if (f == null) {
            assertCacheFilesMapNotTooLarge();

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(cacheKey.getBytes());
                String cacheFileName = IOUtils.bytesToHexString(digest.digest());

                this.cacheFiles.put(cacheKey, f = new File(this.externalCacheFolder, cacheFileName));
            } catch (NoSuchAlgorithmException e) {
                // On failure null is returned and nothing is memoized.
                Log.w(TAG, "Failed to compute cache key!", e);
                e.printStackTrace();
            }
        }

        return f;
    }

    private final void assertCacheFilesMapNotTooLarge() {
        // Clearing only drops memoized names; they are recomputed on demand and map to the same
        // files.
        if (this.cacheFiles.size() > 1000) {
            this.cacheFiles.clear();
        }
    }

    /**
     * Timestamps are in seconds. On a first run the time is only recorded; once 48 hours have
     * passed the cache is cleared and the key removed, so the next start records a fresh
     * time.
     */
    private final void checkIfCacheFilesAreTooOld() {
        Log.w(TAG, "check checkIfCacheFilesAreTooOld");

        SharedPreferences prefs = this.mContext.getSharedPreferences("asyncimageloader.shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        final long now = System.currentTimeMillis() / 1000;
        final String key = "clearcache_date";

        // Clear the cache after 48h
        if (prefs.getLong(key, -1) == -1) {
            editor.putLong(key, now).commit();
        } else if (now - prefs.getLong(key, -1) >= (60 * 60 * 48)) {
            Log.w(TAG, "cache is to old");
            clearCachedFiles();
            // Memoized names are dropped along with the files.
            cacheFiles.clear();

            editor.remove(key).commit();
        }
    }

    /**
     * createNewFile returns false without error when the file already exists, so the same file is
     * returned again; an IOException or SecurityException yields null.
     */
    private static final File computeInternalCacheFileFor(Thread current, File internalCache) {
        String fileName = String.valueOf(current.hashCode());
        File retval = new File(internalCache, fileName);

        try {
            retval.createNewFile();
            return retval;
        } catch (IOException e) {
            retval = null;
        } catch (SecurityException e) {
            retval = null;
        }

        return retval;
    }

    /**
     * Every failure, including a non-200 status, deletes dst and is rethrown wrapped in an
     * Exception.
     */
    private void loadBitmapFromWeb(String uri, File dst, Params params) throws Exception {
        InputStream src = null;
        OutputStream os = null;

        try {
            if (TextUtils.isEmpty(uri)) throw new IllegalArgumentException("Uri is null or empty!");

            HttpGet request = new HttpGet(uri);
            HttpResponse response = this.httpClient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            HttpEntity entity = response.getEntity();

            // The set is emptied once it exceeds 100 entries, so URIs remembered earlier get tried
            // again.
            if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                if (invalidURIs.size() > 100) invalidURIs.clear();
                invalidURIs.add(uri);
            }

            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                // The unread reply would keep its pooled connection; aborting releases it.
                request.abort();
                StringBuilder sb = WorkingThread.getOrCreateStringBuilder(0);
                sb.setLength(0);
                throw new IOException(sb.append("Fetching image from ").append(uri).append(" failed: ")
                        .append(statusLine).toString());
            }

            if (!params.loadUnknownContentLength) {
                long contentLength = entity.getContentLength();
                // Example with defaults: a 5 MiB body (5,242,880 > 4,194,304 bytes) or a missing
                // Content-Length (-1) is refused before any byte is read.
                if (contentLength == -1 || contentLength > params.maxContentLength) {
                    request.abort();
                    StringBuilder sb = WorkingThread.getOrCreateStringBuilder(0);
                    sb.setLength(0);
                    throw new IOException(sb.append("Image is larger than allowed maximum size of ")
                            .append(params.maxContentLength).append(" bytes: ").append(contentLength)
                            .append("bytes").toString());
                }
            }

            src = entity.getContent();

            dst.getParentFile().mkdirs();
            dst.createNewFile();

            os = new FileOutputStream(dst);

            // Reuse the thread's buffer as the stream's internal buffer.
            byte[] buf = WorkingThread.getByteArrayBuffer(0);
            if (buf != null) {
                // Size 1 avoids allocating a real buffer, since BufferedOutputStream's buf field
                // is replaced right after.
                os = new BufferedOutputStream(os, 1);

                Field field = os.getClass().getDeclaredField("buf");
                field.setAccessible(true);
                field.set(os, buf);
            }

            // A different buffer from the stream's own, so the copy buffer and the stream buffer
            // never share an array.
            buf = WorkingThread.getByteArrayBuffer(1);
            IOUtils.copyStreams(src, os, buf);
        } catch (Throwable t) {
            t.printStackTrace();
            dst.delete();

            throw new Exception(t);
        } finally {
            IOUtils.safelyClose(src, os);
        }
    }

    /**
     * Decodes f, downsampling only when a max size is set. On any failure the file is deleted and
     * null returned with the error in result, so the image is fetched again next time unless the
     * uri was marked invalid.
     */
    private Bitmap loadBitmapFromCache(Params params, Result result, File f, String uri) {
        if (f == null) return null;

        InputStream fis = null;

        // Recorded before decoding; a missing file gives 0.
        result.originalFileSize = f.length();

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Buffer 0 serves the decoder while the streams use buffer 1, so the two never
            // overlap.
            options.inTempStorage = WorkingThread.getByteArrayBuffer(0);

            if (params.maxWidth != Params.NOT_DEFINED || params.maxHeight != Params.NOT_DEFINED) {
                int mW = (params.maxWidth != Params.NOT_DEFINED) ? params.maxWidth : Integer.MAX_VALUE;
                int mH = (params.maxHeight != Params.NOT_DEFINED) ? params.maxHeight : Integer.MAX_VALUE;

                fis = new FileInputStream(f);

                byte[] buf = WorkingThread.getByteArrayBuffer(1);
                if (buf != null) {
                    fis = new BufferedInputStream(fis, 1);

                    Field field = fis.getClass().getDeclaredField("buf");
                    field.setAccessible(true);
                    field.set(fis, buf);

                    // The mark lets reset rewind up to buf.length - 1 bytes.
                    fis.mark(buf.length - 1);
                }

                // Decode only the bounds to compute the downscale factor.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);
                // The bounds pass consumed this stream, so the real decode below opens the file
                // again.
                IOUtils.safelyClose(fis, null);

                result.originalWidth = options.outWidth;
                result.originalHeight = options.outHeight;

                options.inJustDecodeBounds = false;

                // Each factor is 2 raised to the rounded log base 0.5 of the scale; the larger of
                // the two sides wins.
                if (options.outHeight > mH || options.outWidth > mW) {
                    // Example: max width 200, width 800: wS 0.25, log ratio 2, factor 4. An
                    // unbounded height gives a huge ratio, a negative exponent and a factor that
                    // truncates to 0, so the width decides. Rounding can leave the result above
                    // the limit: width 1000 gives 2.32, rounded to 2, factor 4, 250 wide.
                    double wS = mW / (double) options.outWidth;
                    int wN = (int) Math.pow(2, (int) Math.round(Math.log(wS) / Math.log(0.5)));

                    double hS = mH / (double) options.outHeight;
                    int hN = (int) Math.pow(2, (int) Math.round(Math.log(hS) / Math.log(0.5)));

                    result.sampleSize = Math.max(wN, hN);
                    options.inSampleSize = result.sampleSize;
                }
            }

            fis = new FileInputStream(f);

            byte[] buf = WorkingThread.getByteArrayBuffer(1);
            if (buf != null) {
                fis = new BufferedInputStream(fis, 1);

                Field field = fis.getClass().getDeclaredField("buf");
                field.setAccessible(true);
                field.set(fis, buf);

                fis.mark(buf.length - 1);
            }

            Bitmap src = BitmapFactory.decodeStream(fis, null, options);
            // Null means the data is undecodable: the uri is marked invalid so later requests skip
            // the download, and the file is removed.
            if (null == src) {
                result.errorDuringLoading = new IOException("Image could not be restored from cache.");
                invalidURIs.add(uri);

                f.delete();
            }

            return src;

        } catch (Throwable t) {
            // Throwable also covers OutOfMemoryError during decoding; the error is recorded and
            // the file removed.
            result.errorDuringLoading = t;
            f.delete();
        } finally {
            IOUtils.safelyClose(fis, null);
        }

        return null;
    }

    /**
     * Decides whether a load keeps its file: only files under externalCacheFolder persist after
     * decoding.
     */
    private final boolean isExternalCacheFile(File dest) {
        return IOUtils.isParentFolder(dest, this.externalCacheFolder);
    }

}
