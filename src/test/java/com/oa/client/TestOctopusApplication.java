package com.oa.client;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric picks this class for every test (the manifest's application with "Test" in front).
 * A real process runs OctopusApplication.onCreate once; Robolectric runs it for each test in one
 * JVM, so Picasso's singleton from the previous test is cleared first, then the real onCreate runs.
 */
public class TestOctopusApplication extends OctopusApplication {

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
