/*
 * A ListPreference whose dialog shows each entry with its value beneath it. Entries with an empty
 * value are shown as disabled grey section headers. onPrepareDialogBuilder copies the entries and
 * values into fields that the inner adapter reads. A tap records the index, reports a positive
 * click and dismisses the dialog. onDialogClosed then stores the tapped value if the change
 * listener accepts it.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.dev;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class CustomListPreference extends ListPreference {

    /**
     * Reads the outer entries and entryValues arrays, so it only works after
     * onPrepareDialogBuilder has filled them.
     */
    private class CustomListPreferenceAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ENTRY = 1;

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(final int position) {
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

		@Override
		public boolean isEnabled(final int position) {
            // Headers are disabled so that tapping them does not pick a value.
            return getItemViewType(position) == TYPE_ENTRY;
		}

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            return TextUtils.isEmpty(entryValues[position]) ? TYPE_HEADER : TYPE_ENTRY;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // With two view types declared, the list only hands back a recycled view of the same
            // type. A header TextView is therefore never reused for an entry row.
            if (convertView == null) {
                // create the view once, and update it on every subsequent call
                convertView = createView(position);
            }
            // update the views content according to position
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(entries[position]);
            // Header views have no text2 child, so only entries get the value line.
            if (TYPE_ENTRY == getItemViewType(position)) {
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(entryValues[position]);
            }
            return convertView;
        }

        /**
         * The header is built in code with id text1 so that getView finds its label the same way
         * as for entries. The padding values are pixels.
         */
        private View createView(final int position) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View convertView = null;
            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    final TextView headerTextView = new TextView(getContext());
                    headerTextView.setId(android.R.id.text1);
                    headerTextView.setBackgroundColor(0xffdddddd);
                    headerTextView.setAllCaps(true);
                    headerTextView.setPadding(64, 8, 0, 8);
                    convertView = headerTextView;
                    break;
                case TYPE_ENTRY:
                    convertView = layoutInflater.inflate(android.R.layout.simple_list_item_2, null);
                    break;
            }
            return convertView;
        }

    }

	private int mClickedDialogEntryIndex;
	private CharSequence[] entries;
	private CharSequence[] entryValues;

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		entries = getEntries();
		entryValues = getEntryValues();
		// Fails early if either array is missing or the lengths differ, because the adapter
		// indexes both arrays by the same position.
		if (entries == null || entryValues == null || entries.length != entryValues.length) {
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		// As in ListPreference, a tap chooses: an OK button would save the last index, at first
		// the header at 0.
		builder.setPositiveButton(null, null);
		builder.setAdapter(new CustomListPreferenceAdapter(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mClickedDialogEntryIndex = which;
				// Reporting BUTTON_POSITIVE makes the dialog's dismissal count as a positive
				// result, which onDialogClosed needs before it saves.
				CustomListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// false: ListPreference would store the value at its own clicked index, which only its
		// onPrepareDialogBuilder sets and so stays 0 here; the tapped value is stored below.
		super.onDialogClosed(false);
		// callChangeListener lets a registered listener veto the change. On false the stored value
		// stays as it was.
		if (positiveResult && mClickedDialogEntryIndex >= 0 && entryValues != null) {
			String value = entryValues[mClickedDialogEntryIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}



}
