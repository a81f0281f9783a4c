/*
 * Describes an order document and builds its download URL from the service.base.url system
 * property and the reference. The path is appended straight after the base, so the base must end
 * with a slash.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

public class OrderDocument {

    @SerializedName("reference")
    public String reference;

    @SerializedName("description")
    public String description;

    public String getOrderDocumentURI() {
        String baseUrl = System.getProperty("service.base.url");
        return Uri.parse(String.format( "%swebaccess_documents/download?reference=%s", baseUrl, reference)).toString();
    }

}
