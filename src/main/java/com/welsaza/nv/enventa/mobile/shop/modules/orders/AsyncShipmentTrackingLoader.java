/*
 * Fetches shipment tracking for order articles on a background thread pool and delivers results or
 * failures on the main thread. loadShipmentTracking checks its arguments, skips delivery notes
 * already requested, marks the note in the map and queues a task. The task calls the data loader
 * and posts either onShipmentTrackingLoaded or onShipmentTrackingLoadingFailed through a
 * main-looper Handler. After terminate new requests are ignored and failing tasks post nothing.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders;

import android.os.Handler;
import android.os.Looper;

import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.DefaultExecutorService;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.WorkingThreadFactoryImpl;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.OrderArticle;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.ErrorResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncShipmentTrackingLoader {

	
	private final ExecutorService mExecutorService;
	private final Handler mHandler;
	/**
	 * Delivery note ids already queued; the value is always true and only the key matters. Entries
	 * stay after success or failure, so a note is fetched again only after clearMap.
	 */
	private final Map<String, Boolean> map = new HashMap<String, Boolean>();
	private final DataLoader mDataLoader;
	
	
	public AsyncShipmentTrackingLoader(DataLoader dataLoader) {
		if (dataLoader == null) throw new IllegalArgumentException("dataLoader may not be null!");
		mDataLoader = dataLoader;
		mExecutorService = createExecutorService(5);
		// Bound to the main looper so callbacks run on the UI thread, whichever pool thread
		// finished.
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	
	public void terminate() {
		// shutdownNow stops queued tasks and interrupts running ones; a load that still succeeds
		// posts its result, while failures after this are dropped.
		mExecutorService.shutdownNow();
	}
	
	
	private ExecutorService createExecutorService(int concurrency) {
		WorkingThreadFactoryImpl threadFactory = new WorkingThreadFactoryImpl(getClass().getSimpleName());
		final DefaultExecutorService service = new DefaultExecutorService(concurrency, 25, threadFactory);
		// Core threads may also end after 60 seconds idle, so an unused loader keeps no threads
		// alive.
		service.allowCoreThreadTimeOut(true);
		service.setKeepAliveTime(60L, TimeUnit.SECONDS);
		return service;
	}
	
	
	public void clearMap() {
		map.clear();
	}
	
	
	/**
	 * Throws IllegalArgumentException on a null article, delivery note id or callback, and returns
	 * quietly once the pool is shut down; synchronized keeps the map check and put together
	 * between callers.
	 */
	public synchronized void loadShipmentTracking(OrderArticle article, Callback callback) {
		if (article == null) throw new IllegalArgumentException("Order Article may not be null!");
		if (article.deliveryNoteId == null) throw new IllegalArgumentException("Order Article shipment tracking reference may not be null!");
		if (callback == null) throw new IllegalArgumentException("callback may not be null!");
		if (mExecutorService.isShutdown()) return;
		
		// Each delivery note is only requested once until the map is cleared
		if (!map.containsKey(article.deliveryNoteId)) {
			queueCommandRunnable(article, callback);	
		}
	}
	
	
	private void queueCommandRunnable(OrderArticle article, Callback callback) {
		Runnable commandRunnable = getCommandRunnable(article, callback);
		// Marked before the task runs, so a second call for the same note while the first is still
		// loading is skipped as well.
		map.put(article.deliveryNoteId, true);
		mExecutorService.execute(commandRunnable);
	}
	
	
	private Runnable getCommandRunnable(final OrderArticle article, final Callback callback) {
		return new Runnable() {
			@Override
			public void run() {
				final String reference = article.deliveryNoteId;
				try {
					// Runs on a pool thread; the array is passed to the callback as returned.
					final Shipment[] data = mDataLoader.loadShipmentTracking(reference);
					queueResultRunnable(article, reference, data, callback);
				} catch (IOException | DataContractException | ErrorResponse e) {
					handleException(reference, e, callback);
				}
			}

			
			private void handleException(String reference, Exception e, Callback callback) {
				if (mExecutorService.isShutdown()) return;
				queueErrorResultRunnable(reference, e, callback);
			}
		};

	}
	
	
	private void queueResultRunnable(OrderArticle article, String reference, Shipment[] result, Callback callback) {
		Runnable resultRunnable = getResultRunnable(article, reference, result, callback);
		mHandler.post(resultRunnable);
	}
	
	
	private Runnable getResultRunnable(final OrderArticle article, final String reference, final Shipment[] result, final Callback callback) {
		return new Runnable() {
			@Override
			public void run() {
				// Article and reference travel with the result so one callback can serve many
				// articles.
				callback.onShipmentTrackingLoaded(article, reference, result);
			}
		};
	}

	
	private void queueErrorResultRunnable(String reference, Exception exception, Callback callback) {
		Runnable errorResultRunnable = getErrorResultRunnable(reference, exception, callback);
		mHandler.post(errorResultRunnable);
	}

	
	private Runnable getErrorResultRunnable(final String reference, final Exception exception, final Callback callback) {
		return new Runnable() {
			
			@Override
			public void run() {
				callback.onShipmentTrackingLoadingFailed(reference, exception);
			}
		};
	}
	
	
	public static interface Callback {
		void onShipmentTrackingLoaded(OrderArticle article, String reference, Shipment[] shipments);
		void onShipmentTrackingLoadingFailed(String reference, Exception cause);
	}
}
