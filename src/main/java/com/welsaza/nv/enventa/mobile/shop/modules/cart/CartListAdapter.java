/*
 * Renders cart entries in a list by reusing the article row layout and binding from
 * ArticlesListAdapter, then adding cart-specific parts. getView formats the entry's count onto the
 * amount button, shades checked entries light gray and shows the memo only when one exists.
 * createView makes the adapter the click handler of each new row's amount button. getView tags
 * that button with its CartEntry, so onClick can hand the entry to the registered listener.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.CartEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ArticlesListAdapter;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;

import java.text.NumberFormat;

/**
 * This list adapter provides access to the describing data of cart entries for the list view.
 */
final class CartListAdapter extends ArticlesListAdapter {
    /**
     * The number formatter.
     */
    private final NumberFormat nf = NumberFormat.getInstance();
    private OnChangeAmountPressedListener mOnChangeAmountPressedListener;

    CartListAdapter(Context context) {
        super(context);

        // Counts show zero to two fraction digits. For example, 3 displays as "3" and 1.234 as
        // "1.23", using the default locale's style.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(0);
    }

    public void setOnChangeAmountPressedListener(
            OnChangeAmountPressedListener mOnChangeAmountPressedListener) {
        this.mOnChangeAmountPressedListener = mOnChangeAmountPressedListener;
    }

    public OnChangeAmountPressedListener getOnChangeAmountPressedListener() {
        return mOnChangeAmountPressedListener;
    }

    @Override
    public CartEntry getItem(int position) {
        return (CartEntry) super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result = super.getView(position, convertView, parent);

        final CartEntry ce = getItem(position);

        final Button btn = (Button) result.findViewById(R.id.articleAmount);
        // The text stays empty when the count is null or formatting throws. Setting it every time
        // keeps a reused row from showing the previous entry's amount.
        String text = "";
        try {
            if (ce.cartCount != null) {
                text = nf.format(ce.cartCount);
            }
        } catch (final Throwable e) {
        }

        btn.setText(text);
        // onClick reads this tag to learn which entry the pressed button belongs to.
        btn.setTag(ce);

        final int bg = ce.isChecked() ? Color.LTGRAY : Color.WHITE;
        result.setBackgroundColor(bg);

        final TextView tvMemo = (TextView) result.findViewById(R.id.remark);
        tvMemo.setText(ce.cartMemo);
        // GONE rather than an empty text view, so rows without a memo take no space for it.
        tvMemo.setVisibility(ce.cartMemo == null ? View.GONE : View.VISIBLE);

        return result;
    }


    @Override
    protected void setArticleDetailedInformationTo(View view, Article article) {
        super.setArticleDetailedInformationTo(view, article);
    }

    @Override
    protected View createView(View parent) {
        final View v = super.createView(parent);

        Button btn = (Button) v.findViewById(R.id.articleAmount);
        // Registered once per new row; later rows reuse it and only get a new tag in getView.
        btn.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (R.id.articleAmount == v.getId()) {
            // Without a listener, amount presses are ignored.
            if (mOnChangeAmountPressedListener != null) {
                CartEntry ce = (CartEntry) v.getTag();
                mOnChangeAmountPressedListener.onChangeAmountPressed(ce);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void setPrice(Article a, TextView tvPrice) {
        // A missing price view is skipped; a missing article shows the unknown-price text.
        if (tvPrice != null) {
            if (a == null) {
                tvPrice.setText(R.string.price_unknwon);
            } else {
                tvPrice.setText(a.getPrice());
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.cart_listitem;
    }

    public interface OnChangeAmountPressedListener {
        void onChangeAmountPressed(CartEntry ce);
    }

}
