/*
 * Keeps the rows that have coordinates and runs EventsLocationLoader over them each time the data
 * changes. showMarkers draws the loader's markers either on the map or as text lines, depending on
 * whether a GoogleMap is held. Both onMapReady and onLoadFinished call showMarkers, so whichever
 * of the two comes last draws the final state. MapView lifecycle calls are forwarded only while
 * mMapCreated is true. centerToLocation moves the camera to the device's last known place, or else
 * to the first marker.
 */
package com.oa.client.ui.module.events.smartphone;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrofen.utils.Misc;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oa.client.loader.EventsLocationLoader;
import com.oa.client.model.MapMarker;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;

import java.util.ArrayList;

/**
 * The events with a place, as markers on the map (MapView of play-services-maps). The markers
 * come from EventsLocationLoader; until the map is ready (it never is without Google Play
 * services) they are listed as text over it.
 */
public class EventsMapFragment extends OANavigableItemBaseFragment implements OnMapReadyCallback,
        LoaderManager.LoaderCallbacks<ArrayList<MapMarker>> {

    /**
     * Loader id in this fragment's own LoaderManager.
     */
    private static final int LOCATION_LOADER = 0x0E7E;
    /**
     * Camera zoom for the first marker and for centerToLocation.
     */
    private static final float ZOOM = 13f;

    private MapView mMapView;
    /**
     * True only when MapView.onCreate and getMapAsync both succeeded; it guards every forwarded
     * lifecycle call.
     */
    private boolean mMapCreated;
    /**
     * Null until onMapReady and again after onDestroyView; showMarkers picks map or text by it.
     */
    private GoogleMap mMap;
    private TextView mMarkersView;
    /**
     * Rows handed to the loader; read when onCreateLoader runs.
     */
    private ArrayList<Bundle> mLocated;
    /**
     * Starts empty so showMarkers and centerToLocation can run before any load ends.
     */
    private ArrayList<MapMarker> mMarkers = new ArrayList<MapMarker>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mMapView = new MapView(inflater.getContext());
        root.addView(mMapView);
        mMarkersView = new TextView(inflater.getContext());
        mMarkersView.setGravity(Gravity.BOTTOM);
        // These are pixel values, not dp.
        mMarkersView.setPadding(16, 16, 16, 16);
        mMarkersView.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
        root.addView(mMarkersView);
        try {
            // MapView needs its onCreate before getMapAsync can be called.
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
            mMapCreated = true;
        } catch (RuntimeException | LinkageError e) {
            // Without Google Play services the map cannot be made; the markers are listed instead.
            Log.w(getClass().getSimpleName(), "No map: " + e);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapCreated) mMapView.onResume();
    }

    @Override
    public void onPause() {
        // Pauses the map before the fragment itself, the reverse of onResume.
        if (mMapCreated) mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMapCreated) mMapView.onDestroy();
        // Cleared so that lifecycle calls after the view is gone skip the destroyed MapView.
        mMapCreated = false;
        mMap = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapCreated) mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        showMarkers();
    }

    /**
     * The rows with coordinates are read at once: on a tablet the list may close this cursor later.
     */
    @Override
    public void setDataCursor(Cursor cursor) {
        mLocated = new ArrayList<Bundle>();
        // A null cursor skips the loop and leaves mLocated empty.
        for (boolean row = cursor != null && cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            Bundle event = Misc.getBundleFromCursor(cursor);
            // TextUtils.isEmpty is true for both null and "", so a row needs both LATITUDE and
            // LONGITUDE filled in.
            if (!TextUtils.isEmpty(event.getString(EventsTables.EventsData.LATITUDE.fieldName))
                    && !TextUtils.isEmpty(event.getString(EventsTables.EventsData.LONGITUDE.fieldName))) {
                mLocated.add(event);
            }
        }
        // Rewinds so the next reader of the cursor starts at its first row.
        if (cursor != null) cursor.moveToFirst();
        super.setDataCursor(cursor);
    }

    /**
     * The loader makes the markers of the rows with coordinates.
     */
    @Override
    public void onDataChanged() {
        // restartLoader makes a new loader each time, so onCreateLoader reads the current
        // mLocated.
        getLoaderManager().restartLoader(LOCATION_LOADER, null, this);
    }

    @Override
    public Loader<ArrayList<MapMarker>> onCreateLoader(int id, Bundle args) {
        return new EventsLocationLoader(getActivity(), mLocated, false);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<MapMarker>> loader, ArrayList<MapMarker> markers) {
        mMarkers = markers;
        showMarkers();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<MapMarker>> loader) {
    }

    public ArrayList<MapMarker> getMarkers() {
        return mMarkers;
    }

    private void showMarkers() {
        if (mMap == null) {
            // Without a map, each marker becomes a line such as "Concert (Main Square) 41.3, 2.1".
            StringBuilder text = new StringBuilder();
            for (MapMarker marker : mMarkers) {
                text.append(marker.title).append(" (").append(marker.address).append(") ")
                        .append(marker.latitude).append(", ").append(marker.longitude).append('\n');
            }
            if (mMarkersView != null) mMarkersView.setText(text);
            return;
        }
        // clear removes the earlier markers, so a reload does not add them twice.
        mMarkersView.setVisibility(View.GONE);
        mMap.clear();
        for (MapMarker marker : mMarkers) {
            mMap.addMarker(new MarkerOptions().position(marker.latLng).title(marker.title).snippet(marker.address));
        }
        // The camera moves to the first marker only when there is one.
        if (!mMarkers.isEmpty()) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMarkers.get(0).latLng, ZOOM));
    }

    /**
     * Centers the map on the device's last known place, else on the first event's.
     */
    public void centerToLocation() {
        // The first marker is the fallback target; it stays null when there are no markers.
        LatLng target = mMarkers.isEmpty() ? null : mMarkers.get(0).latLng;
        try {
            LocationManager locations = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // PASSIVE_PROVIDER gives a fix that another app already obtained, without a new
            // request; it may be null.
            Location here = locations.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (here != null) target = new LatLng(here.getLatitude(), here.getLongitude());
        } catch (SecurityException e) {
            Log.w(getClass().getSimpleName(), "No location permission");
        }
        // Does nothing when there is no map or no target.
        if (mMap != null && target != null) mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, ZOOM));
    }
}
