/*
 * Builds a shipment search request against the tracking service: the constructor fixes the base
 * address and password authentication, and getUri appends the client id, a search segment and the
 * reference as a query parameter.
 */
package com.welsaza.nv.enventa.mobile.shop.net.requests;

import android.net.Uri;

import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;

import java.net.PasswordAuthentication;

public class ShipmentTrackingRequest extends RemoteDataLoader.Request {

    private String user = "YOUR_USER";
    private String pwd = "YOUR_PASSWORD";
    private String clientId = "YOUR_CLIENT_ID";

    public ShipmentTrackingRequest(String reference) {
        super(Uri.parse("https://service.shiptrack.com/clients"));

        this.reference = reference;
        // Field initializers run before this body, so user and pwd already hold their values here.
        setAuthentication(new PasswordAuthentication(user, pwd.toCharArray()));
    }

    private String reference;

    @Override
    public Uri getUri() {
        // Example: reference R7 yields base/clientId/shipmentsSearch?referenceNr=R7, with the
        // query value encoded by Uri.Builder.
        return super.getUri().buildUpon()
                .appendPath(clientId)
                .appendPath("shipmentsSearch")
                .appendQueryParameter("referenceNr", reference)
                .build();
    }
}
