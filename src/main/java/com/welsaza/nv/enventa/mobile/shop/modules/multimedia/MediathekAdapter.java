/*
 * Lays out multimedia items as ListView rows of equal-width thumbnail cells. Each list position is
 * one row of mColumnCount cells, the item index being row times columns plus cell, and each cell
 * keeps that index as its tag so the shared click handler can find the item and pass it to the
 * listener. Thumbnails are fetched through the injected image loader, which has to be set before
 * rows are drawn. calculateMaxColumnCount measures how many cells fit a width, and its result is
 * fed to setColumnCount.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.multimedia;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.multimedia.model.MultimediaItem;

import java.io.File;

class MediathekAdapter extends BaseAdapter implements View.OnClickListener {
	
	private final MultimediaItem[] mItems;
	private AsyncImageLoader mImageLoader;
	private int mColumnCount = 1;
	private OnItemPressedListener mListener;
	
	
	MediathekAdapter(MultimediaItem[] items) {
		mItems = items;
	}
	
	
	void setColumnCount(int count) {
		// Values below 1 become 1 so getCount never divides by zero; the notify makes the list
		// rebuild its rows for the new count.
		mColumnCount = Math.max(1, count);
		notifyDataSetChanged();
	}
	
	
	void setImageLoader(AsyncImageLoader loader) {
		mImageLoader = loader;
	}
	
	
	/**
	 * E.g. 7 items in 3 columns give (7 + 2) / 3 = 3 rows, the last holding one item.
	 */
	@Override
	public int getCount() {
		// Rows are length / columns rounded up.
		return mItems == null || mItems.length == 0 ? 0 : (mItems.length + mColumnCount - 1) / mColumnCount;
	}

	
	@Override
	public MultimediaItem getItem(int position) {
		// Indexes items directly; getView and onClick pass item indices computed from the row, not
		// row positions.
		return mItems[position];
	}

	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row built for another column count is not reused.
		ViewGroup view = (ViewGroup)(convertView == null || ((ViewGroup)convertView).getChildCount() != mColumnCount ? createView(parent) : convertView);
		// E.g. row 2 with 3 columns covers items 6 to 8.
		int offset = position * mColumnCount;
		for (int i = offset, k = 0; i < offset + mColumnCount; i++, k++) {
			final ImageView thumbnail;
			View cell = view.getChildAt(k);
			// The tag is set on every cell, shown or hidden, so onClick reads the item this row
			// shows now rather than one from a recycled earlier row.
			cell.setTag(i);
			if (i < mItems.length) {
				cell.setVisibility(View.VISIBLE);
				thumbnail = (ImageView)cell.findViewById(R.id.thumbnail);
				// Cleared first so a recycled cell shows no stale thumbnail while the new one
				// loads.
				thumbnail.setImageBitmap(null);
				MultimediaItem item = getItem(i);
				AsyncImageLoader.Params params = new AsyncImageLoader.Params();
				params.recycleBitmap = false;
				mImageLoader.loadImage(item.preview_image, new AsyncImageLoader.Callback() {
					@Override
					public void onImageLoaded(AsyncImageLoader.Result result) {
						thumbnail.setImageBitmap(result.bitmap);
					}
				}, cell, params);
				
				final String url = item.url;
				if (url != null) {
					final int idx = url.lastIndexOf('/');
					if (idx > 0) {
						final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						final String name = url.substring(idx + 1);
						File file = new File(downloadsDir, name);
						file.exists();
					}
				}
			} else {
				// INVISIBLE rather than GONE keeps the cell's share of the width, so the last
				// row's cells stay as wide as those in full rows.
				cell.setVisibility(View.INVISIBLE);
			}
		}
		
		return view;
	}
	
	
	private View createView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Each cell below gets weight 1, so all cells share the row width equally.
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.mediathek_row, null);
		for (int i = 0; i < mColumnCount; i++) {
			View cell = inflater.inflate(R.layout.media_row_cell, null);
			cell.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			cell.setLayoutParams(lp);
			view.addView(cell);
		}
		return view;
	}
	
	
	// Adds cells until the row no longer fits into the given width
	int calculateMaxColumnCount(Context ctx, int width) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		ViewGroup container = (ViewGroup)inflater.inflate(R.layout.mediathek_row, null);
		do {
			View cell = inflater.inflate(R.layout.media_row_cell, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			cell.setLayoutParams(lp);
			container.addView(cell);
			// The row is measured again after each added cell; the loop ends once it is wider than
			// width, so the last cell is the one that did not fit.
			container.measure(-1, -1);
		} while (container.getMeasuredWidth() <= width);
		
		// One cell is taken back because the loop always stops one too many; e.g. overflowing at 4
		// cells returns 3, and never less than 1.
		return Math.max(1, container.getChildCount() - 1);
	}
	
	
	public void setOnItemPressedListener(OnItemPressedListener listener) {
		mListener = listener;
	}
	

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			// The tag set in getView holds the item index of this cell.
			Integer idx = (Integer)v.getTag();
			MultimediaItem item = mItems[idx];
			mListener.onItemPressed(item);
		}
	}

	
	public static interface OnItemPressedListener {
		void onItemPressed(MultimediaItem item);
	}
}
