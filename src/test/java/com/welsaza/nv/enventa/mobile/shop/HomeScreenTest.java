/*
 * Robolectric tests of the home screen against the test shop server. Each test resets the server
 * and connects the app first. The tests check the two catalogue galleries and a guest's navigation
 * menu, the cart row's icon once it becomes the active row, the eviction of old MemoryCache
 * entries, and that the image loader still delivers an image after failed loads.
 */
package com.welsaza.nv.enventa.mobile.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.custom.shop.layer.LayerApplication;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.CatalogGridAdapter;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;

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
		// Resetting before connecting keeps server state changed by an earlier test, such as a
		// setting, out of this one.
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
		// Both galleries must have received at least one entry from the server, not just their
		// categories.
		assertTrue(offers.getCount() > 0 && news.getCount() > 0);

		ListAdapter nav = ((ListView) home.getSlidingMenu().findViewById(R.id.slide_in_navigation_list)).getAdapter();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < nav.getCount(); i++) ids.add(((MenuItem) nav.getItem(i)).getItemId());
		assertTrue(ids.contains(R.id.nav_item_login));
		assertTrue(ids.contains(R.id.nav_item_catalog));
		// A guest gets the login item but never the logout item.
		assertTrue(!ids.contains(R.id.nav_item_logout));
	}

	@Test
	public void theCartRowGetsItsIconBackWhenItBecomesTheActiveRow() {
		LoginManager.getInstance().setUserCredentials("max", "secret", false, "10001");
		HomeScreenActivity home = Screens.home();
		ListView menu = Screens.showMenu(home);
		NavigationListAdapter nav = (NavigationListAdapter) menu.getAdapter();
		int cart = Screens.menuPosition(menu, R.id.nav_item_cart);
		// The row is first built while another item is active, then passed back as the recycled
		// view once the cart is active, so the second getView must restore the left drawable on a
		// reused row.
		View row = nav.getView(cart, null, menu);
		nav.setNavigationItemId(R.id.nav_item_cart);
		assertNotNull(((TextView) nav.getView(cart, row, menu)).getCompoundDrawables()[0]);
	}

	@Test
	public void memoryCacheForgetsTheOldestEntriesOfALongSession() {
		MemoryCache.add("first", "value");
		// Ten thousand later entries push the first one out, while the last one added must still
		// be there.
		for (int i = 0; i < 10000; i++) MemoryCache.add("entry" + i, "value");
		assertNull(MemoryCache.get("first"));
		assertEquals("value", MemoryCache.get("entry9999"));
	}

	@Test
	public void imagesStillLoadAfterImagesTheServerDoesNotHave() {
		AsyncImageLoader loader = ((BaseApplication) RuntimeEnvironment.getApplication()).getImageLoader();
		String base = "https://" + System.getProperty("shopserver.host") + "/v1/";
		List<AsyncImageLoader.Result> results = new ArrayList<>();
		// two misses, as many as the loader keeps connections to one host
		loader.loadImage(base + "images-missing/1", results::add, null, null);
		loader.loadImage(base + "images-missing/2", results::add, null, null);
		// Both misses must have finished before the good request is made, so that it runs after
		// every slot has ended in an error.
		ShopAppStart.await(() -> results.size() == 2);
		loader.loadImage(base + "images/P100?w=8&h=8", results::add, null, null);
		ShopAppStart.await(() -> results.size() == 3);
		// Index 2 is the result of the third request, the image the server has.
		assertNotNull(results.get(2).bitmap);
	}
}
