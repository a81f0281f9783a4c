/*
 * Lets the user enter two unit values whose product is shown live. Input arrives as a Parcelable
 * UnitInfoValues, with an optional cart entry and list position that are only passed back. Each
 * input is either fixed and disabled when a unit value string is given, or editable with a watcher
 * that re-parses both fields into value1 and value2, refreshes the product and info text, and
 * turns the OK button on only while the values are valid. finish() always returns the values,
 * which carry the user's edits, with a canceled result after back and OK otherwise.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.CartEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.UnitInfoValues;

public class UnitMeasurementActivity extends AbstractNavigationActivity {

	public final static String EXTRA_UNIT_INFO_VALUES = "extra.unit.info.values";
	public final static String EXTRA_CART_ENTRY = "extra.catalog.entry";
	public final static String EXTRA_LIST_POSITION = "extra.list.position";

	private int mResult = RESULT_OK;

	private UnitInfoValues mUnitInfoValues;
	private CartEntry mCartEntry;
	private int mListPosition;

	private TextView unitInfoText;
	private EditText unitInput1;
	private EditText unitInput2;
	private EditText unitInputSum;
	private Button okButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		if (mUnitInfoValues != null) {
			initUI();
		}
	}

	private void initData() {
		Intent intent = getIntent();
		mUnitInfoValues = intent.getParcelableExtra(EXTRA_UNIT_INFO_VALUES);
		if (mUnitInfoValues == null) {
			// Reading continues after finish(), and onCreate's null check then skips initUI.
			finish();
		}
		if (intent.hasExtra(EXTRA_CART_ENTRY)) {
			mCartEntry = intent.getParcelableExtra(EXTRA_CART_ENTRY);
		}
		// A value of -1 marks the position as absent, so finish() only returns it when it is 0 or
		// more.
		mListPosition = intent.getIntExtra(EXTRA_LIST_POSITION, -1);
	}

	private void initUI() {
		setNavigationItemId(R.id.nav_item_catalog);
		setContentView(R.layout.unit_measurement);

		// unit info text view
		unitInfoText = (TextView)findViewById(R.id.unitInfoText);
		// edit texts
		unitInput1 = (EditText)findViewById(R.id.unitInput1);
		unitInput2 = (EditText)findViewById(R.id.unitInput2);
		unitInputSum = (EditText)findViewById(R.id.unitInputSum);
		okButton = (Button)findViewById(R.id.okButton);

		// unit texts
		TextView unitText1 = (TextView)findViewById(R.id.unitText1);
		unitText1.setText(mUnitInfoValues.unitText1);
		TextView unitText2 = (TextView)findViewById(R.id.unitText2);
		unitText2.setText(mUnitInfoValues.unitText2);

		// default unit text view
		TextView unitDefault = (TextView)findViewById(R.id.unitDefault);
		unitDefault.setText(mUnitInfoValues.unitDefault);

		// initialize unit 1
		if (mUnitInfoValues.unitValue1 != null) {
			unitInput1.setText(mUnitInfoValues.unitValue1);
			unitInput1.setEnabled(false);
		}
		else {
			unitInput1.setEnabled(true);
			// Only a positive stored value prefills the field, so zero or a negative value leaves
			// it empty for entry.
			if (mUnitInfoValues.value1 > 0) {
				unitInput1.setText(mUnitInfoValues.value1.toString());
			}
			unitInput1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each watcher reads the other field's current text, so both values are parsed
					// again on every keystroke.
					if (unitInput2 != null)
						updateUnitsSum(s.toString(), unitInput2.getText().toString());
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		// initialize unit 2
		if (mUnitInfoValues.unitValue2 != null) {
			unitInput2.setText(mUnitInfoValues.unitValue2);
			unitInput2.setEnabled(false);
		}
		else {
			unitInput2.setEnabled(true);
			if (mUnitInfoValues.value2 > 0) {
				unitInput2.setText(mUnitInfoValues.value2.toString());
			}
			unitInput2.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (unitInput1 != null)
						updateUnitsSum(unitInput1.getText().toString(), s.toString());
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		// initialize info text and unit sum
		unitInputSum.setText(mUnitInfoValues.getProductString());
		// If the values start out invalid, the info text and OK button keep their layout state
		// until the first edit.
		if (mUnitInfoValues.isValid())
			updateUnitsText();
	}

	/**
	 * Unparsable or empty text counts as 0, so the product is recalculated rather than left stale.
	 */
	private void updateUnitsSum(String text1, String text2) {
		// For example "2.5" and "4" give 2.5 and 4, while "2,5" fails to parse and becomes 0.
		Float val1 = 0.f, val2 = 0.f;
		try {
			val1 = Float.parseFloat(text1);
		}
		catch(Exception e) {}
		try {
			val2 = Float.parseFloat(text2);
		}
		catch(Exception e) {}
		mUnitInfoValues.value1 = val1;
		mUnitInfoValues.value2 = val2;
		unitInputSum.setText(mUnitInfoValues.getProductString());
		updateUnitsText();
	}

	private void updateUnitsText() {
		if(mUnitInfoValues.isValid()) {
			unitInfoText.setText(mUnitInfoValues.getInfoText());
		}
		else {
			unitInfoText.setText("");
		}
		// OK is tied to the same isValid check as the info text, so it is disabled whenever the
		// text is cleared.
		okButton.setEnabled(mUnitInfoValues.isValid());
	}

	@Override
	public void onBackPressed() {
		// Set before super, so that if back handling ends in finish() the result carries the
		// cancel code while still returning the edited values.
		mResult = RESULT_CANCELED;
		super.onBackPressed();
	}

	/**
	 * Both onApplyPressed and onOkPressed just call finish, which reports RESULT_OK unless back
	 * was pressed first.
	 */
	public void onApplyPressed(View view) {
		finish();
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		// The same extra keys are used on the way out as on the way in, so the caller reads the
		// result with the keys it used to start this activity.
		data.putExtra(EXTRA_UNIT_INFO_VALUES, mUnitInfoValues);
		// add cart entry, if available
		if (mCartEntry != null) {
			data.putExtra(EXTRA_CART_ENTRY, mCartEntry);
		}
		if (mListPosition >= 0) {
			data.putExtra(EXTRA_LIST_POSITION, mListPosition);
		}
		setResult(mResult, data);
		super.finish();
	}

	public void onOkPressed(View view) {
		finish();
	}
}
