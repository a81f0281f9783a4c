/*
 * Backs the suggestion list with an array of LiveSearchEntry, showing each entry's query as the
 * main line and its hit count as a second line. setEntries replaces the array as a whole and tells
 * the list to redraw.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;

/**
 * Adapter used for the live search result data.
 *
 */
class LiveSearchResultsAdapter extends BaseAdapter {

    /**
     * Null until setEntries is called; getCount then reports 0, so no row is ever requested from a
     * null array.
     */
    private LiveSearchEntry[] mEntries;

    void setEntries(LiveSearchEntry[] entries) {
        mEntries = entries;
        notifyDataSetChanged();
    }

    
    public int getCount() {
        if (mEntries == null) {
            return 0;
        } else {
            return mEntries.length;
        }
    }

    
    public LiveSearchEntry getItem(int position) {
        return mEntries[position];
    }

    
    public long getItemId(int position) {
        return 0L;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        return getLiveSearchView(position, convertView, parent);
    }

    private View getLiveSearchView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createLiveSearchView(parent);
        }

        LiveSearchEntry liveSearchEntry = getItem(position);

        TextView labelView = (TextView) convertView.findViewById(android.R.id.text1);
        TextView countLabelView = (TextView) convertView.findViewById(android.R.id.text2);

        labelView.setText(liveSearchEntry.query);
        countLabelView.setText(liveSearchEntry.hitcount);

        // An empty hit count hides the second line entirely instead of leaving a blank area in the
        // row.
        int visibility = TextUtils.isEmpty(liveSearchEntry.hitcount) ? View.GONE : View.VISIBLE;
        countLabelView.setVisibility(visibility);

        return convertView;
    }

    private View createLiveSearchView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_2_vcenter, null);
    }
}
