/*
 * Shows the About screen as a list built by AboutListAdapter and opens a web page for the rows
 * that have one. Each handled row passes a title string and an HTML file name to WebViewActivity
 * under the about navigation item.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.about;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;

public final class AboutActivity extends AbstractNavigationActivity implements
		AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUserInterface();
	}

	private void initUserInterface() {
		setNavigationItemId(R.id.nav_item_about);
		setContentView(R.layout.list_inverse);

		ListView lvList = (ListView) findViewById(android.R.id.list);
		lvList.setAdapter(new AboutListAdapter(this));
		lvList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id here is the menu item id, because AboutListAdapter.getItemId returns it rather
		// than the position. Rows with any other id do nothing when tapped, such as the build
		// version, build date and base rows.
		if (id == R.id.nav_item_about_help) {
			showWebViewActivity(R.string.info_help, "help.html");
		} else if (id == R.id.nav_item_about_impressum) {
			showWebViewActivity(R.string.impressum, "impressum.html");
		} else if (id == R.id.nav_item_about_implementation) {
			showWebViewActivity(R.string.implementation, "umsetzung.html");
		} else if (id == R.id.nav_item_about_privacy_policy) {
			showWebViewActivity(R.string.privacy_policy, "data_protection.html");
		} else if (id == R.id.nav_item_about_licenses) {
			showWebViewActivity(R.string.licenses_title, "licenses.html");
		}
	}

	private void showWebViewActivity(int titleRes, String path) {
		WebViewActivity.show(this, R.id.nav_item_about, titleRes, path);
	}
}
