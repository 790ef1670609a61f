package com.oa.client.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place to mark on the events map.
 */
public class MapMarker {
    public int index;
    public String title;
    public String address;
    public String latitude;
    public String longitude;
    public LatLng latLng;
}
