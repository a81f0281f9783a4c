package com.welsaza.nv.enventa.mobile.shop;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;

/**
 * Displays a info-screen that a mandatory update is available and that a new update must
 * be installed.
 */
public class ClientOutdatedActivity extends AppCompatActivity {

	/**
	 * Broadcast action received by BaseActivity, which then checks for a mandatory update.
	 */
	public static final String ACTION_UPDATE_AVAILABLE = "com.welsaza.nv.enventa.mobile.shop.UPDATE_AVAILABLE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_available);
		// Hides up navigation, so back is the only way out and leads to termination.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Terminates all other activities if a mandatory update is available
	 * and the user tries to finish the information activity.
	 */
	@Override
	public void onBackPressed() {
		// Instead of just finishing, back closes the task via the home screen with the terminate
		// extra.
		final Intent intent = new Intent(this, HomeScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra.terminate", true);
		startActivity(intent);
	}
}
