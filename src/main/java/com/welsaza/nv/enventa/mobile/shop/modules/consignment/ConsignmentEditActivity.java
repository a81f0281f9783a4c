/*
 * Records one consignment for a scanned article: it loads the article named by the EAN extra,
 * shows it in the embedded ConsignmentEditFragment and submits the item that fragment builds.
 * Button clicks from the layout are forwarded to the fragment, which calls back into
 * submitConsignment on save. The article icon comes from the article's own resources or, if it has
 * none, from its parent catalog entry loaded in the background. A successful submit stores the
 * item in ConsignmentManager and closes the screen; a failure shows an error dialog and keeps the
 * screen open.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.consignment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.AsyncArticleLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Resource;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentItem;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentManager;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.SubmitConsigmentRequest;

import java.util.List;

public class ConsignmentEditActivity extends AbstractNavigationActivity implements AsyncArticleLoader.Callback {

    /**
     * Intent extra key carrying the scanned EAN; ConsignmentListActivity sets it.
     */
    public static final String EXTRA_ARTICLE_EAN = "extra.article.ean";

    private AsyncImageLoader imageLoader;
    private RemoteDataLoader remoteDataLoader;

    private AsyncArticleLoader mArticleLoader;

    private ConsignmentEditFragment mConsignmentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Swipes on the content, away from its margin, do not open the sliding menu.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        setNavigationItemId(R.id.nav_item_consignment);

        // Must run before the article load starts, because the load callbacks use the fragment
        // found here.
        initUI();

        remoteDataLoader = getRemoteDataLoader();
        mArticleLoader = getAsyncArticleLoader();
        imageLoader = getImageLoader();

        // The loaders are fetched first because the article callbacks need imageLoader and
        // remoteDataLoader.
        getArticleFromIntent();
    }

    private void initUI() {
        setContentView(R.layout.consignment);
        mConsignmentFragment = (ConsignmentEditFragment) getSupportFragmentManager().findFragmentById(R.id.consignmentFragment);
    }

    private void getArticleFromIntent() {
        String ean = getIntent().getStringExtra(EXTRA_ARTICLE_EAN);
        // A missing extra passes a null EAN. The outcome arrives through onArticleDetailsLoaded or
        // onArticleDetailsLoadingFailed.
        mArticleLoader.loadArticle(ean, this, false);
    }

    /**
     * Click handlers referenced from the layout. Each one only forwards to the fragment, which
     * holds the input state.
     */
    public void onAddPressed(View v) {
        mConsignmentFragment.onAddPressed(v);
    }

    public void onSubtractPressed(View v) {
        mConsignmentFragment.onSubtractPressed(v);
    }

    public void onPositivePressed(View v) {
        mConsignmentFragment.onPositivePressed(v);
    }

    public void onNegativePressed(View v) {
       mConsignmentFragment.onNegativePressed(v);
    }

    public void onSavePressed(View v) {
      mConsignmentFragment.onSavePressed(v);
    }

    /**
     * Sends the item in a SubmitConsigmentRequest. The item is stored locally only after the
     * server answers, so a failed submit leaves the stored list unchanged.
     */
    public void submitConsignment(final ConsignmentItem item) {

        SubmitConsigmentRequest request = new SubmitConsigmentRequest();
        request.setConsignment(item);

        // Captured for the error dialog, because inside the anonymous WebLoader "this" refers to
        // the loader.
        final Context context = this;
        execute(new WebLoader(getRemoteDataLoader()) {

            @Override
            public void onResult(Response response) {
                Log.i("Consignment", "Item was successfully submitted");
                ConsignmentManager.getInstance().addConsignment(item);
                // Finishing returns to ConsignmentListActivity, which started this screen for a
                // result and then reloads its list.
                finishEditActivity();
            }

            @Override
            public void onError(Throwable cause, RemoteDataLoader.Request... requests) {
                Log.w("Consignment", "Submit failed:" + cause.toString());
                // The handler receives both the cause and the failed requests before it builds the
                // dialog.
                BasicErrorHandler handler = new BasicErrorHandler(context);
                handler.setCause(cause);
                handler.setRequests(requests);
                handler.prepareDialog().show();
            }

        }, request);

    }

    private void finishEditActivity() {
        finish();
    }


    private void showArticle(Article article) {
        mConsignmentFragment.showArticle(article,imageLoader,remoteDataLoader);
    }

    private void showArticleId(String articleId) {
        mConsignmentFragment.showArticleId(articleId);
    }

    private void showArticleIcon(String icon) {
        mConsignmentFragment.showArticleIcon(icon,imageLoader);
    }

    /**
     * Runs the catalog lookup off the main thread, and onPostExecute hands the result to
     * foundCatalogEntry on the main thread. Any exception, or a response without a product,
     * becomes null.
     */
    private void loadProductAsync(Article article) {
        new AsyncTask<Article, Void, CatalogEntry>() {

            @Override
            protected CatalogEntry doInBackground(Article... params) {
                try {
                    Article article = params[0];
                    // Looks up the parent entry by the article's parent id and its path.
                    Response response = remoteDataLoader.loadCatalogEntry(article.getParentId(), article.path);
                    if(response.product != null) {
                        return response.product;
                    }
                } catch(Exception e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(CatalogEntry result) {
                foundCatalogEntry(result);
            }

        }.execute(article);
    }

    /**
     * result is null when loading failed; the placeholder image then stays. The cast
     * assumes the entry is a Product.
     */
    private void foundCatalogEntry(CatalogEntry result) {
        if (result == null) return;
        Product product = (Product) result;
        // Uses the same resource key as onArticleDetailsLoaded, and only the first match is shown.
        List<Resource> resources = product.getResources("2");
        if(!resources.isEmpty()) {
            showArticleIcon(resources.get(0).icon);
        }
    }

    @Override
    public void onArticleDetailsLoaded(Article article) {
        showArticle(article);
        List<Resource> resources = article.getResources("2");
        if(resources.isEmpty()) {
            loadProductAsync(article);
        } else {
            showArticleIcon(resources.get(0).icon);
        }
    }

    @Override
    public void onArticleDetailsLoadingFailed(String articleId, Exception e) {
        Toast.makeText(this, R.string.article_not_found, Toast.LENGTH_SHORT).show();
        showArticleId(articleId);
        e.printStackTrace();
    }

}
