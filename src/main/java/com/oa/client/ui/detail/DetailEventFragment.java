/*
 * Shows one event from its EVENTS_DATA row passed as arguments. Every field except the title goes
 * through show, which hides the line when it has no text, so an event without a place, description
 * or link shows fewer lines. The dates line joins the start and end times, dropping the end when
 * it is zero.
 */
package com.oa.client.ui.detail;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrofen.utils.Objects;
import com.fenrofen.utils.date.DateManager;
import com.oa.client.R;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.EventsTables.EventsData;
import com.oa.client.ui.base.OAFragment;

/**
 * One event (its EVENTS_DATA row as arguments): title, dates, place, description and link.
 */
public class DetailEventFragment extends OAFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_event, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle data = getArguments();
        view.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        // The title is always shown, even when the summary is empty.
        OAConfig.text(view, R.id.detail_event_title, OAConfig.Color.HEADING).setText(data.getString(EventsData.SUMMARY.fieldName));

        String start = DateManager.getDateTimeFromTimestamp(data.getString(EventsData.START.fieldName)),
               endStamp = data.getString(EventsData.END.fieldName),
               // A missing date_end is stored as 0: no end then.
               end = Objects.parse(endStamp, Long.class) == 0 ? "" : DateManager.getDateTimeFromTimestamp(endStamp);
        // For example, an end stamp of 0 gives "start" alone, while a set end gives "start - end".
        show(view, R.id.detail_event_dates, TextUtils.isEmpty(end) ? start : start + " - " + end, OAConfig.Color.MAIN);
        show(view, R.id.detail_event_place, data.getString(EventsData.LOCATION.fieldName), OAConfig.Color.SECONDARY);
        String description = data.getString(EventsData.DESCRIPTION.fieldName);
        // The description is parsed as HTML; an empty one becomes null, so show hides the line.
        show(view, R.id.detail_event_description, TextUtils.isEmpty(description) ? null : Html.fromHtml(description), OAConfig.Color.TEXT);
        show(view, R.id.detail_event_link, data.getString(EventsData.LINK.fieldName), OAConfig.Color.MAIN);
    }

    /**
     * Empty or null text hides the line. Links take the same color as the text, so a link line
     * matches its style.
     */
    private static void show(View root, int id, CharSequence text, OAConfig.Color color) {
        TextView view = OAConfig.text(root, id, color);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setLinkTextColor(OAConfig.getColor(color));
        view.setText(text);
    }
}
