package com.oa.client.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Events of the calendar views.
 */
public class CalendarEventGroup {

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
