/*
 * Shows a stock-per-storage table for one article that is looked up in MemoryCache by an id passed
 * in the launching intent. onCreate reads the article first and builds the layout only when one
 * was found; otherwise the activity finishes at once. Each Storage becomes one inflated row with
 * its name and stock. Closing the activity always sets a result, which is canceled after back and
 * OK after apply.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.MemoryCache;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Storage;

import java.util.List;

public class StorageActivity extends AbstractNavigationActivity {

	public final static String EXTRA_STORAGES_ID = "extra.storages.id";

	private int mResult = RESULT_OK;

	private Article mSelectedArticle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData can call finish(); the null check below then keeps initUI from running on a
		// finishing activity without an article.
		initData();
		if (mSelectedArticle != null) {
			initUI();
		}
	}

	private void initData() {
		mSelectedArticle = getArticleFromIntent(getIntent());
		if (mSelectedArticle == null) {
			finish();
		}
	}

	/**
	 * A missing id extra throws IllegalArgumentException, while an id that is present is cast to
	 * Article from the cache and may come back null.
	 */
	private static Article getArticleFromIntent(Intent intent) {
		String id = intent.getStringExtra(EXTRA_STORAGES_ID);
		if (id != null) {
			return (Article) MemoryCache.get(id);
		} else {
			throw new IllegalArgumentException(
					"Missing Parcelable extra EXTRA_STORAGES_ID");
		}
	}

	private void initUI() {
		setNavigationItemId(R.id.nav_item_catalog);
		setContentView(R.layout.product_details_storages);

		// With a unit such as "kg", the header becomes the stock header string followed by " /
		// kg"; without a unit the layout's own header text stays.
		if (mSelectedArticle.stockUnit != null) {
			((TextView) findViewById(R.id.amountHeader)).setText(getString(R.string.storages_view_header_stock) + " / " + mSelectedArticle.stockUnit);
		}

		// Add storages text to view
		LinearLayout layout = findViewById(R.id.productDetailsStorages);
		
		List<Storage> storages = mSelectedArticle.getStorages();
		// Stock values are turned into text with String.valueOf, so they show in the number type's
		// default format, one row per storage in list order.
		for (int i = 0; i < storages.size(); i++) {
			addGridViewRow(layout,
					storages.get(i).name,
					String.valueOf(storages.get(i).stock));
		}

	}

	private View addGridViewRow(LinearLayout grid, CharSequence label,
			CharSequence value) {

		// Inflating with attachToRoot false gives the row the grid's layout params, and the
		// addView call below is what actually adds it.
		View view = LayoutInflater.from(this).inflate(R.layout.product_details_storages_row, grid, false);
		TextView labelView = (TextView) view.findViewById(android.R.id.text1);
		TextView valueView = (TextView) view.findViewById(android.R.id.text2);

		labelView.setText(label);
		valueView.setText(value);

		grid.addView(view);

		return view;
	}

	@Override
	public void onBackPressed() {
		// Set before super, so that if back handling ends in finish() the result it reports is
		// canceled rather than OK.
		mResult = RESULT_CANCELED;
		super.onBackPressed();
	}

	public void onApplyPressed(View view) {
		finish();
	}

	@Override
	public void finish() {
		Intent data = new Intent();

		data.putExtra(EXTRA_STORAGES_ID, String.valueOf(1000));
		setResult(mResult, data);
		super.finish();
	}

}
