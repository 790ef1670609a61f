/*
 * Drives the EVENTS page, with a GOOGLE_CALENDAR source, on phone and tablet layouts against the
 * backend started in the constructor. open stores the page and events rows, opens the first menu
 * entry and waits for the first page's three rows. rows finds the list fragment directly on a
 * phone, or inside the tablet fragment's flow_main. The phone test loads the next page, opens a
 * detail, then steps list, calendar, map and back to list through the first top-bar button. The
 * tablet test uses the calendar, the search box and the switch button.
 */
package com.oa.client.ui.module.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.oa.client.R;
import com.oa.client.loader.EventsLocationLoader;
import com.oa.client.model.CalendarEventGroup;
import com.oa.client.model.DBManager;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.detail.DetailEventFragment;
import com.oa.client.ui.module.base.navigable.Navigable;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;
import com.oa.client.ui.module.events.smartphone.EventsCalendarFragment;
import com.oa.client.ui.module.events.smartphone.EventsListFragment;
import com.oa.client.ui.module.events.smartphone.EventsMapFragment;
import com.oa.client.ui.module.events.tablet.EventsCalendarTabletFragment;
import com.oa.client.ui.module.events.tablet.EventsTabletFragment;
import com.oa.client.widget.view.twowaygridview.TwoWayGridView;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The events page of the shipped data: six Google Calendar events, three a page, four with a place. */
@RunWith(RobolectricTestRunner.class)
public class ModuleEventsFragmentTest {

    /**
     * Started in the constructor, so every test has a running backend; stop closes it after each
     * test.
     */
    private final Backend mBackend;
    private OAMainActivity mActivity;
    private ModuleEventsFragment mModule;

    public ModuleEventsFragmentTest() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
    }

    @After
    public void stop() {
        mBackend.close();
    }

    /**
     * Up to 400 rounds of a main-looper idle and a 25 ms sleep; the final assertTrue fails the
     * test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private void open() throws Exception {
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("page", "10");
        values.put("name", "Events");
        values.put("type", "EVENTS");
        db.insertOrThrow("PAGE", null, values);
        values = new ContentValues();
        values.put("page", "10");
        values.put("source", "GOOGLE_CALENDAR");
        values.put("source_id", "oa-calendar");
        // The EVENTS row links page 10 to the calendar id oa-calendar.
        db.insertOrThrow("EVENTS", null, values);
        mActivity = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        AdapterView<?> menu = (AdapterView<?>) mActivity.findViewById(android.R.id.list);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        mModule = (ModuleEventsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
        waitFor(() -> rows() == 3);
    }

    /**
     * Returns 0 while the grid has no adapter yet, so waitFor keeps polling instead of failing.
     */
    private int rows() {
        OANavigableItemBaseFragment view = mModule.getCurrentFragment();
        EventsListFragment list = view instanceof EventsTabletFragment
                ? (EventsListFragment) view.getChildFragmentManager().findFragmentById(R.id.flow_main) : (EventsListFragment) view;
        TwoWayGridView grid = (TwoWayGridView) list.getView().findViewById(R.id.twowaygridview);
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /** Chooses the day of the given time (seconds) in the calendar's month. */
    private static void chooseDay(EventsCalendarFragment calendar, long seconds) {
        // Day item ids are compared with CalendarEventGroup.dayOf of the time in milliseconds,
        // hence the factor of 1000. The first matching day is clicked, and an AssertionError is
        // thrown if that day is not in the shown grid.
        GridView days = (GridView) calendar.getView().findViewById(R.id.events_calendar_days);
        for (int i = 0; i < days.getCount(); i++) {
            if (days.getItemIdAtPosition(i) == CalendarEventGroup.dayOf(seconds * 1000)) {
                days.performItemClick(null, i, days.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("day not shown");
    }

    @Test
    public void phoneListsPagesOpensDetailCyclesViewsAndFiltersByDay() throws Exception {
        open();
        // LOAD_NEXT asks the module for the next page, which brings the rows from three to six.
        mModule.notifyCall(Navigable.Calls.LOAD_NEXT, null);
        waitFor(() -> rows() == 6);

        TwoWayGridView grid = (TwoWayGridView) mModule.getCurrentFragment().getView().findViewById(R.id.twowaygridview);
        // Position 5 is the last of the six rows.
        grid.performItemClick(null, 5, 5);
        DetailEventFragment detail = (DetailEventFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame);
        assertEquals("Radio show", ((TextView) detail.getView().findViewById(R.id.detail_event_title)).getText().toString());
        // It has no end date.
        assertEquals(DateManager.getDateTimeFromTimestamp("1800698400000"),
                ((TextView) detail.getView().findViewById(R.id.detail_event_dates)).getText().toString());

        ViewGroup topbar = (ViewGroup) mActivity.findViewById(R.id.oa_topbar_buttons);
        // The first top-bar button cycles the views: the first press shows the calendar.
        topbar.getChildAt(0).performClick();
        EventsCalendarFragment calendar = (EventsCalendarFragment) mModule.getCurrentFragment();
        // A day of the second page: the filter reads the stored events, page 2's too.
        chooseDay(calendar, 1800345600L);
        TextView shown = (TextView) calendar.getView().findViewById(R.id.events_calendar_events);
        // The text has to end with "Concert 4" and hold one line, so only one event is listed for
        // that day.
        waitFor(() -> shown.getText().toString().trim().endsWith("Concert 4") && shown.getText().toString().trim().split("\n").length == 1);

        topbar.getChildAt(0).performClick();
        // The second press shows the map, which is expected to hold one marker.
        EventsMapFragment map = (EventsMapFragment) mModule.getCurrentFragment();
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Concert 4", map.getMarkers().get(0).title);
        // An event whose coordinates are not numbers gets no marker; the others still do.
        Bundle bad = new Bundle(), good = new Bundle();
        // The string "null" is not a number, so this bundle yields no location while the other one
        // does.
        bad.putString("latitude", "null");
        bad.putString("longitude", "null");
        good.putString("latitude", "40.4");
        good.putString("longitude", "-3.7");
        assertEquals(1, new EventsLocationLoader(mActivity, new ArrayList<>(Arrays.asList(bad, good)), false)
                .loadInBackground().size());
        // The third press returns to the list and leaves the detail frame not visible.
        topbar.getChildAt(0).performClick();
        assertTrue(mModule.getCurrentFragment() instanceof EventsListFragment);
        assertTrue(mActivity.findViewById(R.id.oa_detail_frame).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletFiltersByTextScrollsToChosenDayAndSwitchesToTheMap() throws Exception {
        open();
        EventsTabletFragment tablet = (EventsTabletFragment) mModule.getCurrentFragment();
        EventsCalendarTabletFragment calendar = (EventsCalendarTabletFragment) tablet.getChildFragmentManager().findFragmentById(R.id.flow_detail);
        // Choosing a day on the tablet calendar moves the list's selection, expected at row 2.
        chooseDay(calendar, 1800259200L);
        EventsListFragment list = (EventsListFragment) tablet.getChildFragmentManager().findFragmentById(R.id.flow_main);
        assertEquals("Events", ((TextView) list.getView().findViewById(R.id.event_title)).getText().toString());
        assertEquals(2, ((TwoWayGridView) list.getView().findViewById(R.id.twowaygridview)).getSelectedItemPosition());

        ((EditText) list.getView().findViewById(R.id.event_search)).setText("Concert 1");
        waitFor(() -> rows() == 1);

        // The switch button puts the map in flow_detail; idling runs that transaction before the
        // map is looked up.
        tablet.getView().findViewById(R.id.event_switch_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EventsMapFragment map = (EventsMapFragment) tablet.getChildFragmentManager().findFragmentById(R.id.flow_detail);
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals("Here", ((TextView) tablet.getView().findViewById(R.id.event_button)).getText().toString());
        tablet.getView().findViewById(R.id.event_button).performClick();
    }
}
