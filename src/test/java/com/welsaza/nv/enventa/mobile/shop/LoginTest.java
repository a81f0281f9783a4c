/*
 * Robolectric tests of login and what depends on it: the login form's checks and where it leads,
 * home's switch between the login box and the user info, logout's session reset, bookmark lists
 * and their articles, and the navigation menu for a guest and for a user. Each test resets the
 * test server and connects the app. The private helpers log in directly through LoginManager, fill
 * the form and read the latest alert's message. They also open the sliding menu through the action
 * bar's home button, either to list its item ids or to click one and return the intent it started.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.intents.Intents;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.Bookmark;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.BookmarkActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.BookmarkListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ProductDetailsActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.build;
import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static com.welsaza.nv.enventa.mobile.shop.Screens.idle;
import static com.welsaza.nv.enventa.mobile.shop.Screens.navigate;
import static com.welsaza.nv.enventa.mobile.shop.Screens.next;
import static com.welsaza.nv.enventa.mobile.shop.ShopAppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		ShopServer.reset();
		ShopAppStart.connect();
	}

	@Test
	public void logInFromHomeKeepsTheUserAndGoesHome() {
		HomeScreenActivity home = home();
		((ViewGroup) home.findViewById(R.id.loginContainer)).getChildAt(0).performClick();
		LoginActivity login = build(LoginActivity.class, next(home));
		View button = login.findViewById(R.id.loginButton);
		// The login button stays disabled until the terms checkbox is ticked.
		assertFalse(button.isEnabled());
		login.findViewById(R.id.acceptTermsAndConditions).performClick();
		assertTrue(button.isEnabled());
		type(login, "max", "secret");
		button.performClick();
		// Started from home, a successful login leads to a new home screen rather than back.
		Intent intent = next(login);
		assertEquals(HomeScreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("max", LoginManager.getInstance().getAuthentication().getUserName());
		// LoginManager keeps what the server returned for this user: the client id and that this
		// is not a private customer.
		assertEquals("10001", LoginManager.getInstance().getClientId());
		assertFalse(LoginManager.getInstance().isPrivateCustomer());
	}

	@Test
	public void loginRefusesEmptyFieldsTheGuestAndAWrongPassword() {
		LoginActivity login = build(LoginActivity.class, Intents.get(RuntimeEnvironment.getApplication(), Intents.LOGIN));
		login.findViewById(R.id.acceptTermsAndConditions).performClick();
		View button = login.findViewById(R.id.loginButton);
		// With an empty user name, focus moves to that field. The same happens for the password
		// below, and no dialog is shown.
		button.performClick();
		assertTrue(login.findViewById(R.id.userName).hasFocus());
		type(login, "max", "");
		button.performClick();
		assertTrue(login.findViewById(R.id.password).hasFocus());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(login, "gast", "gast");
		button.performClick();
		// The guest refusal shows with no wait, unlike the wrong-password refusal below, which
		// needs the server's answer.
		assertEquals("Eine Anmeldung mit dem Gast Benutzer ist leider nicht möglich!", message());

		type(login, "max", "wrong");
		button.performClick();
		String refusal = login.getString(R.string.usecase_login) + "\n" + login.getString(R.string.error_unauthorized);
		// The refusal dialog joins the use-case text and the unauthorized text with a newline.
		// Afterwards no credentials are stored and no activity is started.
		await(() -> refusal.equals(message()));
		assertFalse(LoginManager.getInstance().hasUserCredentials());
		assertNull(shadowOf(login).getNextStartedActivity());

		ViewGroup form = (ViewGroup) button.getParent();
		// The view just before the login button opens the terms page.
		form.getChildAt(form.indexOfChild(button) - 1).performClick();
		WebViewActivity terms = build(WebViewActivity.class, next(login));
		assertEquals("file:///android_asset/agb.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void loginFromAScreenThatNeedsItGoesBackThere() {
		HomeScreenActivity home = home();
		// Loading P100 starts product details. Its action bar button, tapped as a guest, starts
		// login.
		new CatalogLoader(home).loadCatalogEntry("P100");
		Intent intent = next(home);
		ActivityController<ProductDetailsActivity> product = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
		product.get().getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
		// The product screen is paused and stopped, as if login covered it, so that restart and
		// resume later act like a return to it.
		product.pause().stop();
		LoginActivity login = build(LoginActivity.class, next(product.get()));
		login.findViewById(R.id.acceptTermsAndConditions).performClick();
		type(login, "max", "secret");
		login.findViewById(R.id.loginButton).performClick();
		// With a screen waiting behind it, login finishes itself instead of starting home.
		await(login::isFinishing);
		assertNull(shadowOf(login).getNextStartedActivity());
		product.restart().resume();
		// Back on the product screen, the pending action carries on and opens the cart.
		assertEquals(CartActivity.class.getName(), next(product.get()).getComponent().getClassName());
	}

	@Test
	public void homeShowsPointsAndContactAfterLoginAndSwitchesBackOnLogout() {
		HomeScreenActivity home = home();
		View loginBox = home.findViewById(R.id.loginContainer), userInfo = home.findViewById(R.id.userInfoContainer);
		assertEquals(View.VISIBLE, loginBox.getVisibility());
		logIn();
		TextView points = home.findViewById(R.id.points), contact = home.findViewById(R.id.contact);
		// The points come from the server after login. Waiting for them means the user info has
		// been filled in.
		await(() -> "1250".equals(points.getText().toString()));
		assertEquals(View.GONE, loginBox.getVisibility());
		assertEquals(View.VISIBLE, userInfo.getVisibility());
		assertEquals("Hans Berater", contact.getText().toString());
		((View) contact.getParent()).performClick();
		Intent page = next(home);
		String html = page.getStringExtra(WebViewActivity.EXTRA_HTML_STRING);
		assertTrue(html, html.contains("Petra Innendienst") && html.contains("mailto:berater@example.com"));
		WebViewActivity contactPage = build(WebViewActivity.class, page);
		assertEquals(home.getString(R.string.my_contact), contactPage.getTitle().toString());

		LoginManager.getInstance().resetUserCredentials();
		// Idling lets home react to the reset credentials and switch back to the login box.
		idle();
		assertEquals(View.VISIBLE, loginBox.getVisibility());
		assertEquals(View.GONE, userInfo.getVisibility());
	}

	@Test
	public void logoutResetsTheSessionAndTheMenuOffersLoginAgain() {
		logIn();
		HomeScreenActivity home = home();
		await(() -> "1250".equals(((TextView) home.findViewById(R.id.points)).getText().toString()));
		assertTrue(menu(home).contains(R.id.nav_item_logout));
		// This entry must be gone after logout, which shows that logout clears the memory cache.
		MemoryCache.add("key", "value");
		// Logout starts nothing at once. It shows a dialog that cannot be cancelled, and home
		// opens only after OK.
		assertNull(nav(home, R.id.nav_item_logout));
		assertFalse(LoginManager.getInstance().hasUserCredentials());
		assertNull(MemoryCache.get("key"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.logout_done_message), message());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = next(home);
		assertEquals(HomeScreenActivity.class.getName(), intent.getComponent().getClassName());
		// A fresh home screen built from that intent offers login again.
		List<Integer> items = menu(build(HomeScreenActivity.class, intent));
		assertTrue(items.contains(R.id.nav_item_login));
		assertFalse(items.contains(R.id.nav_item_logout));
	}

	@Test
	public void bookmarksListOpensItsArticlesAndAnArticleItsProduct() throws Exception {
		logIn();
		BookmarkListActivity lists = build(BookmarkListActivity.class, nav(home(), R.id.nav_item_bookmarks));
		ListView list = lists.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null);
		// For this user the server returns two lists.
		assertEquals(2, list.getCount());
		assertEquals("Werkstatt", list.getItemAtPosition(0).toString());
		// the loader's overview of the lists is fetched as the user too
		Bookmark[] overview = ((BaseApplication) lists.getApplication()).getRemoteDataLoader().loadBookmarksOverview();
		assertEquals("Werkstatt", overview[0].toString());
		shadowOf(list).performItemClick(0);
		BookmarkActivity bookmark = build(BookmarkActivity.class, next(lists));
		ListView articles = bookmark.findViewById(android.R.id.list);
		await(() -> articles.getAdapter() != null);
		assertEquals(4, articles.getCount());
		View row = articles.getAdapter().getView(0, null, articles);
		String shown = ((TextView) row.findViewById(R.id.articleName)).getText() + " " + ((TextView) row.findViewById(R.id.articleNumber)).getText();
		// Name and number are joined so that a failure message shows both.
		assertTrue(shown, shown.contains("Schlosserhammer 500 g") && shown.contains("A1002"));

		// the row, its icon still loading, scrolls to an article without icon: the error image shows, and stays
		ImageView icon = articles.getAdapter().getView(3, row, articles).findViewById(R.id.articleImage);
		Drawable error = icon.getDrawable();
		assertEquals(View.VISIBLE, icon.getVisibility());
		// A new row for article 0 becomes visible once its icon has loaded. By then the recycled
		// row's late load must not have replaced the error image.
		ImageView loaded = articles.getAdapter().getView(0, null, articles).findViewById(R.id.articleImage);
		await(() -> loaded.getVisibility() == View.VISIBLE);
		assertSame(error, icon.getDrawable());
		shadowOf(articles).performItemClick(0);
		Intent product = next(bookmark);
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		// Clicking an article opens product details with that article's product id.
		assertEquals("P100", product.getStringExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID));
	}

	@Test
	public void emptyBookmarkListsShowTheirEmptyTexts() {
		logIn();
		BookmarkListActivity lists = build(BookmarkListActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookmarkListActivity.class));
		ListView list = lists.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null);
		// Position 1 is a list without articles, which shows the empty-list text.
		shadowOf(list).performItemClick(1);
		BookmarkActivity bookmark = build(BookmarkActivity.class, next(lists));
		await(() -> ((ListView) bookmark.findViewById(android.R.id.list)).getAdapter() != null);
		assertEquals(bookmark.getString(R.string.empty_bookmark_list), ((TextView) bookmark.findViewById(android.R.id.empty)).getText().toString());

		// A second user with no bookmark lists at all gets the other empty text. It arrives
		// asynchronously, hence the wait.
		LoginManager.getInstance().setUserCredentials("erika", "geheim", true, "20002");
		BookmarkListActivity none = build(BookmarkListActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookmarkListActivity.class));
		TextView empty = none.findViewById(android.R.id.empty);
		await(() -> empty.getText().toString().equals(none.getString(R.string.empty_bookmarks_list)));
		assertEquals(View.VISIBLE, empty.getVisibility());
	}


	@Test
	public void menuOfAGuestShowsItsItemsAndEachStartsItsScreenOrIntent() {
		HomeScreenActivity home = home();
		// Ids are listed in menu order from position 1 on, headers included.
		assertEquals(List.of(R.id.nav_header_shop, R.id.nav_item_home, R.id.nav_item_current_offers, R.id.nav_item_catalog,
				R.id.nav_item_search_article, R.id.nav_item_scan_barcode, R.id.nav_item_recently_visited, R.id.nav_header_account,
				R.id.nav_item_login, R.id.nav_item_register, R.id.nav_header_service, R.id.nav_item_branchfinder, R.id.nav_item_feedback,
				R.id.nav_item_recommend, R.id.nav_header_info, R.id.nav_item_homepage, R.id.nav_item_privacy_policy,
				R.id.nav_item_terms_of_service, R.id.nav_item_about), menu(home));
		assertScreen(home, R.id.nav_item_home, "home.HomeScreenActivity");
		assertScreen(home, R.id.nav_item_current_offers, "catalog.CatalogActivity");
		assertScreen(home, R.id.nav_item_catalog, "catalog.CatalogActivity");
		assertScreen(home, R.id.nav_item_search_article, "search.LiveSearchActivity");
		assertScreen(home, R.id.nav_item_recently_visited, "catalog.RecentlyVisitedActivity");
		// Login from the menu carries no go-back extra, unlike login started by a screen that
		// needs it.
		assertFalse(assertScreen(home, R.id.nav_item_login, "login.LoginActivity").hasExtra(LoginActivity.EXTRA_GO_BACK_AFTER_DONE));
		assertEquals("register.html", assertScreen(home, R.id.nav_item_register, "generic.WebViewActivity").getStringExtra(WebViewActivity.EXTRA_CONTENT));
		assertScreen(home, R.id.nav_item_branchfinder, "branches.BranchesListActivity");
		assertEquals("agb.html", assertScreen(home, R.id.nav_item_terms_of_service, "generic.WebViewActivity").getStringExtra(WebViewActivity.EXTRA_CONTENT));
		assertScreen(home, R.id.nav_item_about, "about.AboutActivity");
		assertEquals(Uri.parse(home.getString(R.string.homepage_url)), nav(home, R.id.nav_item_homepage).getData());
		assertEquals(Uri.parse(home.getString(R.string.privacy_policy_url)), nav(home, R.id.nav_item_privacy_policy).getData());
		// Barcode scanning starts nothing here. Instead it shows a dialog for entering the code.
		assertNull(nav(home, R.id.nav_item_scan_barcode));
		assertEquals("Enter the code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// With no mail app installed, feedback starts nothing. Once an app handles mailto sending
		// and text/html sharing, feedback and recommend start intents that wrap the mail and share
		// intents.
		assertNull(nav(home, R.id.nav_item_feedback));
		ShadowPackageManager apps = shadowOf(home.getPackageManager());
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		apps.addActivityIfNotPresent(mail);
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addDataScheme("mailto");
		apps.addIntentFilterForActivity(mail, mailto);
		apps.addIntentFilterForActivity(mail, IntentFilter.create(Intent.ACTION_SEND, "text/html"));
		Intent feedback = nav(home, R.id.nav_item_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("mailto:" + home.getString(R.string.feedback_email)), feedback.getData());
		Intent recommend = nav(home, R.id.nav_item_recommend).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(home.getString(R.string.recommend_text), recommend.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuOfAUserShowsTheAccountItemsAndConsignment() {
		logIn();
		HomeScreenActivity home = home();
		await(() -> "1250".equals(((TextView) home.findViewById(R.id.points)).getText().toString()));
		List<Integer> items = menu(home);
		assertTrue(items.containsAll(List.of(R.id.nav_item_cart, R.id.nav_item_orders, R.id.nav_item_bookmarks,
				R.id.nav_item_consignment, R.id.nav_item_logout)));
		// A logged-in user gets neither login nor register.
		assertFalse(items.contains(R.id.nav_item_login) || items.contains(R.id.nav_item_register));
		assertScreen(home, R.id.nav_item_orders, "orders.OrdersActivity");
		assertScreen(home, R.id.nav_item_consignment, "consignment.ConsignmentListActivity");
		assertScreen(home, R.id.nav_item_cart, "cart.CartActivity");
	}

	// ---------------------------------------------------------------------------------------------

	private static void logIn() {
		// Stores the credentials directly, skipping the form. Idling lets the listeners on the
		// login state run.
		LoginManager.getInstance().setUserCredentials("max", "secret", false, "10001");
		idle();
	}

	private static void type(Activity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.userName)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown yet. String.valueOf turns the CharSequence
		// message into text.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Opens the menu by the action bar's home button and returns its list. */
	private static ListView openMenu(AbstractNavigationActivity activity) {
		// android.R.id.home is the action bar's home button, which opens the sliding menu.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		idle();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		return activity.getSlidingMenu().findViewById(R.id.slide_in_navigation_list);
	}

	private static List<Integer> menu(AbstractNavigationActivity activity) {
		ListView list = openMenu(activity);
		List<Integer> ids = new ArrayList<>();
		// Starts at position 1, so position 0 is left out. Each row's item id is its menu id.
		for (int p = 1; p < list.getCount(); p++) ids.add((int) list.getItemIdAtPosition(p));
		// The menu is closed without animation, so the next openMenu starts from a closed menu.
		activity.getSlidingMenu().showContent(false);
		idle();
		return ids;
	}

	/** Opens the menu as a user would, by the home button, then clicks the item; returns the intent it started, if any. */
	private static Intent nav(AbstractNavigationActivity activity, int itemId) {
		openMenu(activity);
		return navigate(activity, itemId);
	}

	private static Intent assertScreen(AbstractNavigationActivity activity, int itemId, String screen) {
		// If the click returns no intent, next takes the one the activity started, so both ways of
		// starting a screen are checked.
		Intent started = nav(activity, itemId), intent = started != null ? started : next(activity);
		// The class name must be the given screen within the modules package.
		assertEquals("com.welsaza.nv.enventa.mobile.shop.modules." + screen, intent.getComponent().getClassName());
		return intent;
	}
}
