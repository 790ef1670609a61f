/*
 * Paged loader for events of one source. In online mode fetchData downloads one page from the
 * backend, picking the endpoint by data source type, and queues one insert per event in the shared
 * transaction; queryData then reads the stored events back through the Loadable with the filter.
 * The first page, with no next-page token, also queues deletion of that source's stored events so
 * a refresh replaces them, while later pages add to them. The server's next_page value goes to
 * updateNextPage for the following call.
 */
package com.oa.client.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.stream.Net;
import com.oa.client.loader.base.OACursorPagedLoader;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.ui.module.base.Loadable;
import com.oa.client.ui.module.events.ModuleEventsFragment;
import com.oa.client.util.api.ServerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsLoader extends OACursorPagedLoader {

    private String mNextPage;
    private final Loadable mLoadable;
    private final boolean mOnlineMode;
    private final ModuleEventsFragment.DataSource mDataSource;
    private final String mSourceID;
    private final String mFilter;

    public EventsLoader(Loadable loadable, Context context, String sourceID, ModuleEventsFragment.DataSource dataSource, String filter, boolean onlineMode,
                        String nextPage, OACursorPagedLoader.NextPageListener listener) {
        super(EventsLoader.class, context, listener);
        mSourceID = sourceID;
        mLoadable = loadable;
        mOnlineMode = onlineMode;
        mDataSource = dataSource;
        mFilter = filter;
        mNextPage = nextPage;
    }

    @Override
    public void fetchData(SQLiteTransaction queryGroup) throws Exception {
        // In offline mode nothing is fetched and queryData reads only what is already stored.
        if (mOnlineMode) {
            String url = null;
            try {
                // For any other data source, or if UTF-8 encoding throws, url stays null.
                switch (mDataSource) {
                    case GOOGLE_CALENDAR:
                        // The source ID is URL-encoded, so characters such as '/' or '@' become
                        // %2F and %40 and stay inside one path segment.
                        url = String.format("https://api.backend.example/api/google-calendar/%s", URLEncoder.encode(mSourceID, "UTF-8"));
                        break;
                    case FACEBOOK:
                        url = String.format("https://api.backend.example/api/facebook/%s/events", URLEncoder.encode(mSourceID, "UTF-8"));
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (mNextPage == null) {
                // The delete is queued ahead of this page's inserts in the same transaction.
                queryGroup.appendDelete("EVENTS_DATA", EventsTables.EventsData.SOURCE + "=?", mSourceID);
            } else {
                // Later pages reuse the base URL with the page token added by ServerUtils.addPage.
                url = ServerUtils.addPage(url, mNextPage);
            }

            String result = Net.get(url);

            JSONObject root = new JSONObject(result);
            // The response must hold a "data" object with an "items" array; otherwise
            // getJSONObject or getJSONArray throws JSONException, which leaves fetchData.
            JSONObject data = root.getJSONObject("data");
            JSONArray items = data.getJSONArray("items");

            // optString gives an empty string, not null, when next_page is absent.
            String nextPage = data.optString("next_page");
            updateNextPage(nextPage);

            fetchEvents(items, queryGroup, mSourceID);
            queryGroup.commit(1);
        }
    }

    @Override
    public Cursor queryData() {
        return mLoadable.performQuery(getContext(), mSourceID, mFilter, null);
    }

    /**
     * Each item becomes one insert. Missing string fields are stored as empty strings. The SOURCE
     * column gets the value passed as sourceId.
     */
    private static void fetchEvents(JSONArray items, SQLiteTransaction queryGroup, String sourceId) throws JSONException {
        for (int i = 0; i < items.length(); ++i) {
            JSONObject event = items.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put(EventsTables.EventsData.ID.fieldName, event.optString("id"));
            values.put(EventsTables.EventsData.SUMMARY.fieldName, event.optString("title"));
            values.put(EventsTables.EventsData.DESCRIPTION.fieldName, event.optString("content_html"));
            values.put(EventsTables.EventsData.LOCATION.fieldName, event.optString("location"));
            values.put(EventsTables.EventsData.LATITUDE.fieldName, event.optString("latitude"));
            values.put(EventsTables.EventsData.LONGITUDE.fieldName, event.optString("longitude"));
            // Server date strings are converted by ServerUtils.dateFromServer before storing, for
            // both start and end.
            values.put(EventsTables.EventsData.START.fieldName, ServerUtils.dateFromServer(event.optString("date_start")));
            values.put(EventsTables.EventsData.END.fieldName, ServerUtils.dateFromServer(event.optString("date_end")));
            values.put(EventsTables.EventsData.LINK.fieldName, event.optString("url"));
            values.put(EventsTables.EventsData.SOURCE.fieldName, sourceId);
            queryGroup.appendInsert("EVENTS_DATA", null, values, true);
        }
    }

}
