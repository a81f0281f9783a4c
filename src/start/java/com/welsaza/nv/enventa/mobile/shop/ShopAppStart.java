/*
 * The start: the app is hosted code and Robolectric is its host. main() runs start() under
 * Robolectric, which creates LayerApplication from the manifest; start() starts the shop server
 * stand-in (stubs/server), points the service_host preference at it, launches the launcher activity
 * and prints what the home screen shows. The tests use the same connect() and await().
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.CatalogGalleryFragment;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.CatalogGridAdapter;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopAppStart {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(ShopAppStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Starts the server stand-in once and points the app's service_host preference at it, with
	 * nobody logged in. LoginManager is created once per process and keeps its preferences, so a
	 * login would otherwise outlive the application that made it.
	 */
	public static void connect() {
		String host = ShopServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("service_host", host).commit();
		if (LoginManager.getInstance().hasUserCredentials()) LoginManager.getInstance().resetUserCredentials();
	}

	/** Runs the main looper until the condition holds, as the app's background loads report back. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The entries a home gallery shows once its category has loaded. */
	public static CatalogGridAdapter gallery(FragmentActivity activity, int fragmentId) {
		CatalogGalleryFragment fragment = (CatalogGalleryFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);
		await(fragment::isDisplayingData);
		return (CatalogGridAdapter) ((com.jess.ui.TwoWayGridView) fragment.getView().findViewById(R.id.gallery)).getAdapter();
	}

	@Test
	public void start() {
		connect();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, new Intent()).setup().get();
		System.out.println("Screen: " + home.getTitle());
		for (int id : new int[] { R.id.catalogGallery1, R.id.catalogGallery2 }) {
			CatalogGridAdapter adapter = gallery(home, id);
			TextView title = home.getSupportFragmentManager().findFragmentById(id).getView().findViewById(R.id.title);
			System.out.println("Gallery \"" + title.getText() + "\":");
			for (int i = 0; i < adapter.getCount(); i++) System.out.println("  - " + adapter.getCategory().labels.get(adapter.getItem(i).id));
		}
		View login = home.findViewById(R.id.loginContainer);
		System.out.println("Login box: " + (login.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("Navigation menu:");
		ListAdapter nav = ((android.widget.ListView) home.getSlidingMenu().findViewById(R.id.slide_in_navigation_list)).getAdapter();
		for (int i = 1; i < nav.getCount(); i++) System.out.println("  - " + ((android.view.MenuItem) nav.getItem(i)).getTitle());
	}
}
