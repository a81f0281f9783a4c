/*
 * Robolectric tests drive the cart, checkout, fast input and orders screens against a local shop
 * server, which setUp resets before each test. Helpers log a user in, open the cart from the home
 * screen's drawer, and hand the result of a screen started for a result back to the screen that
 * started it. They also find the alert dialog on top and type into its input field. Because server
 * replies arrive asynchronously, most checks wait with ShopAppStart.await before reading views.
 * The help and checkoutRequest fields carry state from the cart and checkout helpers into the
 * tests, so a test reads help only after cart and passes checkoutRequest to result only after
 * checkout.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CheckoutActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.FastInputActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ProductDetailsActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.UnitMeasurementActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.OrdersActivity;
import com.welsaza.nv.enventa.mobile.shop.net.requests.PutCartDetailsRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.build;
import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static com.welsaza.nv.enventa.mobile.shop.Screens.idle;
import static com.welsaza.nv.enventa.mobile.shop.Screens.menuPosition;
import static com.welsaza.nv.enventa.mobile.shop.Screens.navigate;
import static com.welsaza.nv.enventa.mobile.shop.Screens.next;
import static com.welsaza.nv.enventa.mobile.shop.Screens.showMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall, wide screen, so every cart row and every action of the action mode is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class CartTest {

	/** The one-time help the cart showed on opening (then closed), or null. */
	private String help;
	/**
	 * The request the cart made to start checkout, kept by checkout() so a test can later hand the
	 * checkout screen's result back to the cart with result().
	 */
	private IntentForResult checkoutRequest;

	@Before
	public void setUp() {
		// Reset comes before connect so that the app starts on a server in its initial state;
		// tests change server data, for example a cart's memo, or the "newCarts" setting.
		ShopServer.reset();
		ShopAppStart.connect();
	}

	/** Opens the drawer and gives the row of the menu item. */
	private static View drawer(AbstractNavigationActivity activity, int itemId) {
		ListView list = showMenu(activity);
		// getView with a null convertView builds a fresh row from the adapter, so the text
		// reflects the cart summary at the time of the call and not an older laid-out row.
		return list.getAdapter().getView(menuPosition(list, itemId), null, list);
	}

	private static IntentForResult started(Activity from) {
		// A start for a result is recorded both as a plain started intent and as a for-result
		// entry, so this waits for the for-result entry first.
		ShopAppStart.await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		// Pops the plain copy of the same start so that a later next() on this activity does not
		// return it again.
		shadowOf(from).getNextStartedActivity();
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Hands what the started screen finished with back to the screen that started it. */
	private static void result(Activity from, IntentForResult request, Activity finished) {
		// The started screen sets its result and finishes only after its own work is done; reading
		// the result code and intent earlier would give the defaults.
		ShopAppStart.await(finished::isFinishing);
		// Passing the original request intent lets the starter match the result to its pending
		// request, so its result handling runs with the finished screen's code and data.
		shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The user logs in as the login screen does, then opens the cart from the home screen's menu. */
	private CartActivity cart(String user, String password) {
		// Sets the credentials directly, without driving the login screen, before the home screen
		// is built.
		LoginManager.getInstance().setUserCredentials(user, password, false, "10001");
		CartActivity cart = build(CartActivity.class, navigate(home(), R.id.nav_item_cart));
		// Waiting for "not INVISIBLE" covers both outcomes: VISIBLE for a cart with positions and
		// GONE for an empty cart, as the erika test checks.
		ShopAppStart.await(() -> cart.findViewById(android.R.id.list).getVisibility() != View.INVISIBLE);
		// message() dismisses the help dialog as it reads it, so later dialog() calls in a test do
		// not find the help instead of the dialog they expect.
		help = dialog() == null ? null : message(dialog());
		return cart;
	}

	private CheckoutActivity checkout(CartActivity cart) {
		cart.findViewById(R.id.btn_checkout).performClick();
		// Kept in the field so that refusedSubmitReturnsToTheCartWhichOffersTheMaximum can return
		// the refused checkout's result to the cart.
		checkoutRequest = started(cart);
		CheckoutActivity checkout = build(CheckoutActivity.class, checkoutRequest.intent);
		// Unlike the cart, this waits for VISIBLE, because the tests only reach checkout from a
		// cart that has positions.
		ShopAppStart.await(() -> checkout.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
		return checkout;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String cartId(Activity a) {
		// Read from the application's cart manager; the tests expect null after the server dropped
		// the cart or a new cart could not be made.
		return ((BaseApplication) a.getApplication()).getCartManager().getCartInfo().getCartIdOfCurrentUser();
	}

	private static View row(Activity a, int position) {
		// getChildAt counts laid-out children, not adapter positions. The tall screen in @Config
		// keeps every row laid out, and in these tests child 1 holds the first cart position.
		return ((ListView) a.findViewById(android.R.id.list)).getChildAt(position);
	}

	private static String rowText(Activity a, int position, int id) {
		return text(row(a, position).findViewById(id));
	}

	private static String amount(Activity a, int position) {
		return rowText(a, position, R.id.articleAmount);
	}

	private static void tap(View v) {
		v.performClick();
		// Runs the main looper so that work posted by the click, such as the action mode and the
		// selection colour, is applied before the next assertion.
		idle();
	}

	/** Taps fast input's add button, the last view of its form. */
	private static void pressAdd(FastInputActivity fast) {
		// The add button is found by its place and not by an id: it is the last child of the
		// quantity field's parent, so adding a view after it in that layout would change which
		// view is tapped.
		ViewGroup form = (ViewGroup) fast.findViewById(R.id.quantity).getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
	}

	/** The dialog the user sees now (the progress indicator doesn't count), or null. */
	private static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog backwards and skips closed ones. ProgressDialog
		// extends AlertDialog and has to be excluded explicitly, so that a message dialog is found
		// while a progress indicator is still listed.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	private static String message(AlertDialog d) {
		// Dismisses the dialog before reading it so the next dialog() no longer returns it; the
		// shadow still holds the message after dismissal.
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	/** Types into the dialog's field and confirms it. */
	private static void enter(String value) {
		// Expects an open dialog with an R.id.input field; the positive button confirms the typed
		// value.
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.input)).setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void changeAmount(CartActivity cart, int position, String value) {
		// For a position counted in plain units, tapping the amount opens the quantity dialog. For
		// a position measured in units it starts UnitMeasurementActivity instead, as
		// changeQuantityByDialogZeroDeletesUnitsByMeasurement shows.
		row(cart, position).findViewById(R.id.articleAmount).performClick();
		enter(value);
	}

	private static void click(CheckoutActivity checkout, int position) {
		((ListView) checkout.findViewById(android.R.id.list)).performItemClick(row(checkout, position), position, 0);
		idle();
	}

	private static void pick(CheckoutActivity checkout, int position, int which) {
		click(checkout, position);
		ShopAppStart.await(() -> dialog() != null);
		// Checkout rows open a choice dialog; the item click with a null view selects entry
		// `which` of its list.
		dialog().getListView().performItemClick(null, which, which);
	}

	@Test
	public void viewCartShowsPositionsTotalsAndHelpOnce() {
		CartActivity cart = cart("max", "secret");
		assertEquals("3 items", text(cart, R.id.label));
		assertEquals("Schlosserhammer 300 g", rowText(cart, 1, R.id.articleName));
		assertEquals("Bitte einzeln verpacken", rowText(cart, 3, R.id.remark));
		// Max's cart holds three positions with amounts 3, 2.5 and 2.
		assertEquals("3|2.5|2", amount(cart, 1) + "|" + amount(cart, 2) + "|" + amount(cart, 3));
		// Subtotal, VAT and shipping add up to the sum: 99,12 + 19,95 + 5,90 = 124,97 €.
		assertEquals("99,12 € 19,95 € 5,90 € 124,97 €", text(cart, R.id.sub_total_price) + " " + text(cart, R.id.vat) + " "
				+ text(cart, R.id.shipping_price) + " " + text(cart, R.id.sum_price));
		assertEquals(View.GONE, cart.findViewById(R.id.shipping_price_express).getVisibility());
		assertTrue(cart.findViewById(R.id.btn_checkout).isEnabled());
		assertEquals(cart.getString(R.string.cart_info_message), help);

		// The help appeared once on the first opening, so a second cart screen shows no dialog,
		// and the help menu item brings back the same text.
		CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
		ShopAppStart.await(() -> again.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
		assertNull(dialog());
		shadowOf(again).clickMenuItem(R.id.menu_help);
		assertEquals(cart.getString(R.string.cart_info_message), message(dialog()));
	}

	@Test
	public void userWithoutCartGetsANewEmptyOne() {
		CartActivity cart = cart("erika", "geheim");
		// Erika has no cart on the reset server, so opening the cart creates an empty one with the
		// id C-1002.
		assertEquals("C-1002", cartId(cart));
		assertEquals("0 items", text(cart, R.id.label));
		assertEquals(View.VISIBLE, cart.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, cart.findViewById(android.R.id.list).getVisibility());
		assertFalse(cart.findViewById(R.id.btn_checkout).isEnabled());
		assertNull(help);
	}

	@Test
	public void aCartGoneFromTheServerIsDroppedThenMadeAnew() {
		CartActivity cart = cart("erika", "geheim");
		// After a server reset the app still holds C-1002. The next cart screen reports the cart
		// as missing, and confirming finishes that screen and clears the app's cart id.
		ShopServer.reset();
		CartActivity gone = Robolectric.buildActivity(CartActivity.class).setup().get();
		ShopAppStart.await(() -> dialog() != null);
		AlertDialog error = dialog();
		assertEquals("Der Warenkorb „C-1002“ existiert nicht.", shadowOf(error).getMessage().toString());
		tap(error.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(gone.isFinishing());
		assertNull(cartId(cart));
		// A third cart screen finds no id and creates a new cart, which again gets C-1002.
		CartActivity renewed = Robolectric.buildActivity(CartActivity.class).setup().get();
		ShopAppStart.await(() -> renewed.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals("C-1002", cartId(cart));
	}

	@Test
	public void changeQuantityByDialogZeroDeletesUnitsByMeasurement() {
		CartActivity cart = cart("max", "secret");
		row(cart, 1).findViewById(R.id.articleAmount).performClick();
		// The quantity dialog is prefilled with the position's current amount, 3.
		assertEquals("3", ((EditText) dialog().findViewById(R.id.input)).getText().toString());
		enter("12");
		ShopAppStart.await(() -> amount(cart, 1).equals("12"));
		// At 12 pieces the row shows 8,49 €, the price for the larger quantity, and the sum rises
		// from 124,97 € to 214,12 €.
		assertEquals("8,49 €", rowText(cart, 1, R.id.articlePrice));
		assertEquals("214,12 €", text(cart, R.id.sum_price));

		row(cart, 2).findViewById(R.id.articleAmount).performClick();
		IntentForResult request = started(cart);
		// Position 2 is measured in units. A length of 3 times the fixed width of 1.25 gives 3.75
		// m², which becomes both the amount and the remark.
		UnitMeasurementActivity unit = build(UnitMeasurementActivity.class, request.intent);
		((EditText) unit.findViewById(R.id.unitInput1)).setText("3");
		unit.findViewById(R.id.okButton).performClick();
		result(cart, request, unit);
		ShopAppStart.await(() -> amount(cart, 2).equals("3.75"));
		assertEquals("Länge: 3.0  *  Breite: 1.25  =  3.75 m²", rowText(cart, 2, R.id.remark));

		// A quantity of 0 deletes the position, so the label drops to 2 items and the tile moves
		// up to row 1.
		changeAmount(cart, 1, "0");
		ShopAppStart.await(() -> text(cart, R.id.label).equals("2 items"));
		assertEquals("Bodenfliese 30x60 grau", rowText(cart, 1, R.id.articleName));
	}

	@Test
	public void serverMessageShowsAsTheAppsString() {
		CartActivity cart = cart("max", "secret");
		// "2,5" for an article counted in whole pieces: the server keeps 3, and its message
		// appears as the app's own string resource rather than the server's wording.
		changeAmount(cart, 1, "2,5");
		ShopAppStart.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(cart.getString(R.string.cart_message_quantity_rounded), ShadowToast.getTextOfLatestToast());
		assertEquals("3", amount(cart, 1));
	}

	@Test
	public void selectPositionsForDetailsNoteAndDelete() {
		CartActivity cart = cart("max", "secret");
		View bar = cart.getWindow().getDecorView();
		tap(row(cart, 1));
		// Tapping a row selects it with a light grey background and starts the action mode; its
		// items are looked up in the window's decor view.
		assertEquals(Color.LTGRAY, ((ColorDrawable) row(cart, 1).getBackground()).getColor());
		tap(bar.findViewById(R.id.menu_annotate));
		enter("Bitte liefern");
		ShopAppStart.await(() -> rowText(cart, 1, R.id.remark).equals("Bitte liefern"));

		tap(row(cart, 1));
		tap(bar.findViewById(R.id.menu_show_details));
		ProductDetailsActivity product = build(ProductDetailsActivity.class, next(cart));
		assertEquals("Schlosserhammer 300 g", text(product, R.id.chooseArticle));
		// The product screen's action bar button leads back to CartActivity.
		product.getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
		assertEquals(CartActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());

		tap(row(cart, 1));
		tap(row(cart, 3));
		// With two rows selected, the action mode title counts them and the annotate item
		// disappears, so annotating only works on a single position.
		assertEquals("2 items", text(bar.findViewById(androidx.appcompat.R.id.action_bar_title)));
		assertNull(bar.findViewById(R.id.menu_annotate));
		tap(bar.findViewById(R.id.menu_delete));
		AlertDialog confirm = dialog();
		assertEquals(cart.getString(R.string.delete_cart_entries_message), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming deletes positions 1 and 3, which leaves Bodenfliese as the only row.
		ShopAppStart.await(() -> text(cart, R.id.label).equals("1 items"));
		assertEquals("Bodenfliese 30x60 grau", rowText(cart, 1, R.id.articleName));
	}

	@Test
	public void fastInputAddsTheScannedArticle() {
		CartActivity cart = cart("max", "secret");
		shadowOf(cart).clickMenuItem(R.id.menu_add_article);
		IntentForResult request = started(cart);
		FastInputActivity fast = build(FastInputActivity.class, request.intent);
		shadowOf(fast).clickMenuItem(R.id.menu_scan_barcode);
		AlertDialog scanner = dialog();
		((EditText) shadowOf(scanner).getView()).setText("4012345020014");
		tap(scanner.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("4012345020014", text(fast, R.id.articleName));
		assertTrue(fast.findViewById(R.id.quantity).hasFocus());
		((EditText) fast.findViewById(R.id.quantity)).setText("4");
		pressAdd(fast);
		result(cart, request, fast);
		// Fast input returns to the cart, which adds Steinbohrer 6 mm with amount 4 as a fourth
		// position.
		ShopAppStart.await(() -> text(cart, R.id.label).equals("4 items"));
		assertEquals("Steinbohrer 6 mm", rowText(cart, 4, R.id.articleName));
		assertEquals("4", amount(cart, 4));
	}

	@Test
	public void fastInputRefusesAnEmptyFieldAndAnUnknownNumber() {
		LoginManager.getInstance().setUserCredentials("max", "secret", false, "10001");
		// Fast input is opened on its own. Pressing add with an empty article field runs an
		// animation on that field and focuses it, with no dialog.
		FastInputActivity fast = Robolectric.buildActivity(FastInputActivity.class).setup().get();
		EditText article = fast.findViewById(R.id.articleName);
		fast.findViewById(R.id.quantity).requestFocus();
		pressAdd(fast);
		assertNotNull(article.getAnimation());
		assertTrue(article.hasFocus());
		idle();
		assertNull(dialog());
		article.setText("4000000000006");
		// An unknown number brings up article_not_found, and the screen stays open.
		pressAdd(fast);
		ShopAppStart.await(() -> dialog() != null);
		assertEquals(fast.getString(R.string.article_not_found), message(dialog()));
		assertFalse(fast.isFinishing());
	}

	@Test
	public void checkoutDetailsChangeOnTheServer() {
		CheckoutActivity checkout = checkout(cart("max", "secret"));
		// The checkout rows used here are: 1 address, 2 shipping, 3 payment, and 4 to 7 the four
		// text annotations.
		assertEquals("Standardversand|Rechnung 30 Tage netto", rowText(checkout, 2, android.R.id.text2) + "|" + rowText(checkout, 3, android.R.id.text2));
		pick(checkout, 1, 1);
		ShopAppStart.await(() -> rowText(checkout, 1, android.R.id.text2).contains("Baustelle Nord"));
		pick(checkout, 2, 1);
		ShopAppStart.await(() -> rowText(checkout, 2, android.R.id.text2).equals("Nachtexpress"));
		// Choosing Nachtexpress shows the express shipping price, 12,50 €.
		assertEquals("12,50 €", text(checkout, R.id.shipping_price_express));
		String[] values = { "K-77", "Bitte klingeln", "Tor <3>", "0171 123" };
		for (int i = 0; i < values.length; i++) {
			int position = 4 + i;
			// The expected text is the typed value without angle brackets; "Tor <3>" shows as "Tor
			// 3".
			String shown = values[i].replaceAll("[<>]", "");
			click(checkout, position);
			enter(values[i]);
			ShopAppStart.await(() -> rowText(checkout, position, android.R.id.text2).equals(shown));
		}

		// A new checkout screen loads the details again from the server, so matching values show
		// that every change was stored there.
		CheckoutActivity again = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
		ShopAppStart.await(() -> again.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
		assertTrue(rowText(again, 1, android.R.id.text2).contains("Baustelle Nord"));
		assertEquals("Nachtexpress|K-77|Bitte klingeln|Tor 3|0171 123", rowText(again, 2, android.R.id.text2) + "|" + rowText(again, 4, android.R.id.text2) + "|"
				+ rowText(again, 5, android.R.id.text2) + "|" + rowText(again, 6, android.R.id.text2) + "|" + rowText(again, 7, android.R.id.text2));
	}

	@Test
	public void anEmptyMandatoryAnnotationBlocksTheOrder() {
		CheckoutActivity checkout = checkout(cart("max", "secret"));
		// With Nachtexpress chosen, the order is refused locally while the unload place (row 6) is
		// empty, and then while the phone contact is empty.
		pick(checkout, 2, 1);
		ShopAppStart.await(() -> rowText(checkout, 2, android.R.id.text2).equals("Nachtexpress"));
		checkout.findViewById(R.id.btn_checkout).performClick();
		assertEquals(checkout.getString(R.string.error_cart_unload_place_missing), message(dialog()));
		click(checkout, 6);
		enter("Tor 3");
		ShopAppStart.await(() -> rowText(checkout, 6, android.R.id.text2).equals("Tor 3"));
		checkout.findViewById(R.id.btn_checkout).performClick();
		assertEquals(checkout.getString(R.string.error_cart_phone_contact_missing), message(dialog()));
		idle();
		// Neither refusal leaves a dialog open or finishes the screen.
		assertFalse(checkout.isFinishing());
		assertNull(dialog());
	}

	@Test
	public void placeOrderLeadsHomeShowsInOrdersAndStartsANewCart() {
		CartActivity cart = cart("max", "secret");
		CheckoutActivity checkout = checkout(cart);
		checkout.findViewById(R.id.btn_checkout).performClick();
		ShopAppStart.await(() -> dialog() != null);
		AlertDialog done = dialog();
		assertEquals(checkout.getString(R.string.checkout_done_message), shadowOf(done).getMessage().toString());
		// Confirming the done dialog leads to the home screen, and the app already holds a new
		// cart, C-1002.
		tap(done.getButton(AlertDialog.BUTTON_POSITIVE));
		HomeScreenActivity home = build(HomeScreenActivity.class, shadowOf(checkout).getNextStartedActivity());
		assertEquals("C-1002", cartId(cart));

		OrdersActivity orders = build(OrdersActivity.class, navigate(home, R.id.nav_item_orders));
		ShopAppStart.await(() -> orders.findViewById(R.id.orderInfo) != null);
		// The new order is listed with number 4726 and today's date in the dd.MM.yyyy pattern.
		assertEquals("Order 4726 of " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), text(orders, R.id.orderInfo));
		assertEquals("in Bearbeitung", text(orders, R.id.orderStatus));
	}

	@Test
	public void submitWithoutConnectionShowsTheErrorAndStays() {
		CheckoutActivity checkout = checkout(cart("max", "secret"));
		String base = System.getProperty("service.base.url");
		// The finally block restores the URL only after the error dialog has appeared, so the
		// submit request has already used the unreachable address.
		System.setProperty("service.base.url", "https://localhost:1/v1/"); // the server can't be reached
		try {
			checkout.findViewById(R.id.btn_checkout).performClick();
			ShopAppStart.await(() -> dialog() != null);
		} finally {
			System.setProperty("service.base.url", base);
		}
		assertEquals(checkout.getString(R.string.error_unknown), message(dialog()));
		assertFalse(checkout.isFinishing());
	}

	@Test
	public void anOrderWhoseNewCartFailsLeavesNoClosedCart() {
		CartActivity cart = cart("max", "secret");
		CheckoutActivity checkout = checkout(cart);
		// With new carts turned off, the server refuses the cart that follows the order. The order
		// still completes, and the app keeps no cart id instead of the closed cart's.
		ShopServer.setSetting("newCarts", "off");
		checkout.findViewById(R.id.btn_checkout).performClick();
		ShopAppStart.await(() -> dialog() != null);
		assertEquals(checkout.getString(R.string.checkout_done_message), message(dialog()));
		assertNull(cartId(cart));
	}

	@Test
	public void textBetweenTwoMemoTagsStaysInTheMessages() throws Exception {
		CartActivity cart = cart("max", "secret");
		Cart edited = new Cart(); // the memo as another client (the web shop) left it
		edited.memo = "<Abladeort:Tor 3> Bitte klingeln <Tel:0171 123>";
		PutCartDetailsRequest put = new PutCartDetailsRequest(cartId(cart));
		put.setCartDetails(edited);
		((BaseApplication) cart.getApplication()).getRemoteDataLoader().load(put);
		// Checkout splits the memo into its tagged annotations and keeps the text between the two
		// tags as the messages row (row 5), with surrounding spaces trimmed here.
		assertEquals("Bitte klingeln", rowText(checkout(cart), 5, android.R.id.text2).trim());
	}

	@Test
	public void refusedSubmitReturnsToTheCartWhichOffersTheMaximum() {
		CartActivity cart = cart("max", "secret");
		// 60 is more than the 52 that can be delivered, so the server refuses the submit. Checkout
		// finishes, and its result reaches the cart through the stored checkoutRequest.
		changeAmount(cart, 1, "60");
		ShopAppStart.await(() -> amount(cart, 1).equals("60"));
		CheckoutActivity checkout = checkout(cart);
		checkout.findViewById(R.id.btn_checkout).performClick();
		result(cart, checkoutRequest, checkout);
		AlertDialog refused = dialog();
		assertEquals("Position 1: von „Schlosserhammer 300 g“ sind höchstens 52 lieferbar.", shadowOf(refused).getMessage().toString());
		// The refusal offers deleting the position as the negative button; the positive button
		// lowers the amount to the maximum, 52.
		assertEquals(cart.getString(R.string.delete_cart_entry_title), text(refused.getButton(AlertDialog.BUTTON_NEGATIVE)));
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShopAppStart.await(() -> amount(cart, 1).equals("52"));
	}

	@Test
	public void menuCartSummaryFollowsTheCart() {
		LoginManager.getInstance().setUserCredentials("max", "secret", false, "10001");
		HomeScreenActivity home = home();
		// Before the cart is loaded, the drawer entry shows 0 items and 0,00 €.
		assertEquals("Cart\n0 items · 0,00 €", text(drawer(home, R.id.nav_item_cart)));
		CartActivity cart = cart("max", "secret");
		assertEquals("Cart\n3 items · 124,97 €", text(drawer(cart, R.id.nav_item_cart)));
		changeAmount(cart, 1, "0");
		ShopAppStart.await(() -> text(cart, R.id.label).equals("2 items"));
		// Deleting position 1 lowers the summary from 3 items and 124,97 € to 2 items and 92,88 €,
		// that is, by 32,09 €.
		assertEquals("Cart\n2 items · 92,88 €", text(drawer(cart, R.id.nav_item_cart)));
	}
}
