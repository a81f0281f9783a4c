/*
 * Overall status of a shipment; the code is translated for display and also names the status icon
 * file.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;

public class ShipmentTrackingStatus {

    @SerializedName("status_code")
    public String statusCode;

    @SerializedName("status_date")
    public DateTime statusDate;
}
