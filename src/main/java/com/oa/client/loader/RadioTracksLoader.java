/*
 * Loads radio tracks for a page. In online mode it queues deletion of the page's stored tracks,
 * then for each radio row of that page asks the backend for that radio's track list, queues one
 * insert per track and commits once; in either mode it returns the page's tracks through the
 * Loadable query.
 */
package com.oa.client.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.stream.Net;
import com.oa.client.model.DBManager;
import com.oa.client.model.table.module.RadioTables;
import com.oa.client.ui.module.base.Loadable;
import com.oa.client.util.api.ServerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioTracksLoader extends CursorLoader {

    private final Loadable mLoadable;
    private final String mPageId;
    private final boolean mOnlineMode;

    public RadioTracksLoader(Context context, String pageId, Loadable loadable, boolean onlineMode) {
        super(context);
        mLoadable = loadable;
        mPageId = pageId;
        mOnlineMode = onlineMode;
    }

    @Override
    public Cursor loadInBackground() {
        if (mOnlineMode) {
            DBManager dbManager = DBManager.getInstance(getContext());
            SQLiteTransaction queryGroup = dbManager.newSQLiteTransaction();
            // The delete is queued before the inserts, so the commit puts the fetched tracks in
            // place of the old ones.
            queryGroup.appendDelete("RADIO_TRACK", RadioTables.RadioTrack.PAGE + "=?", mPageId);
            fetchRadioTracks(queryGroup, mPageId);
            queryGroup.commit();
        }
        return mLoadable.performQuery(getContext(), mPageId, null, null);
    }

    private void fetchRadioTracks(SQLiteTransaction queryGroup, String pageID) {
        DBManager db = DBManager.getInstance(getContext());
        // One request per radio row of this page; an empty cursor sends no requests and only the
        // delete is committed.
        Cursor c = db.getRadioData("RADIO", mPageId);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String url = Table.getStringWithNull(c, RadioTables.Radio.URL);
            try {
                // The radio's own URL goes as the "url" query parameter of the backend endpoint.
                url = ServerUtils.addQuery("https://api.backend.example/api/radio", "url", url);
                String result = Net.get(url);

                JSONObject root = new JSONObject(result);
                JSONObject data = root.getJSONObject("data");
                JSONArray items = data.getJSONArray("items");

                for (int i = 0; i < items.length(); ++i) {
                    JSONObject track = items.getJSONObject(i);
                    // Capacity 3 matches the three columns written per track.
                    ContentValues values = new ContentValues(3);
                    values.put(RadioTables.RadioTrack.TITLE.fieldName, track.optString("title"));
                    values.put(RadioTables.RadioTrack.URL.fieldName, track.optString("url"));
                    values.put(RadioTables.RadioTrack.PAGE.fieldName, pageID);
                    queryGroup.appendInsert("RADIO_TRACK", null, values, true);
                }
            } catch (Exception ex) {
                error(ex);
            }
            c.moveToNext();
        }
        // The cursor is closed only after all radio rows have been processed.
        c.close();
    }

    private void error(Exception e) {
        error("Error while retrieving radio data", e);
    }

    private void error(String msg, Exception e) {
        Log.d("RadioTracksLoader", msg, e);
    }

}
