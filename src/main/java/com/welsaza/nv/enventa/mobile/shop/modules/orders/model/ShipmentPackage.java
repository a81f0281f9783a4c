/*
 * A package's id together with its tracking events, which ShipmentInfoBuilder sorts in place with
 * the newest first.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;

public class ShipmentPackage {

    @SerializedName("send_id")
    public String send_id;

    @SerializedName("package_tracking_status")
    public PackageTrackingStatus[] packageTrackingStatus;
}
