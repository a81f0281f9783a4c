/*
 * Robolectric tests walk through the catalog, offers, product details, article list, feature
 * filter, storage, price scale, unit measurement, add-to-cart and recently visited screens against
 * a local shop server that is reset before each test, starting each time from the home screen.
 * Helpers find views by their visible text and tap them or the list row that holds them. Other
 * helpers build the activity a screen started next and pass a finished screen's result back to its
 * caller. The until helper runs the main looper between checks so that posted and animated work
 * and server replies take effect. serverCart reads max's cart straight from the server over HTTPS
 * to check what the app stored.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.view.menu.MenuBuilder;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.*;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.*;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.FullscreenWebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginActivity;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.InputStream;
import java.net.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static com.welsaza.nv.enventa.mobile.shop.Screens.idle;
import static com.welsaza.nv.enventa.mobile.shop.Screens.tapMenuItem;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The catalog and product jobs, each from the app's start (the home screen). */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/** max's cart on the server holds A2101 once. */
	private static final String A2101_SEVEN = "(?s).*\"art_id\":\"A2101\"[^}]*\"cart_count\":7.0[,}].*";

	private HomeScreenActivity home;

	@Before
	public void setUp() {
		ShopServer.reset();
		ShopAppStart.connect();
		home = home();
	}

	/** Runs the main looper, letting time pass for posted and animated work, until the condition holds. */
	private static void until(BooleanSupplier condition) {
		// idle runs before every check, so work posted to the main looper is done between polls
		// rather than only once.
		ShopAppStart.await(() -> { idle(); return condition.getAsBoolean(); });
	}

	/** Builds the activity the given one starts next, once its load has reported back. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Asserting the started class makes a wrong navigation fail here, not later at a confusing
		// cast or missing view.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// setup brings the activity to resumed, and idle lets its first load report back before
		// the caller reads views.
		idle();
		return controller;
	}

	/** Hands a finished activity's result back to its caller. */
	private static void result(Activity from, Activity to) {
		// The caller's pending for-result request supplies the intent that matches this result to
		// the request it answers.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	private static List<TextView> texts(View root, String text) {
		List<TextView> found = new ArrayList<>();
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add((TextView) root);
		// Depth-first search that includes the root and collects every TextView whose whole text
		// equals the given text.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), text));
		return found;
	}

	/** Taps what shows the text (or the row holding it). */
	private static void tap(View root, String text) {
		List<TextView> found = texts(root, text);
		assertFalse("nothing shows " + text, found.isEmpty());
		View v = found.get(0);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.hasOnClickListeners()) v.performClick();
		else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			// A row has no click listener of its own, so the tap becomes an item click at the
			// row's adapter position with its item id.
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		idle();
	}

	private static String shown(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String labels(GridView grid) {
		List<CharSequence> labels = new ArrayList<>();
		// Only laid-out grid children are read, so tiles scrolled out of view are missing from the
		// list.
		for (int i = 0; i < grid.getChildCount(); i++) labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText());
		return String.join(", ", labels);
	}

	/** A table's rows as label=value; */
	private static String rows(LinearLayout table) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView label = table.getChildAt(i).findViewById(android.R.id.text1), value = table.getChildAt(i).findViewById(android.R.id.text2);
			// Children without a text1 view are skipped; a row with an empty label still adds
			// "=value;".
			if (label != null) s.append(label.getText()).append('=').append(value.getText()).append(';');
		}
		return s.toString();
	}

	/** Opens a product from a home gallery: offers (catalogGallery1) or news (catalogGallery2). */
	private ActivityController<ProductDetailsActivity> product(int gallery, String label) {
		ShopAppStart.gallery(home, gallery);
		// The search is limited to the gallery fragment's view, so a product with the same name in
		// the other gallery is not tapped.
		tap(home.getSupportFragmentManager().findFragmentById(gallery).getView(), label);
		return next(home, ProductDetailsActivity.class);
	}

	/** Opens the product's article list and, given a title, picks that article. */
	private static ArticlesListActivity chooseArticle(ProductDetailsActivity product, String title) {
		product.findViewById(R.id.chooseArticle).performClick();
		ArticlesListActivity list = next(product, ArticlesListActivity.class).get();
		// With a null title the article list stays open, and the caller inspects it.
		if (title != null) {
			tap(list.findViewById(android.R.id.list), title);
			result(list, product);
		}
		return list;
	}

	/** The reply of the server for max's cart. */
	private static String serverCart() throws Exception {
		URLConnection c = new URL("https://" + System.getProperty("shopserver.host") + "/v1/carts/C-1001?user=max").openConnection();
		// The request carries max's credentials as HTTP Basic authentication, Base64 of
		// "max:secret", to read cart C-1001.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("max:secret".getBytes()));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void catalogShowsCategoriesWhereAmIAndBack() {
		tapMenuItem(home, R.id.nav_item_catalog);
		CatalogActivity catalog = next(home, CatalogActivity.class).get();
		GridView grid = catalog.findViewById(R.id.gridView);
		// The top level shows three categories, and the where-am-I tree is hidden there.
		assertEquals("Werkzeug, Befestigung, Fliesen", labels(grid));
		View tree = catalog.findViewById(R.id.treeNavigation);
		assertEquals(View.GONE, tree.getVisibility());
		// the icons load through the image loader from the settings' URL pattern
		ImageView icon = grid.getChildAt(0).findViewById(R.id.image);
		until(() -> icon.getVisibility() == View.VISIBLE);
		// The first icon becomes visible once its bitmap has loaded.
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);

		tap(grid, "Werkzeug");
		until(() -> "Werkzeug".equals(catalog.getTitle()));
		tap(grid, "Hämmer");
		until(() -> "Hämmer".equals(catalog.getTitle()));
		// After descending Werkzeug and then Hämmer, the grid shows Hämmer's four subcategories.
		assertEquals("Schlosserhammer, Fäustel, Hammerstiele, Gummihammer", labels(grid));

		// where am I: the path; a tap on a row goes there
		assertEquals(View.VISIBLE, tree.getVisibility());
		// Tapping the "where am I" label expands the tree; the path lists Sortiment and Hämmer
		// once each.
		tap(tree, catalog.getString(R.string.where_am_i));
		assertEquals(View.VISIBLE, tree.findViewById(R.id.tree_navigation_content).getVisibility());
		assertEquals(1, texts(tree, "Sortiment").size());
		assertEquals(1, texts(tree, "Hämmer").size());
		tap(tree, "Werkzeug");
		until(() -> "Werkzeug".equals(catalog.getTitle()));
		// Jumping to Werkzeug through the tree shows its two subcategories.
		assertEquals("Hämmer, Bohren", labels(grid));

		// Back walks up the categories (the jump dropped Hämmer), then leaves
		catalog.onBackPressed();
		until(() -> "Sortiment".equals(catalog.getTitle()));
		catalog.onBackPressed();
		// At the top category, Back finishes the screen.
		assertTrue(catalog.isFinishing());
	}

	@Test
	public void currentOffersAndHomeGalleriesOpenTheirEntries() {
		tapMenuItem(home, R.id.nav_item_current_offers);
		CatalogActivity offers = next(home, CatalogActivity.class).get();
		assertEquals("Aktuelle Angebote", offers.getTitle());
		GridView grid = offers.findViewById(R.id.gridView);
		assertEquals("Akku-Bohrschrauber, Schlosserhammer, Holzschrauben", labels(grid));
		// In the offers grid, the price field of the first tile shows the promotion text instead
		// of a price.
		assertEquals("Aktion -13 %", text(grid.getChildAt(0).findViewById(R.id.price)));
		tap(grid, "Holzschrauben");
		assertEquals("Holzschrauben", shown(next(offers, ProductDetailsActivity.class).get(), R.id.productName));

		assertEquals("Bodenfliese 30x60", shown(product(R.id.catalogGallery2, "Bodenfliese 30x60").get(), R.id.productName));
	}

	@Test
	public void productDetailsShowArticleDataResourcesAndAccessories() {
		ProductDetailsActivity product = product(R.id.catalogGallery1, "Schlosserhammer").get();
		ImageGallery gallery = product.findViewById(R.id.imageGallery);
		// The image gallery fills after loading, here with two images, and the page indicator
		// shows.
		until(() -> gallery.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, product.findViewById(R.id.galleryPageIndicator).getVisibility());
		assertEquals("Choose article (3)", shown(product, R.id.chooseArticle));
		// The order button stays disabled until an article is chosen; the label counts the
		// product's three articles.
		assertFalse(product.findViewById(R.id.orderButton).isEnabled());

		chooseArticle(product, "Schlosserhammer 300 g");
		until(() -> product.findViewById(R.id.chooseAvailability).getVisibility() == View.VISIBLE);
		assertEquals("Schlosserhammer 300 g", shown(product, R.id.chooseArticle));
		assertTrue(product.findViewById(R.id.orderButton).isEnabled());
		String info = rows(product.findViewById(R.id.productInformation));
		// Rows with an empty label, such as the image caption and the blank row, show up as
		// "=value;"; the price row shows list and discounted price.
		assertTrue(info, info.startsWith("Article number=A1001;Manufacturer number=SH-300;=Bild 300 g;Packing unit=1 ST;=;Price=9,99 EUR 8,99 EUR (1 Stück);"));
		// The availability icon is the green circle.
		assertEquals(R.drawable.circle_green, shadowOf(((ImageView) product.findViewById(R.id.chooseAvailability)).getDrawable()).getCreatedFromResId());
		assertEquals("Gewicht:=300 g;Stiel:=Esche;", rows(product.findViewById(R.id.productFeatures)));
		assertTrue(shown(product, R.id.productDescription).contains("300 g, Eschenstiel"));

		// a resource opens its URL, an accessory its product
		ListView list = product.findViewById(android.R.id.list);
		tap(list, "Datenblatt (PDF)");
		// A resource row starts an activity whose data is the document's URL on the server.
		assertEquals("https://" + System.getProperty("shopserver.host") + "/v1/docs/P100-datenblatt.pdf", shadowOf(product).getNextStartedActivity().getDataString());
		// Scrolling to the last row lays out the accessories part of the list so that its header
		// and rows can be found.
		list.setSelection(list.getCount() - 1);
		idle();
		assertEquals(1, texts(list, product.getString(R.string.accessories)).size());
		tap(list, "Hammerstiel 360 mm");
		ProductDetailsActivity accessory = next(product, ProductDetailsActivity.class).get();
		assertEquals("Hammerstiele", shown(accessory, R.id.productName));
		assertEquals("Hammerstiel 360 mm", shown(accessory, R.id.chooseArticle));
	}

	@Test
	public void accessoryRowShowsTheAccessoryNowAtItsPosition() {
		ProductDetailsActivity product = product(R.id.catalogGallery1, "Schlosserhammer").get();
		ListView list = product.findViewById(android.R.id.list);
		ProductListAdapter adapter = (ProductListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View row = adapter.getView(3, null, list);   // 2 resources, the header, Hammerstiel 300 mm
		adapter.showHeader(false);
		// After the header is hidden, position 3 holds Hammerstiel 360 mm. The recycled row has to
		// be bound anew, or it would still show the item it held before.
		assertEquals("Hammerstiel 360 mm", text(adapter.getView(3, row, list).findViewById(R.id.articleName)));
	}

	@Test
	public void productWhoseCacheEntryIsGoneOpensEmpty() {
		ActivityController<ProductDetailsActivity> controller = product(R.id.catalogGallery1, "Schlosserhammer");
		MemoryCache.clear();   // as when the system ended the app and brings the screen back
		controller.recreate();
		// A null productName view means that the screen, brought back without its cached product,
		// built no product views.
		assertNull(controller.get().findViewById(R.id.productName));
	}

	@Test
	public void articlePathKeepsOtherIdsAndAnOfferNeedsNoUnit() {
		Article article = DataLoader.GSON.fromJson("{\"art_id\":\"10\",\"path\":\"1,110,210,10\"}", Article.class);
		// The path is split at commas and keeps every id, and the parent is the entry before the
		// article's own id: 210 for path 1,110,210,10.
		assertEquals("[1, 110, 210, 10]", Arrays.toString(article.getPath()));
		assertEquals("210", article.getParentId());

		article = DataLoader.GSON.fromJson("{\"art_id\":\"10\",\"price\":8,\"default_price\":10}", Article.class);
		// With a price of 8 and a default price of 10, both are shown: the default first, then the
		// offer price.
		assertEquals("10,00 EUR 8,00 EUR", article.getPriceWithDiscount(0).toString());
	}

	@Test
	public void zoomShowsTheImageFullScreen() {
		ProductDetailsActivity product = product(R.id.catalogGallery1, "Schlosserhammer").get();
		View zoom = product.findViewById(R.id.btnZoom);
		// The zoom button appears only after the images have loaded.
		until(() -> zoom.getVisibility() == View.VISIBLE);
		zoom.performClick();
		FullscreenWebViewActivity full = next(product, FullscreenWebViewActivity.class).get();
		String url = shadowOf((WebView) full.findViewById(R.id.webview)).getLastLoadedUrl();
		// The full-screen view loads the product image URL with a width parameter.
		assertTrue(url, url.startsWith("https://" + System.getProperty("shopserver.host") + "/v1/images/P100?w="));
	}

	@Test
	public void articleListExplainsAvailabilityAndFiltersByFeatures() {
		ProductDetailsActivity product = product(R.id.catalogGallery2, "Steinbohrer").get();
		ArticlesListActivity list = chooseArticle(product, null);
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(3, rows.getCount());
		View availability = rows.getChildAt(2).findViewById(R.id.articleAvailability);
		// The availability text depends on the article's extra info, so the test waits until it
		// has loaded before tapping.
		until(() -> ((Article) rows.getItemAtPosition(2)).isExtraInfoLoaded());
		availability.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sofort lieferbar", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		// the filter: one button per feature with several values, the values in natural order
		MenuBuilder menu = new MenuBuilder(list);
		// A MenuBuilder built by hand lets the options menu be created and an item selected
		// without an action bar.
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.menu_show_filter));
		FeatureFilterActivity filter = next(list, FeatureFilterActivity.class).get();
		ViewGroup container = filter.findViewById(R.id.container);
		assertEquals(3, container.getChildCount());   // Durchmesser, Länge, apply
		container.getChildAt(0).findViewById(R.id.button).performClick();
		AlertDialog values = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = values.getListView();
		List<String> shownValues = new ArrayList<>();
		for (int i = 0; i < choices.getCount(); i++) shownValues.add(text(choices.getAdapter().getView(i, null, choices)));
		// The values are listed after a "not set" entry, in natural order, each with its article
		// count.
		assertEquals("[not set, 6 mm (1), 8 mm (1), 10 mm (1)]", shownValues.toString());
		shadowOf(values).clickOnItem(1);
		idle();
		container.getChildAt(2).performClick();   // apply
		result(filter, list);
		// Filtering on Durchmesser 6 mm leaves one of the three articles.
		assertEquals(1, rows.getCount());
		assertEquals("Steinbohrer 6 mm", ((Article) rows.getItemAtPosition(0)).getTitle());

		// the filter keeps its choice; one that matches nothing empties the list
		list.onOptionsItemSelected(menu.findItem(R.id.menu_show_filter));
		filter = next(list, FeatureFilterActivity.class).get();
		container = filter.findViewById(R.id.container);
		// The filter screen reopens with the earlier choice, 6 mm.
		assertEquals("6 mm", text(container.getChildAt(0).findViewById(R.id.button)));
		container.getChildAt(1).findViewById(R.id.button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // 120 mm
		idle();
		container.getChildAt(2).performClick();   // apply
		result(filter, list);
		// 6 mm combined with a Länge of 120 mm matches no article, so the list is empty and shows
		// empty_filtered_article_list.
		assertEquals(0, rows.getCount());
		assertEquals(list.getString(R.string.empty_filtered_article_list), shown(list, android.R.id.empty));
	}

	@Test
	public void storageAndPriceScaleTables() {
		ProductDetailsActivity product = product(R.id.catalogGallery1, "Schlosserhammer").get();
		chooseArticle(product, "Schlosserhammer 300 g");
		until(() -> product.findViewById(R.id.chooseAvailability).getVisibility() == View.VISIBLE);

		product.findViewById(R.id.chooseAvailability).performClick();
		StorageActivity storages = next(product, StorageActivity.class).get();
		assertEquals("Stock / ST", shown(storages, R.id.amountHeader));
		// The storage table lists each storage's stock in the article's unit, ST.
		assertEquals("Lager Nord=12;Zentrallager=40;", rows(storages.findViewById(R.id.productDetailsStorages)));

		product.findViewById(R.id.priceScaleInfo).performClick();
		PriceScaleActivity scale = next(product, PriceScaleActivity.class).get();
		LinearLayout table = scale.findViewById(R.id.productDetailsPriceScale);
		assertEquals(View.VISIBLE, scale.findViewById(R.id.productDetailsPriceScaleDiscountText).getVisibility());
		// The price scale has steps at 10 and 50 pieces.
		assertEquals("10=8,49 EUR;50=7,99 EUR;", rows(table));
		// 15 % matches 8,49 EUR against the list price of 9,99 EUR: 9,99 × 0.85 = 8,49.
		assertEquals("15 %", text(table.getChildAt(1).findViewById(R.id.text3)));
	}

	@Test
	public void unitMeasurementGivesTheQuantity() {
		ProductDetailsActivity product = product(R.id.catalogGallery2, "Bodenfliese 30x60").get();
		chooseArticle(product, "Bodenfliese 30x60 grau");
		EditText count = product.findViewById(R.id.productCount);
		// For an article with unit info, the count field takes no typed input and shows the
		// server's quantity, 2.50.
		until(() -> count.getInputType() == android.text.InputType.TYPE_NULL);
		assertEquals("2.50", count.getText().toString());
		count.performClick();
		UnitMeasurementActivity unit = next(product, UnitMeasurementActivity.class).get();
		EditText length = unit.findViewById(R.id.unitInput1);
		assertTrue(length.isEnabled());
		// A length of 0 disables OK. With 3, the sum is 3 × 1.25 = 3.75, which the product screen
		// takes as the count and describes in unitInfoText.
		assertFalse(unit.findViewById(R.id.unitInput2).isEnabled());   // the width is fixed by the server
		length.setText("0");
		assertFalse(unit.findViewById(R.id.okButton).isEnabled());
		length.setText("3");
		assertEquals("3.75", shown(unit, R.id.unitInputSum));
		unit.findViewById(R.id.okButton).performClick();
		result(unit, product);
		assertEquals("3.75", count.getText().toString());
		assertEquals("Länge: 3.0  *  Breite: 1.25  =  3.75 m²", shown(product, R.id.unitInfoText));

		// an article without unit info takes a typed quantity again
		chooseArticle(product, "Sockelfliese grau");
		until(() -> rows(product.findViewById(R.id.productInformation)).contains("6,90 EUR"));
		// Switching to an article without unit info resets the count to 1, clears the unit text
		// and makes the field typeable again, and tapping it starts nothing.
		assertEquals("1", count.getText().toString());
		assertEquals("", shown(product, R.id.unitInfoText));
		assertNotEquals(android.text.InputType.TYPE_NULL, count.getInputType());
		count.performClick();
		idle();
		assertNull(shadowOf(product).getNextStartedActivity());
	}

	@Test
	public void addToCartAsksForLoginThenAdds() throws Exception {
		ActivityController<ProductDetailsActivity> controller = product(R.id.catalogGallery1, "Akku-Bohrschrauber");
		ProductDetailsActivity product = controller.get();
		assertEquals("Akku-Bohrschrauber 18 V", shown(product, R.id.chooseArticle));   // the only article
		// the article's details are in, so their arrival does not reset the count typed next
		Product shown = (Product) MemoryCache.get(product.getIntent().getStringExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID));
		until(() -> shown.articles[0].isExtraInfoLoaded());
		((EditText) product.findViewById(R.id.productCount)).setText("7");
		product.findViewById(R.id.orderButton).performClick();
		// Pausing the product screen while login runs, and resuming it afterwards, brings the
		// screen back as the user would after the login screen finishes.
		controller.pause();
		LoginActivity login = next(product, LoginActivity.class).get();
		((EditText) login.findViewById(R.id.userName)).setText("max");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.acceptTermsAndConditions).performClick();
		login.findViewById(R.id.loginButton).performClick();
		until(login::isFinishing);
		controller.resume();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		// After the resume, the add that was waiting for login goes through and shows
		// article_added_to_cart.
		assertEquals(product.getString(R.string.article_added_to_cart), ShadowToast.getTextOfLatestToast());
		TextView badge = (TextView) product.getSupportActionBar().getCustomView().findViewById(R.id.button).getTag();
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The action bar badge counts the cart's positions, four after the add, and the server
		// cart holds A2101 with the count 7.
		assertEquals("4", badge.getText().toString());
		assertTrue(serverCart().matches(A2101_SEVEN));

		// the server refuses a quantity of 0: its message is shown, the cart stays
		((EditText) product.findViewById(R.id.productCount)).setText("0");
		product.findViewById(R.id.orderButton).performClick();
		// (the latest dialog is the progress dialog until the reply is in)
		until(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Ungültige Menge „0“"));
		// The refused add leaves the server cart as it was.
		assertTrue(serverCart().matches(A2101_SEVEN));
	}

	@Test
	public void recentlyVisitedShowsNewestFirstAndOpensOne() {
		product(R.id.catalogGallery1, "Schlosserhammer");
		product(R.id.catalogGallery2, "Steinbohrer");
		tapMenuItem(home, R.id.nav_item_recently_visited);
		RecentlyVisitedActivity recent = next(home, RecentlyVisitedActivity.class).get();
		GridView grid = recent.findViewById(R.id.gridView);
		// The product opened last is listed first.
		assertTrue(labels(grid), labels(grid).startsWith("Steinbohrer, Schlosserhammer"));
		tap(grid, "Schlosserhammer");
		assertEquals("Schlosserhammer", shown(next(recent, ProductDetailsActivity.class).get(), R.id.productName));

		// it keeps the newest MAX_ENTRY_COUNT
		RecentlyVisitedProducts visited = RecentlyVisitedProducts.instance();
		// Adds MAX_ENTRY_COUNT + 1 entries, X0 to XN with N = MAX_ENTRY_COUNT. The list keeps N of
		// them, the oldest is dropped, and XN comes first.
		for (int i = 0; i <= RecentlyVisitedProducts.MAX_ENTRY_COUNT; i++) {
			CategoryEntry entry = new CategoryEntry();
			entry.id = "X" + i;
			visited.add(entry, "X" + i);
		}
		assertEquals(RecentlyVisitedProducts.MAX_ENTRY_COUNT, visited.getItems().entries.size());
		assertEquals("X" + RecentlyVisitedProducts.MAX_ENTRY_COUNT, visited.getItems().entries.get(0).id);
	}
}
