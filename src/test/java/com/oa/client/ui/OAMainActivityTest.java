/*
 * Drives OAMainActivity under Robolectric on a database seeded directly, without going through the
 * splash. openCouponPage writes an app config, one COUPONS page and one coupon row, builds the
 * activity and clicks the first menu entry. One test checks that the stored colour is loaded and
 * that both push calls reach a local backend with the same token. The other rotates the device and
 * checks that the same activity keeps the page open while the coupon view is rebuilt.
 */
package com.oa.client.ui;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.helper.OAConfig;
import com.oa.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OAMainActivityTest {

    /**
     * Inserts one row from alternating column and value arguments, so pairs must have an even
     * length. insertOrThrow makes a rejected row fail the test immediately.
     */
    private static void insert(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insertOrThrow(table, null, values);
    }

    /**
     * Returns a frame container, whose visibility shows whether the menu or the content is on
     * screen.
     */
    private static View frame(OAMainActivity a, int id) {
        return a.findViewById(id);
    }

    /** A coupon page stored by an earlier run (with the app's configuration), opened from the menu. */
    private static ActivityController<OAMainActivity> openCouponPage() {
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        insert(db, "APPCONFIG", "clsid", "app", "color_main", "#123456");
        insert(db, "PAGE", "page", "p1", "name", "Coupon", "type", "COUPONS");
        insert(db, "COUPONS", "page", "p1", "name", "Two for one", "date_start", "01/01/24", "date_end", "31/12/30");
        // setup runs the activity through create, start, resume and visible, so the menu list
        // exists before position 0, the only page, is clicked.
        ActivityController<OAMainActivity> controller = Robolectric.buildActivity(OAMainActivity.class).setup();
        ((ListView) controller.get().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        return controller;
    }

    /**
     * Keeps what follows the last 'token=' in a recorded request; the greedy .* also swallows any
     * earlier occurrence.
     */
    private static String token(String record) {
        return record.replaceAll(".*token=", "");
    }

    @Test
    public void openedWithoutTheSplashTheMainScreenLoadsTheStoredConfigurationAndRegistersForPush() throws Exception {
        // Serves the files in stubs/data. It is closed in finally so that a failed assertion does
        // not leave it running.
        Backend backend = Backend.start(new File("stubs/data"));
        try {
            OAMainActivity a = openCouponPage().get();
            assertEquals(a.getString(R.string.coupon_available), ((TextView) a.findViewById(R.id.coupons_validate)).getText().toString());
            assertEquals(Color.parseColor("#123456"), OAConfig.getColor(OAConfig.Color.MAIN));

            // Both push calls are signed; the stand-in records only those whose signature fits.
            for (int i = 0; i < 200 && backend.records("read-all-notifications").isEmpty(); i++) Thread.sleep(25);
            // register is read only after the loop has waited up to 200 × 25 ms, five seconds, for
            // the read-all-notifications record.
            String registered = backend.records("register").get(0);
            // The register body starts with the appid taken from the stored clsid 'app'.
            assertEquals("appid=app", registered.substring(0, registered.indexOf('&')));
            assertFalse(token(registered).isEmpty());
            // Both calls must carry the same non-empty token.
            assertEquals(token(registered), token(backend.records("read-all-notifications").get(0)));
        } finally {
            backend.close();
        }
    }

    @Test
    public void turningTheDeviceKeepsTheOpenPageAndRebuildsTheCouponForItsOrientation() {
        ActivityController<OAMainActivity> controller = openCouponPage();
        OAMainActivity a = controller.get();
        // Kept so its identity can be compared after the change.
        View before = a.findViewById(R.id.coupons_validate);
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change goes through the controller, and assertSame below shows that the activity
        // instance is kept rather than recreated.
        controller.configurationChange(land);
        // Runs the work posted by the change before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(a, controller.get());
        assertEquals(View.VISIBLE, frame(a, R.id.oa_content_frame).getVisibility());
        assertEquals("Coupon", ((TextView) a.findViewById(R.id.oa_topbar_title)).getText().toString());
        // A different view object: the coupon content was inflated again for landscape.
        assertNotSame(before, a.findViewById(R.id.coupons_validate));
        // Back on an open page returns to the menu frame instead of finishing the activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, frame(a, R.id.oa_menu_frame).getVisibility());
        assertFalse(a.isFinishing());
    }
}
