/*
 * Loads article details on a background thread pool and delivers each outcome on the main thread
 * through a Handler on the main looper. loadArticle validates its arguments, ignores the request
 * once the pool is shut down, and queues a task that calls DataLoader.loadArticle. A success, or
 * any of three checked exceptions, is posted back as a runnable that calls the matching Callback
 * method. After terminate, failure reports are dropped, but a success that completes later is
 * still posted.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.os.Handler;
import android.os.Looper;

import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.DefaultExecutorService;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.WorkingThreadFactoryImpl;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.ErrorResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class AsyncArticleLoader {

    private final DataLoader mDataLoader;
    private final ExecutorService mExecutorService;
    private final Handler mHandler;

    /**
     * Both methods are invoked on the main thread.
     */
    public interface Callback {
    	void onArticleDetailsLoaded(Article articleDetails);
    	void onArticleDetailsLoadingFailed(String articleId, Exception reason);
    }

    public AsyncArticleLoader(DataLoader dataLoader) {
        if(dataLoader == null)
            throw new IllegalArgumentException("dataLoader may not be null!");

        mDataLoader = dataLoader;
        // Five core workers; DefaultExecutorService takes 25 as the maximum pool size.
        mExecutorService = createExecutorService(5);
        // Bound to the main looper so callbacks can touch views directly.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void terminate() {
        // shutdownNow stops taking work and tries to interrupt running tasks; queued tasks are
        // discarded.
        mExecutorService.shutdownNow();
    }

    public boolean isRunning() {
        return !mExecutorService.isShutdown();
    }

    /**
     * Core threads may time out after 60000 ms idle, so the pool can shrink to nothing between
     * bursts.
     */
    protected ExecutorService createExecutorService(int concurrentThreads) {
        WorkingThreadFactoryImpl threadFactory = new WorkingThreadFactoryImpl(getClass().getSimpleName());
        DefaultExecutorService result = new DefaultExecutorService(concurrentThreads, 25, threadFactory);
        result.allowCoreThreadTimeOut(true);
        result.setKeepAliveTime(60000l, TimeUnit.MILLISECONDS);
        return result;
    }

    /**
     * The flag argument is not read here; every request goes through the same queue.
     */
    public synchronized void loadArticle(final String articleId, Callback callback, boolean alwaysLoadFromServer) {
    	if(articleId == null){
    		throw new IllegalArgumentException("ArticleId may not be null!");
    	}
    	
        if(callback == null)
            throw new IllegalArgumentException("callback may not be null!");

        if(mExecutorService.isShutdown())
            return;

        queueCommandRunnable(articleId, callback);
    }

    private void queueCommandRunnable(String articleId, final Callback callback) {

        Runnable commandRunnable = getCommandRunnable(articleId, callback);

        mExecutorService.execute(commandRunnable);
    }

    private Runnable getCommandRunnable(final String articleId, final Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
                Article articleDetails = null;

                try {
                    // Runs on a worker thread; only the posted result reaches the caller's thread.
                    articleDetails = mDataLoader.loadArticle(articleId);
                    queueResultRunnable(articleDetails, callback);
                } catch (IOException e) {
                    handleException(articleId, e, callback);
                } catch (DataContractException e) {
                	handleException(articleId, e, callback);
                } catch (ErrorResponse e) {
                	handleException(articleId, e, callback);
				}
            }

            // Failures arriving after shutdown are dropped instead of being posted.
            private void handleException(String articleId, Exception e, Callback callback) {
                if(mExecutorService.isShutdown())
                    return;

                queueResultRunnable(articleId, e, callback);
			}
        };
    }

    private void queueResultRunnable(Article articleDetails, Callback callback) {

        Runnable resultRunnable = getResultRunnable(articleDetails, callback);

        mHandler.post(resultRunnable);
    }

    private Runnable getResultRunnable(final Article articleDetails, final Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
            	callback.onArticleDetailsLoaded(articleDetails);
            }
        };
    }
    
    private void queueResultRunnable(final String articleId, final Exception reason, final Callback callback) {

        Runnable resultRunnable = getResultRunnable(articleId, reason, callback);

        mHandler.post(resultRunnable);
    }

    private Runnable getResultRunnable(final String articleId, final Exception reason, final Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
            	callback.onArticleDetailsLoadingFailed(articleId, reason);
            }
        };
    }

}
