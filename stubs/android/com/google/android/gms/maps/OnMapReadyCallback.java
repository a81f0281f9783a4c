/*
 * Stand-in for Google Maps (play-services-maps): its map renderer is fed by Google Play services,
 * which can't run here; written from the app's calls. Told when the map of a SupportMapFragment
 * is ready for use.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
