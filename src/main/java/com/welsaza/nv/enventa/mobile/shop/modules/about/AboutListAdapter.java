/*
 * Turns the about menu resource into list rows. The menu is inflated into a MenuBuilder, which
 * serves only as an ordered item store. Rows whose HTML asset is missing are removed, and build
 * facts are written into condensed titles. getView then draws each item as a one- or two-line row,
 * with the condensed title as the second line. The asset names checked here are the same file
 * names that AboutActivity opens.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.welsaza.nv.enventa.mobile.shop.BuildConfig;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

final class AboutListAdapter extends BaseAdapter {

	/**
	 * Item store: list positions, counts and ids come straight from it, so removing an item shifts
	 * every later position.
	 */
	private final Menu mItems;
	private final Context mContext;

	AboutListAdapter(Context context) {
		mContext = context;
		MenuInflater menuInflater = new MenuInflater(mContext);

		mItems = new MenuBuilder(context);
		menuInflater.inflate(R.menu.about, mItems);

		// hide privacy policy and implementation menus if there are no such
		// HTML page assets
		if (!Utils.hasAsset("data_protection.html", context)) {
			mItems.removeItem(R.id.nav_item_about_privacy_policy);
		}
		if (!Utils.hasAsset("umsetzung.html", context)) {
			mItems.removeItem(R.id.nav_item_about_implementation);
		}

		// display the app build version
		MenuItem buildVersion = mItems.findItem(R.id.about_build_version);
		buildVersion.setTitleCondensed(BuildConfig.VERSION_NAME);

		// display the app build date
		MenuItem buildDate = mItems.findItem(R.id.about_build_date);
		buildDate.setTitleCondensed(BuildConfig.BUILD_TIME);

		// display base info
		MenuItem base = mItems.findItem(R.id.about_base);
		// The base row's subtitle is the commit hash and the environment flavor, joined by a
		// slash.
		base.setTitleCondensed(BuildConfig.GIT_SHA + "/" + BuildConfig.FLAVOR_environment);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mItems.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// AboutActivity dispatches on this menu id, so a row keeps working when earlier items are
		// removed.
		return getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);
		// A new row view is inflated on every call.
		View view = inflateItem(item.getTitle(), item.getTitleCondensed());

		// Items hidden in the menu are still listed, because size() counts them. They lose the
		// right-hand arrow and are disabled. If the layout has no expander_right view, the row
		// stays enabled.
		if (!item.isVisible()) {
			View expanderRight = view.findViewById(R.id.expander_right);
			if (expanderRight != null) {
				expanderRight.setVisibility(View.GONE);
				view.setEnabled(false);
			}
		}

		return view;
	}

	private View inflateItem(CharSequence title, CharSequence subtitle) {
		View view = null;

		// A MenuItem with no condensed title returns its title from getTitleCondensed. Such items
		// render single-line, while the build rows get a second line.
		if (subtitle != null && !subtitle.equals(title)) {
			view = inflateMultiLineListItem(title, subtitle);
		} else {
			view = inflateSingleLineListItem(title);
		}

		return view;
	}

	private View inflateSingleLineListItem(CharSequence title) {
		TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.listitem_inverse_single_line, null);
		view.setText(title);

		return view;
	}

	private View inflateMultiLineListItem(CharSequence title, CharSequence subtitle) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.listitem_inverse_multi_line, null);

		TextView first = (TextView) view.findViewById(android.R.id.text1);
		TextView second = (TextView) view.findViewById(android.R.id.text2);

		first.setText(title);
		second.setText(subtitle);

		return view;
	}
}
