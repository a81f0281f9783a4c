/*
 * Screen that lets the user pick one value per feature of a FeatureFilter and then returns the
 * filter's id. onCreate resolves the filter from MemoryCache using the id string in the launching
 * intent and finishes at once if the cache holds nothing under that id. Otherwise it builds one
 * selector row per counted feature, plus a footer. Each row's button opens a dialog backed by a
 * FeatureSelectionAdapter, and each pick is written straight into the shared filter. Every exit
 * runs through finish, which reports RESULT_OK for apply and RESULT_CANCELED for back.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.MemoryCache;
import com.welsaza.nv.enventa.mobile.shop.R;

import java.util.Map;

public class FeatureFilterActivity extends AbstractNavigationActivity {

	public static final String EXTRA_FEATURE_FILTER_ID = "extra.feature.filter.id";
	
	/**
	 * Result code sent by finish. It stays RESULT_OK unless back is pressed.
	 */
	private int mResult = RESULT_OK;
	private FeatureFilter mFeatureFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();

		if (mFeatureFilter != null) {
			initUI();
		}
	}
	
	private void initData() {
		// When the cache returns null, the activity finishes and onCreate skips building the UI.
		if ((mFeatureFilter = getFeatureFilterFromIntent(getIntent())) == null) {
			finish();
		}
	}
	
	private static FeatureFilter getFeatureFilterFromIntent(final Intent intent) {
		String ffId = intent.getStringExtra(EXTRA_FEATURE_FILTER_ID);
		
		// A missing extra throws, unlike an unknown id, which only finishes the screen.
		if (ffId == null)
			throw new IllegalArgumentException("Missing Parcelable extra EXTRA_FEATURE_FILTER_ID");
		
		return (FeatureFilter) MemoryCache.get(ffId);
	}
	
	private void initUI() {
		setNavigationItemId(R.id.nav_item_catalog);
		
		setContentView(R.layout.article_filter);
		final ViewGroup container = (ViewGroup) findViewById(R.id.container);
		final Map<Integer, FeatureCounter> counters = mFeatureFilter.getFeatureCounters();
		final Map<Integer, String> features = mFeatureFilter.getProductFeatures();
		
		// Only features that kept a counter get a row. The features map is used just for the
		// display name.
		for (int fId: counters.keySet()) {
			View v = createFeatureSelectorView(container, counters.get(fId), features.get(fId), fId);
			container.addView(v);
		}
		
		View v = getLayoutInflater().inflate(R.layout.article_filter_footer, null);
		container.addView(v);
	}
	
	private View createFeatureSelectorView(ViewGroup container, final FeatureCounter counter, final String featureName, final int featureId) {
		// Themed context, so the row is inflated with the dialog style.
		Context context = new ContextThemeWrapper(this, R.style.Theme_Dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.article_filter_item, null);
		
		TextView label = (TextView)view.findViewById(R.id.label);		
		label.setText(featureName + ":");
		
		final Button button = (Button)view.findViewById(R.id.button);
		final FeatureSelectionAdapter adapter = new FeatureSelectionAdapter(counter);
		
		// Adapter position 0 yields null, which removes the feature's selection from the filter
		// and shows the not-set text. Any other position stores that value.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String item = adapter.getItem(which);
				
				mFeatureFilter.setSelectionFor(featureId, item);
				
				if (item == null) {
					button.setText(R.string.filter_not_set);
				} else {
					button.setText(item);
				}
				
				dialog.dismiss();
			}
			
		};
		
		final int valueCount = counter.size();
		// A single value leaves nothing to choose, so the button is disabled and shows that value
		// instead.
		button.setEnabled(valueCount > 1);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context context = new ContextThemeWrapper(
						FeatureFilterActivity.this, R.style.Theme_Dialog);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setAdapter(adapter, listener);
				builder.setTitle(featureName);
				builder.show();
			}
			
		});
		
		if (valueCount == 1) {
			button.setText(counter.first());
		} else {
			// Shows a selection already stored in the filter, so reopening the screen for the same
			// filter shows earlier picks.
			final String v = mFeatureFilter.getSelectionFor(featureId);
			
			if (v == null) {
				button.setText(R.string.filter_not_set);
			} else {
				button.setText(v);
			}
		}
		
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (R.id.menu_apply == item.getItemId()) {
			finish();
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_feature_filter, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		// Selections already written to the filter stay in it. Only the result code tells the
		// caller that the screen was left with back.
		mResult = RESULT_CANCELED;
		
		super.onBackPressed();
	}

	/**
	 * Takes a View so it fits the click-handler signature. It ends the screen with the current
	 * result code, as the apply menu item does.
	 */
	public void onApplyPressed(final View v) {
		finish();
	}
	
	@Override
	public void finish() {
		// Every exit, including back and the early finish from initData, builds its result here.
		// The id is added only when a filter was loaded.
		Intent result = new Intent();
		if (mFeatureFilter != null) {
			result.putExtra(EXTRA_FEATURE_FILTER_ID, mFeatureFilter.getId());
		}
		setResult(mResult, result);

		super.finish();
	}
	
}
