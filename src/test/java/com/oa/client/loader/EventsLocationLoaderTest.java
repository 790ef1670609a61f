package com.oa.client.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.oa.client.model.MapMarker;
import com.oa.client.model.table.module.EventsTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventsLocationLoaderTest {

    private static ArrayList<MapMarker> load(EventsLocationLoader loader) throws InterruptedException {
        final ArrayList<ArrayList<MapMarker>> got = new ArrayList<ArrayList<MapMarker>>();
        Loader.OnLoadCompleteListener<ArrayList<MapMarker>> listener = new Loader.OnLoadCompleteListener<ArrayList<MapMarker>>() {
            @Override
            public void onLoadComplete(Loader<ArrayList<MapMarker>> l, ArrayList<MapMarker> data) {
                got.add(data);
            }
        };
        loader.registerListener(1, listener);
        loader.startLoading();
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.unregisterListener(listener);
        return got.isEmpty() ? null : got.get(0);
    }

    @Test
    public void singleQueryLoadsTheFirstMarkerWithItsStartTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Bundle event = new Bundle();
            event.putString(EventsTables.EventsData.LATITUDE.fieldName, "40.5");
            event.putString(EventsTables.EventsData.LONGITUDE.fieldName, "-3.25");
            event.putString(EventsTables.EventsData.SUMMARY.fieldName, "Concert");
            event.putString(EventsTables.EventsData.START.fieldName, "66600000");
            ArrayList<Bundle> list = new ArrayList<Bundle>();
            list.add(event);
            list.add(event);
            EventsLocationLoader loader = new EventsLocationLoader(RuntimeEnvironment.getApplication(), list, true);

            ArrayList<MapMarker> markers = load(loader);
            assertEquals(1, markers.size());
            assertEquals("Concert", markers.get(0).title);
            assertEquals("18:30h", markers.get(0).address);
            assertEquals(-3.25, markers.get(0).latLng.longitude, 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
