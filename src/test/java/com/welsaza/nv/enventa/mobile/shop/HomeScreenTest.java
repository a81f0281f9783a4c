package com.welsaza.nv.enventa.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welsaza.nv.enventa.mobile.custom.shop.layer.LayerApplication;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.CatalogGridAdapter;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() {
		ShopServer.reset();
		ShopAppStart.connect();
	}

	@Test
	public void homeScreenShowsTheServersGalleriesAndTheNavigationMenu() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LayerApplication);
		HomeScreenActivity home = Screens.home();

		CatalogGridAdapter offers = ShopAppStart.gallery(home, R.id.catalogGallery1);
		CatalogGridAdapter news = ShopAppStart.gallery(home, R.id.catalogGallery2);
		assertEquals("offers", offers.getCategory().getId());
		assertEquals("news", news.getCategory().getId());
		assertTrue(offers.getCount() > 0 && news.getCount() > 0);

		ListAdapter nav = ((ListView) home.getSlidingMenu().findViewById(R.id.slide_in_navigation_list)).getAdapter();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < nav.getCount(); i++) ids.add(((MenuItem) nav.getItem(i)).getItemId());
		assertTrue(ids.contains(R.id.nav_item_login));
		assertTrue(ids.contains(R.id.nav_item_catalog));
		assertTrue(!ids.contains(R.id.nav_item_logout));
	}
}
