package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share to get from screen to screen: home, the main looper, the navigation menu, started activities and list rows. */
final class Screens {

	private Screens() {
	}

	/** The home screen, as the launcher starts it. */
	static HomeScreenActivity home() {
		return Robolectric.buildActivity(HomeScreenActivity.class, new Intent()).setup().get();
	}

	/** Runs the main looper, letting a second of its time pass for posted and animated work. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits until the background loads the app has queued (AsyncTask's pool) have all run. */
	static void awaitLoads() {
		ThreadPoolExecutor loads = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		ShopAppStart.await(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
	}

	/** Opens the drawer and gives the list of its menu items. */
	static ListView showMenu(AbstractNavigationActivity activity) {
		activity.getSlidingMenu().showMenu();
		idle();
		return activity.getSlidingMenu().findViewById(R.id.slide_in_navigation_list);
	}

	/** The position of the menu item in the drawer's list. */
	static int menuPosition(ListView menu, int itemId) {
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getItemIdAtPosition(i) == itemId) return i;
		throw new AssertionError("no menu item " + menu.getResources().getResourceEntryName(itemId));
	}

	/** Opens the drawer and taps the menu item. */
	static void tapMenuItem(AbstractNavigationActivity activity, int itemId) {
		ListView menu = showMenu(activity);
		int position = menuPosition(menu, itemId);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, itemId);
		idle();
	}

	/** Opens the drawer, taps the menu item and returns the intent the app then starts (null if none). */
	static Intent navigate(AbstractNavigationActivity activity, int itemId) {
		tapMenuItem(activity, itemId);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The intent the activity starts next, once its load has reported back. */
	static Intent next(Activity from) {
		ShopAppStart.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Builds the activity the intent names, as the system would start it. */
	static <T extends Activity> T build(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The text of the view with the id in the list's row at the position. */
	static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Taps the list's row at the position and returns the intent the activity then starts (null if none). */
	static Intent click(Activity activity, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return shadowOf(activity).getNextStartedActivity();
	}

	/** An intent's action and data, as "action data". */
	static String action(Intent intent) {
		return intent.getAction() + " " + intent.getDataString();
	}
}
