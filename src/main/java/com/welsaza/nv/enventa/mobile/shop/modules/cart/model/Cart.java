/*
 * A Gson-mapped shopping cart holding its articles, price summary, memo, conditions and addresses.
 * It adds helpers for checking conditions by id and for working with the entries the user has
 * ticked.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart.model;

import com.google.gson.annotations.SerializedName;

/**
 * Entity representing a single Cart.
 */
public final class Cart {
    @SerializedName("cart_id")
    public String cartId;

    @SerializedName("price_summary")
    public PriceSummary priceSummary;

    @SerializedName("memo")
    public String memo;

    @SerializedName("foreign_order_id")
    public String customOrderNumber;

    @SerializedName("articles")
    public CartEntry[] entries;

    @SerializedName("payment")
    public Condition paymentCondition;

    @SerializedName("shipping")
    public Condition shippingCondition;

    @SerializedName("invoice_address")
    public Address invoiceAddress;

    @SerializedName("delivery_address")
    public Address deliveryAddress;

    @SerializedName("shipping_types")
    public Condition[] shippingTypes;

    public boolean isAvailableCart() {
        // A cart counts as available only when it has a non-empty id.
        return cartId != null && !cartId.equals("");
    }
    
    public final boolean hasShippingCondition(final int pConditionId) {
        // The id is null-checked before it is unboxed for the int comparison. A missing condition
        // or id therefore yields false instead of an exception.
        return shippingCondition != null && shippingCondition.id != null && pConditionId == shippingCondition.id;
    }
    
    public final boolean hasPaymentCondition(final int pConditionId) {
        return paymentCondition != null && paymentCondition.id != null && pConditionId == paymentCondition.id;
    }

    /**
     * Returns the count of the checked cart entries.
     */
    public int getCheckedCartEntryCount() {
        // A cart without entries counts as zero checked entries.
        if (entries == null) {
            return 0;
        }
        int count = 0;
        for (final CartEntry curEntry : entries) {
            if (curEntry.isChecked()) {
                count++;
            }
        }
        return count;
    }

    public void uncheckAllCartEntries() {
        if (entries != null) {
            for (final CartEntry curEntry : entries) {
                curEntry.setChecked(false);
            }
        }
    }

    /**
     * The entries array must be non-null and every cartPos must parse as an int, because parseInt
     * throws otherwise. When several entries carry the same position, the last match wins, and the
     * method returns null when none match.
     */
    public CartEntry findEntry(final int pCartPos) {
        CartEntry erg = null;
        for (final CartEntry curEntry : entries) {
            if (Integer.parseInt(curEntry.cartPos) == pCartPos) {
                erg = curEntry;
            }
        }
        return erg;
    }
    
}
