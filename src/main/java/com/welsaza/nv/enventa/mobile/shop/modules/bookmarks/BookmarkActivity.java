/*
 * Shows the articles of one bookmark. onCreate reads the bookmark id extra and sends an
 * authenticated GetBookmarkRequest. The WebLoader callbacks either fill the list through
 * BookmarkItemsListAdapter or show an error dialog. Tapping an article that has a parent hands it
 * to CatalogLoader along with the parent id.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.bookmarks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.AsyncArticleLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetBookmarkRequest;

public class BookmarkActivity extends AbstractNavigationActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * BookmarkListActivity fills this extra with the bookmark's title. That title then serves as
	 * both the request key and the action bar subtitle.
	 */
	public static final String EXTRA_BOOKMARK_ID = "extra.bookmark.id";

	private static final String TAG = BookmarkActivity.class.getSimpleName();

	private String mBookmarkId;
	private Bookmark mBookmark;

	private ListView mListView;
	private TextView mEmptyView;

	private AsyncArticleLoader mArticleLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mBookmarkId = intent.getStringExtra(EXTRA_BOOKMARK_ID);
		// Without the extra there is nothing to request, so the activity fails at creation instead
		// of sending an empty request.
		if (mBookmarkId == null) {
			throw new IllegalArgumentException("missing String extra EXTRA_BOOKMARK_ID!");
		}

		// Obtained once here and handed to every adapter that updateUI builds later.
		mArticleLoader = getAsyncArticleLoader();

		initUI();
		loadBookmark();
	}

	private void initUI() {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(R.string.navigation_item_bookmarks);
		actionbar.setSubtitle(mBookmarkId);

		setNavigationItemId(R.id.nav_item_bookmarks);
		setContentView(R.layout.bookmark_list);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mEmptyView = (TextView) findViewById(android.R.id.empty);
		// The empty view's text is set only in updateUI, so until a bookmark arrives it shows
		// whatever the layout holds.
		mListView.setEmptyView(mEmptyView);
	}

	private void loadBookmark() {
		RemoteDataLoader.Request request = new GetBookmarkRequest(mBookmarkId);
		request.setAuthentication(LoginManager.getInstance().getAuthentication());
		execute(newLoader(), request);
	}

	private WebLoader newLoader() {
		return new WebLoader(getRemoteDataLoader()) {
			@Override
			public void onResult(Response response) {
				handleOnResult(response);
			}

			@Override
			public void onError(Throwable cause, RemoteDataLoader.Request... requests) {
				handleOnError(this, cause, requests);
			}
		};
	}

	private void handleOnResult(Response response) {
		// A response without a bookmark is ignored. The list keeps no adapter, and the screen
		// stays as initUI left it.
		if (response.bookmark == null) {
			return;
		}
		mBookmark = response.bookmark;
		updateUI();
	}

	private void handleOnError(WebLoader loader, Throwable cause, RemoteDataLoader.Request... requests) {
		BasicErrorHandler errorHandler = new BasicErrorHandler(this);
		errorHandler.setCause(cause);
		errorHandler.setRequests(requests);
		errorHandler.prepareDialogAndRetryAndFinish(loader, this).show();
	}

	@Override
	protected void onCurrentTaskCanceled() {
		finish();
	}

	private void updateUI() {
		// A bookmark without an articles array also leaves the list untouched. An empty array
		// still installs an adapter, so the empty-bookmark message then shows.
		if (mBookmark == null || mBookmark.articles == null) {
			return;
		}
		mEmptyView.setText(R.string.empty_bookmark_list);

		AsyncImageLoader imageLoader = getImageLoader();
		// A new adapter is built for each result and given the activity's image and article
		// loaders before it is attached.
		BookmarkItemsListAdapter listAdapter = new BookmarkItemsListAdapter(this, imageLoader);
		listAdapter.setArticleLoader(mArticleLoader);
		listAdapter.setArticles(mBookmark.articles);
		mListView.setAdapter(listAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Article article = (Article) mListView.getAdapter().getItem(position);
		// Only articles with a parent id are opened; tapping any other row does nothing.
		if (article.hasParent()) {
			String catId = article.getParentId();
			CatalogLoader catalogLoader = new CatalogLoader(this);
			catalogLoader.loadCatalogEntryOfArticle(catId, article);
		}
	}
}
