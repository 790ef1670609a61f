package com.oa.client.model;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenrofen.utils.Misc;
import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.module.EventsTables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

/**
 * Events of the calendar views: the events that start on one day (local time), in their order.
 */
public class CalendarEventGroup {

    public final long day;
    public final ArrayList<Event> events = new ArrayList<Event>();

    public CalendarEventGroup(long day) {
        this.day = day;
    }

    /**
     * The cursor's events by the start of their day; the cursor is left where it was.
     */
    public static TreeMap<Long, CalendarEventGroup> groupByDay(Cursor cursor) {
        TreeMap<Long, CalendarEventGroup> groups = new TreeMap<Long, CalendarEventGroup>();
        int position = cursor.getPosition();
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            long day = dayOf(Table.getLongWithNull(cursor, EventsTables.EventsData.START.fieldName));
            if (!groups.containsKey(day)) groups.put(day, new CalendarEventGroup(day));
            groups.get(day).events.add(new Event(Misc.getBundleFromCursor(cursor)));
        }
        cursor.moveToPosition(position);
        return groups;
    }

    /**
     * Midnight (local time) of the day of the given time.
     */
    public static long dayOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * One event; data holds its EVENTS_DATA row by column name.
     */
    public static class Event implements Parcelable {

        public Bundle data;

        public Event(Bundle data) {
            this.data = data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(data);
        }

        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel source) {
                return new Event(source.readBundle(Event.class.getClassLoader()));
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };
    }
}
