/*
 * Runs one product search per activity instance, taken from a search term or from a prepared
 * search query in the launching intent. It then reacts to the size of the result. Nothing found
 * gives a dialog, and exactly one hit loads that catalog entry and closes this screen. Two or more
 * hits give a list with a breadcrumb header and a next-page footer. The result is kept in
 * mSearchResult, which also decides the options menu. Next pages and filter changes start a new
 * instance with a search query rather than reloading this one, so each page sits on the back
 * stack.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.AsyncArticleLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.Filter;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.SearchResult;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.SearchResultEntry;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetSearchRequest;

/**
 * Activity that shows a list of product results from a search query/search term
 * or a single article, if the search query/term results into exactly one
 * article. The user can refine the search with a filter.
 *
 */
public final class ProductSearchActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "ProductSearchActivity";
    /**
     * Request code that ties the filter screen started from the menu to the branch in
     * onActivityResult.
     */
    private static final int REQUEST_SET_FILTER = 200;

    /**
     * A term is plain search text, while a query is a ready request string, such as a next-page or
     * filter query. onCreate checks the term first, so an intent carrying both runs the term
     * search.
     */
    public static final String EXTRA_SEARCH_TERM = "extra.search.term";
    public static final String EXTRA_SEARCH_QUERY = "extra.search.query";

    /**
     * Null until the first response arrives; the options menu, the filter screen and the next-page
     * footer all depend on it.
     */
    private SearchResult mSearchResult;

    private ListView mListView;
    private TextView mHeaderView;
    private TextView mFooterView;

    private ProductSearchListAdapter mAdapter;
    private AsyncArticleLoader mArticleLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArticleLoader = getAsyncArticleLoader();

        initUserInterface();

        String searchTerm = getSearchTermFromIntent(getIntent());
        if (searchTerm != null) {
            this.doExecuteSearchBySearchTerm(searchTerm);
        } else {
            String searchQuery = getSearchQueryFromIntent(getIntent());
            if (searchQuery != null) {
                this.doExecuteSearchBySearchQuery(searchQuery);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after supportInvalidateOptionsMenu in onResult. Before a result arrives, or
        // with zero hits, no items of this screen are added.
        if (mSearchResult != null) {

            if (mSearchResult.count > 0) {

                getMenuInflater().inflate(R.menu.activity_product_search, menu);

                final MenuItem filterItem = menu.findItem(R.id.menu_show_filter);
                final Filter filter = mSearchResult.filter;
                // The filter item is hidden when the result has no filter or an empty one.
                if (filterItem != null && (filter == null || filter.isEmpty())) {
                    filterItem.setVisible(false);
                }
            
            }

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_search_product) {
            // Goes back to the live search screen through the navigation handling rather than
            // starting it directly.
            onNavigationItemSelected(R.id.nav_item_search_article);
            return true;
        } else if (itemId == R.id.menu_show_filter) {
            if (mSearchResult != null) {
                if (mSearchResult.filter != null) {
                    Intent intent = new Intent(this, SearchFilterActivity.class);
                    // The filter travels as a Parcelable; the chosen parameters come back under
                    // extra.filter.params in onActivityResult.
                    intent.putExtra(SearchFilterActivity.EXTRA_FILTER, (Parcelable) mSearchResult.filter);
                    startActivityForResult(intent, REQUEST_SET_FILTER);
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initUserInterface() {

        setNavigationItemId(R.id.nav_item_search_article);
        setContentView(R.layout.searchresult_list);

        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        LayoutInflater inflater = getLayoutInflater();
        mHeaderView = (TextView) inflater.inflate(R.layout.searchresult_header, null);
        mHeaderView.setText(null);
        // The header is not selectable, so it never reaches onItemClick; its text is only filled
        // once a multi-hit result arrives.
        mListView.addHeaderView(mHeaderView, null, false);

        mFooterView = (TextView) inflater.inflate(R.layout.simple_list_item_1, null);
        mFooterView.setTextColor(Color.BLACK);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setText(null);
        // The footer is selectable because clicking it loads the next page; it starts empty and is
        // removed when there is no next page.
        mListView.addFooterView(mFooterView, null, true);
    }

    private static String getSearchTermFromIntent(Intent intent) {
        // A null intent fails at once; a missing extra just yields null, which onCreate uses to
        // pick the other kind of search.
        if (intent == null) {
            throw new IllegalArgumentException("intent == null");
        }
        return intent.getStringExtra(EXTRA_SEARCH_TERM);
    }

    private static String getSearchQueryFromIntent(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent == null");
        }
        return intent.getStringExtra(EXTRA_SEARCH_QUERY);
    }

    
    private void doExecuteSearchBySearchTerm(String searchTerm) {
        doExecuteSearchRequest(GetSearchRequest.bySearchTerm(searchTerm));
    }

    private void doExecuteSearchBySearchQuery(String searchQuery) {
        doExecuteSearchRequest(GetSearchRequest.bySearchQuery(searchQuery));
    }

    private void doExecuteSearchRequest(GetSearchRequest searchRequest) {
        execute(new WebLoader(getRemoteDataLoader()) {

            @Override
            public void onResult(Response response) {
                showProgress(false, this, true);

                SearchResult searchResult = response.searchResult;

                // Stored before the menu is rebuilt, so onCreateOptionsMenu sees the new count and
                // filter.
                mSearchResult = searchResult;
                supportInvalidateOptionsMenu();

                // A null or empty array gives the not-found dialog, a search with a single hit is
                // opened directly, and any other page fills the list.
                if (searchResult.results == null || searchResult.results.length == 0) {
                    handleOnNoArticlesFound(searchResult);
                } else if (searchResult.count == 1) {
                    handleOnSingleArticleResult(searchResult);
                } else {
                    handleOnMultipleArticlesResult(searchResult);
                }
            }

            @Override
            public void onError(Throwable cause, RemoteDataLoader.Request... requests) {
                BasicErrorHandler targetHandler = new BasicErrorHandler(ProductSearchActivity.this);
                targetHandler.setCause(cause);
                targetHandler.setRequests(requests);

                targetHandler.prepareDialogAndRetryAndFinish(this, ProductSearchActivity.this).show();
            }
        }, searchRequest);
    }

    
    protected void onCurrentTaskCanceled() {
        // A canceled search leaves nothing to show, so the activity closes.
        finish();
    }

    private void handleOnNoArticlesFound(SearchResult searchResult) {
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(this, R.style.Theme_Dialog);

        // The breadcrumb text is reused with a hit count of 0 and is parsed as HTML.
        String message = getString(R.string.search_breadcrumb, searchResult.getBreadCrumbLabel(), 0);

        // The dialog cannot be dismissed by Back or an outside tap, so OK is the only way out. OK
        // finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper)
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.show();
    }

    private void handleOnSingleArticleResult(SearchResult searchResult) {
        final SearchResultEntry searchResultItem = searchResult.results[0];
        // The single hit is loaded through its parent id, with the hit itself passed along to the
        // catalog loader.
        String parentId = searchResultItem.getParentId();

        // Whether the entry loads or fails, the callback finishes this activity, so no search
        // screen remains behind a single-hit result.
        CatalogLoader.Callback callback = new CatalogLoader.Callback() {

            
            public boolean handleShowProgress(boolean show, Activity activity, CatalogLoader.Cancelable cancelable) {
                return false;
            }

            
            public boolean handleCatalogEntryLoaded(CatalogEntry catalogEntry, Article selectedArticle,
                    Activity context) {
                finish();
                return false;
            }

            
            public boolean handleCatalogEntryNotLoaded(Throwable cause, Activity context) {
                finish();
                return false;
            }
        };
        new CatalogLoader(this).loadCatalogEntry(parentId, callback, null, searchResultItem);
    }

    private void handleOnMultipleArticlesResult(SearchResult searchResult) {
        // The white background is set only once there is a list to show, not for the dialog or
        // single-hit paths.
        mListView.setBackgroundColor(Color.WHITE);

        // A fresh adapter is built for each result and shares this activity's article loader.
        mAdapter = new ProductSearchListAdapter(this, getImageLoader());
        mAdapter.setArticleLoader(mArticleLoader);
        mAdapter.setArticles(searchResult.results);
        mListView.setAdapter(mAdapter);

        updateHeaderView(searchResult);
        updateFooterView(searchResult);
        updateSubtitle(searchResult);
    }

    private void updateHeaderView(SearchResult searchResult) {
        String message = getString(R.string.search_breadcrumb, searchResult.getBreadCrumbLabel(), searchResult.count);
        mHeaderView.setText(Html.fromHtml(message));
    }

    private void updateFooterView(SearchResult searchResult) {
        if (searchResult.hasNextPage()) {
            String text = getString(R.string.goto_page_x, (searchResult.paging.currentPage + 1));
            mFooterView.setText(text);
        } else {
            // Without a next page the footer is removed, so no empty clickable row stays at the
            // bottom.
            if (mListView.getFooterViewsCount() != 0) {
                try {
                    mListView.removeFooterView(mFooterView);
                } catch (NullPointerException e) {
                    // Ignore exception and do nothing
                }
            }
        }
    }

    private void updateSubtitle(SearchResult searchResult) {
        if (searchResult.hasNextPage()) {
            String text = getString(R.string.page_x_of_y, searchResult.paging.currentPage, searchResult.paging.pageCount);
            ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setSubtitle(text);
        }
    }

    
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A confirmed filter starts a new search activity with the returned parameters as its
        // search query, and this instance stays on the back stack beneath it. Other results go to
        // the superclass.
        if (REQUEST_SET_FILTER == requestCode && Activity.RESULT_OK == resultCode) {
            Bundle extras = intent.getExtras();
            String searchQuery = (String) extras.get(SearchFilterActivity.EXTRA_FILTER_PARAMS);

            Intent doFilterIntent = new Intent(this, ProductSearchActivity.class);
            doFilterIntent.putExtra(ProductSearchActivity.EXTRA_SEARCH_QUERY, searchQuery);
            startActivity(doFilterIntent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        if (clickedView == mFooterView) {
            onShowNextPressed();
        } else {
            onListEntryPressed(position);
        }
    }

    private void onShowNextPressed() {
        if (mSearchResult != null && mSearchResult.hasNextPage()) {
            Intent searchIntent = new Intent(this, ProductSearchActivity.class);
            // Each page is a new activity launched with the next-page query, so Back walks through
            // the earlier pages.
            searchIntent.putExtra(EXTRA_SEARCH_QUERY, mSearchResult.getNextPageQuery());
            startActivity(searchIntent);
        }
    }

    private void onListEntryPressed(int position) {
        // With a header and footer added, the list hands back its wrapping adapter, so the raw
        // position, which counts the header row, still maps to the right entry.
        ListAdapter adapter = mListView.getAdapter();
        Object entry = adapter.getItem(position);
        // Only Article instances are handled. An entry with an artId opens as an article, and one
        // without opens as a product.
        if (entry instanceof Article) {
            SearchResultEntry articleInfo = (SearchResultEntry) entry;
            if (!TextUtils.isEmpty(articleInfo.artId)) {
                onArticlePressed(articleInfo);
            } else {
                onProductPressed(articleInfo);
            }
        }
    }

    private void onArticlePressed(SearchResultEntry articleInfo) {
        if (!TextUtils.isEmpty(articleInfo.path)) {
            String parentProductId = articleInfo.getParentId();
            new CatalogLoader(this).loadCatalogEntryOfArticle(parentProductId, articleInfo);
        } else {
            Log.w(TAG, String.format("Article '%s' has got no path!", articleInfo.getTitle()));
        }
    }

    private void onProductPressed(SearchResultEntry entry) {
        if (!TextUtils.isEmpty(entry.path)) {
            String parentProductId = entry.getParentId();
            new CatalogLoader(this).loadCatalogEntry(parentProductId);
        } else {
            Log.w(TAG, String.format("Product '%s' has got no path!", entry.getTitle()));
        }
    }
}
