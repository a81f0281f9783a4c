/*
 * Gson model of an order: its id, article lines, free text, date and status as strings, and its
 * attached documents.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;

public class Order {

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("articles")
    public OrderArticle articles[];

    @SerializedName("order_text")
    public String orderText;

    @SerializedName("date")
    public String date;

    @SerializedName("status")
    public String status;

    @SerializedName("documents")
    public OrderDocument[] documents;
}
