/*
 * Turns the module's event rows into day groups and event text, and shows them under a month grid
 * drawn by DaysAdapter. DaysAdapter reads the shared state mMonth, mGroups and mSelectedDay. New
 * data arrives in setDataCursor and is drawn in onDataChanged. onDataChanged moves the month to
 * the earliest event until mMonthFixed is set. Paging, goToCurrentDate and that first move all set
 * mMonthFixed. A chosen day is sent to the module as a FILTER call, and the filtered rows come
 * back through setDataCursor. refresh redraws the month title and the grid from the shared state.
 */
package com.oa.client.ui.module.events.smartphone;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.graphics.Graphics;
import com.oa.client.R;
import com.oa.client.model.CalendarEventGroup;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.ui.module.base.navigable.Navigable;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeMap;

/**
 * A month of days, the days with events marked, and the events shown under it. Choosing a day
 * filters the events to that day (FILTER "start_##_end"); choosing it again shows them all.
 */
public class EventsCalendarFragment extends OANavigableItemBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * SimpleDateFormat keeps mutable state, so each fragment has its own; both use the device's
     * default locale and time zone.
     */
    private final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM yyyy");
    private final SimpleDateFormat EVENT_FORMAT = new SimpleDateFormat("dd/MM HH:mm");

    /** The first day of the month shown: that of the first event until a month is asked for. */
    protected Calendar mMonth;
    /**
     * Once true, new data no longer moves the month shown.
     */
    private boolean mMonthFixed;
    /**
     * Midnight of the chosen day as a getItemId value, or 0 when no day is chosen.
     */
    protected long mSelectedDay;
    /**
     * Keys are compared with DaysAdapter.getItemId values, so a cell's id finds its group;
     * firstKey is the earliest day.
     */
    protected TreeMap<Long, CalendarEventGroup> mGroups = new TreeMap<Long, CalendarEventGroup>();
    private TextView mMonthView, mEventsView;
    /**
     * One line per event of the last rows read; null until a non-null cursor arrives.
     */
    private StringBuilder mEvents;
    private final DaysAdapter mDays = new DaysAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.events_calendar_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMonthView = (TextView) view.findViewById(R.id.events_calendar_month);
        mMonthView.setTextColor(OAConfig.getColor(OAConfig.Color.HEADING));
        mEventsView = (TextView) view.findViewById(R.id.events_calendar_events);
        mEventsView.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
        GridView days = (GridView) view.findViewById(R.id.events_calendar_days);
        days.setAdapter(mDays);
        days.setOnItemClickListener(this);
        view.findViewById(R.id.events_calendar_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        view.findViewById(R.id.events_calendar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        // Called after the views are found, because super runs onDataChanged when a cursor is
        // already held, and that uses mEventsView.
        super.onViewCreated(view, savedInstanceState);
        // Today's month for now; onDataChanged may still move it, since mMonthFixed stays false.
        if (mMonth == null) showMonth(System.currentTimeMillis());
        refresh();
    }

    /**
     * The rows are read at once: on a tablet the list may close this cursor later. While a day is
     * chosen the rows are that day's only, so the marks stay those of all rows.
     */
    @Override
    public void setDataCursor(Cursor cursor) {
        if (cursor != null) {
            if (mSelectedDay == 0) mGroups = CalendarEventGroup.groupByDay(cursor);
            // Rebuilt from every cursor, so the text follows the day filter while the marks do
            // not.
            mEvents = new StringBuilder();
            for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
                String start = cursor.getString(cursor.getColumnIndex(EventsTables.EventsData.START.fieldName));
                // Each line is the start time in the dd/MM HH:mm form, two spaces, then the
                // summary, e.g. "05/03 18:30  Concert".
                mEvents.append(DateManager.formatDate(EVENT_FORMAT, null, start)).append("  ")
                        .append(cursor.getString(cursor.getColumnIndex(EventsTables.EventsData.SUMMARY.fieldName))).append('\n');
            }
            // Rewinds so the next reader of the cursor starts at its first row.
            cursor.moveToFirst();
        }
        super.setDataCursor(cursor);
    }

    @Override
    public void onDataChanged() {
        // The month follows the earliest event only once, and only if nothing has fixed it yet.
        if (!mMonthFixed && !mGroups.isEmpty()) {
            showMonth(mGroups.firstKey());
            mMonthFixed = true;
        }
        // mEvents is always set here, because onDataChanged runs only after a non-null cursor
        // passed through setDataCursor.
        mEventsView.setText(mEvents);
        refresh();
    }

    /**
     * Shows the month of today.
     */
    public void goToCurrentDate() {
        showMonth(System.currentTimeMillis());
        mMonthFixed = true;
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Blank leading cells have id 0 and are ignored; a day without events passes a null group.
        long day = mDays.getItemId(position);
        if (day != 0) onDayChosen(day, mGroups.get(day));
    }

    /**
     * Filters the events to the chosen day, or back to all of them when it is chosen again.
     */
    protected void onDayChosen(long day, CalendarEventGroup group) {
        // Choosing the selected day again sets it back to 0, and the params then carry no FILTER
        // key.
        mSelectedDay = mSelectedDay == day ? 0 : day;
        Bundle params = new Bundle();
        if (mSelectedDay != 0) {
            // For a day starting at midnight M, the range is M to M + 86399999 ms, the last
            // millisecond before the next midnight on a 24-hour day.
            params.putString(Navigable.Calls.FILTER.key, day + "_##_" + (day + DateUtils.DAY_IN_MILLIS - 1));
        }
        // Redraws the highlight before the module reloads the rows.
        refresh();
        if (mNavigableListener != null) mNavigableListener.notifyCall(Navigable.Calls.FILTER, params);
    }

    private void showMonth(long time) {
        mMonth = Calendar.getInstance();
        // dayOf gives the day's start, and day 1 then makes mMonth the month's first day, which
        // offset relies on.
        mMonth.setTimeInMillis(CalendarEventGroup.dayOf(time));
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
    }

    private void moveMonth(int months) {
        // Calendar.add carries over the year, so one month back from January gives December of the
        // year before.
        mMonth.add(Calendar.MONTH, months);
        mMonthFixed = true;
        refresh();
    }

    protected void refresh() {
        // goToCurrentDate can run before the view exists or before any month is set.
        if (mMonthView == null || mMonth == null) return;
        mMonthView.setText(MONTH_FORMAT.format(mMonth.getTime()));
        mDays.notifyDataSetChanged();
    }

    /**
     * The days of the month shown, after blank cells up to its first weekday.
     */
    private class DaysAdapter extends BaseAdapter {

        private int offset() {
            // With the month starting on Wednesday (4) and weeks on Sunday (1), (4-1+7)%7 gives 3
            // blank cells; with weeks on Monday (2), a Sunday start gives (1-2+7)%7 = 6.
            return (mMonth.get(Calendar.DAY_OF_WEEK) - mMonth.getFirstDayOfWeek() + 7) % 7;
        }

        @Override
        public int getCount() {
            // For example, 3 blank cells plus 31 days give 34 cells.
            return mMonth == null ? 0 : offset() + mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        @Override
        public Object getItem(int position) {
            return mGroups.get(getItemId(position));
        }

        /** The day's midnight, or 0 for a blank cell. */
        @Override
        public long getItemId(int position) {
            // With offset 3, position 3 is day 1; getCount keeps positions within the month's last
            // day.
            int day = position - offset() + 1;
            if (day < 1) return 0;
            // Works on a clone so mMonth stays on day 1.
            Calendar c = (Calendar) mMonth.clone();
            c.set(Calendar.DAY_OF_MONTH, day);
            return c.getTimeInMillis();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            // Converted cells are reused, so padding, text, typeface and colors are all set on
            // every call.
            int padding = (int) Graphics.dpToPx(8, parent.getContext());
            cell.setPadding(0, padding, 0, padding);
            cell.setGravity(Gravity.CENTER);
            long day = getItemId(position);
            cell.setText(day == 0 ? "" : String.valueOf(position - offset() + 1));
            boolean marked = mGroups.containsKey(day);
            // Bold marks today's cell.
            cell.setTypeface(null, day == CalendarEventGroup.dayOf(System.currentTimeMillis()) ? Typeface.BOLD : Typeface.NORMAL);
            cell.setTextColor(OAConfig.getColor(marked ? OAConfig.Color.BG : OAConfig.Color.TEXT));
            // Background: the chosen day wins over the event mark; other cells stay transparent.
            cell.setBackgroundColor(day != 0 && day == mSelectedDay ? OAConfig.getColor(OAConfig.Color.HEADING)
                    : marked ? OAConfig.getColor(OAConfig.Color.MAIN) : Color.TRANSPARENT);
            return cell;
        }
    }
}
