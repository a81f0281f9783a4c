/*
 * Shows one article's quantity price tiers as a table and reports a result to the screen that
 * started it. The article is found in the in-memory cache under the id passed in the intent extra;
 * if nothing is cached there, the activity finishes at once and builds no UI. initUI adds one
 * inflated row per price tier and hides the discount caption when no tier has a positive discount.
 * Every path out goes through finish, which attaches a result intent; pressing back first switches
 * the result code to canceled.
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
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.PriceScale;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.List;

public class PriceScaleActivity extends AbstractNavigationActivity {
	public static final String EXTRA_PRICESCALE_ID = "extra.pricescale.id";

	private Article mSelectedArticle;
	
	/**
	 * Result code that finish passes to setResult; it stays RESULT_OK unless onBackPressed changes
	 * it.
	 */
	private int mResult = RESULT_OK;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initData();
		
		// initData may already have called finish for an uncached id; skipping initUI then avoids
		// using a null article.
		if (mSelectedArticle != null) initUI();
	}
	
	private void initData(){
		final Intent intent = getIntent();
		mSelectedArticle = getArticleFromIntent(intent);
		
		if (mSelectedArticle == null) finish();
	}
	
	private static Article getArticleFromIntent(Intent intent) {
		String selectedArticleID = intent.getStringExtra(EXTRA_PRICESCALE_ID);
		// A missing extra counts as a caller error and throws out of onCreate, whereas an id with
		// no cached object only finishes the activity.
		if (selectedArticleID == null) throw new IllegalArgumentException("Missing Parcelable extra EXTRA_PRICESCALE_ID");

		// The lookup yields null for an unknown id; the cast assumes anything cached under this id
		// is an Article.
		return (Article) MemoryCache.get(selectedArticleID);
	}
	
	private void initUI() {
		setNavigationItemId(R.id.nav_item_catalog);
		setContentView(R.layout.product_details_pricescale);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.productDetailsPriceScale);
		
		final TextView discountText = (TextView) findViewById(R.id.productDetailsPriceScaleDiscountText);
		final List<PriceScale> priceScales = mSelectedArticle.getPriceScale();
		boolean showDiscount = false;
		// showDiscount latches to true on the first tier with a positive discount, e.g. tier
		// discounts 0, 5, 0 leave it true after the second tier.
		for(int i=0; i < priceScales.size(); i++){
			final int discount = mSelectedArticle.getDiscountForPrice(priceScales.get(i).price);
			if (!showDiscount && discount > 0){
				showDiscount = true;
			}
			// Quantity is rounded to a whole number for display, e.g. 9.6 shows as "10"; the
			// discount goes on as a decimal string that addGridViewRow parses back.
			addGridViewRow(layout, String.valueOf(Math.round(priceScales.get(i).quantity)), Utils.formatPrice(priceScales.get(i).price, "EUR"), String.valueOf(discount)); 
		}
		
		if (!showDiscount){
			discountText.setVisibility(View.GONE);
		}
	}
	
	private View addGridViewRow(LinearLayout layout, CharSequence quantity, CharSequence price, CharSequence discount) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View row = inflater.inflate(R.layout.product_details_pricescale_row, layout, false);

		final TextView quantityTextView = (TextView) row.findViewById(android.R.id.text1);
		final TextView priceTextView = (TextView) row.findViewById(android.R.id.text2);
		final TextView discountTextView = (TextView) row.findViewById(R.id.text3);
		
		// Relies on discount being the String built in initUI; a zero or negative value hides the
		// percent cell for that row only.
		if (Integer.valueOf( (String) discount) <= 0) discountTextView.setVisibility(View.GONE) ;
		
		quantityTextView.setText(quantity);
		priceTextView.setText(price);
		
		discountTextView.setText(discount + " %");

		layout.addView(row);
		return row;
	}
	
	@Override
	public void onBackPressed() {
		// Set before the superclass back handling so that, if it ends in finish, setResult
		// receives RESULT_CANCELED.
		mResult = RESULT_CANCELED;
		super.onBackPressed();
	}
	
	public void onApplyPressed(View view) {
		finish();
	}
	
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra(EXTRA_PRICESCALE_ID, String.valueOf(1001));
	    // The result must be set before super.finish for the caller to receive it.
	    setResult(mResult, data);
		super.finish();
	}
	
}
