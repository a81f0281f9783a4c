/*
 * Shows the recently visited products in the catalog grid layout and opens a tapped entry through
 * CatalogLoader. onCreate builds the layout and the loader once, while every onResume builds a
 * fresh grid adapter from the RecentlyVisitedProducts singleton, so entries added on other screens
 * appear when the user returns. The singleton must exist through createInstance before this
 * activity resumes, or instance throws.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

public class RecentlyVisitedActivity extends AbstractNavigationActivity implements 
AdapterView.OnItemClickListener {

	private GridView gridView;
	
	private CatalogGridAdapter mGridAdapter;

	/**
	 * Loads the Catalog
	 */
	private CatalogLoader mCatalogLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCatalogLoader = new CatalogLoader(this);
		
		initUserInterface();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reading in onResume rather than onCreate picks up changes made while this screen was in
		// the background.
		final RecentlyVisitedProducts recentlyVisited = RecentlyVisitedProducts.instance();
		final Category category = recentlyVisited.getItems();
		setData(category);
	}
	
	private void setData(Category category) {
		final AsyncImageLoader loader = getImageLoader();
		// A new adapter is made on each call instead of updating the old one.
		mGridAdapter = new CatalogGridAdapter(this, loader);
		gridView.setAdapter(mGridAdapter);
		mGridAdapter.setCategory(category);
	}
	
	/**
	 * Initialize UI
	 */
	private void initUserInterface() {
		setNavigationItemId(R.id.nav_item_recently_visited);
		setContentView(R.layout.catalog);
		
		final View catNaviIndicator = findViewById(R.id.treeNavigation);
		// The catalog layout is shared; its tree navigation bar has no use on this screen and is
		// hidden.
		catNaviIndicator.setVisibility(View.GONE);
		
		// grid view
		gridView = (GridView) findViewById(R.id.gridView);
		// The cast requires the grid's parent in R.layout.catalog to be a RelativeLayout.
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		gridView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Utils.vibrate(v);
		// Only the entry id is passed; the label argument is null.
		loadCatalogEntry(mGridAdapter.getItem(position).id, null);
	}
	
	/**
	 * Load catalog entry.
	 * 
	 * @param id resource id
	 */
	private void loadCatalogEntry(String id, String label){
		// Besides id and label, both other arguments are passed as null.
		mCatalogLoader.loadCatalogEntry(id, null, label, null);
	}

}
