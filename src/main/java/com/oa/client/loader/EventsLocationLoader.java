/*
 * Turns event bundles into map markers on a background thread: each bundle's latitude, longitude,
 * summary and formatted start time become one MapMarker holding a LatLng. With singleQuery only
 * the first bundle is used; otherwise every bundle is tried in order. verifyLoad reports false
 * while the list is null, which is the state onReset leaves behind.
 */
package com.oa.client.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.task.GenericLoader;
import com.oa.client.model.MapMarker;
import com.oa.client.model.table.module.EventsTables;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class EventsLocationLoader extends GenericLoader<ArrayList<MapMarker>> {

    private ArrayList<Bundle> mList;
    private boolean mSingleQuery;

    /**
     * Formats a start of 14:05 as "14:05h"; it is an instance field, so each loader has its own
     * formatter.
     */
    private final SimpleDateFormat SIMPLE_FORMAT = new SimpleDateFormat("HH:mm'h'");

    public EventsLocationLoader(Context context, ArrayList<Bundle> list, boolean singleQuery) {
        super(context);
        mList = list;
        mSingleQuery = singleQuery;
    }

    @Override
    public ArrayList<MapMarker> loadInBackground() {
        ArrayList<MapMarker> markerList = new ArrayList<MapMarker>();
        // A single query on an empty list falls to the loop, which runs zero times and returns an
        // empty list.
        if (mSingleQuery && mList.size() > 0) {
            addMarkerFromBundle(mList.get(0), markerList);
        } else {
            for (int i = 0; i < mList.size(); ++i) {
                addMarkerFromBundle(mList.get(i), markerList);
            }
        }
        return markerList;
    }

    /**
     * JSON and IO exceptions, and a non-numeric coordinate that makes Double.parseDouble throw,
     * are logged, and that bundle gives no marker; the other bundles still do.
     */
    private void addMarkerFromBundle(Bundle location, List<MapMarker> markerList) {
        try {
            String latitude = location.getString(EventsTables.EventsData.LATITUDE.fieldName);
            String longitude = location.getString(EventsTables.EventsData.LONGITUDE.fieldName);
            String summary = location.getString(EventsTables.EventsData.SUMMARY.fieldName);
            String start = DateManager.formatDate(SIMPLE_FORMAT, null, location.getString(EventsTables.EventsData.START.fieldName));
            // Every marker built here gets index -1.
            MapMarker mapMarker = processMarker(-1, latitude, longitude, summary, start);
            markerList.add(mapMarker);
        } catch (JSONException | IOException | NumberFormatException e) {
            Log.d(getClass().getCanonicalName(), "Error while getting map marker location:" + e.getLocalizedMessage());
        }
    }

    private MapMarker processMarker(int index, String latitude, String longitude, String summary, String start) throws JSONException,
            IOException {
        MapMarker mapMarker = new MapMarker();
        mapMarker.index = index;
        mapMarker.title = summary;
        mapMarker.address = start;
        mapMarker.latitude = latitude;
        mapMarker.longitude = longitude;
        // "40.4" parses to 40.4, while text such as "abc" throws NumberFormatException, which
        // addMarkerFromBundle catches.
        mapMarker.latLng = new LatLng(Double.parseDouble(mapMarker.latitude), Double.parseDouble(mapMarker.longitude));
        return mapMarker;
    }

    @Override
    protected boolean verifyLoad() {
        return mList != null; //If there's no data ready, there's no point to load the data
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Drops the bundles so verifyLoad reports false after a reset.
        mList = null;
    }

}
