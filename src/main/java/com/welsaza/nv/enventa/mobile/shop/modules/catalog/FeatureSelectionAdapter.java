/*
 * Feeds the value-choice dialog. It lists a counter's values in sorted order behind a leading
 * not-set entry and labels each value with its count from the counter.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.utils.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FeatureSelectionAdapter extends BaseAdapter {

	private final List<String> mSortedFeatures;
	
	private final FeatureCounter mFeatureCounter;
	
	/**
	 * Index of the extra not-set row. Real values are shifted by one, so with three sorted values
	 * getCount is 4 and getItem(1) is the first of them.
	 */
	private final int POSITION_NO_SELECTION = 0;
	
	FeatureSelectionAdapter(FeatureCounter featureCounter) {
		mFeatureCounter = featureCounter;
		List<String> sortedKeys = new ArrayList<>(featureCounter.keys());
		// The keys are copied and sorted once at construction, and every later lookup uses this
		// list.
		Collections.sort(sortedKeys, NaturalOrderComparator.CASEINSENSITIVE_NUMERICAL_ORDER);
		mSortedFeatures = sortedKeys;
	}
	
	@Override
	public int getCount() {
		return mSortedFeatures.size() + 1;
	}

	@Override
	public String getItem(int position) {
		if (position == POSITION_NO_SELECTION) {
			return null;
		}
		
		return mSortedFeatures.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0. The dialog listener works from the position through getItem
		// instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Reuses a recycled row when one is given and inflates a new one only otherwise.
		if (view == null) {
			view = createView(parent);
		}
		
		String entry = getItem(position);
		TextView label = (TextView)view.findViewById(android.R.id.text1);
		
		if (entry == null) {
			label.setText(R.string.filter_not_set);
		} else {
			// A value counted three times reads, for example, "Red (3)".
			label.setText(entry + " (" + mFeatureCounter.getCount(entry) + ")");
		}
		
		return view;
	}
	
	private View createView(View parent) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.simple_list_item_1, null);
	}

}
