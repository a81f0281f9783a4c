/*
 * Shows passed-in branches as markers on a map and opens a branch's details when its info window
 * is tapped. On resume, the map is requested asynchronously until it is ready. In onMapReady, the
 * my-location layer is turned on if either location permission is already granted, and one marker
 * is added per branch. Each marker id is stored in mMarkerMap so a tap can find its branch. After
 * the map view is laid out, the camera is fitted to all marker positions.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.branches;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Branches based on the Google Maps API.
 *
 */
public class BranchesMapActivity extends AbstractNavigationActivity implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Key for an ArrayList of Parcelable branches, filled by the list screen.
     */
    public static final String EXTRA_BRANCHES = "extra.branches";

    /**
     * Maps markers to {@link Branch}.
     */
    private final Map<String, Branch> mMarkerMap = new HashMap<String, Branch>();
    private GoogleMap mMap; // Null until the map is ready.
    private List<Branch> mBranches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Margin touch mode, so map drag gestures are not taken by the sliding menu.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mBranches = getIntent().getParcelableArrayListExtra(EXTRA_BRANCHES);

        setNavigationItemId(R.id.nav_item_branchfinder);
        setContentView(R.layout.branches_map);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_branch_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_show_list) {
            // Finishing returns to the previous screen instead of starting a new list.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    /**
     * Requests the map asynchronously if it has not been obtained yet. Called from
     * {@link #onResume()} only: a second request before the map is ready would add every marker
     * twice.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            supportMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
    }

    private void setUpMap() {

        // Either the fine or the coarse location permission is enough; no permission is requested
        // here, so without one the location layer stays off.
        if ((ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION))
                == PackageManager.PERMISSION_GRANTED ||
                (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION))
                == PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
        }
        // The listener is set before markers are added, so no marker appears without a working
        // tap.
        mMap.setOnInfoWindowClickListener(this);
        addMarkersToMap();
    }

    private void addMarkersToMap() {
        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.location_pin);

        final LatLngBounds.Builder locations = new LatLngBounds.Builder();

        // One buffer is reused for every snippet and cleared at the start of each pass.
        final StringBuilder buffer = new StringBuilder(50);

        for (Branch branch : mBranches) {
            final MarkerOptions options = new MarkerOptions();
            // Each position, including a 0,0 one, is included in the camera bounds.
            final LatLng position = new LatLng(branch.latitude, branch.longitude);
            locations.include(position);
            options.position(position);

            options.title(branch.pin_label);
            buffer.setLength(0);
            buffer.append(branch.street);
            // The number is added only when non-empty, so "High St" with "5" becomes "High St 5".
            if (!TextUtils.isEmpty(branch.streetNumber)) {
                buffer.append(' ').append(branch.streetNumber);
            }
            options.snippet(buffer.toString());

            options.icon(bitmapDescriptor);
            final Marker marker = mMap.addMarker(options);
            final String markerId = marker.getId();
            // Keyed by marker id so onInfoWindowClick can find the branch behind a tapped marker.
            mMarkerMap.put(markerId, branch);
        }

        // LatLngBounds.Builder.build needs at least one included point, so the camera is only
        // fitted when there are branches.
        if (mBranches != null && mBranches.size() != 0) {

            final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
            if (mapView.getViewTreeObserver().isAlive()) {
                // Fitting bounds needs the map view to have its size, so the camera move waits for
                // the first layout pass. The listener is then removed so later layouts don't reset
                // the camera, and 100 pixels of padding keep pins away from the edges.
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        LatLngBounds bounds = locations.build();

                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    }

                });
            }
        }
    }
    @Override
    public void onInfoWindowClick(Marker marker) {
        final String markerId = marker.getId();
        // Markers without a stored branch are ignored.
        if (mMarkerMap.containsKey(markerId)) {
            final Branch branch = mMarkerMap.get(markerId);
            final Intent intent = new Intent(this, BranchesDetailsActivity.class);
            intent.putExtra(BranchesDetailsActivity.EXTRA_BRANCH, branch);
            startActivity(intent);
        }
    }
}
