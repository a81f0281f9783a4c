/*
 * Robolectric tests cover product search: live search with suggestions and history, paged results,
 * the filter screen and barcode scanning with its error dialogs. Each test resets the server and
 * connects the app, then starts from home; search() goes from home through live search to the
 * results screen by sending the keyboard's search action. Results, dialogs and started intents are
 * awaited, because loads finish later. A search with no hits ends in a dialog, and one with a
 * single hit opens product details at once. Checks read the product id and the optional Article
 * from the started intent.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ProductDetailsActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.search.LiveSearchActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.search.ProductSearchActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.search.SearchFilterActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.build;
import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		// Reset comes before connect so hit counts, pages and filter values are the same in every
		// test.
		ShopServer.reset();
		ShopAppStart.connect();
	}

	/** Builds the activity the given one started, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Screens.next is named in full because this helper shares its name.
		return build(cls, Screens.next(from));
	}

	private static EditText input(LiveSearchActivity live) {
		// The search field lives in the action bar's custom view, not in the activity's content.
		return live.getSupportActionBar().getCustomView().findViewById(R.id.searchInput);
	}

	/** Home's search menu item, then the term typed into the live search and sent by the keyboard. */
	private static ProductSearchActivity search(String term) {
		HomeScreenActivity home = home();
		shadowOf(home).clickMenuItem(R.id.menu_search_product);
		LiveSearchActivity live = next(home, LiveSearchActivity.class);
		input(live).setText(term);
		// The search action on the keyboard submits the typed term and starts the results screen.
		input(live).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return next(live, ProductSearchActivity.class);
	}

	private static ListView results(ProductSearchActivity search) {
		ListView list = search.findViewById(android.R.id.list);
		// The results list gets its adapter only after the hits have arrived.
		ShopAppStart.await(() -> list.getAdapter() != null);
		return list;
	}

	/** The dialog showing once its message starts with the text. */
	private static AlertDialog dialog(String message) {
		ShopAppStart.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null", so a dialog without a message
			// never matches; matching on the start of the message allows callers to give only its
			// beginning.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the dialog's button and lets its handler run. */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the button handler's posted work, such as finishing the activity or starting
		// the next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the code into the code scanner's dialog and confirms it. */
	private static void scan(String code) {
		// The scanner is the latest dialog, and its view is the field the code is typed into.
		AlertDialog scanner = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(scanner.isShowing());
		((EditText) shadowOf(scanner).getView()).setText(code);
		click(scanner, AlertDialog.BUTTON_POSITIVE);
	}

	private static void assertOpensProduct(Activity from, String productId, String artId) {
		Intent intent = Screens.next(from);
		assertEquals(ProductDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(productId, intent.getStringExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID));
		Article article = intent.getParcelableExtra(ProductDetailsActivity.EXTRA_ARTICLE);
		// A null article means the product opens without a chosen article, and callers then pass
		// null as artId.
		assertEquals(artId, article == null ? null : article.artId);
	}

	@Test
	public void liveSearchShowsSuggestionsAndHistory() {
		HomeScreenActivity home = home();
		shadowOf(home).clickMenuItem(R.id.menu_search_product);
		LiveSearchActivity live = next(home, LiveSearchActivity.class);
		ListView list = live.findViewById(android.R.id.list);
		EditText input = input(live);
		// With an empty field, the list is empty and the search action starts nothing.
		assertEquals(0, list.getAdapter().getCount());
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(shadowOf(live).getNextStartedActivity());

		input.setText("hamm");
		// Suggestions arrive from the server later and are LiveSearchEntry objects, unlike history
		// entries, which are plain strings.
		ShopAppStart.await(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof LiveSearchEntry);
		LiveSearchEntry first = (LiveSearchEntry) list.getAdapter().getItem(0);
		assertEquals("hamm", first.query);
		assertEquals("3", first.hitcount);
		list.performItemClick(null, 0, 0);
		// Tapping a suggestion searches for its query; "hamm" had 3 hits.
		assertEquals("hamm", shadowOf(live).getNextStartedActivity().getStringExtra(ProductSearchActivity.EXTRA_SEARCH_TERM));

		input.setText("Steinbohrer");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Steinbohrer", shadowOf(live).getNextStartedActivity().getStringExtra(ProductSearchActivity.EXTRA_SEARCH_TERM));
		input.setText("");
		// Clearing the field shows the history, newest first: "Steinbohrer" before "hamm".
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Steinbohrer", list.getAdapter().getItem(0));
		assertEquals("hamm", list.getAdapter().getItem(1));
	}

	@Test
	public void searchWithoutOrWithOneHit() {
		ProductSearchActivity search = search("xyz");
		// Confirming the zero-hit dialog finishes the results screen.
		click(dialog("0 hits for xyz"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(search.isFinishing());

		search = search("Steinbohrer");
		// One hit opens the product directly without an article and finishes the results screen;
		// "SH-300" instead opens P100 with article A1001.
		assertOpensProduct(search, "P200", null);
		assertTrue(search.isFinishing());

		search = search("SH-300");
		assertOpensProduct(search, "P100", "A1001");
	}

	@Test
	public void searchWithSeveralHitsShowsPages() {
		ProductSearchActivity search = search("mm");
		ListView list = results(search);
		// Page 1 holds a header at 0, four hits at 1 to 4 and the footer at 5; the 8 hits split
		// into two pages of four.
		assertEquals(6, list.getAdapter().getCount());
		TextView header = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("8 hits for mm", header.getText().toString().trim());
		assertEquals("Page 1 of 2", search.getSupportActionBar().getSubtitle());
		TextView footer = (TextView) list.getAdapter().getView(5, null, list);
		assertEquals("Go to page 2", footer.getText());

		list.performItemClick(footer, 5, 0);
		ProductSearchActivity page2 = next(search, ProductSearchActivity.class);
		ListView list2 = results(page2);
		// Page 2 holds the header and the other four hits, and it has no footer because it is the
		// last page.
		assertEquals(5, list2.getAdapter().getCount());
		assertEquals(0, list2.getFooterViewsCount());

		// The first page still answers taps after page 2 was opened: hit 1 opens P100 without an
		// article, and hit 4 opens P200 with A2001.
		list.performItemClick(null, 1, 0);
		assertOpensProduct(search, "P100", null);
		list.performItemClick(null, 4, 0);
		assertOpensProduct(search, "P200", "A2001");

		shadowOf(search).clickMenuItem(R.id.menu_search_product);
		next(search, LiveSearchActivity.class);

		// a last page with a single entry is still a list
		search = search("30");
		list = results(search);
		footer = (TextView) list.getAdapter().getView(5, null, list);
		list.performItemClick(footer, 5, 0);
		page2 = next(search, ProductSearchActivity.class);
		// For "30", page 2 holds a header and one hit.
		assertEquals(2, results(page2).getAdapter().getCount());
	}

	/** The filter screen the search's filter menu item starts. */
	private static SearchFilterActivity filter(ProductSearchActivity search) {
		// The results are awaited first so the filter menu item acts on a loaded search.
		results(search);
		shadowOf(search).clickMenuItem(R.id.menu_show_filter);
		// Peeking leaves the for-result intent queued, so the filter test can later take it with
		// getNextStartedActivityForResult to deliver the result.
		Intent intent = shadowOf(search).peekNextStartedActivityForResult().intent;
		return build(SearchFilterActivity.class, intent);
	}

	private static Button button(SearchFilterActivity filter, String key) {
		// Filter rows are found by their label text, "Kategorie:" for the key "Kategorie".
		ViewGroup rows = filter.findViewById(R.id.container);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.label)).getText().toString().equals(key + ":"))
				return rows.getChildAt(i).findViewById(R.id.button);
		throw new AssertionError("no filter " + key);
	}

	@Test
	public void filterRunsTheSearchAgain() {
		ProductSearchActivity search = search("mm");
		SearchFilterActivity filter = filter(search);
		Button category = button(filter, "Kategorie");
		assertEquals("Please choose", category.getText());
		category.performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hämmer (3)", choice.getListView().getAdapter().getItem(0).toString());
		shadowOf(choice).clickOnItem(0);
		// Choosing a category finishes the filter screen, and its result is handed to the search
		// by hand.
		assertTrue(filter.isFinishing());
		shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent,
				shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

		ProductSearchActivity filtered = next(search, ProductSearchActivity.class);
		ListView list = results(filtered);
		assertEquals("3 hits for mm > Hämmer", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString().trim());
		// The filtered search opens a new screen with a header and three hits, all on one page, so
		// it has no footer.
		assertEquals(4, list.getAdapter().getCount());
		// The filtered search's filter screen shows the chosen category on its button.
		assertEquals("Hämmer", button(filter(filtered), "Kategorie").getText());
	}

	@Test
	public void scanOpensTheArticlesProduct() {
		HomeScreenActivity home = home();
		((ViewGroup) home.findViewById(R.id.loginContainer)).getChildAt(1).performClick();
		scan("4012345010015");
		assertOpensProduct(home, "P100", "A1001");
	}

	@Test
	public void scanOfUnknownOrParentlessArticle() {
		HomeScreenActivity home = home();
		shadowOf(home).clickMenuItem(R.id.menu_scan_barcode);
		scan("4000000000006");
		AlertDialog notFound = dialog("The article was not found.");
		// Cancel, article search and scan again sit on the positive, neutral and negative buttons.
		assertEquals("Cancel", notFound.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Article search", notFound.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals("Scan again", notFound.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Scan again reopens the scanner for a second code, and article search then leads to live
		// search.
		click(notFound, AlertDialog.BUTTON_NEGATIVE);
		scan("4000000000006");
		click(dialog("The article was not found."), AlertDialog.BUTTON_NEUTRAL);
		next(home, LiveSearchActivity.class);

		shadowOf(home).clickMenuItem(R.id.menu_scan_barcode);
		scan("4012345090017");
		dialog("The article cannot be shown.");
		// The article is found but can't be shown, so only the dialog appears and no screen
		// starts.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
