/*
 * Robolectric tests of the informational screens: the about list and the asset pages it opens, the
 * register and terms pages with their link handling, the developer preference dialogs, JSON
 * colouring, the media library, and the mandatory update. Each test resets the test server and
 * connects. After each test, the FileProvider cache, the two outdated-client system properties and
 * the Settings singleton are cleared, so nothing carries over into the next test. The helpers
 * page, choose and assertTerminates build a screen or tap through it, then check what it loads or
 * the intent it starts.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.modules.about.AboutActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.branches.BranchesListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.dev.DeveloperPreferencesActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.multimedia.MediathekActivitiy;
import com.welsaza.nv.enventa.mobile.shop.utils.JsonFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import shopserver.ShopServer;

import static com.welsaza.nv.enventa.mobile.shop.Screens.action;
import static com.welsaza.nv.enventa.mobile.shop.Screens.build;
import static com.welsaza.nv.enventa.mobile.shop.Screens.click;
import static com.welsaza.nv.enventa.mobile.shop.Screens.home;
import static com.welsaza.nv.enventa.mobile.shop.Screens.navigate;
import static com.welsaza.nv.enventa.mobile.shop.Screens.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About and web pages, developer settings, media library and the mandatory update. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@Before
	public void setUp() {
		ShopServer.reset();
		ShopAppStart.connect();
	}

	/** FileProvider keeps each authority's folders for the whole process, Robolectric gives each test new ones. */
	static void forgetFileProviderFolders() throws Exception {
		// The private static field sCache is read by reflection. Clearing its map makes the next
		// FileProvider lookup rebuild its folder roots from the current test's file system.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void forgetUpdate() throws Exception {
		forgetFileProviderFolders();
		// the loads still queued behind the one that found the update must not set the flags again
		ShopServer.reset();
		Screens.awaitLoads();
		// The flags and the Settings singleton are cleared only after the pending loads are done.
		// The next test then starts with no outdated state.
		System.clearProperty("com.welsaza.client.outdated");
		System.clearProperty("com.welsaza.client.outdated.url");
		com.welsaza.nv.enventa.mobile.shop.net.Settings.setInstance(null);
	}

	/** Builds the web page the intent opens; returns the URL its web view loads. */
	static String page(Intent intent, String title) throws Exception {
		WebViewActivity page = build(WebViewActivity.class, intent);
		assertEquals(title, page.getTitle().toString());
		// Robolectric's web view shadow records the last URL the view was asked to load.
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// Cutting off the asset prefix gives the asset path. Opening it throws if no such asset
		// exists, so this proves the page is real and not only named.
		page.getAssets().open(url.substring("file:///android_asset/".length())).close();
		return url;
	}

	@Test
	public void aboutRowsOpenTheirPages() throws Exception {
		AboutActivity about = build(AboutActivity.class, navigate(home(), R.id.nav_item_about));
		ListView list = about.findViewById(android.R.id.list);
		// Eight rows: five page rows at positions 0 to 4, then three info rows at 5 to 7 whose
		// second text line holds build details.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("3.2.9", rowText(list, 5, android.R.id.text2));
		assertEquals("2025-07-17 13:44", rowText(list, 6, android.R.id.text2));
		assertEquals("dc750a3/production", rowText(list, 7, android.R.id.text2));
		String[][] pages = { { "Help", "help.html" }, { "Imprint", "impressum.html" }, { "Implementation", "umsetzung.html" },
				{ "Privacy policy", "data_protection.html" }, { "Licences", "licenses.html" } };
		for (int i = 0; i < pages.length; i++) {
			assertEquals("file:///android_asset/" + pages[i][1], page(click(about, list, i), pages[i][0]));
		}
		// The first info row opens nothing, so the click yields no intent.
		assertNull(click(about, list, 5));
	}

	@Test
	public void registerAndTermsPagesFollowTheirLinks() throws Exception {
		HomeScreenActivity home = home();
		Intent register = navigate(home, R.id.nav_item_register);
		assertEquals("file:///android_asset/register.html", page(register, "Register"));
		WebViewActivity page = build(WebViewActivity.class, register);
		WebView web = page.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://branches"));
		assertEquals(BranchesListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// A tel: link is also taken over and becomes a VIEW intent for the number.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+49 30 100"));
		assertEquals(Intent.ACTION_VIEW + " tel:+49 30 100", action(shadowOf(page).getNextStartedActivity()));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://unknown");
		assertNull(shadowOf(page).getNextStartedActivity());

		assertEquals("file:///android_asset/agb.html", page(navigate(home, R.id.nav_item_terms_of_service), "Terms and conditions"));
		// an asset given by its full URL loads as it is
		Intent full = navigate(home, R.id.nav_item_terms_of_service).putExtra(WebViewActivity.EXTRA_CONTENT, "file:///android_asset/agb.html");
		assertEquals("file:///android_asset/agb.html", page(full, "Terms and conditions"));
	}

	/** Taps the preference with the given key and, in its dialog, the entry at the position. */
	static void choose(DeveloperPreferencesActivity dev, String key, int position) {
		ListView prefs = dev.getListView();
		// Each adapter item is a Preference, matched by key. If no key matches, the loop ends and
		// the AssertionError below is thrown.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			if (key.equals(((android.preference.Preference) prefs.getAdapter().getItem(i)).getKey())) {
				// performItemClick needs a row view, so a fresh one is built from the adapter.
				prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
				// A negative position taps only the preference, for preferences that start an
				// activity rather than a dialog.
				if (position < 0) return;
				ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
				// Idling the main looper runs the work posted by the entry tap, such as the
				// preference write, before the test reads the results.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void developerSettingsChooseHostAndVersion() {
		DeveloperPreferencesActivity dev = Robolectric.buildActivity(DeveloperPreferencesActivity.class).setup().get();
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dev);
		List<String> hosts = new ArrayList<>();
		// The listener records every write of service_host. This lets the assertion below show
		// that exactly one write happened, with the tapped value.
		android.content.SharedPreferences.OnSharedPreferenceChangeListener written = (p, key) -> {
			if ("service_host".equals(key)) hosts.add(p.getString(key, null));
		};
		prefs.registerOnSharedPreferenceChangeListener(written);
		choose(dev, dev.getString(R.string.pref_dev_service_url), 7);
		// the tapped host is written once (not the first header's empty value before it); a tap chooses, there is no OK
		assertEquals(List.of("localhost:8443"), hosts);
		assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		choose(dev, dev.getString(R.string.pref_dev_service_version), 0);
		assertEquals("localhost:8443", prefs.getString("service_host", null));
		assertEquals("v1", prefs.getString("service_version", null));
		BaseApplication app = (BaseApplication) dev.getApplication();
		// The loader and the base URL property update asynchronously. The wait ends when the
		// property equals https plus the chosen host plus the version plus a slash.
		ShopAppStart.await(() -> app.getRemoteDataLoader() != null
				&& "https://localhost:8443/v1/".equals(System.getProperty("service.base.url")));

		// This preference opens the system's app details screen, so position -1 skips the dialog
		// step.
		choose(dev, "dev_system_settings", -1);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.shopapp", action(shadowOf(dev).getNextStartedActivity()));
	}

	@Test
	public void jsonFormatterColoursTheElementsOfAnArrayAsValues() {
		String json = "{\"ids\":[\"A1001\",7]}";
		Spanned formatted = (Spanned) JsonFormatter.format(json);
		// These are offsets in the source text. The spans are checked at the same offsets, so the
		// formatted text must keep the input's characters in place.
		int string = json.indexOf("A1001"), number = json.indexOf('7');
		assertEquals(0, formatted.getSpans(string, string + 1, StyleSpan.class).length);
		// The string element gets a colour span but no style span, and the number gets a colour
		// span too: both are coloured as values.
		assertEquals(1, formatted.getSpans(string, string + 1, ForegroundColorSpan.class).length);
		assertEquals(1, formatted.getSpans(number, number + 1, ForegroundColorSpan.class).length);
	}

	@Test
	public void mediaLibraryShowsItemsAndOpensOne() throws Exception {
		MediathekActivitiy media = build(MediathekActivitiy.class, new Intent(home(), MediathekActivitiy.class));
		ListView list = media.findViewById(android.R.id.list);
		// The adapter is set only once the media list has arrived from the server.
		ShopAppStart.await(() -> list.getAdapter() != null);
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		ImageView preview = row.getChildAt(0).findViewById(R.id.thumbnail);
		// The thumbnail loads asynchronously, so a drawable appearing shows that it arrived.
		ShopAppStart.await(() -> preview.getDrawable() != null);
		assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
		// The second child of the row opens the item. With no local copy, it starts a chooser
		// whose wrapped intent views the server URL.
		row.getChildAt(1).performClick();
		assertEquals(Intent.ACTION_VIEW + " https://" + ShopServer.start() + "/v1/media/fliesen-prospekt.pdf",
				action(shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)));

		// a copy already downloaded opens through the app's file provider, readable by the viewer;
		// on a device the public Downloads folder is Download in the external storage (Robolectric keeps them apart)
		File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// mkdirs must create the folder, and the existing public folder must be deleted so the
		// symbolic link can take its place. A file written to public Downloads then lies under
		// external storage.
		assertTrue(downloads.mkdirs() && publicDownloads.delete());
		Files.createSymbolicLink(publicDownloads.toPath(), downloads.toPath());
		Files.write(new File(publicDownloads, "fliesen-prospekt.pdf").toPath(), "%PDF-1.4".getBytes());
		// The provider's roots are dropped so they are read again with Downloads now being the
		// link.
		forgetFileProviderFolders();
		row.getChildAt(1).performClick();
		Intent chooser = shadowOf(media).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " content://com.example.shop.provider/downloads/fliesen-prospekt.pdf", action(chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
		// The chooser must carry the read grant, or the viewer could not open the content URI.
		assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver, via the clip data URI, proves the provider serves
		// the written bytes.
		try (InputStream in = media.getContentResolver().openInputStream(chooser.getClipData().getItemAt(0).getUri())) {
			assertEquals("%PDF-1.4", new String(in.readAllBytes()));
		}
	}

	@Test
	public void mandatoryUpdateEndsTheAppAndOpensTheUpdateLink() {
		ShopServer.setSetting("mandatoryAppUpdate", "https://update.example/shopapp");
		// Dropping the Settings singleton after the server setting changes makes home read the
		// settings anew and find the update URL.
		com.welsaza.nv.enventa.mobile.shop.net.Settings.setInstance(null);
		HomeScreenActivity home = home();
		List<Intent> started = new ArrayList<>();
		ShopAppStart.await(() -> {
			// Each poll drains every start recorded so far. The wait ends once at least two have
			// been collected.
			for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) started.add(next);
			return started.size() >= 2;
		});
		// the latest start first: the update link, then home to end the app
		assertEquals(Intent.ACTION_VIEW + " https://update.example/shopapp", action(started.get(0)));
		assertTerminates(started.get(1));

		// the notice screen (no up navigation) ends the app on Back the same way
		ClientOutdatedActivity notice = Robolectric.buildActivity(ClientOutdatedActivity.class).setup().get();
		TextView text = (TextView) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("A new version of this app is available"));
		assertEquals(0, notice.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
		notice.onBackPressed();
		assertTerminates(shadowOf(notice).getNextStartedActivity());
	}

	/** Home with the terminate extra: building it would end the app (System.exit), so it is only checked. */
	static void assertTerminates(Intent intent) {
		assertEquals(HomeScreenActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("extra.terminate", false));
	}
}
