/*
 * Browses the catalog's category tree in a grid. A back stack of category ids is kept, along with
 * each category's path and scroll position, and all three are saved and restored across
 * recreation. A grid click saves the current scroll position and asks CatalogLoader for the
 * clicked entry. A loaded Category goes to setCategory, which trims the history, pushes the id,
 * records the path, shows or hides the tree navigation bar and restores the scroll. Back first
 * closes open tree navigation, then pops the history and reloads the previous category.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

public class CatalogActivity extends AbstractNavigationActivity implements
TreeNavigationView.TreeNavigationCallback, AdapterView.OnItemClickListener, CatalogLoader.Callback {

	/**
	 * Read only on a fresh start and removed afterwards, so a recreated activity restores its
	 * history instead.
	 */
	public static String EXTRA_CATEGORY = "extra.category";

	private static final String EXTRA_CATEGORY_PATHS = "extra.category.paths";
	private static final String EXTRA_HISTORY_STACK = "extra.history.stack";
	private static final String EXTRA_SCROLLING_STATES = "extra.scrolling.states";

	private CatalogLoader mCatalogLoader;

	private TreeNavigationView mTreeNavigation;
	private GridView gridView;
	private CatalogGridAdapter mGridAdapter;
	/**
	 * Scroll positions keyed by category id; each is removed once applied.
	 */
	private final HashMap<String, Integer> mScrollingPositions;
	/**
	 * Category id to path, used when a category has to be reloaded.
	 */
	private final HashMap<String, String> mCategoryPaths;
	/**
	 * Category ids in visiting order, with the shown category on top.
	 */
	private final Stack<String> mHistoryStack;

	public CatalogActivity(){
		super();

		mHistoryStack = new Stack<String>();
		mScrollingPositions = new HashMap<String, Integer>();
		mCategoryPaths = new HashMap<String, String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize variables
		mCatalogLoader = new CatalogLoader(this);
		// Restored before the UI is built; true when any of the three saved values was found.
		boolean stateRestored = restoreStateFromBundle(savedInstanceState);
		initUserInterface();

		Category rootCategory;

		// Show the category passed with the intent unless a saved state was restored.
		rootCategory = getIntent().getParcelableExtra(EXTRA_CATEGORY);
		if (rootCategory != null && !stateRestored) {
			getIntent().removeExtra(EXTRA_CATEGORY);
			setCategory(rootCategory);
		} else {
			// The path is removed here; setCategory puts it back once the entry loads.
			String selectedCategoryId = mHistoryStack.peek();
			loadCatalogEntry(selectedCategoryId, mCategoryPaths.remove(selectedCategoryId));
		}
	}

	/**
	 * Each of the three collections is cleared, then refilled from the bundle if present, so stale
	 * values never survive a recreation.
	 */
	private boolean restoreStateFromBundle(Bundle savedInstanceState) {
		boolean result = false;
		Serializable stateObj;
		mScrollingPositions.clear();
		if (savedInstanceState != null) {
			stateObj = savedInstanceState.getSerializable(EXTRA_SCROLLING_STATES);
			if (stateObj != null && stateObj instanceof HashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> scrollingPositions = (HashMap<String, Integer>) stateObj;
				mScrollingPositions.putAll(scrollingPositions);
				result = true;
			}
		}
		mCategoryPaths.clear();
		if(savedInstanceState!=null){
			stateObj = savedInstanceState.getSerializable(EXTRA_CATEGORY_PATHS);
			if(stateObj != null && stateObj instanceof HashMap<?, ?>){
				@SuppressWarnings("unchecked")
				HashMap<String, String> categoryPaths = (HashMap<String, String>) stateObj;
				mCategoryPaths.putAll(categoryPaths);
				result = true;
			}
		}

		mHistoryStack.clear();
		if (savedInstanceState != null) {
			stateObj = savedInstanceState.getSerializable(EXTRA_HISTORY_STACK);
			if (stateObj!=null && stateObj instanceof Collection<?>) {
				@SuppressWarnings("unchecked")
				Collection<String> historyStack = (Collection<String>) stateObj;
				mHistoryStack.addAll(historyStack);
				result=true;
			}
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_SCROLLING_STATES, mScrollingPositions);
		outState.putSerializable(EXTRA_CATEGORY_PATHS, mCategoryPaths);
		// A Stack is serializable and restores in bottom-to-top order through addAll.
		outState.putSerializable(EXTRA_HISTORY_STACK, mHistoryStack);
		super.onSaveInstanceState(outState);
	}

	private void initUserInterface(){
		// Configure the navigation
		setNavigationItemId(R.id.nav_item_catalog);

		setContentView(R.layout.catalog);

		mTreeNavigation = (TreeNavigationView)findViewById(R.id.treeNavigation);
		mTreeNavigation.setTreeNavigationCallback(this);

		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);

		mGridAdapter = new CatalogGridAdapter(this, getImageLoader());
		gridView.setAdapter(mGridAdapter);
	}

	@Override
	public void onBackPressed() {
		// While the sliding menu is open, the default back handling runs.
		if (!getSlidingMenu().isMenuShowing()) {
			if (mTreeNavigation != null && mTreeNavigation.isNavigationShown()) {
				mTreeNavigation.hide();
				return;
			}
			if (!mHistoryStack.isEmpty()) {
				// Example: [A,B] pops to [A] and reloads A; setCategory then pops A and pushes it
				// again. With only one entry, the default back handling follows.
				mHistoryStack.pop();
				if (!mHistoryStack.isEmpty()) {
					String lastCategoryId = mHistoryStack.peek();
					loadCatalogEntry(lastCategoryId, mCategoryPaths.remove(lastCategoryId));
					return;
				}
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onTreeNavigationDismissed() {}

	@Override
	public void onJumpBackToCategoryPressed(String categoryId) {
		loadCatalogEntry(categoryId, mCategoryPaths.get(categoryId));
	}

	public void setCategory(final Category category) {
		mGridAdapter.setCategory(category);

		// Updating the titles.
		setTitle(category.getLabel());
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.navigation_item_catalog);
		actionBar.setSubtitle(category.getLabel());

		// Drop the category and everything above it from the history.
		final int lastIndex = mHistoryStack.search(category.getId());
		for (int i = 0; i < lastIndex; i += 1) {
			mHistoryStack.pop();
		}
		mHistoryStack.push(category.getId());
		
		mCategoryPaths.put(category.getId(), category.path);
		
		
		// Set the navigation view for a category; a root category shows none.
		if (category == null || category.getPath().length <= 1) {
			mTreeNavigation.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams)gridView.getLayoutParams()).setMargins(0, 0, 0, 0);
		} else {
			mTreeNavigation.setVisibility(View.VISIBLE);
			mTreeNavigation.setCatalogEntry(category);
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
			((RelativeLayout.LayoutParams)gridView.getLayoutParams()).setMargins(0, height, 0, 0);
		}

		// See if a scrolling position has been saved..
		gridView.post(new Runnable() {

			@Override
			public void run() {
				// Posted so it runs after the grid has taken the new data; the saved position
				// applies once and defaults to the top.
				Integer scrollingPosition = mScrollingPositions.remove(category
						.getId());
				
				if(scrollingPosition == null){
					scrollingPosition = 0;
				}
				
				gridView.setSelection(scrollingPosition);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Utils.vibrate(view);

		// Store the last scrolling position of the list.
		final Integer lastScrollingPosition = gridView.getFirstVisiblePosition();
		
		// Saves the scroll under the current category, then loads the clicked entry with the
		// current category's path.
		Category category = mGridAdapter.getCategory();
		mScrollingPositions.put(category.getId(), lastScrollingPosition);

		loadCatalogEntry(mGridAdapter.getItem(position).id, category.path);
	}

	

	private void loadCatalogEntry(final String categoryId, String path) {
		mCatalogLoader.loadCatalogEntry(categoryId, this, path, null);
	}

	@Override
	public boolean handleCatalogEntryLoaded(CatalogEntry entry, Article firstArticle, Activity activity) {
		if (entry instanceof Category){
			setCategory((Category)entry);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleCatalogEntryNotLoaded(Throwable reason,
			Activity activity) {
		// Always returns false, so the failure is not handled here.
		return false;
	}

	@Override
	public boolean handleShowProgress(boolean show, Activity activity, CatalogLoader.Cancelable cancelable) {
		// Always returns false, so no progress is shown here.
		return false;
	}

}
