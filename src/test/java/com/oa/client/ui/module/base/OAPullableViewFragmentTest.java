/*
 * Checks that OAPullableViewFragment hands over the stored result before the online one, even when
 * reading the stored data is slower. A minimal subclass builds a pull-to-refresh list and requests
 * both loads as soon as its view exists. It records the first value of each cursor handed to
 * onFinishLoadData. The test attaches it to a plain FragmentActivity and polls until two values
 * have arrived.
 */
package com.oa.client.ui.module.base;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OAPullableViewFragmentTest {

    /**
     * Next-page loading and queries return null or do nothing, because only the first loads are
     * exercised.
     */
    public static class ListFragment extends OAPullableViewFragment {
        /**
         * Delivered values in arrival order, each being the first column of one cursor.
         */
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public View createModuleView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            mPullableView = new PullToRefreshListView(inflater.getContext());
            mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
            return mPullableView;
        }

        @Override
        public void moduleViewCreated(View view, Bundle state) {
            // mSource is set before the loads, because getData receives it as its source.
            mSource = obtainSourceFromBundle(null);
            // The stored load is requested first, then the online one.
            loadData(false);
            loadData(true);
        }

        @Override
        public String obtainSourceFromBundle(Bundle data) {
            return "feed";
        }

        @Override
        protected Cursor getData(String source, boolean online) {
            if (!online) sleep(); // the online rows come after the stored ones, however slow those are
            // The value names the source, whether it was online, and the inherited index; the test
            // expects index 1, as in "feed:cached:1".
            return rows(source + (online ? ":online:" : ":cached:") + index);
        }

        @Override
        protected Cursor getNextData(String source, boolean online) {
            return null;
        }

        @Override
        protected void onFinishLoadData(Cursor data) {
            // Each cursor holds one row, and it must be moved onto it before getString.
            data.moveToFirst();
            shown.add(data.getString(0));
        }

        @Override
        protected void onFinishLoadNextData(Cursor data) {
        }

        @Override
        public Cursor performQuery(Context context, String source, String sort, Integer limit, String... args) {
            return null;
        }

        private static Cursor rows(String value) {
            MatrixCursor c = new MatrixCursor(new String[]{"v"});
            c.addRow(new Object[]{value});
            return c;
        }

        private static void sleep() {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Up to 500 rounds of 10 ms. The last idle runs anything posted after the final check; there
     * is no assertion here, so the test's equality check fails if too few arrived.
     */
    private static void waitForRows(ListFragment f, int count) throws InterruptedException {
        for (int i = 0; i < 500 && f.shown.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOnlineRowsComeAfterTheStoredOnesHoweverSlowThoseAre() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListFragment f = new ListFragment();
        // commitNow creates the view at once, which starts both loads.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();

        waitForRows(f, 2);
        assertEquals(java.util.Arrays.asList("feed:cached:1", "feed:online:1"), f.shown);
    }
}
