/*
 * Runs the login form: username, password, and a terms checkbox whose state enables the login
 * button. onLoginPressed rejects an empty field with a shake and refuses the guest account name,
 * then doLogin sends a GetUserRequest with the entered credentials. On a result, the credentials
 * go to LoginManager, which broadcasts the login-state change; the cart is invalidated,
 * MemoryCache is cleared, and the screen either finishes or navigates home. Each field's tag holds
 * its header view, which the focus listener enables and the shake also animates.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.Configuration;
import com.welsaza.nv.enventa.mobile.shop.MemoryCache;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebViewActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.login.model.User;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetUserRequest;

import java.net.PasswordAuthentication;
import java.util.Map;

public final class LoginActivity extends AbstractNavigationActivity implements View.OnFocusChangeListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * When true, a successful login finishes this screen and returns to the caller instead of
	 * opening the home screen.
	 */
	public static final String EXTRA_GO_BACK_AFTER_DONE = "extra.go.back.after.done";
	public static Map<String, String> sDebugUsers;
	
	private EditText mUsername;
	private EditText mPassword;
	private CheckBox mAcceptTermsAndConditions;
	private Button mButtonLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUserInterface();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// With a username already filled in, focus moves on to the terms checkbox.
		if (mUsername.getText().length() > 0) {
			mAcceptTermsAndConditions.requestFocus(View.FOCUS_DOWN);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
		// The checkbox state is saved so the restored check can enable the login button again
		// through onCheckedChanged.
		outState.putBoolean("extra.checked", mAcceptTermsAndConditions.isChecked());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		boolean checked = savedInstanceState.getBoolean("extra.checked");
		mAcceptTermsAndConditions.setChecked(checked);
	}

	private void initUserInterface() {
		setContentView(R.layout.login);
		setNavigationItemId(R.id.nav_item_login);
		
		mUsername = (EditText)findViewById(R.id.userName);
		// The header view stored as the tag is read back by onFocusChange and onLoginPressed.
		mUsername.setTag(findViewById(R.id.userNameHeader));
		mUsername.setOnFocusChangeListener(this);
		
		mPassword = (EditText)findViewById(R.id.password);
		mPassword.setTag(findViewById(R.id.passwordHeader));
		mPassword.setOnFocusChangeListener(this);
		// Only the password field handles the keyboard action, so Done there can trigger login.
		mPassword.setOnEditorActionListener(this);

		mAcceptTermsAndConditions = (CheckBox)findViewById(R.id.acceptTermsAndConditions);
		mAcceptTermsAndConditions.setOnCheckedChangeListener(this);
		
		mButtonLogin = (Button)findViewById(R.id.loginButton);
		
		// Only in the build with this package name are the fields pre-filled with fixed
		// credentials.
		if ("com.welsaza.nv.shopping_app".equals(this.getPackageName())) {
			mUsername.setText("Max Mustermann");
			mPassword.setText("mustermann");
		}
	}
	
	public void onReadTermsAndConditionsPressed(View view) {
		WebViewActivity.show(
			this, 
			R.id.nav_item_login, 
			R.string.navigation_item_terms_of_service,
			"agb.html");
	}
	
	// --------------------------------------------------------------------
	// region OnFocusChangeListener Interface 
	// --------------------------------------------------------------------

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Only the two fields registered in initUserInterface use this listener, and both carry a
		// TextView header as their tag; the header is enabled while its field has focus.
		if (view != null && view instanceof EditText) {
			EditText editText = (EditText)view;
			TextView textView = (TextView)editText.getTag();
			textView.setEnabled(hasFocus);
		}
	}

	// --------------------------------------------------------------------
	// region OnEditorActionListener Interface 
	// --------------------------------------------------------------------
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Done logs in as the login button does, so only once the terms are accepted
		if (EditorInfo.IME_ACTION_DONE == actionId && mButtonLogin.isEnabled()) {
			onLoginPressed(view);
			return true;
		}
		// Returning false leaves other actions, and Done while the button is disabled, to the
		// default editor handling.
		return false;
	}

	// --------------------------------------------------------------------
	// region OnClick Listener 
	// --------------------------------------------------------------------

	public void onLoginPressed(View v) {
		// Username is checked before password and the loop stops at the first empty field, so with
		// both empty only the username shakes and takes focus.
		boolean containsError = false;
		
		final EditText[] textViews = new EditText[] { mUsername, mPassword };
		for (EditText editText : textViews) {
			if (TextUtils.isEmpty(editText.getText())) {
				containsError = true;
				final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				final Object tag = editText.getTag();
				editText.startAnimation(shake);
				if (tag instanceof View) {
					((View)tag).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
				}
				editText.requestFocus();
				break;
			}
		}
		
		if (!containsError) {
			final String username = String.valueOf(mUsername.getText());
			final String password = String.valueOf(mPassword.getText());
			// The guest name that LoginManager falls back to when nothing is stored is refused
			// here with a dialog.
			if (Configuration.DEFAULT_USER_NAME.equals(username)) {
				final AlertDialog.Builder alert = this.createDialog("Fehler", "Eine Anmeldung mit dem Gast Benutzer ist leider nicht möglich!");
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
			} else {
				// The password travels as a char array into the request and is turned back into a
				// String in onResult for storage.
				doLogin(username, password.toCharArray());
			}
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox gates both the login button and the Done action in onEditorAction.
		mButtonLogin.setEnabled(isChecked);
	}
	
	private void doLogin(String user, char[] pass) {
		RemoteDataLoader.Request request = new GetUserRequest();
		request.setAuthentication(new PasswordAuthentication(user, pass));
		
		WebLoader webListener = new WebLoader(getRemoteDataLoader()) {
			@Override
			public void onResult(Response response) {
				final LoginManager loginManager = LoginManager.getInstance();
				// Any result counts as a successful login; without a user object the account is
				// stored as a private customer with a null client id.
				final String password = new String(pass);
				boolean isPrivateUser = true;
				String clientId = null;
				
				if (response != null && response.user != null) {
					User userInfo = response.user;
					isPrivateUser = userInfo.isPrivateCustomer();
					clientId = userInfo.customerNr;
				}
			
				// Credentials are committed and the login-state broadcast is posted before the
				// cart is invalidated and the screen leaves.
				loginManager.setUserCredentials(user, password, isPrivateUser, clientId);
				getCartManager().invalidate();
				onDone();
			}

			@Override
			public void onError(Throwable e, RemoteDataLoader.Request... args) {
				BasicErrorHandler errorHandler = new BasicErrorHandler(LoginActivity.this);
				errorHandler.setUseCase(R.string.usecase_login);
				errorHandler.setCause(e);
				errorHandler.prepareDialog().show();
			}

			private void onDone() {
				// The memory cache is cleared so later screens fetch data again under the new
				// login.
				MemoryCache.clear();
				Intent intent = getIntent();
				if (intent.getBooleanExtra(EXTRA_GO_BACK_AFTER_DONE, false)) {
					finish();
				} else {
					onNavigationItemSelected(R.id.nav_item_home);
				}
			}
		};

		execute(webListener, request);
	}
}
