/*
 * Feeds a SearchHistory to a list view, newest entry first, each row a single text line. Count and
 * items are read from the history on every call, so the list follows its changes once the view
 * refreshes.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class SearchHistoryListAdapter extends BaseAdapter {

	private final SearchHistory mSearchHistory;

	SearchHistoryListAdapter(SearchHistory searchHistory) {
		mSearchHistory = searchHistory;
	}

	@Override
	public int getCount() {
		return mSearchHistory.getCount();
	}

	@Override
	public String getItem(int position) {
		// newest entry first
		int size = mSearchHistory.getCount();
		// Example: with 3 entries, position 0 maps to index 2, the last added entry.
		int realPosition = size - position - 1;
		return mSearchHistory.get(realPosition);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSearchHistoryView(position, convertView, parent);
	}

	private View getSearchHistoryView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		// Reuses a recycled row when given; only a null convertView inflates a new one.
		if (ret == null) {
			ret = createSearchHistoryView(parent);
		}
		
		String entry = getItem(position);

		TextView textView = (TextView)ret.findViewById(android.R.id.text1);
		textView.setText(entry);

		return ret;
	}

	private View createSearchHistoryView(ViewGroup parent) {
		final Context context = parent.getContext();

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, leaving the list to attach it.
		return inflater.inflate(android.R.layout.simple_list_item_1, null);
	}

}
