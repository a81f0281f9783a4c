/*
 * Keeps a newest-first list of at most 30 visited entries as a Category, saved as JSON in private
 * SharedPreferences. The single instance comes from createInstance, which restores the saved list
 * on the calling thread; instance throws until that has happened. Each add moves the entry to the
 * front, drops anything past the limit and queues a save on one background writer thread. Mutators
 * and the writer hold the instance lock, so the JSON reflects a complete list, while getItems
 * hands out the live Category without locking.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.DefaultExecutorService;
import com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.impl.WorkingThreadFactoryImpl;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CategoryEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Resource;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RecentlyVisitedProducts {
	/**
	 * Upper bound on stored entries; add trims the list to this size after every insert.
	 */
	public static final int MAX_ENTRY_COUNT = 30;
	
	private static RecentlyVisitedProducts sInstance;
	
	private final DefaultExecutorService executor;
	
	private final SharedPreferences mStorage;
	
	private Category mRecentProducts;
	
	private static final String KEY_DATA = "data";
	
	public static void createInstance(Context context) {
		// Later calls keep the first instance and ignore their context.
		if (sInstance == null) {
			sInstance = new RecentlyVisitedProducts(context);
		}
	}

	public static synchronized RecentlyVisitedProducts instance() {
		if (sInstance != null) {
			return sInstance;
		}
		throw new IllegalStateException("Not initialized yet! please call createInstance() prior!");
	}
	
	private RecentlyVisitedProducts(Context context) {
		super();
		if (context == null) throw new IllegalArgumentException("context == null!");
		
		//start executor
		final WorkingThreadFactoryImpl threadFactory = new WorkingThreadFactoryImpl("RecentlyVisitedProducts-Writer");
		// A single writer thread runs the stores in submit order. The thread ends after 60 s idle.
		final DefaultExecutorService executor = new DefaultExecutorService(1, 1, threadFactory);
		executor.allowCoreThreadTimeOut(true);
		executor.setKeepAliveTime(60, TimeUnit.SECONDS);
		this.executor = executor;
		
		this.mStorage = context.getSharedPreferences("recently.visited", Context.MODE_PRIVATE);

		restore();
	}
	
	public Category getItems(){
		return mRecentProducts;
	}
	
	public synchronized void add(final Product item){
		if (item == null) return;
		try {
			final CategoryEntry oneEntry = new CategoryEntry();
			// The icon is the first resource of getResources("1") followed by getResources("2");
			// with none, the entry gets no icon.
			final List<Resource> images = item.getResources("1");
			images.addAll(item.getResources("2"));
			if (images.size() > 0) {
				oneEntry.icon = images.get(0).icon;
			}
			oneEntry.id = item.getId();
			// Any failure while building the entry, including from the product's getters, is
			// swallowed, so the product is simply not recorded.
			this.add(oneEntry, item.getLabel());
		} catch (Throwable t) {
			// NOP
		}
	}
	
	public synchronized void add(final CategoryEntry item, final  String label){
		if (item == null) return;
		try {
			final int index = indexOf(item);
			// Duplicates are found by id, so visiting the same product again moves it to the front
			// instead of adding a second copy.
			if (index != -1){
				mRecentProducts.remove(item);
			}
			mRecentProducts.add(item, label, 0);
			final List<CategoryEntry> entries = mRecentProducts.entries;
			// Walks back from the end to index MAX_ENTRY_COUNT, e.g. 31 entries remove only index
			// 30, leaving 30.
			for (int i=entries.size()-1; i >= MAX_ENTRY_COUNT; i--){
				final CategoryEntry entry = entries.get(i);
				mRecentProducts.remove(entry);
			}
			store();
		} catch (Throwable t) {
			// NOP
		}
	}
	 
	private int indexOf(CategoryEntry categoryEntry){
		// A null entry or id throws here; inside add that is caught and the add is skipped.
		if (categoryEntry == null) throw new IllegalArgumentException("categoryEntry == null!");
		
		return indexOf(categoryEntry.id);
	}
	
	private int indexOf(String categoryEntryId) {
		if (categoryEntryId == null) throw new IllegalArgumentException("categoryEntryId == null!");
		
		final List<CategoryEntry> entries = mRecentProducts.entries;
		int size = entries.size();
		for (int i=0; i < size; i++){
			final CategoryEntry entry = entries.get(i);
			if (categoryEntryId.equals(entry.id)){
				return i;
			}
		}
		return -1;
	}
	
	private void restore() {
		// Runs on the calling thread, so the list is in place before any add or getItems.
		final Category restored;
		// With no saved data, a new Category with an empty list is used so callers never see a
		// null entries list.
		if (mStorage.contains(KEY_DATA)){
			final String json = mStorage.getString(KEY_DATA, null);
			restored = DataLoader.GSON.fromJson(json, Category.class);
		} else {
			restored = new Category();
			restored.entries = new ArrayList<CategoryEntry>();
		}
		mRecentProducts = restored;
	}

	private void store() {
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				// The list is serialized on the writer thread and reflects its state at run time,
				// not at submission; the lock keeps add from changing it meanwhile.
				final String json;
				synchronized (RecentlyVisitedProducts.this) {
					json = DataLoader.GSON.toJson(mRecentProducts);
				}
				final SharedPreferences.Editor editor = mStorage.edit();
				editor.putString(KEY_DATA, json);
				// commit blocks only the writer thread, not the caller of add.
				editor.commit();
			}
		});
	}
	
	public synchronized void reset(){
		// apply updates the in-memory preferences at once, so the following restore no longer
		// finds KEY_DATA and starts an empty list.
		mStorage.edit().clear().apply();
		restore();
	}
	
	@Override
	public String toString() {
		// Serializes this object's fields with a fresh Gson instance.
		return new Gson().toJson(this);
	}
}
