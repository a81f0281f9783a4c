/*
 * Stand-in for Google Maps (play-services-maps): its map renderer is fed by Google Play services,
 * which can't run here; written from the app's calls. A camera move: the area the map is to show.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
