package com.oa.client;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OctopusApplicationTest {

    @Test
    public void onCreateOnPhone() {
        OctopusApplication.TabletCompat compat = OctopusApplication.getTabletCompat();
        assertTrue(compat.isCompatible());
        assertFalse(compat.isTabletCompatible());
        assertFalse(OctopusApplication.isRtm());
        // A phone build made for tablets only is not compatible.
        compat.forceDevice(OctopusApplication.TabletCompat.TABLET);
        assertFalse(compat.isCompatible());
        // onCreate has already handed its Picasso to Picasso as the singleton.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onCreateOnTablet() {
        OctopusApplication.TabletCompat compat = OctopusApplication.getTabletCompat();
        assertTrue(compat.isTabletCompatible());
        // A tablet stays compatible with a smartphone-only build, without its tablet layouts.
        compat.forceDevice(OctopusApplication.TabletCompat.SMARTPHONE);
        assertTrue(compat.isCompatible());
        assertFalse(compat.isTabletCompatible());
    }
}
