/*
 * Checks CouponsFragment's state against the server time saved through OAConfig and the coupon's
 * start and end dates, then its validation with the backend. open saves a server time, builds the
 * coupon arguments and replaces the content frame with a new fragment, so each call derives its
 * state anew from the stored preferences. The second test validates once and reads the use time
 * saved under the coupon's preference key. It then reopens the coupon on either side of the
 * 24-hour bound.
 */
package com.oa.client.ui.module.coupons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.fenrofen.utils.prefs.SharedHelper;
import com.oa.client.R;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.OAMainActivity;
import com.oa.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CouponsFragmentTest {

    /**
     * JUnit creates a new test instance for every test, so each test gets its own activity.
     */
    private final OAMainActivity mActivity = Robolectric.buildActivity(OAMainActivity.class).setup().get();

    /** The coupon page opened on the given server clock, as a new screen (a restart keeps only the preferences). */
    private CouponsFragment open(long serverTime, String start, String end) {
        // The server time is saved before the fragment is created, so the new fragment reads it.
        OAConfig.setServerTime(mActivity, serverTime);
        Bundle coupon = new Bundle();
        coupon.putString("_id", "1");
        coupon.putString("page", "11");
        coupon.putString("name", "Two for one");
        coupon.putString("date_start", start);
        coupon.putString("date_end", end);
        CouponsFragment page = new CouponsFragment();
        page.setArguments(coupon);
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.oa_content_frame, page).commitNow();
        return page;
    }

    /**
     * Local midnight of a dd/MM/yy date in milliseconds; day("01/01/24") - 1 is one millisecond
     * before the start day.
     */
    private static long day(String date) throws Exception {
        return new SimpleDateFormat("dd/MM/yy").parse(date).getTime();
    }

    @Test
    public void stateFollowsTheServerClockAtTheDateBounds() throws Exception {
        // One millisecond before the start day is expired and the start instant is available. The
        // end date is compared at its midnight, so one millisecond after it is expired.
        assertEquals(CouponsFragment.STATE_EXPIRED, open(day("01/01/24") - 1, "01/01/24", "31/12/30").mCouponState);
        assertEquals(CouponsFragment.STATE_AVAILABLE, open(day("01/01/24"), "01/01/24", "31/12/30").mCouponState);
        CouponsFragment page = open(day("31/12/30") + 1, "01/01/24", "31/12/30");
        assertEquals(CouponsFragment.STATE_EXPIRED, page.mCouponState);
        assertEquals("Expired", ((TextView) page.getView().findViewById(R.id.coupons_validate)).getText().toString());
    }

    @Test
    public void tapValidatesWithTheBackendThenLocksFor24Hours() throws Exception {
        Backend backend = Backend.start(new File("stubs/data"));
        try {
            // The real clock is used so the app's time and the backend's own clock agree.
            long now = System.currentTimeMillis();
            CouponsFragment page = open(now, "01/01/24", "31/12/30");
            assertEquals(CouponsFragment.STATE_AVAILABLE, page.mCouponState);
            page.getView().findViewById(R.id.coupons_validate).performClick();
            // Polls until the state leaves AVAILABLE, at most 200 rounds of 25 ms.
            for (int i = 0; i < 200 && page.mCouponState == CouponsFragment.STATE_AVAILABLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(CouponsFragment.STATE_READY, page.mCouponState);
            // The regex keeps only what follows the last "status=" in the first valid_coupon
            // record.
            assertEquals("true", backend.records("valid_coupon").get(0).replaceAll(".*status=", ""));

            // The key ends in the coupon's _id, 1, and the stored value is the use time in
            // milliseconds as text.
            long used = Long.parseLong(SharedHelper.getString(mActivity, "com.octopusapps.COUPONS.usage_persistence_key_1"));
            // Exactly one day after the use the coupon is still used; one millisecond later it is
            // available again.
            assertEquals(CouponsFragment.STATE_USED, open(used + DateUtils.DAY_IN_MILLIS, "01/01/24", "31/12/30").mCouponState);
            page = open(used + DateUtils.DAY_IN_MILLIS + 1, "01/01/24", "31/12/30");
            assertEquals(CouponsFragment.STATE_AVAILABLE, page.mCouponState);
            // The backend's own clock still sees the use of a moment ago, so it refuses.
            page.getView().findViewById(R.id.coupons_validate).performClick();
            for (int i = 0; i < 200 && page.mCouponState == CouponsFragment.STATE_AVAILABLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(CouponsFragment.STATE_USED, page.mCouponState);
        } finally {
            backend.close();
        }
    }
}
