/*
 * Gson model of one shipment, rendered by ShipmentInfoBuilder: its overall tracking status,
 * carrier, sender (abs_) and receiver (empf_) address fields, dispatch and pickup dates, reference
 * number, packages, and tracking id and URL.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;

public class Shipment {

    @SerializedName("shipment_tracking_status")
    public ShipmentTrackingStatus shipmentTrackingStatus;

    @SerializedName("frachtfuehrer")
    public String frachtfuehrer;

    /**
     * The sender block is shown only when this first line is non-empty.
     */
    @SerializedName("abs_adr_01")
    public String abs_adr_01;

    @SerializedName("abs_adr_02")
    public String abs_adr_02;

    @SerializedName("abs_strasse")
    public String abs_strasse;

    @SerializedName("abs_hnr")
    public String abs_hnr;

    @SerializedName("abs_plz")
    public String abs_plz;

    @SerializedName("abs_ort")
    public String abs_ort;

    /**
     * Neither land field is read by ShipmentInfoBuilder.
     */
    @SerializedName("abs_land")
    public String abs_land;

    /**
     * The receiver block is shown only when this first line is non-empty.
     */
    @SerializedName("empf_adr_01")
    public String empf_adr_01;

    @SerializedName("empf_adr_02")
    public String empf_adr_02;

    @SerializedName("empf_strasse")
    public String empf_strasse;

    @SerializedName("empf_hnr")
    public String empf_hnr;

    @SerializedName("empf_plz")
    public String empf_plz;

    @SerializedName("empf_ort")
    public String empf_ort;

    @SerializedName("empf_land")
    public String empf_land;

    /**
     * Only the date part of these is shown, through toShortString.
     */
    @SerializedName("send_versanddatum")
    public DateTime send_versanddatum;

    @SerializedName("send_referenznr_01")
    public String send_referenznr_01;

    @SerializedName("send_abholdatum")
    public DateTime send_abholdatum;

    /**
     * The JSON key is the singular "package"; ShipmentInfoBuilder loops over this array directly,
     * so it must not be null when a shipment is rendered.
     */
    @SerializedName("package")
    public ShipmentPackage[] packages;

    @SerializedName("shipment_tracking_id")
    public String shipment_tracking_id;

    @SerializedName("shipment_tracking_url")
    public String shipment_tracking_url;

}
