/*
 * Feeds the checkout list: six fixed rows at positions 0 to 5, covering the addresses, the
 * conditions, the order number and the free memo, followed by one row per active annotation. It
 * keeps every annotation the activity adds. Whenever the cart or the set of annotations changes,
 * it recomputes which annotations apply to the current cart and restores their values from it.
 * CheckoutActivity routes clicks by the POS_ constants, reads the active list at checkout and
 * reads the full list when it rebuilds the memo. With no cart set, the list shows no rows.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Address;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CheckoutListAdapter extends BaseAdapter {

    static final int POS_INVOICE_ADDRESS = 0;
    static final int POS_SHIPPING_ADDRESS = 1;
    static final int POS_SHIPPING_CONDITIONS = 2;
    static final int POS_PAYMENT_CONDITIONS = 3;
    static final int POS_ORDER_NUMBER = 4;
    static final int POS_ADDITIONAL_MESSAGES = 5;

    private final Context mContext;
    /**
     * Subset of mAnnotations that apply to mCartDetails, in the same order; updateAnnotations
     * rebuilds it.
     */
    private final List<MemoAnnotation> mActiveAnnotations;
    private final List<MemoAnnotation> mAnnotations;
    private Cart mCartDetails;

    CheckoutListAdapter(Context context) {
        mContext = context;
        mAnnotations = new ArrayList<MemoAnnotation>();
        mActiveAnnotations = new ArrayList<MemoAnnotation>();
    }

    /**
     * Returns the live list, so the activity sees the set recomputed after each cart update.
     */
    public List<MemoAnnotation> getActiveAnnotations() {
        return mActiveAnnotations;
    }

    public List<MemoAnnotation> getAllAnnotations() {
        return mAnnotations;
    }

    /**
     * A null cart empties the list and invalidates it; any other cart redraws the rows with the
     * new values.
     */
    public void setCartDetails(Cart cart) {
        mCartDetails = cart;
        updateAnnotations();
        if (cart == null) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    public void addAnnotations(MemoAnnotation... annotations) {
        mAnnotations.addAll(Arrays.asList(annotations));
        updateAnnotations();
    }

    /**
     * An active annotation takes its value from the cart, or null when the cart holds none.
     * Annotations that do not apply are left untouched.
     */
    private void updateAnnotations() {
        mActiveAnnotations.clear();
        for (final MemoAnnotation annotation : mAnnotations) {
            if (annotation.shouldApplyOn(mCartDetails)) {
                if (!annotation.restoreValueFromCart(mCartDetails)) {
                    annotation.setValue(null);
                }
                mActiveAnnotations.add(annotation);
            }
        }
    }

    @Override
    public int getCount() {
        if (mCartDetails == null) {
            return 0;
        }
        // Six fixed rows plus the active annotations: with two annotations active the count is 5 +
        // 1 + 2 = 8.
        return POS_ADDITIONAL_MESSAGES + 1 + mActiveAnnotations.size();
    }

    @Override
    public Object getItem(int position) {
        // Fixed rows have no item object. Annotation rows shift by six, so position 7 maps to
        // active annotation 7 - 6 = 1.
        if(position > POS_ADDITIONAL_MESSAGES)
            return mActiveAnnotations.get(position - (POS_ADDITIONAL_MESSAGES + 1));
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Every row uses the same layout, so any recycled view fits; every row sets its enabled
        // state.
        if (convertView == null) {
            convertView = createView(type);
        }
        TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
        String dash = "-";
        switch (position) {
            case POS_INVOICE_ADDRESS:
                // The invoice address and payment condition rows are drawn disabled, matching the
                // activity's handlers that ignore those rows.
                setEnabled(convertView, false);
                text1.setText(R.string.invoice_address);
                Address invoiceAddress = mCartDetails.invoiceAddress;
                String invoiceAddressString = (invoiceAddress != null) ? invoiceAddress.toString() : dash;
                text2.setText(invoiceAddressString);
                break;
            case POS_SHIPPING_ADDRESS:
                setEnabled(convertView, true);
                text1.setText(R.string.shipping_address);
                Address deliveryAddress = mCartDetails.deliveryAddress;
                String deliveryAddressString = (deliveryAddress != null) ? deliveryAddress.toString() : dash;
                text2.setText(deliveryAddressString);
                break;
            case POS_SHIPPING_CONDITIONS:
                setEnabled(convertView, true);
                text1.setText(R.string.shipping_condition);
                Condition shippingCondition = mCartDetails.shippingCondition;
                String shippingConditionString = (shippingCondition != null) ? shippingCondition.text : dash;
                text2.setText(shippingConditionString);
                break;
            case POS_PAYMENT_CONDITIONS:
                setEnabled(convertView, false);
                text1.setText(R.string.payment_condition);
                Condition paymentCondition = mCartDetails.paymentCondition;
                String paymentConditionString = (paymentCondition != null) ? paymentCondition.text : dash;
                text2.setText(paymentConditionString);
                break;
            case POS_ORDER_NUMBER:
                setEnabled(convertView, true);
                text1.setText(R.string.order_and_commission_number);
                String customOrderNumber = mCartDetails.customOrderNumber;
                text2.setText((customOrderNumber != null) ? customOrderNumber : dash);
                break;
            case POS_ADDITIONAL_MESSAGES:
                setEnabled(convertView, true);
                text1.setText(R.string.additional_messages);

                // Free text only; annotations embedded in the memo show in their own rows.
                String cartMemo = MemoAnnotation.clearAllAnnotations(mCartDetails.memo);

                text2.setText(TextUtils.isEmpty(cartMemo) ? dash : cartMemo);
                                break;
            default:
                setEnabled(convertView, true);
                // Same shift by six as in getItem.
                MemoAnnotation annotation = mActiveAnnotations.get(position - (POS_ADDITIONAL_MESSAGES + 1));
                text1.setText(annotation.getLabel());

                String value = annotation.getValue();
                text2.setText(TextUtils.isEmpty(value) ? dash : value);
                break;
        }
        return convertView;
    }

    private View createView(int type) {
        return inflateMultiLineListItem("", "");
    }

    /**
     * Shows the right-hand expander only on editable rows; a layout without it is just enabled or
     * disabled.
     */
    private static void setEnabled(View view, boolean enabled) {
        View expander_right = view.findViewById(R.id.expander_right);
        if (expander_right != null) {
            expander_right.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        view.setEnabled(enabled);
    }

    private View inflateMultiLineListItem(String text1, String text2) {
        // Inflated without a parent; the ListView attaches the returned row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.listitem_inverse_multi_line, null);
        TextView text1TextView = (TextView) view.findViewById(android.R.id.text1);
        TextView text2TextView = (TextView) view.findViewById(android.R.id.text2);
        text1TextView.setText(text1);
        text2TextView.setText(text2);
        return view;
    }

}
