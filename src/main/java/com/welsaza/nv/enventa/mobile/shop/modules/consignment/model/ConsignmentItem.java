/*
 * Holds one consignment entry and converts it to and from JSON with Gson. Items compare by
 * timeStamp in ascending order.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.consignment.model;

import com.google.gson.Gson;

import java.util.Date;

public class ConsignmentItem implements Comparable<ConsignmentItem> {
    public String articleId;
    public String articleName;
    public String note;
    public int amount;
    public Date timeStamp;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static ConsignmentItem fromString(String json) {
        return new Gson().fromJson(json, ConsignmentItem.class);
    }

    @Override
    public int compareTo(ConsignmentItem consignmentItem) {
        // Throws a NullPointerException if either timeStamp is null. An item written without a
        // timeStamp cannot be sorted.
        return timeStamp.compareTo(consignmentItem.timeStamp);
    }
}
