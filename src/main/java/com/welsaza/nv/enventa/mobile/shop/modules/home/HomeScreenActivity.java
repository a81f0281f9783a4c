/*
 * Runs the home screen: two catalog galleries, plus either a login prompt or the signed-in user's
 * points and sales contact. onResume registers mReceiver for the login-state broadcast and calls
 * updateUI, and onPause unregisters it, so login changes are only handled while the screen is in
 * the foreground. updateUI switches the login and user-info containers, fills each gallery only if
 * it shows nothing yet, and starts loadUserInfo when credentials exist. The result of loadUserInfo
 * fills in the points and contact name and rebuilds myContactHTML, which myContactClicked passes
 * to WebViewActivity. Back asks for confirmation unless the sliding menu is open.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jess.ui.TwoWayGridView;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.CatalogGalleryFragment;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.home.model.Salesperson;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetUserInfoRequest;

public class HomeScreenActivity extends AbstractNavigationActivity {
	private static final String TAG = "HomeScreenActivity";

	/**
	 * Intent extra that, when it holds Boolean.TRUE, makes onCreate finish the activity and end
	 * the whole process.
	 */
	public static final String EXTRA_TERMINATE = "extra.terminate";
	/**
	 * HTML for the contact screen: a "not available" heading from onCreate until
	 * constructContactHTML replaces it with the loaded salesperson data.
	 */
	private String myContactHTML;
	/**
	 * Set by the delayed retry in loadUserInfo; once it is true, later calls made while the URI is
	 * still unconfigured return without scheduling another retry.
	 */
	private boolean mPointsDelayedRequest = false;

	/**
	 * Only ACTION_LOGIN_STATE_CHANGED triggers a refresh, so login and logout from anywhere in the
	 * app update this screen.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (LoginManager.ACTION_LOGIN_STATE_CHANGED.equals(intent
						.getAction())) updateUI();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With margin mode, the sliding menu opens only by a swipe from the screen edge, not by a
		// swipe anywhere on the content.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		setNavigationItemId(R.id.nav_item_home);

		initUI();
		
		myContactHTML = "<h3>" +getString(R.string.not_available) + "</h3>";
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.home_screen_banner);
		
		// The terminate check runs after the layout is set; any extra value other than
		// Boolean.TRUE is ignored and the screen opens normally.
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_TERMINATE)) {
			Bundle extras = intent.getExtras();
			Object b = extras.get(EXTRA_TERMINATE);
			if (Boolean.TRUE.equals(b)) {
				finish();
				System.exit(0);
			}
		}
	}

	private void initUI() {
		setContentView(R.layout.home);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(LoginManager.ACTION_LOGIN_STATE_CHANGED);
		// The three-argument registerReceiver with an export flag exists from API 33 (TIRAMISU);
		// older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else
			registerReceiver(mReceiver, filter);

		// Refreshing here picks up login changes made while paused, because the receiver was not
		// registered then.
		updateUI();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; each resume registers again.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Both gallery fragments must exist in the home layout, since the casts and calls below assume
	 * a fragment was found.
	 */
	private void updateUI() {
		LoginManager loginManager = LoginManager.getInstance();
		boolean hasUserCredentials = loginManager.hasUserCredentials();

		findViewById(R.id.loginContainer).setVisibility((hasUserCredentials)? View.GONE : View.VISIBLE);
        findViewById(R.id.userInfoContainer).setVisibility((hasUserCredentials)? View.VISIBLE : View.GONE);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
		CatalogGalleryFragment fragment;

		fragment = (CatalogGalleryFragment)supportFragmentManager.findFragmentById(R.id.catalogGallery1);
		// The isDisplayingData checks stop repeated resumes or broadcasts from reloading galleries
		// that already show entries.
		if (!fragment.isDisplayingData()) fragment.showCatalogEntry("$catId_offer");

		fragment = (CatalogGalleryFragment)supportFragmentManager.findFragmentById(R.id.catalogGallery2);
		if (!fragment.isDisplayingData()) {
			fragment.showCatalogEntry("$catId_news");
			TwoWayGridView gallery = (TwoWayGridView)fragment.getView().findViewById(R.id.gallery);
			gallery.setNumRows(2);
			// Converts 320 dp to pixels, and the +0.5 rounds to the nearest pixel before
			// truncation; at density 2.0 it gives (int)(640 + 0.5) = 640.
			final float scale = getResources().getDisplayMetrics().density;
			int rowHeight = (int) (320 * scale + 0.5f);
			gallery.setRowHeight(rowHeight);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)gallery.getLayoutParams();
			// The view height is set to one row height, matching the row height given to the grid.
			lp.height = rowHeight;
			gallery.setLayoutParams(lp);
		}
		
		if (hasUserCredentials) {
			// User info needs stored credentials, so signed-out users see only the login container
			// and galleries.
			loadUserInfo();
		}
	}

	@Override
	public void onBackPressed() {
		// An open sliding menu is closed by the base back handling; otherwise leaving the home
		// screen needs confirmation.
		if (getSlidingMenu().isMenuShowing()) {
			super.onBackPressed();
		} else {
			showDoYouReallyWantToTerminateDialog();
		}
	}
	
	private void showDoYouReallyWantToTerminateDialog() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Calling the superclass directly skips this class's override, which would
				// otherwise show the dialog again.
				HomeScreenActivity.super.onBackPressed();
			}
		};
		AlertDialog.Builder builder = createDialog(
				R.string.terminate_application_title, 
				R.string.terminate_application_message);
		builder.setPositiveButton(android.R.string.yes, yesListener);
		// No has no listener, so it only dismisses the dialog.
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The toolbar items reuse the same navigation targets as the sliding menu entries.
	    if (R.id.menu_search_product == item.getItemId()) {
	    	onNavigationItemSelected(R.id.nav_item_search_article);
	    	return true;
	    } else if (R.id.menu_scan_barcode == item.getItemId()) {
	    	onNavigationItemSelected(R.id.nav_item_scan_barcode);
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

    public void onScanBarcodePressed(View view) {
    	onNavigationItemSelected(R.id.nav_item_scan_barcode);
    }

	public void onLoginPressed(View view) {
		onNavigationItemSelected(R.id.nav_item_login);
	}
	
	/**
	 * Before user info has loaded, this shows the "not available" heading set in onCreate.
	 */
	public void myContactClicked(View v) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_HTML_STRING, myContactHTML);
			intent.putExtra(EXTRA_NAVIGATION_CATEGORY, R.id.nav_group_home);
			intent.putExtra(EXTRA_TITLE, R.string.my_contact);
			startActivity(intent);
	}
	private void loadUserInfo() {
		RemoteDataLoader.Request request = new GetUserInfoRequest();

		// request URI not configured yet: retry once after a short delay
		if (request.getUri().toString().startsWith("https:/null")) {
			if (!mPointsDelayedRequest) {
				final Handler handler = new Handler();
				// Retries after 200 ms on the thread that called this method; the flag is set
				// before the call, so a second unconfigured result does not schedule a third
				// attempt.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mPointsDelayedRequest = true;
						loadUserInfo();
					}
				}, 200);
			}
			return;
		}
		
		final LoginManager loginManager = LoginManager.getInstance();
		
		// Uses the stored credentials, or the guest account when none are stored.
		request.setAuthentication(loginManager.getAuthentication());
		WebLoader webListener = new WebLoader(getRemoteDataLoader()) {
			@Override
			public void onResult(Response response) {
				// A null response, or one without points, leaves the screen unchanged.
				if (response != null && response.points != null) {
					TextView pointsView = (TextView) findViewById(R.id.points);
					pointsView.setText(response.points.toString());
					// The consignment view is hidden when the response has no storage id;
					// otherwise the id is kept in LoginManager for later use.
					setHideConsignment(response.consignmentStorageId == null);
					if(response.consignmentStorageId != null) {
		                 loginManager.setConsignmentStorageId(response.consignmentStorageId);
		              }
					// Only the first salesperson's company is shown on screen, but every
					// salesperson goes into the contact HTML.
					if (response.salespersons.length > 0) {
	        			final Salesperson salesPerson = response.salespersons[0];
	            		String company1 = salesPerson.company1;
	            		TextView viewsalesperson1 = (TextView) findViewById(R.id.contact);
	            		viewsalesperson1.setText(company1);
	        			constructContactHTML(response.salespersons);
					}   
				}
			}

			@Override
			public void onError(Throwable e, RemoteDataLoader.Request... args) {
				// Errors are only logged, so the screen keeps whatever it showed before.
				Log.e(TAG, e.toString());
			}
			
		};
		
		execute(webListener, request);
	}
	
	/**
	 * Builds one div per salesperson, with an hr between them, and skips any field that is null or
	 * empty. company2 appears only under a present company1, and every value is escaped with
	 * htmlEncode so characters such as < or & do not break the markup. For example, two
	 * salespersons, the first with only company1 "A" and the second with only an email, give a
	 * Name block, an hr, and a mailto link.
	 */
	private void constructContactHTML (Salesperson sp[]) {
		String htmlStr = "";
		int index = 0;
		for (Salesperson item : sp) {
			if (index > 0) {
				htmlStr += String.format("<hr size='%d' color='#%s'>", 1, "000000");
			}
			htmlStr += String.format("<div style='width:%d;'>", 300);
			if (hasStringLen(item.company1)) {
				htmlStr += String.format("%s %s <br/>", subTitle("Name"), TextUtils.htmlEncode(item.company1));
				if (hasStringLen(item.company2)) {
					htmlStr += String.format("%s <br/>", TextUtils.htmlEncode(item.company2));
				}
				htmlStr += "<br/>";
			}
			if (hasStringLen(item.phone)) {
				htmlStr += String.format("%s <a>%s</a> <br/><br/>", subTitle("Telefon"), TextUtils.htmlEncode(item.phone));
			}
			if (hasStringLen(item.fax)) {
				htmlStr += String.format("%s <a>%s</a> <br/><br/>", subTitle("Fax"), TextUtils.htmlEncode(item.fax));
			}
			if (hasStringLen(item.email)) {
				String email = TextUtils.htmlEncode(item.email);
				htmlStr += String.format("%s <a href='mailto:%s'>%s</a> <br/><br/>", subTitle("E-Mail"), email, email);
			}
			htmlStr += "</div>";
			index++;
		}
		// Wraps the entries in a full page with a stylesheet that colors links and makes Label
		// elements bold, replacing any earlier value of myContactHTML.
		myContactHTML = "<html>" + String.format("<head><style type='text/css'> A { text-decoration:none; font-weight:normal; color:#%s; }  Label { text-decoration:none; font-weight:bold; color:#%s; } div {  font-family: OpenSans;font-size:16px; } </style></head>", "aa0000", "000000") +
				"<body background=rgba(255,255,255,0.6)  marginwidth='10' marginheight='10' topmargin='10' leftmargin='10' >";
		myContactHTML += String.format("<div style='color:#%s;overflow:scroll;'>", "000000");
		myContactHTML += htmlStr;
				
		myContactHTML += "</div>";
		myContactHTML += "</body></html>";
	}
	
	private boolean hasStringLen(String x) {
		return x != null && x.length() > 0;
	}
	
	/**
	 * The Label tag takes its bold style from the stylesheet written in constructContactHTML.
	 */
	private String subTitle(String s) {
		return String.format("<Label>%s</Label><br/>", s);
	}
}
