/*
 * Shows one catalog category as a scrolling grid of entries, with a title, a progress indicator
 * and an error view. onCreateView builds the views and a CatalogGridAdapter fed by the host
 * activity's image loader, so the host must be a BaseActivity. Loads are started through
 * showCatalogEntry or a tap on a grid item, and the CatalogLoader reports back through the three
 * handle callbacks, which switch between the loading, loaded and failed states. The views created
 * in onCreateView must exist before any callback arrives, because the handlers use them without
 * null checks.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.welsaza.nv.enventa.mobile.shop.BaseActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CategoryEntry;

public class CatalogGalleryFragment extends Fragment implements TwoWayAdapterView.OnItemClickListener, CatalogLoader.Callback {

    private TextView mTitle;
    private TwoWayGridView mGridView;
    private CatalogGridAdapter mGridAdapter;
    private View mProgress;
    private View mErrorView;
    
    /**
     * Creates a new instance of this fragment. 
     */
    public CatalogGalleryFragment() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog_gallery, container, false);
        
        mTitle = (TextView) view.findViewById(R.id.title);
        mProgress = view.findViewById(android.R.id.progress);
        // Progress and error views start hidden; handleShowProgress and
        // handleCatalogEntryNotLoaded reveal them later.
        mProgress.setVisibility(View.GONE);
        
        // The adapter starts with no category, so the grid is empty until handleCatalogEntryLoaded
        // passes one in.
        mGridAdapter = new CatalogGridAdapter(getActivity(), getImageLoader());
        
        mGridView = (TwoWayGridView) view.findViewById(R.id.gallery);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(this);
        
        mErrorView = view.findViewById(R.id.errorView);
        mErrorView.setVisibility(View.GONE);
        
        return view;
    }
    
    /**
     * Shows the category identified by the given <code>id</code>.
     * 
     * @param id
     *            the id of the category or article
     */
    public void showCatalogEntry(String id) {
        getCatalogLoader().loadCatalogEntry(id, this);
    }
    
    /**
     * {@inheritDoc}
     * 
     * Removes {@link TwoWayGridView#setOnItemClickListener(TwoWayAdapterView.OnItemClickListener) on item click
     * listener}.
     */
    @Override
    public void onDestroyView() {
        // Clears the listener before the view hierarchy is torn down, so the grid no longer refers
        // to this fragment.
        mGridView.setOnItemClickListener(null);
        super.onDestroyView();
    }
    
    public boolean isDisplayingData() {
        // False both before onCreateView has run, while the adapter is still null, and when the
        // current category has no entries.
        return mGridAdapter != null && mGridAdapter.getCount() > 0;
    }
    
    /**
     * {@inheritDoc}
     * 
     * Loads a catalog entry using the catalog loader.
     * 
     * @see CatalogLoader#loadCatalogEntry(String)
     */
    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
        // Grid items are CategoryEntry objects because the adapter's getItem returns entries of
        // its current category.
        CategoryEntry entry = (CategoryEntry) parent.getAdapter().getItem(position);
        
        CatalogLoader loader = getCatalogLoader();
        loader.loadCatalogEntry(entry.id);
    }
    
    @Override
    public boolean handleShowProgress(boolean show, Activity activity, CatalogLoader.Cancelable cancelable) {
        // While loading, the title shows a loading text and any earlier error is hidden; hiding
        // the progress leaves the title and error view for the loaded or failed handler to set.
        if (show) {
            mTitle.setText(R.string.on_loading);
            mErrorView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        } else {
            mProgress.setVisibility(View.GONE);
        }
        
        return true;
    }
    
    @Override
    public boolean handleCatalogEntryLoaded(CatalogEntry entry, Article article, Activity activity) {
        // Only categories are shown; any other entry type is left to the loader's default
        // handling.
        if (entry instanceof Category) {
            Category category = (Category) entry;
            CatalogGridAdapter adapter = (CatalogGridAdapter) mGridView.getAdapter();
            adapter.setCategory(category);
            
            mErrorView.setVisibility(View.GONE);
            
            mTitle.setText(entry.getLabel());
        }
        
        return entry instanceof Category;
    }
    
    @Override
    public boolean handleCatalogEntryNotLoaded(Throwable error, Activity activity) {
        // The previous grid contents stay in the adapter; only the title and the error view
        // change.
        mTitle.setText(R.string.loadingCategoryFailed);
        mErrorView.setVisibility(View.VISIBLE);
        
        return true;
    }
    
    private AsyncImageLoader getImageLoader() {
        // Casts the host activity, so this fragment only works inside a BaseActivity, and
        // getActivity must be non-null when this runs.
        return ((BaseActivity) getActivity()).getImageLoader();
    }
    
    private CatalogLoader getCatalogLoader() {
        return new CatalogLoader(getActivity());
    }
    
}
