/*
 * Inflates the pullable grid layout into a plain Activity and fills its TwoWayGridView with 40
 * rows, each at least 120 px tall. It then drives synthetic upward drags and checks that pull-up
 * reaches the listener only when the grid is scrolled to its last row, and that pull-down never
 * does. @Config(application = Application.class) makes Robolectric use a bare Application instead
 * of the one declared in the manifest.
 */
package com.oa.client.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.R;
import com.oa.client.widget.view.twowaygridview.TwoWayGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullableGridTest {

    /**
     * These are instance fields because the anonymous listener increments them. JUnit gives each
     * test a new instance, so they start at 0.
     */
    private int pullDowns, pullUps;

    @Test
    public void pullUpAsksForTheNextPageOnlyAtTheEndOfTheGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.pullable_grid_layout);
        @SuppressWarnings("unchecked")
        PullToRefreshBase<TwoWayGridView> pullable =
                (PullToRefreshBase<TwoWayGridView>) activity.findViewById(R.id.pullableView);
        // BOTH enables pulls at both ends. Without the end direction, pull-up could not be
        // reported at all.
        pullable.setMode(PullToRefreshBase.Mode.BOTH);
        pullable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<TwoWayGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<TwoWayGridView> view) {
                pullDowns++;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<TwoWayGridView> view) {
                pullUps++;
            }
        });
        TwoWayGridView grid = pullable.getRefreshableView();
        // Only the count of 40 matters, since getView ignores the null items. Each call builds a
        // new TextView with no recycling, which is fine for 40 rows.
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[40]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setMinHeight(120);
                return row;
            }
        });
        // Runs the posted layout passes so the grid has sizes and children before any touch.
        shadowOf(Looper.getMainLooper()).idle();

        // At the top of the grid a pull up scrolls it: no next page.
        pullUp(pullable);
        // The grid starts at row 0, so the drag must scroll the grid instead of asking for more.
        assertEquals(0, pullUps);

        // Index 39 is the last of the 40 rows. The idle lets the new selection be laid out.
        grid.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        pullUp(pullable);
        assertEquals(1, pullUps);
        // The drag goes upward, so it must not be read as a pull-down.
        assertEquals(0, pullDowns);
    }

    private static void pullUp(View view) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the horizontal centre, 20 px above the bottom edge.
        float x = view.getWidth() / 2f, y = view.getHeight() - 20;
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of 60 px each, 10 ms apart, reach 600 px above the start at t + 100.
        for (int i = 1; i <= 10; i++) {
            touch(view, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60);
        }
        // Releases at the final position, then idles the looper for 2 s of clock time so posted
        // animations and the refresh callback can run.
        touch(view, t + 120, MotionEvent.ACTION_UP, x, y - 600);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Both downTime and eventTime are given the same time, with metaState 0. recycle returns
        // the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
