/*
 * Stand-in for Google Maps (play-services-maps): its map renderer is fed by Google Play services,
 * which can't run here; written from the app's calls. The map's state: its markers, the area the
 * camera shows and the marker whose info window is open; the SupportMapFragment shows it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    /** Told whenever what the map shows changes. */
    private final Runnable mOnChanged;
    private CameraUpdate mCamera;
    private Marker mInfoWindowMarker;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(Runnable onChanged) {
        mOnChanged = onChanged;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mMarkers.size(), options);
        mMarkers.add(marker);
        mOnChanged.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        mOnChanged.run();
    }

    /** Sets the listener told of a click on a marker's info window; null removes it. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** There is no location to show here, so the setting does nothing. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** The markers inside the area the camera shows; all of them before the camera is moved. */
    List<Marker> visibleMarkers() {
        List<Marker> visible = new ArrayList<>();
        for (Marker marker : mMarkers) {
            if (mCamera == null || mCamera.bounds.contains(marker.getPosition())) {
                visible.add(marker);
            }
        }
        return visible;
    }

    Marker infoWindowMarker() {
        return mInfoWindowMarker;
    }

    /** A tap on a marker opens its info window, a second tap closes it. */
    void markerTapped(Marker marker) {
        mInfoWindowMarker = marker == mInfoWindowMarker ? null : marker;
        mOnChanged.run();
    }

    void infoWindowTapped(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
