/*
 * Stand-in for Google Maps (play-services-maps): its map renderer is fed by Google Play services,
 * which can't run here; written from the app's calls. A fragment that shows the map's markers as
 * a plain list of their titles: tapping a marker opens its info window (title and snippet) under
 * it, and tapping the info window hands the marker to the map's info window click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap(this::showMarkers);
    private LinearLayout mMarkerList;

    /** Public and without arguments, so a layout's fragment tag can create it. */
    public SupportMapFragment() {
    }

    /** Hands the map to the callback once the current work on the main thread is done. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        mMarkerList = new LinearLayout(context);
        mMarkerList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(mMarkerList);
        showMarkers();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        mMarkerList = null;
        super.onDestroyView();
    }

    /** Lists the markers the camera shows, each followed by its info window if that is open. */
    private void showMarkers() {
        if (mMarkerList == null) {
            return;
        }
        mMarkerList.removeAllViews();
        Context context = mMarkerList.getContext();
        for (Marker marker : mMap.visibleMarkers()) {
            TextView pin = newText(context, marker.getTitle(), 18);
            setIcon(pin, marker);
            pin.setOnClickListener(view -> mMap.markerTapped(marker));
            mMarkerList.addView(pin);

            if (marker == mMap.infoWindowMarker()) {
                TextView infoWindow = newText(context, infoText(marker), 14);
                GradientDrawable frame = new GradientDrawable();
                frame.setColor(Color.WHITE);
                frame.setStroke(dp(context, 1), Color.GRAY);
                infoWindow.setBackground(frame);
                infoWindow.setTextColor(Color.BLACK);
                infoWindow.setOnClickListener(view -> mMap.infoWindowTapped(marker));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(dp(context, 32), 0, dp(context, 16), dp(context, 8));
                mMarkerList.addView(infoWindow, lp);
            }
        }
    }

    private static String infoText(Marker marker) {
        String title = marker.getTitle() != null ? marker.getTitle() : "";
        return marker.getSnippet() != null ? title + "\n" + marker.getSnippet() : title;
    }

    private static TextView newText(Context context, String text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int padding = dp(context, 12);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Shows the marker's icon, if it has one, before its title. */
    private static void setIcon(TextView view, Marker marker) {
        if (marker.getIcon() == null || marker.getIcon().getResourceId() == 0) {
            return;
        }
        Drawable icon = view.getContext().getDrawable(marker.getIcon().getResourceId());
        int size = dp(view.getContext(), 24);
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 8));
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
