package com.oa.client.ui.module.events.tablet;

import android.os.Bundle;

import com.oa.client.model.CalendarEventGroup;
import com.oa.client.ui.module.base.navigable.Navigable;
import com.oa.client.ui.module.events.smartphone.EventsCalendarFragment;

/**
 * The tablet's calendar: the list beside it keeps every event, and a chosen day scrolls the list
 * to that day's first event (GOTO).
 */
public class EventsCalendarTabletFragment extends EventsCalendarFragment {

    @Override
    protected void onDayChosen(long day, CalendarEventGroup group) {
        if (group == null || mNavigableListener == null) return;
        mSelectedDay = day;
        refresh();
        Bundle params = new Bundle();
        params.putParcelable(Navigable.Calls.GOTO.key, group.events.get(0));
        mNavigableListener.notifyCall(Navigable.Calls.GOTO, params);
    }
}
