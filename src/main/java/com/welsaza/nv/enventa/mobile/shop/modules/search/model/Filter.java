/*
 * A map from filter label to its options, carried through a Parcel as one Gson JSON string.
 * writeToParcel and CREATOR must stay paired: one writes the whole map as JSON, the other reads
 * that single string back through Gson.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.HashMap;

public class Filter extends HashMap<String, FilterItem[]> implements Parcelable {
	
    public static final Creator<Filter> CREATOR =  new Creator<Filter>() {

		@Override
		public Filter createFromParcel(Parcel source) {
			String value = source.readString();
			return new Gson().fromJson(value, Filter.class);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String value = new Gson().toJson(this);
		dest.writeString(value);
	}


	/**
	 * Throws IllegalArgumentException for an unknown label; otherwise returns the first option
	 * flagged selected, or null if none is.
	 */
	public FilterItem getSelectedFilterItemOf(String filterEntry) {
		if (!containsKey(filterEntry)) {
			throw new IllegalArgumentException(String.format("Filter does not contain a filter '%s'!", filterEntry));
		}
		
		FilterItem[] filterItems = get(filterEntry);
		for (FilterItem filterItem : filterItems) {
			if (filterItem.selected) return filterItem;
		}
		return null;
	}
}
