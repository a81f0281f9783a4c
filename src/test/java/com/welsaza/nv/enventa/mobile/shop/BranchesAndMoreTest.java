package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.modules.branches.BranchesDetailsActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.branches.BranchesListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.branches.BranchesMapActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.ConsignmentEditActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.ConsignmentListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentManager;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.action;
import static com.welsaza.nv.enventa.mobile.shop.Screens.build;
import static com.welsaza.nv.enventa.mobile.shop.Screens.click;
import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static com.welsaza.nv.enventa.mobile.shop.Screens.navigate;
import static com.welsaza.nv.enventa.mobile.shop.Screens.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Branches (list, details, map) and consignment stock bookings, from the navigation menu on. */
@RunWith(RobolectricTestRunner.class)
public class BranchesAndMoreTest {

	@Before
	public void setUp() {
		ShopServer.reset();
		ShopAppStart.connect();
	}

	@Test
	public void branchListDetailsAndMap() {
		HomeScreenActivity home = home();
		BranchesListActivity branches = build(BranchesListActivity.class, navigate(home, R.id.nav_item_branchfinder));
		ListView list = branches.findViewById(android.R.id.list);
		// The branch list fills in the background, so its adapter stays null until the load
		// reports back.
		ShopAppStart.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Hafenstadt", rowText(list, 1, android.R.id.text1));

		// click returns the intent that the tapped row starts. Building that activity shows row
		// 0's branch, and its title is the city.
		BranchesDetailsActivity details = build(BranchesDetailsActivity.class, click(branches, list, 0));
		assertEquals("Musterstadt", details.getTitle().toString());
		ListView rows = details.findViewById(android.R.id.list);
		assertEquals("Niederlassung Mitte\nHauptstr. 1\n12345 Musterstadt", rowText(rows, 1, android.R.id.text2));
		assertEquals("Mo–Fr 7–18 Uhr\nSa 8–12 Uhr", rowText(rows, 5, android.R.id.text2));
		// The address row starts a maps route whose destination is street and city, joined by a
		// comma and URL-encoded. For example, "Hauptstr. 1, 12345 Musterstadt" becomes
		// Hauptstr.%201%2C%2012345%20Musterstadt, with %20 for each space and %2C for the comma.
		assertEquals("http://maps.google.com/maps?&daddr=Hauptstr.%201%2C%2012345%20Musterstadt", click(details, rows, 1).getDataString());
		assertEquals(Intent.ACTION_DIAL + " tel:+49 30 100", action(click(details, rows, 2)));
		// The intent started by the mail row carries the SENDTO intent in EXTRA_INTENT, so the
		// check unwraps it first.
		assertEquals(Intent.ACTION_SENDTO + " mailto:mitte@example.com", action(click(details, rows, 4).getParcelableExtra(Intent.EXTRA_INTENT)));

		shadowOf(branches).clickMenuItem(R.id.menu_show_map);
		BranchesMapActivity map = build(BranchesMapActivity.class, shadowOf(branches).getNextStartedActivity());
		// Idling the main looper lets the map fragment add its markers before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup markers = (ViewGroup) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
		// There is one marker per branch, matching the two list rows. Tapping a marker adds its
		// info window as a third child.
		assertEquals(2, markers.getChildCount());
		assertEquals("Hafen", ((TextView) markers.getChildAt(1)).getText().toString());
		markers.getChildAt(1).performClick();
		TextView infoWindow = (TextView) markers.getChildAt(2);
		assertEquals("Hafen\nHafenweg 7", infoWindow.getText().toString());
		infoWindow.performClick();
		// Tapping the info window opens the details of that marker's branch, the same screen the
		// list row opens.
		assertEquals("Hafenstadt", build(BranchesDetailsActivity.class, shadowOf(map).getNextStartedActivity()).getTitle().toString());
		shadowOf(map).clickMenuItem(R.id.menu_show_list);
		// Choosing the list view from the map's menu ends the map activity.
		assertTrue(map.isFinishing());
	}

	/** Logs max in (storage 7) as the login screen does and opens the consignment log from home. */
	static ConsignmentListActivity consignmentList() {
		// Credentials are stored before home() so that the home screen loads data for this user.
		// The wait holds until that background load has set the storage id.
		LoginManager.getInstance().setUserCredentials("max", "secret", false, "10001");
		HomeScreenActivity home = home();
		ShopAppStart.await(() -> LoginManager.getInstance().getConsignmentStorageId() == 7);
		ConsignmentListActivity list = build(ConsignmentListActivity.class, navigate(home, R.id.nav_item_consignment));
		// the barcode scanner app is installed
		ResolveInfo scanner = new ResolveInfo();
		// Robolectric's package manager resolves only an intent that matches the one given below,
		// meaning the action plus the DEFAULT category, to this package.
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		shadowOf(list.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		return list;
	}

	/** Taps scan, lets the scanner app return the code and returns the editor intent the list starts. */
	static Intent scan(ConsignmentListActivity list, String code) {
		list.getSupportActionBar().getCustomView().findViewById(R.id.buttonScan).performClick();
		Intent scanIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
		// receiveResult hands the scan back through onActivityResult, which makes the list start
		// the editor for a result. That second intent is what callers build and later answer.
		shadowOf(list).receiveResult(scanIntent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	@Test
	public void consignmentBookingFromScan() {
		ConsignmentListActivity list = consignmentList();
		ListView log = list.findViewById(android.R.id.list);
		int before = log.getAdapter().getCount();
		Intent editIntent = scan(list, "4012345030013");
		ConsignmentEditActivity edit = build(ConsignmentEditActivity.class, editIntent);
		TextView name = edit.findViewById(R.id.articleName);
		// The article name arrives from the server after the editor opens, so empty text means it
		// is still loading.
		ShopAppStart.await(() -> name.getText().length() > 0);
		assertEquals("Holzschraube 4x40 mm", name.getText().toString());
		assertEquals("Art. no.: A3001", ((TextView) edit.findViewById(R.id.articleNumber)).getText().toString());

		ViewGroup amountRow = (ViewGroup) edit.findViewById(R.id.editAmount).getParent();
		// These two taps on the third child of the amount row, followed by buttonNegative, give
		// the withdrawal of 3 that the log row later shows.
		amountRow.getChildAt(2).performClick();
		amountRow.getChildAt(2).performClick();
		edit.findViewById(R.id.buttonNegative).performClick();
		((EditText) edit.findViewById(R.id.editInfo)).setText("Baustelle Nord");
		edit.findViewById(R.id.buttonSubmit).performClick();
		// Submitting runs in the background, so the test waits for the editor to finish.
		ShopAppStart.await(edit::isFinishing);

		// The finished editor's RESULT_OK is handed to the list here. After it, the new booking
		// heads the log as row 0.
		shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, null);
		assertEquals(before + 1, log.getAdapter().getCount());
		assertEquals("Withdrawal: 3", rowText(log, 0, R.id.consignmentInfo));
		assertEquals("A3001", rowText(log, 0, R.id.consignmentId));
		assertEquals("Baustelle Nord", rowText(log, 0, R.id.consignmentDetail));
	}

	@Test
	public void consignmentOfUnknownCodeIsRefusedAndAmountTakesDigitsOnly() {
		ConsignmentListActivity list = consignmentList();
		int before = ConsignmentManager.getInstance().getConsignments().size();
		ConsignmentEditActivity edit = build(ConsignmentEditActivity.class, scan(list, "4000000000006"));
		TextView number = edit.findViewById(R.id.articleNumber);
		ShopAppStart.await(() -> number.getText().length() > 0);
		// An unknown code appears as the article number itself, and a toast says the article was
		// not found.
		assertEquals("Art. no.: 4000000000006", number.getText().toString());
		assertEquals(edit.getString(R.string.article_not_found), ShadowToast.getTextOfLatestToast());

		EditText amount = edit.findViewById(R.id.editAmount);
		((ViewGroup) amount.getParent()).getChildAt(0).performClick();
		assertEquals("1", amount.getText().toString());
		amount.setSelection(1);
		// With the cursor after "1", typing X then 5 yields "15". The letter is dropped and the
		// digit kept, so the field takes digits only.
		for (int key : new int[] { KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_5 }) {
			amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("15", amount.getText().toString());

		edit.findViewById(R.id.buttonSubmit).performClick();
		// The progress dialog shown while submitting gives way to an alert once the server
		// answers. Waiting for that keeps the check from reading the progress dialog.
		ShopAppStart.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("„4000000000006“ wurde nicht gefunden"));
		assertFalse(edit.isFinishing());
		// The refused booking keeps the editor open and adds nothing to ConsignmentManager.
		assertEquals(before, ConsignmentManager.getInstance().getConsignments().size());
	}

	@Test
	public void consignmentOfArticleWithoutProductAndEmptyAmount() {
		ConsignmentListActivity list = consignmentList();
		int before = ConsignmentManager.getInstance().getConsignments().size();
		ConsignmentEditActivity edit = build(ConsignmentEditActivity.class, scan(list, "4012345090017"));
		TextView name = edit.findViewById(R.id.articleName);
		ShopAppStart.await(() -> name.getText().length() > 0);
		// no icon of its own and no product to take one from: the screen stays
		Screens.awaitLoads();
		assertEquals("Musterkoffer Fliesen", name.getText().toString());

		EditText amount = edit.findViewById(R.id.editAmount);
		ViewGroup amountRow = (ViewGroup) amount.getParent();
		// From an empty field, either side button yields "1" rather than leaving the amount empty.
		for (int button : new int[] { 0, 2 }) {
			amount.setText("");
			amountRow.getChildAt(button).performClick();
			assertEquals("1", amount.getText().toString());
		}
		amount.setText("");
		// An empty amount on submit is refused: after idling, the editor is still open and no
		// booking has been stored.
		edit.findViewById(R.id.buttonSubmit).performClick();
		Screens.idle();
		assertFalse(edit.isFinishing());
		assertEquals(before, ConsignmentManager.getInstance().getConsignments().size());
	}
}
