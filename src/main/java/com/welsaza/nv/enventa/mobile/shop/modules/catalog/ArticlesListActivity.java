/*
 * Lists the articles of one product so the user can pick one, and returns the pick to the caller
 * as an activity result. The product arrives as a MemoryCache key in the intent, and the
 * previously selected article arrives as a parcel. An optional feature filter is edited in
 * FeatureFilterActivity. Both activities exchange the filter only through its MemoryCache id, and
 * the returned filter is applied to the adapter, which also changes the empty-list message.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.MemoryCache;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;

import java.util.Map;

public class ArticlesListActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {
    
    private static final int REQUEST_SET_FILTER = 100;
    /**
     * Defaults to OK, and only the back key turns it into CANCELED. finish reports whichever value
     * is current.
     */
    private int mResult = RESULT_OK;
    private ListView mListView;

    private Product mProduct;
    private Article[] mArticles;
    private Map<Integer, String> mFeatures;
    private Article mSelectedArticle;
    private AsyncArticleLoader mLoader;
    private ArticlesListAdapter mAdapter;
    private FeatureFilter mFeatureFilter;

    public static final String EXTRA_PARENT_PRODUCT = "extra.parent.product";
    public static final String EXTRA_SELECTED_ARTICLE = "extra.selected.article";

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        initUI();
        initData();
        // The index must be computed after initData has filled mArticles. It is -1 when nothing
        // was preselected.
        final int selectionIndex = getIndexOfSelectedArticle();
        // The selection is posted with a delay so that it runs after the adapter has been attached
        // and the list has been laid out.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(selectionIndex);
            }
        }, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
        final boolean hasFeatures = mFeatures != null;
        final boolean hasArticles = mArticles != null && mArticles.length > 1;
        // The filter menu makes sense only when features exist and there is more than one article
        // to narrow down.
        if (hasFeatures && hasArticles) {
            try {
                // A FeatureFilter is built here only as a probe. If building one fails for any
                // reason, the menu is not inflated.
                FeatureFilter.fromArticles(mArticles, mFeatures, mProduct);
                getMenuInflater().inflate(R.menu.activity_article_list, pMenu);
            }
            catch (Throwable t) {
                // Filtering not possible
            }
        }
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_show_filter == item.getItemId()) {
            try {
                showFeatureFilter();
            }
            catch (IllegalArgumentException ex) {
                // Failed to show the filter mask.
            }
         }
         return super.onOptionsItemSelected(item);
     }

    private void showFeatureFilter() {
        final Intent intent = new Intent(this, FeatureFilterActivity.class);
        // Reusing the current filter keeps the user's earlier choices when the filter screen is
        // opened again.
        FeatureFilter filter = mFeatureFilter;
        if (filter == null) {
            filter = FeatureFilter.fromArticles(mArticles, mFeatures, mProduct);
        }
        final String filterId = filter.getId();
        // The filter is not put into the intent. The other activity gets only its id and looks the
        // filter up in MemoryCache.
        MemoryCache.add(filterId, filter);
        intent.putExtra(FeatureFilterActivity.EXTRA_FEATURE_FILTER_ID, filterId);
        startActivityForResult(intent, REQUEST_SET_FILTER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_SET_FILTER == requestCode && RESULT_OK == resultCode) {
            final Bundle extras = data.getExtras();
            if (extras != null) {
                final String filterId = extras.getString(FeatureFilterActivity.EXTRA_FEATURE_FILTER_ID);
                // The edited filter is read back through the same extra key and cache.
                mFeatureFilter = (FeatureFilter) MemoryCache.get(filterId);
                updateFeatureFilter();
            }
        }
    }

    private void updateFeatureFilter() {
        mAdapter.setFeatureFilter(mFeatureFilter);
        updateEmptyListView();
    }

    private void updateEmptyListView() {
        final TextView emptyView = (TextView) findViewById(android.R.id.empty);
        // Distinguishes a list that is empty because of active filtering from one that has no
        // articles at all.
        final boolean filtering = (mFeatureFilter != null && mFeatureFilter.isFiltering());
        emptyView.setText(filtering ? R.string.empty_filtered_article_list : R.string.empty_article_list);
    }

    @Override
    public void onBackPressed() {
        // Back navigation still goes through finish, so the caller gets CANCELED together with any
        // article that is currently selected.
        mResult = RESULT_CANCELED;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        final Intent intent = new Intent();
        // The selected article is attached only when there is one. A failed initData therefore
        // finishes with OK and no article.
        if (mSelectedArticle != null) {
            intent.putExtra(EXTRA_SELECTED_ARTICLE, mSelectedArticle);
        }
        setResult(mResult, intent);
        super.finish();
    }

    private void initUI() {
        setNavigationItemId(R.id.nav_item_catalog);
        setContentView(R.layout.articles_list);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setItemsCanFocus(true);

        // The empty view is inflated into the list's parent, then looked up by android.R.id.empty
        // so that the ListView can show it.
        getLayoutInflater().inflate(R.layout.default_empty_list, (ViewGroup) mListView.getParent());
        final TextView emptyView = (TextView) findViewById(android.R.id.empty);
        mListView.setEmptyView(emptyView);
    }

    private boolean initData() {
        mLoader = getAsyncArticleLoader();
        final Intent intent = getIntent();
        mProduct = (Product)MemoryCache.get(intent.getStringExtra(EXTRA_PARENT_PRODUCT));
        // Without a cached product or its articles there is nothing to show, so the activity
        // closes at once.
        boolean handled = mProduct != null && mProduct.articles != null;
        if (handled) {
            final Article[] orgArray = mProduct.articles;
            mArticles = new Article[orgArray.length];
            // Works on a copy of the product's array, so that changes to this array do not alter
            // the product's own array.
            System.arraycopy(orgArray, 0, mArticles, 0, orgArray.length);

            mFeatures = mProduct.features;

            mSelectedArticle = getSelectedArticleFromIntent(intent);
            mAdapter = new ArticlesListAdapter(this);
            mAdapter.setArticles(mArticles);
            mAdapter.setSelectedArticle(mSelectedArticle);
            mAdapter.setArticleLoader(mLoader);
            mListView.setAdapter(mAdapter);
        }
        else {
            finish();
        }
        return handled;
    }

    private Article getSelectedArticleFromIntent(Intent pIntent) {
        return pIntent.getParcelableExtra(EXTRA_SELECTED_ARTICLE);
    }

    private int getIndexOfSelectedArticle() {
        int erg = -1;
        // Matching is by artId rather than by reference, because the selected article was rebuilt
        // from a parcel.
        if (mSelectedArticle != null && mSelectedArticle.artId != null) {
            for (int i = 0; i < mArticles.length; i++) {
                final Article cur = mArticles[i];
                if (mSelectedArticle.artId.equals(cur.artId)) {
                    erg = i;
                    break;
                }
            }
        }
        return erg;
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        // A tap both selects the article and closes the list, which returns it through finish.
        mSelectedArticle = (Article)pParent.getItemAtPosition(pPosition);
        finish();
    }
}
