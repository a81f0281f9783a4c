/*
 * Lists the user's bookmarks. onCreate builds the list and sends an authenticated
 * GetBookmarksRequest. The WebLoader result fills an ArrayAdapter of Bookmark objects, while
 * errors go to a BasicErrorHandler dialog. Tapping a row opens BookmarkActivity for that bookmark.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.bookmarks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetBookmarksRequest;

public class BookmarkListActivity extends AbstractNavigationActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = BookmarkListActivity.class.getSimpleName();

	/**
	 * Set only from a response that carries a bookmarks array; updateUI reads it right after.
	 */
	private Bookmark[] mBookmarks;

	private ListView mListView;
	private TextView mEmptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		loadBookmarkList();
	}

	private void initUI() {
		setNavigationItemId(R.id.nav_item_bookmarks);
		setContentView(R.layout.list_inverse);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mEmptyView = (TextView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
	}

	private void loadBookmarkList() {
		RemoteDataLoader.Request request = new GetBookmarksRequest();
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
		// A response without bookmarks is ignored. The list then keeps no adapter, and the empty
		// view gets no text.
		if (response.bookmarks == null) {
			return;
		}
		mBookmarks = response.bookmarks;
		updateUI();
	}

	private void handleOnError(WebLoader loader, Throwable cause, RemoteDataLoader.Request... requests) {
		BasicErrorHandler errorHandler = new BasicErrorHandler(this);
		errorHandler.setCause(cause);
		errorHandler.setRequests(requests);
		errorHandler.prepareDialogAndRetryAndFinish(loader, this).show();
	}

	private void updateUI() {
		// ArrayAdapter writes each Bookmark's toString, which is its title, into text1 of the
		// single-line row layout.
		ArrayAdapter<Bookmark> listAdapter = new ArrayAdapter<>(this,
				R.layout.listitem_inverse_single_line, android.R.id.text1,
				mBookmarks);
		// The empty message is set together with the adapter. A zero-length array shows it, while
		// a pending load does not.
		mEmptyView.setText(R.string.empty_bookmarks_list);
		mListView.setAdapter(listAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bookmark title is passed as the id extra. BookmarkActivity uses it for its request
		// and for its subtitle.
		Bookmark bookmark = (Bookmark) mListView.getAdapter().getItem(position);
		Intent intent = new Intent(BookmarkListActivity.this, BookmarkActivity.class);
		intent.putExtra(BookmarkActivity.EXTRA_BOOKMARK_ID, bookmark.getTitle());
		startActivity(intent);
	}
}
