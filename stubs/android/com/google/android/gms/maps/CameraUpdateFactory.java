/*
 * Stand-in for Google Maps (play-services-maps): its map renderer is fed by Google Play services,
 * which can't run here; written from the app's calls. Makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** A move that shows the whole area; the padding is for a drawn map, which this one is not. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
