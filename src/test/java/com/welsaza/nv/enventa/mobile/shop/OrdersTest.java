/*
 * Robolectric tests drive the orders screen against the test shop server, from login through the
 * home screen's menu to the order list and on to the cart, product, viewer and web screens. Each
 * test resets the server and connects the app first, then opens the list for a user. Helpers wait
 * with ShopAppStart.await until rows are laid out or texts are filled, because loads report back
 * later. Intents the list starts are taken with next(), and build() turns them into the target
 * screen.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ProductDetailsActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.UnitMeasurementActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.OrdersActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.OrderArticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.build;
import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static com.welsaza.nv.enventa.mobile.shop.Screens.next;
import static com.welsaza.nv.enventa.mobile.shop.Screens.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The very tall screen lets one page of the list fit, so every adapter row is a laid-out child;
 * row() reads getChildAt(position) and depends on child index matching adapter position without
 * scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class OrdersTest {

	@Before
	public void setUp() {
		// Resetting before connecting gives every test the same server data, such as the fixed
		// first page for "max".
		ShopServer.reset();
		ShopAppStart.connect();
	}

	/** Logs in as the login screen does, then picks "orders" in the home screen's navigation menu. */
	private static OrdersActivity openOrders(String user, String password) {
		LoginManager.getInstance().setUserCredentials(user, password, false, null);
		HomeScreenActivity home = home();
		tapMenuItem(home, R.id.nav_item_orders);
		// build also asserts that the intent started from home names OrdersActivity.
		OrdersActivity orders = build(OrdersActivity.class, next(home));
		ListView list = orders.findViewById(android.R.id.list);
		// The wait ends once a page has arrived (more than just the footer) or once the footer has
		// been removed; for "erika" the second case ends it, with a count of 0 and no footer.
		ShopAppStart.await(() -> list.getCount() > 1 || list.getFooterViewsCount() == 0);
		return orders;
	}

	/** The list once the given row is shown (page one: 4725 at 0, its articles 1-2, 4711 at 3, A1001 4, A4001 5, A0999 6, 4698 at 7, 4602 at 11, A1002 12, a line without article number 13). */
	private static View row(OrdersActivity orders, int position) {
		ListView list = orders.findViewById(android.R.id.list);
		// The layout check keeps a row from being read before the adapter's latest data has been
		// drawn into it; the child count check waits until the row exists at all.
		ShopAppStart.await(() -> !list.isLayoutRequested() && list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		// The id must name a TextView inside the row, or the cast or getText fails.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the button's click, so the row shows the new value before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void orderHistoryInPagesOfFive() {
		OrdersActivity orders = openOrders("max", "secret");
		ListView list = orders.findViewById(android.R.id.list);
		assertEquals("Order 4725 of 14.05.2024", text(row(orders, 0), R.id.orderInfo));
		assertEquals("unterwegs", text(row(orders, 0), R.id.orderStatus));
		assertEquals("Schlosserhammer 300 g", text(row(orders, 4), R.id.articleName));
		assertEquals("Price then: 8,99 €", text(row(orders, 4), R.id.articlePrice));
		assertEquals("Art. no.: A1001", text(row(orders, 4), R.id.articleNumber));
		// Rows 0 to 13 hold the first page's orders and articles, and the footer sits at 14, so
		// the count is 15.
		assertEquals(15, list.getCount());
		TextView footer = (TextView) row(orders, 14);
		assertEquals("Go to page 2", footer.getText().toString());

		// Tapping the footer loads page 2 in place; the list then holds two rows and loses its
		// footer because no further page exists.
		list.performItemClick(footer, 14, 14);
		ShopAppStart.await(() -> list.getCount() == 2);
		assertEquals("Order 4577 of 02.10.2023", text(row(orders, 0), R.id.orderInfo));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void userWithoutOrdersGetsTheEmptyList() {
		ListView list = openOrders("erika", "geheim").findViewById(android.R.id.list);
		assertEquals(0, list.getCount());
		// A dialog has been shown, but for an empty history it must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void orderDocumentIsDownloadedAndHandedToAViewer() throws Exception {
		OrdersActivity orders = openOrders("max", "secret");
		// Order 4711 has two documents, so a chooser opens; picking index 1 downloads the delivery
		// note instead of the invoice.
		row(orders, 3).findViewById(R.id.orderDocuments).performClick();
		androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = chooser.getListView();
		assertEquals("Rechnung 4711", choices.getItemAtPosition(0));
		assertEquals("Lieferschein 4711", choices.getItemAtPosition(1));
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);

		Intent viewer = next(orders);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("content://com.example.shop.provider/documents/LS-4711.pdf", viewer.getData().toString());
		File file = new File(orders.getFilesDir(), "LS-4711.pdf");
		// Decoding as ISO-8859-1 maps each byte to one character, so the file's first four bytes
		// can be compared with "%PDF".
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));

		// one document: no chooser; a document already on the device opens at once
		row(orders, 7).findViewById(R.id.orderDocuments).performClick();
		// next() waits here because the first tap on 4698 has to download R-4698.pdf before the
		// viewer starts.
		assertEquals("content://com.example.shop.provider/documents/R-4698.pdf", next(orders).getData().toString());
		row(orders, 7).findViewById(R.id.orderDocuments).performClick();
		// The second tap reads the started intent without waiting, which only works because the
		// file is already stored and the viewer starts during the click.
		assertEquals("content://com.example.shop.provider/documents/R-4698.pdf", shadowOf(orders).getNextStartedActivity().getData().toString());
	}

	@Test
	public void shipmentTrackingShowsShipmentAndPackageStatus() {
		OrdersActivity orders = openOrders("max", "secret");
		View delivered = row(orders, 4), inTransit = row(orders, 1);
		// Tracking data fills the delivery fields later, so both rows are awaited before any field
		// is read.
		ShopAppStart.await(() -> text(delivered, R.id.deliveryMsg).length() > 0 && text(inTransit, R.id.deliveryMsg).length() > 0);
		assertEquals("LS-4711", text(delivered, R.id.deliveryNoteId));
		assertEquals("Delivered", text(delivered, R.id.deliveryMsg));
		assertEquals("9.3.2024, 10:15", text(delivered, R.id.deliveryDate));
		assertEquals("In transit", text(inTransit, R.id.deliveryMsg));
		assertEquals("15.5.2024, 14:40", text(inTransit, R.id.deliveryDate));

		delivered.findViewById(R.id.deliveryDetails).performClick();
		WebViewActivity page = build(WebViewActivity.class, next(orders));
		// The tracking page is given to the WebView as HTML data, so the shadow's last
		// loadDataWithBaseURL call holds the markup to search.
		String html = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Paketdienst") && html.contains("00340434"));
		assertTrue(html.contains("<td>Out for delivery</td><td>Im Zustellfahrzeug</td>"));
	}

	@Test
	public void orderAgainPutsTheEditedArticleIntoTheCart() {
		OrdersActivity orders = openOrders("max", "secret");
		// Switching to order-again mode changes the rows, which now offer an editable amount, an
		// editable text and an order button; the A0999 row at 6 hides its button.
		orders.findViewById(R.id.radioOrderAgain).performClick();
		View hammer = row(orders, 4);
		assertEquals("Schlosserhammer 300 g", text(hammer, R.id.articleName));
		assertEquals(View.INVISIBLE, row(orders, 6).findViewById(R.id.orderButton).getVisibility());

		hammer.findViewById(R.id.articleAmount).performClick();
		// An input of "," is not taken as an amount, so the row keeps 2.
		type(ShadowAlertDialog.getLatestAlertDialog(), ",");
		assertEquals("2", text(hammer, R.id.articleAmount));
		hammer.findViewById(R.id.articleAmount).performClick();
		type(ShadowAlertDialog.getLatestAlertDialog(), "3");
		hammer.findViewById(R.id.itemText).performClick();
		type(ShadowAlertDialog.getLatestAlertDialog(), "Werkbank");
		assertEquals("Werkbank", text(hammer, R.id.itemText));

		// Ordering adds the article with the edited amount 3 and text "Werkbank"; the toast is
		// awaited because the add reports back later.
		hammer.findViewById(R.id.orderButton).performClick();
		ShopAppStart.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The article was added to the cart.", ShadowToast.getTextOfLatestToast());
		ImageButton cartButton = orders.getSupportActionBar().getCustomView().findViewById(R.id.button);
		BadgeView badge = (BadgeView) cartButton.getTag();
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge is stored as the cart button's tag and counts 4 after the add.
		assertEquals("4", badge.getText().toString());

		cartButton.performClick();
		CartActivity cart = build(CartActivity.class, next(orders));
		ListView positions = cart.findViewById(android.R.id.list);
		// The cart list has to lay out at least five children before the added position at index 4
		// can be read.
		ShopAppStart.await(() -> !positions.isLayoutRequested() && positions.getChildCount() > 4);
		View added = positions.getChildAt(4);
		assertEquals("Schlosserhammer 300 g", text(added, R.id.articleName));
		assertEquals("Werkbank", text(added, R.id.remark));
		assertEquals("3", text(added, R.id.articleAmount));
	}

	@Test
	public void orderAgainShowsALineWithoutArticleNumber() {
		OrdersActivity orders = openOrders("max", "secret");
		orders.findViewById(R.id.radioOrderAgain).performClick();
		ListView list = orders.findViewById(android.R.id.list);
		View freight = row(orders, 13);
		// The wait is on the article at adapter position 12 (A1002); once its details have loaded,
		// the freight line at 13 is checked.
		ShopAppStart.await(() -> ((OrderArticle) list.getItemAtPosition(12)).isExtraInfoLoaded());
		assertEquals("Frachtpauschale", text(freight, R.id.articleName));
		assertEquals("Art. no.: not available", text(freight, R.id.articleNumber));
		// The line has no article number, so it shows "not available" and can't be ordered.
		assertEquals(View.INVISIBLE, freight.findViewById(R.id.orderButton).getVisibility());
	}

	@Test
	public void orderAgainWithUnitMeasurement() {
		OrdersActivity orders = openOrders("max", "secret");
		orders.findViewById(R.id.radioOrderAgain).performClick();
		View tiles = row(orders, 5);
		ShopAppStart.await(() -> text(tiles, R.id.articlePrice).length() > 0);
		tiles.findViewById(R.id.articleAmount).performClick();
		Intent measure = next(orders);
		// The row's list position travels in the intent, so the result can be written back to row
		// 5.
		assertEquals(5, measure.getIntExtra("extra.list.position", -1));
		UnitMeasurementActivity unit = build(UnitMeasurementActivity.class, measure);
		unit.findViewById(R.id.okButton).performClick();
		// The result is handed to the orders screen by hand, as the test does not route results
		// between activities.
		shadowOf(orders).receiveResult(measure, shadowOf(unit).getResultCode(), shadowOf(unit).getResultIntent());
		assertEquals("Did recieve measurement result", ShadowToast.getTextOfLatestToast());
		assertEquals("2.5", text(row(orders, 5), R.id.articleAmount));
		// Length 2.0 times width 1.25 gives 2.50 m², which becomes the amount 2.5 and the row's
		// text.
		assertEquals("Länge: 2.0  *  Breite: 1.25  =  2.50 m²", text(row(orders, 5), R.id.itemText));
	}

	@Test
	public void orderedArticleOpensItsProduct() {
		OrdersActivity orders = openOrders("max", "secret");
		row(orders, 4).performClick();
		Intent product = next(orders);
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		// Article A1001 belongs to product P100, so tapping its row opens that product's details.
		assertEquals("P100", product.getStringExtra("extra.product.id"));
	}
}
