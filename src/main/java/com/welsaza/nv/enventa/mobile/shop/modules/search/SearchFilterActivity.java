/*
 * Shows one row per search filter, each with a button that opens a dialog of that filter's
 * options, and returns the chosen option's search parameters to the caller. onCreate first marks
 * the result as cancelled, then rebuilds a Filter from the launching intent, then builds the rows
 * from it. Picking an option in any dialog sets an OK result carrying that option's searchParams
 * and finishes the activity, so one launch returns at most one choice.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.Filter;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.FilterItem;

import java.util.Map;
import java.util.Set;

public class SearchFilterActivity extends AbstractNavigationActivity {
	
	/**
	 * Required input extra: a map from filter label to an array of FilterItem values;
	 * getFilterFromIntent throws if it is absent or not a Map.
	 */
	public static final String EXTRA_FILTER = "extra.filter";
	/**
	 * Result extra holding the searchParams string of the FilterItem the user picked.
	 */
	public static final String EXTRA_FILTER_PARAMS = "extra.filter.params";

	/**
	 * Built once in onCreate and read by every filter row to label its button with the current
	 * selection.
	 */
	private Filter mFilter;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Default result, so leaving without picking an option reports RESULT_CANCELED; only a
		// dialog choice replaces it.
		setResult(RESULT_CANCELED);
		
		mFilter = getFilterFromIntent(getIntent());
		initUserInterface();
	}

	
	/**
	 * Throws IllegalArgumentException for a null intent, a missing extra or an extra that is not a
	 * Map.
	 */
	private static Filter getFilterFromIntent(Intent intent) {
		if (intent == null) {
			throw new IllegalArgumentException("intent == null");
		}
		
		Object filterObject = intent.getExtras().get(EXTRA_FILTER);
		if (filterObject == null) {
			throw new IllegalArgumentException("Missing extra EXTRA_FILTER!");
		}
		
		if (!(filterObject instanceof Map<?, ?>)) {
			throw new IllegalArgumentException("invalid type of EXTRA_FILTER!");
		}
		
		Map<?,?> mapFilterObject = (Map<?,?>)filterObject;
		
		Filter filter = new Filter();
		// Keys are treated as strings; each value must be an array whose elements are FilterItems,
		// otherwise System.arraycopy throws ArrayStoreException when filling the FilterItem array.
		for (String key : (Set<String>) mapFilterObject.keySet()) {
			Parcelable[] values = (Parcelable[])mapFilterObject.get(key);
			FilterItem[] filterItemsarray = new FilterItem[values.length];
			System.arraycopy(values, 0, filterItemsarray, 0, values.length);
			filter.put(key, filterItemsarray);
		}
		return filter;
	}


	private void initUserInterface() {
		setNavigationItemId(R.id.nav_item_search_article);
		
		setContentView(R.layout.article_filter);
		
		final ViewGroup container = (ViewGroup)findViewById(R.id.container);
		
		// Rows follow the key order of the Filter, which is a HashMap, so the on-screen order is
		// not fixed by this code.
		for (final String entry : mFilter.keySet()) {
			View filterView = createFeatureSelectorView(container, entry, mFilter.get(entry));
			container.addView(filterView);
		}
	}

	
	private View createFeatureSelectorView(ViewGroup container, final String label, final FilterItem[] items) {
		// The row, its adapter's item views and its dialog all use the dialog theme.
		final Context context = new ContextThemeWrapper(this, R.style.Theme_Dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		final View ret = inflater.inflate(R.layout.article_filter_item, null);
		
		TextView labelView = (TextView)ret.findViewById(R.id.label);
		labelView.setText(label + ":");
		
		// The dialog shows each item through FilterItem.toString, so counts and the selected
		// prefix appear in the list.
		final ArrayAdapter<FilterItem> adapter = new ArrayAdapter<FilterItem>(context, R.layout.simple_list_item_1, items);
		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// pos indexes the adapter, which wraps this row's items array, so it maps straight
				// to the tapped FilterItem.
				FilterItem filterItem = adapter.getItem(pos);
				String params = filterItem.searchParams;

				Intent intent = new Intent();
				intent.putExtra(EXTRA_FILTER_PARAMS, params);
				setResult(RESULT_OK, intent);
				dialog.dismiss();
				finish();
			}
		};
		
		Button button = (Button)ret.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Theme_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
			    builder.setAdapter(adapter, listener);
			    builder.setTitle(label);
			    builder.show();
			}
		});
		
		// With exactly one option the button shows its name; otherwise it shows the selected
		// option's name, or the please-choose text when none is selected. getSelectedFilterItemOf
		// cannot throw here because label always comes from mFilter's keys.
		if (items.length == 1) {
			button.setText(items[0].name);
		} else {
			FilterItem selectedItem = mFilter.getSelectedFilterItemOf(label);
			if (selectedItem == null) {
				button.setText(R.string.please_choose);
			} else {
				button.setText(selectedItem.name);
			}
		}

		return ret;
	}

}
