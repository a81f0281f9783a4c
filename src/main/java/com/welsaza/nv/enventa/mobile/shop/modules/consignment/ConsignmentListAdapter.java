/*
 * Adapts the consignments stored in ConsignmentManager into list rows showing the amount with its
 * direction, the time, the article id and the note. The list is fetched at construction and again
 * on each reloadData call, which also tells the ListView to redraw.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.consignment;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentItem;
import com.welsaza.nv.enventa.mobile.shop.modules.consignment.model.ConsignmentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ConsignmentListAdapter extends BaseAdapter {

    private final Context mContext;

    private final LayoutInflater mLayoutInflater;

    private List<ConsignmentItem> mData;

    /**
     * Formats each timestamp as day.month.year followed by hours and minutes on a 24-hour clock.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final Resources res;

    private static final String TAG = "ConsignmentListAdapter";


    public ConsignmentListAdapter(Context context) {
        this.mContext = context;
        this.res=context.getResources();
        this.mLayoutInflater = LayoutInflater.from(context);
        reloadData();
    }

    public void reloadData() {
        // Replaces the held list with the manager's current one. Changes show only after
        // reloadData is called.
        mData = ConsignmentManager.getInstance().getConsignments();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // Reuses a recycled row when the ListView offers one and inflates a new row only when none
        // is available.
        if(rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.consignment_listitem, parent, false);
        }

        ConsignmentItem consignment = (ConsignmentItem) getItem(position);

        TextView view = (TextView) rowView.findViewById(R.id.consignmentInfo);
        view.setText(amountInfoText(consignment.amount));

        view = (TextView) rowView.findViewById(R.id.consignmentTime);
        view.setText(mDateFormat.format(consignment.timeStamp));

        view = (TextView) rowView.findViewById(R.id.consignmentId);
        view.setText(consignment.articleId);

        view = (TextView) rowView.findViewById(R.id.consignmentDetail);
        view.setText(consignment.note);

        return rowView;
    }

    /**
     * Positive amounts get the positive label. Zero and negative amounts get the negative label
     * with the sign dropped, so -5 shows as 5 and 0 shows as 0.
     */
    private String amountInfoText(int amount){
        String text;

        if(amount > 0) {
            text=mContext.getText(R.string.consignment_amount_positive) + ": " + String.valueOf(amount);
        } else {
            text=mContext.getText(R.string.consignment_amount_negative) + ": " + String.valueOf(amount * -1);
        }

        return text;
    }

}
