/*
 * Base activity that gives each subclass a sliding side menu of navigation items and turns a
 * tapped item into the matching screen, catalog load, browser view, share or email chooser,
 * barcode scan or logout. initSlideInNavigation runs from onCreate. It builds the menu, sizes it
 * to the display, and wires the list adapter and click listener. onPostCreate then requires that a
 * highlighted item id has been set, either from the intent extra or by the subclass before that
 * point. A click first closes the menu and runs onNavigationItemSelected only once the menu
 * reports it has closed; the adapter holds the highlighted id and the consignment flag these
 * methods share.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.zxing.integration.android.IntentIntegrator;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welsaza.nv.enventa.mobile.shop.intents.Intents;
import com.welsaza.nv.enventa.mobile.shop.modules.about.AboutActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.BookmarkListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.branches.BranchesListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.RecentlyVisitedActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.ConsignmentListActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.dev.DeveloperPreferencesActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.OrdersActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.search.LiveSearchActivity;
import com.welsaza.nv.enventa.mobile.shop.tracking.Flurry;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

public abstract class AbstractNavigationActivity extends BaseActivity implements SlidingMenu.OnOpenListener {

    /**
     * Intent extra key naming the navigation item to highlight; its value must be an Integer,
     * otherwise setNavigationIdFromIntent throws.
     */
    public static final String EXTRA_NAVIGATION_CATEGORY = "extra.navigation.category";

    /**
     * Created in initSlideInNavigation and holds the highlighted item id and the consignment flag,
     * so the getters and setters below work only after onCreate has run.
     */
    private NavigationListAdapter mNavigationListAdapter;
    /**
     * List inside the behind view; onOpen makes it visible each time the menu opens.
     */
    private ListView mNavigationList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay in onCreate: onPostCreate throws if the adapter created here is still null.
        initSlideInNavigation();
    }

    private void initSlideInNavigation() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The behind view must be set before getSlidingMenu().findViewById below can find the
        // navigation list in it.
        setBehindContentView(R.layout.slide_in_navigation);
        //configure the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setShadowDrawable(R.drawable.slide_in_navigation_shadow);
        sm.setShadowWidthRes(R.dimen.slide_in_navigation_shadow_width);
        // Registers this activity so onOpen runs each time the menu is shown.
        sm.setOnOpenListener(this);
        sm.setFadeDegree(0.8f);

        final Resources resources = getResources();
        // Example: a 1080 px wide display with a 64 px right offset and a 600 px maximum gives
        // min(1016, 600) = 600; a 480 px display gives min(416, 600) = 416.
        final int maxWidth = (int) resources.getDimension(R.dimen.slide_in_navigation_max_width);
        final int rightOffset = (int) resources.getDimension(R.dimen.slide_in_navigation_right_offset);
        // the menu takes the display width minus the right offset, but never more than the max width
        final int behindWidth = Math.min(Utils.getDisplayWidth(getWindowManager()) - rightOffset, maxWidth);
        sm.setBehindWidth(behindWidth);

        mNavigationList = (ListView) sm.findViewById(R.id.slide_in_navigation_list);
        mNavigationListAdapter = new NavigationListAdapter(this);
        mNavigationList.setAdapter(mNavigationListAdapter);
        mNavigationList.setOnItemClickListener(mOnItemClickListener);

        // Applies an intent-supplied highlight once the adapter exists; a subclass can still
        // replace it by calling setNavigationItemId afterwards.
        setNavigationIdFromIntent(getIntent());
    }

    /**
     * Recomputes the menu width with the same formula as initSlideInNavigation, because the
     * display width can differ after a configuration change such as rotation; the two formulas
     * must stay in sync.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Resources resources = getResources();
        final int maxWidth = (int) resources.getDimension(R.dimen.slide_in_navigation_max_width);
        final int rightOffset = (int) resources.getDimension(R.dimen.slide_in_navigation_right_offset);
        final int behindWidth = Math.min(Utils.getDisplayWidth(getWindowManager()) - rightOffset, maxWidth);
        getSlidingMenu().setBehindWidth(behindWidth);
    }

    /**
     * Runs on every menu open: logs the event, makes the list visible and asks the adapter to
     * update its rows before the user sees them.
     */
    @Override
    public void onOpen() {

        Flurry.logEvent(Flurry.Event.Navigation_Shown);

        mNavigationList.setVisibility(View.VISIBLE);
        mNavigationListAdapter.update();
    }

    /**
     * The listener for click events in the navigation.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        // Taps on disabled rows are ignored. For an enabled row the menu closes with animation,
        // and the item id is captured now so the closed callback acts on the row that was tapped.
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (!view.isEnabled()) {
                return;
            }
            getSlidingMenu().showContent(true);

            final int navItemId = mNavigationListAdapter.getItem(position).getItemId();

            // wait until the sliding menu is hidden before we perform the navigation
            final SlidingMenu sm = getSlidingMenu();
            // One-shot closed listener: it removes itself before navigating, so later closes, such
            // as from the back button, do not repeat the navigation.
            sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    sm.setOnClosedListener(null);
                    onNavigationItemSelected(navItemId);
                }
            });

        }
    };

    /**
     * Checked here rather than in onCreate so subclasses have finished their own onCreate, where
     * they may set the highlighted item id, before it is validated.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mNavigationListAdapter == null) {
            throw new IllegalStateException("NavigationListAdapter may not be null after onCreate() was called!");
        }
        assertCorrectNavigationId();
    }

    /**
     * Throws if no navigation item id has been set for this activity.
     */
    protected void assertCorrectNavigationId() {
        // Fails fast when neither the intent extra nor the subclass has set an id.
        if (mNavigationListAdapter.getNavigationItemId() == NavigationListAdapter.NAV_ITEM_UNKNOWN) {
            throw new IllegalStateException("This activity seems not to belog to a navigation group. Please call"
                    + " setNavigationItemId() on the navigation-adapter " + " and set a corresponding ID of R.id.navigation_item_XXX!");
        }
    }

    /**
     * Reads the navigation category from the intent. This can be used to navigate with the right navigation menu section highlighted..
     */
    private void setNavigationIdFromIntent(Intent intent) {
        // Without the extra the current highlight is left unchanged.
        if (!intent.hasExtra(EXTRA_NAVIGATION_CATEGORY)) {
            return;
        }
        final Object navigationCategory = intent.getExtras().get(EXTRA_NAVIGATION_CATEGORY);
        // A value of another type, such as a String, is rejected loudly instead of being read
        // silently as the -1 default by getIntExtra.
        if (!(navigationCategory instanceof Integer)) {
            throw new IllegalArgumentException(EXTRA_NAVIGATION_CATEGORY + " has to be integer type! Found: " + navigationCategory.getClass());
        }
        // The extra is known to exist and to be an Integer here, so the -1 fallback is not
        // returned.
        setNavigationItemId(intent.getIntExtra(EXTRA_NAVIGATION_CATEGORY, -1));
    }

    @Override
    public void onBackPressed() {
        final SlidingMenu slidingMenu = getSlidingMenu();
        // Back first closes an open menu; only with the menu hidden does it fall through to normal
        // back handling.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns the navigation item id that should be highlighted.
     */
    protected final int getNavigationItemId() {
        return mNavigationListAdapter.getNavigationItemId();
    }

    /**
     * Sets the navigation item id that should be highlighted.
     */
    protected final void setNavigationItemId(int navigationCategoryID) {
        mNavigationListAdapter.setNavigationItemId(navigationCategoryID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button opens the menu instead of navigating up, matching the
        // home-as-up setup in initSlideInNavigation.
        if (android.R.id.home == item.getItemId()) {
            getSlidingMenu().showMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each navigation item id to its action and returns true for every id, including
     * unmatched ones, which do nothing. Being final, subclasses cannot change this mapping.
     * Targets started with FLAG_ACTIVITY_CLEAR_TOP (home, cart, orders, bookmarks, branch finder,
     * about) bring back an existing instance in the task and remove the activities above it.
     */
    @Override
    protected final boolean onNavigationItemSelected(final int itemId) {
        if (itemId == R.id.nav_item_home) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            // Clear back stack:
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

        } else if (itemId == R.id.nav_item_cart) {
            Intent intent = new Intent(this, CartActivity.class);
            // Clear back stack:
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

        } else if (itemId == R.id.nav_item_orders) {
            Intent intent = new Intent(this, OrdersActivity.class);
            // Clear back stack:
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

        } else if (itemId == R.id.nav_item_current_offers) {
            CatalogLoader loader = new CatalogLoader(this);
            // Catalog items go through CatalogLoader instead of starting an activity directly;
            // offers and the catalog root differ only in the entry id passed.
            loader.loadCatalogEntry("$catId_offer");
            return true;

        } else if (itemId == R.id.nav_item_catalog) {
            CatalogLoader loader = new CatalogLoader(this);
            loader.loadCatalogEntry("$catId_root");
            return true;

        } else if (itemId == R.id.nav_item_search_article) {
            // With the search module disabled in resources, the tap does nothing but still counts
            // as handled.
            if (this.getResources().getBoolean(R.bool.module_search_enabled)) {
                Intent intent = new Intent(this, LiveSearchActivity.class);
                startActivity(intent);
            }
            return true;

        } else if (itemId == R.id.nav_item_scan_barcode) {
            // Uses the Google Play services code scanner for all barcode formats, with manual
            // input and auto zoom enabled; the result arrives later through the listeners below,
            // after this method has already returned true.
            GmsBarcodeScannerOptions options =
                    new GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(
                                    Barcode.FORMAT_ALL_FORMATS)
                            .allowManualInput()
                            .enableAutoZoom()
                            .build();
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);

            scanner.startScan()
                    .addOnSuccessListener(
                            barcode -> {
                                String contents = barcode.getRawValue();

                                Intent data = new Intent();

                                // hand the result over as if it came from a scanner activity
                                data.putExtra("SCAN_RESULT", contents);
                                // Reuses the subclass's onActivityResult path with the scanner's
                                // request code and a SCAN_RESULT extra, so scan handling stays in one
                                // place. Changing that code or key breaks the hand-off.
                                this.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data);


                            })
                    .addOnCanceledListener(
                            () -> {
                            })
                    .addOnFailureListener(
                            e -> {
                                // Failures only show a long toast with the exception text;
                                // cancellation and completion have empty handlers, so a cancelled
                                // scan does nothing.
                                Toast.makeText(getApplicationContext(), "GmsBarcodeScanner onFailure: " + String.valueOf(e), Toast.LENGTH_LONG).show();
                            })
                    .addOnCompleteListener(
                            task -> {
                            });

            return true;
        } else if (itemId == R.id.nav_item_recently_visited) {
            startActivity(new Intent(this, RecentlyVisitedActivity.class));
            return true;

        } else if (itemId == R.id.nav_item_login) {
            // The two login items differ only in the Intents constant passed to Intents.get.
            startActivity(Intents.get(this, Intents.LOGIN));
            return true;

        } else if (itemId == R.id.nav_item_login_and_step_back) {
            startActivity(Intents.get(this, Intents.LOGIN_AND_GO_BACK));
            return true;

        } else if (itemId == R.id.nav_item_register) {
            // Prefers a bundled register.html shown in WebViewActivity, highlighted as the
            // register item, titled, and given a branches list intent as an extra; without that
            // asset the configured registration URL opens through ACTION_VIEW.
            if (Utils.hasAsset("register.html", this)) {
                final Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra(EXTRA_NAVIGATION_CATEGORY, R.id.nav_item_register);
                intent.putExtra(WebViewActivity.EXTRA_CONTENT, "register.html");
                intent.putExtra(EXTRA_TITLE, R.string.navigation_item_register);
                intent.putExtra("branches", new Intent(this, BranchesListActivity.class));
                startActivity(intent);
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.IDS_REGISTRATION_URL)));
                startActivity(intent);
            }
            return true;

        } else if (itemId == R.id.nav_item_bookmarks) {
            Intent intent = new Intent(this, BookmarkListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

        } else if (itemId == R.id.nav_item_logout) {
            // Credentials, the memory cache and the cart are cleared immediately, before the
            // dialog is shown, so they are gone whether or not OK is pressed.
            LoginManager.getInstance().resetUserCredentials();
            MemoryCache.clear();
            getCartManager().invalidate();

            AlertDialog.Builder builder = createDialog(R.string.logout_done_title,
                    R.string.logout_done_message);
            // Not cancelable, so OK is the only way to dismiss it, and OK reuses the home case
            // above, which clears the back stack.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    onNavigationItemSelected(R.id.nav_item_home);
                }
            });
            builder.show();

            return true;

        } else if (itemId == R.id.nav_item_branchfinder) {
            Intent i = new Intent(this, BranchesListActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(i);
            return true;

        } else if (itemId == R.id.nav_item_multimedia) {
            if (this.getResources().getBoolean(R.bool.module_multimedia_enabled)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.module_multimedia_url)));
                startActivity(browserIntent);
            }
            return true;

        } else if (itemId == R.id.nav_item_feedback) {
            // send feedback message
            final String emailText = "\n---- DEBUG INFO ----\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\nOS: Android (API "
                    + Build.VERSION.SDK_INT + ")";
            // ACTION_SENDTO with a mailto URI addresses the configured feedback address. The
            // subject includes the app version string. The body carries the device manufacturer,
            // model and API level.
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("text/html");
            emailIntent.setData(Uri.parse("mailto:" + getString(R.string.feedback_email)));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, getAppVersionString()));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
            // The chooser starts only if some app can handle the intent; otherwise the tap does
            // nothing visible.
            if (Utils.canHandleIntent(emailIntent, this)) {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_action)));
            }
            return true;

        } else if (itemId == R.id.nav_item_recommend) {
            // send recommend message
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Plain ACTION_SEND with no data URI, so the recommendation text can go to any app
            // that accepts a text/html send.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text));
            if (Utils.canHandleIntent(sendIntent, this)) {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend_action)));
            }
            return true;

        } else if (itemId == R.id.nav_item_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

        } else if (itemId == R.id.nav_item_homepage) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.homepage_url)));
            startActivity(browserIntent);
            return true;

        } else if (itemId == R.id.nav_item_privacy_policy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(browserIntent);
            return true;

        } else if (itemId == R.id.nav_item_terms_of_service) {
            // Terms of service always come from the bundled agb.html, with no URL fallback as in
            // the register case.
            WebViewActivity.show(this, R.id.nav_item_terms_of_service, R.string.navigation_item_terms_of_service,
                    "agb.html");
            return true;

        } else if (itemId == R.id.nav_item_dev) {
            startActivity(new Intent(this, DeveloperPreferencesActivity.class));
            return true;
        } else if (itemId == R.id.nav_item_consignment) {
            startActivity(new Intent(this, ConsignmentListActivity.class));
            return true;
        }

        // Ids not matched above are ignored but still reported as handled.
        return true;

    }

    /**
     * Sets whether the consignment item should be hidden in the navigation.
     */
    public void setHideConsignment(boolean hide) {
        // Only stores the flag in the adapter, which onOpen tells to update the next time the menu
        // opens.
        mNavigationListAdapter.setHideConsignment(hide);
    }
}
