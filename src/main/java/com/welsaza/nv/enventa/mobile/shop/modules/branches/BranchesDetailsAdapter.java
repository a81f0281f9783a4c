/*
 * Supplies a fixed set of five rows for one branch: address, phone, fax, mail and opening times.
 * Each row shows a title plus the branch value, or a placeholder when the value is missing.
 * isEnabled decides both whether a row can be tapped and whether its arrow shows. The position
 * constants are shared with the details activity, which maps taps back to them.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.branches;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;

/**
 * Shows the different parts of a branch details.
 *
 */
class BranchesDetailsAdapter extends BaseAdapter {
    /**
     * Highest row position, so getCount returns IDX_LAST + 1 = 5; a new row needs a new constant
     * and a higher value here.
     */
    private static final int IDX_LAST = 4;

    static final int POSITION_ADDRESS = 0;
    static final int POSITION_PHONE = 1;
    static final int POSITION_FAX = 2;
    static final int POSITION_MAIL = 3;
    static final int POSITION_OPENING_TIMES = IDX_LAST;
    private final Context mContext;
    private final Branch mBranch;


    public BranchesDetailsAdapter(Context context, Branch branch) {
        mContext = context;
        mBranch = branch;
    }

    @Override
    public boolean isEnabled(int position) {
        switch (position) {
            case POSITION_ADDRESS:
                // Enabled only when both coordinates are non-zero, so a branch lying exactly on
                // the equator or the prime meridian is treated as having no location.
                return mBranch.latitude != 0 && mBranch.longitude != 0;
            case POSITION_PHONE:
                return !TextUtils.isEmpty(mBranch.phone);
            case POSITION_FAX:
                return !TextUtils.isEmpty(mBranch.fax);
            case POSITION_OPENING_TIMES:
                return !TextUtils.isEmpty(mBranch.openingTimes);
            // Mail and any other position reach the final return and are always enabled.
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return IDX_LAST + 1;
    }

    @Override
    public Object getItem(int i) {
        // Items are not exposed, because the activity reads the branch fields directly by
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled row views keep their old content, so every view property set below is reset on
        // each call.
        if(view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.branches_details_listitem, viewGroup, false);
        }
        final TextView titleView = (TextView) view.findViewById(android.R.id.text1);
        final TextView textView = (TextView) view.findViewById(android.R.id.text2);

        // Placeholder first, overwritten below only when the branch value is non-null.
        textView.setText(R.string.not_available);

        final View arrow = view.findViewById(R.id.expander_right);
        // The arrow mirrors isEnabled, so only rows that react to a tap show it.
        arrow.setVisibility(isEnabled(i) ? View.VISIBLE : View.GONE);

        switch (i) {
            case POSITION_ADDRESS:
                titleView.setText(R.string.address);
                {
                    final CharSequence fullAddress = mBranch.getFullAddress();
                    // getFullAddress never returns null, so this row never shows the placeholder
                    // and may show empty text instead.
                    if(fullAddress != null) {
                        textView.setText(fullAddress);
                    }
                    break;
                }
            case POSITION_PHONE:
                titleView.setText(R.string.phone);
                {
                    final String phone = mBranch.phone;
                    if (phone != null) {
                        textView.setText(phone);
                    }
                    break;
                }
            case POSITION_FAX:
                titleView.setText(R.string.fax);
                {
                    final String fax = mBranch.fax;
                    if (fax != null) {
                        textView.setText(fax);
                    }
                    break;
                }
            case POSITION_MAIL:
                titleView.setText(R.string.mail);
                {
                    final String mail = mBranch.mail;
                    if (mail != null) {
                        textView.setText(mail);
                    }
                    break;
                }
            case POSITION_OPENING_TIMES:
                titleView.setText(R.string.openingTimes);
                {
                    String htmlFormattedOpeningTimes = mBranch.openingTimes;
                    if (htmlFormattedOpeningTimes != null) {
                        // Opening times are parsed as HTML, and the arrow is hidden here even when
                        // isEnabled is true.
                        textView.setText(Html.fromHtml(htmlFormattedOpeningTimes));
                    }
                    arrow.setVisibility(View.GONE);
                    break;
                }

            default:
                break;
        }
        return view;
    }
}
