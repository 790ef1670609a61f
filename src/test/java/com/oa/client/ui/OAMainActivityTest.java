package com.oa.client.ui;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.base.OAFragment;
import com.oa.client.ui.detail.Shareable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OAMainActivityTest {

    public static class PageFragment extends OAFragment implements Shareable {
        boolean shared;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new TextView(inflater.getContext());
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            showShareButton();
        }

        @Override
        public void onDestroy() {
            hideShareButton();
            super.onDestroy();
        }

        @Override
        public void share() {
            shared = true;
        }
    }

    /** The main activity with a screen for RSS pages and their details. */
    public static class RssActivity extends OAMainActivity {
        @Override
        protected Fragment newModuleFragment(OATab tab) {
            return tab == OATab.RSS ? new PageFragment() : null;
        }

        @Override
        protected Fragment newDetailFragment(OATab tab) {
            return tab == OATab.RSS ? new PageFragment() : null;
        }
    }

    private static void insert(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insertOrThrow(table, null, values);
    }

    private static View frame(OAMainActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void pageOpensFromTheMenuDetailAndBackNavigateAndShareFollowsTheShownScreen() {
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        insert(db, "PAGE", "page", "p1", "name", "News", "type", "RSS");
        insert(db, "RSS", "page", "p1", "url", "https://feeds.example/news.xml");

        RssActivity a = Robolectric.buildActivity(RssActivity.class).setup().get();
        ListView menu = (ListView) a.findViewById(android.R.id.list);
        assertEquals(1, menu.getAdapter().getCount());
        View row = menu.getAdapter().getView(0, null, menu);
        assertEquals("News", ((TextView) row.findViewById(R.id.oa_menu_title)).getText().toString());

        menu.performItemClick(row, 0, 0);
        PageFragment page = (PageFragment) a.getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
        assertEquals("https://feeds.example/news.xml", page.getArguments().getString("url"));
        assertEquals("News", page.getModuleTitle());
        assertEquals(OATab.RSS, page.getTab());
        assertEquals(View.GONE, frame(a, R.id.oa_menu_frame).getVisibility());

        Bundle item = new Bundle();
        item.putString("title", "First");
        page.showDetail(OATab.RSS, item, true);
        PageFragment detail = (PageFragment) a.getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame);
        assertEquals("First", detail.getArguments().getString("title"));
        assertEquals(View.VISIBLE, frame(a, R.id.oa_detail_frame).getVisibility());

        frame(a, R.id.oa_share_button).performClick();
        assertTrue(detail.shared && !page.shared);

        a.onBackPressed();
        assertEquals(View.GONE, frame(a, R.id.oa_detail_frame).getVisibility());
        assertEquals(View.GONE, frame(a, R.id.oa_share_button).getVisibility());
        assertEquals(View.VISIBLE, frame(a, R.id.oa_content_frame).getVisibility());

        a.onBackPressed();
        assertEquals(View.VISIBLE, frame(a, R.id.oa_menu_frame).getVisibility());
        assertEquals(View.GONE, frame(a, R.id.oa_content_frame).getVisibility());
    }

    /** A coupon page stored by an earlier run (with the app's configuration), opened from the menu. */
    private static ActivityController<OAMainActivity> openCouponPage() {
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        insert(db, "APPCONFIG", "clsid", "app", "color_main", "#123456");
        insert(db, "PAGE", "page", "p1", "name", "Coupon", "type", "COUPONS");
        insert(db, "COUPONS", "page", "p1", "name", "Two for one", "date_start", "01/01/24", "date_end", "31/12/30");
        ActivityController<OAMainActivity> controller = Robolectric.buildActivity(OAMainActivity.class).setup();
        ((ListView) controller.get().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        return controller;
    }

    @Test
    public void openedWithoutTheSplashTheMainScreenLoadsTheStoredConfiguration() {
        OAMainActivity a = openCouponPage().get();
        assertEquals(a.getString(R.string.coupon_available), ((TextView) a.findViewById(R.id.coupons_validate)).getText().toString());
        assertEquals(Color.parseColor("#123456"), OAConfig.getColor(OAConfig.Color.MAIN));
    }

    @Test
    public void turningTheDeviceKeepsTheOpenPageAndRebuildsTheCouponForItsOrientation() {
        ActivityController<OAMainActivity> controller = openCouponPage();
        OAMainActivity a = controller.get();
        View before = a.findViewById(R.id.coupons_validate);
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(a, controller.get());
        assertEquals(View.VISIBLE, frame(a, R.id.oa_content_frame).getVisibility());
        assertEquals("Coupon", ((TextView) a.findViewById(R.id.oa_topbar_title)).getText().toString());
        assertNotSame(before, a.findViewById(R.id.coupons_validate));
        a.onBackPressed();
        assertEquals(View.VISIBLE, frame(a, R.id.oa_menu_frame).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aTabWithoutDetailScreenOpensNothing() {
        OAMainActivity a = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        a.showDetail(OATab.MENU, new Bundle(), true);
        assertEquals(View.GONE, frame(a, R.id.oa_detail_frame).getVisibility());
    }
}
