/*
 * Holds a cart's price totals as mapped by Gson, including an optional express surcharge.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart.model;

import com.google.gson.annotations.SerializedName;

public final class PriceSummary {

    @SerializedName("shipping_price")
    public float shippingPrice;

    @SerializedName("sub_total_price")
    public float subTotalPrice;

    @SerializedName("tax_total_price")
    public float taxTotalPrice;

    @SerializedName("sum_price")
    public float sum_price;

    @SerializedName("express_price")
    public float expressPrice;

    public boolean hasExpressPrice() {
        // Floats are not compared with zero exactly. Any magnitude above 1e-7 counts as a present
        // express price.
        return Math.abs(expressPrice) > 1e-07;
    }
}
