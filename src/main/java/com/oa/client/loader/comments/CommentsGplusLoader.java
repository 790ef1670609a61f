/*
 * Requests one page of a post's comments from the Google+ endpoint, reports the next page token as
 * soon as the response is read, then queues each item as a replacing insert into the given
 * transaction and commits it with one retry. Unlike the Facebook loader, the token is passed on
 * before the rows are stored.
 */
package com.oa.client.loader.comments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.stream.Net;
import com.oa.client.loader.base.OACursorPagedLoader;
import com.oa.client.model.DBManager;
import com.oa.client.model.table.module.GplusTables;
import com.oa.client.util.api.ServerUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments of one Google+ post: each page fetched is stored in GPLUS_COMMENT under the post, and
 * every stored comment of the post is read back. An empty next page means the last page was
 * already read, so nothing is fetched.
 */
public class CommentsGplusLoader extends OACursorPagedLoader {

    private final String mEntryId;
    private final String mNextPage;

    public CommentsGplusLoader(Context context, Bundle args, NextPageListener listener) {
        super(CommentsGplusLoader.class, context, listener);
        mEntryId = args.getString("OACursorPagedLoader.id");
        mNextPage = args.getString("OACursorPagedLoader.next");
    }

    @Override
    public void fetchData(SQLiteTransaction queryGroup) throws Exception {
        // A null token still fetches, giving the first page; only an empty one stops the fetch.
        if (mNextPage != null && mNextPage.isEmpty()) return;
        String url = String.format("https://api.appserver.example/api/google-plus/%s/comments",
                URLEncoder.encode(mEntryId, "UTF-8"));
        // A missing data or items key throws before the listener hears of any next page.
        JSONObject data = new JSONObject(Net.get(ServerUtils.addPage(url, mNextPage))).getJSONObject("data");
        JSONArray items = data.getJSONArray("items");
        // Since this runs before the inserts, the token is reported even when the commit then
        // returns false.
        updateNextPage(data.optString("next_page"));

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ContentValues values = new ContentValues();
            // optString stores an empty string for any missing key.
            values.put(GplusTables.GplusComment.ID.fieldName, item.optString("id"));
            values.put(GplusTables.GplusComment.AUTHOR_NAME.fieldName, item.optString("author_name"));
            values.put(GplusTables.GplusComment.AUTHOR_ID.fieldName, item.optString("author_id"));
            values.put(GplusTables.GplusComment.AUTHOR_IMAGE.fieldName, item.optString("author_image"));
            values.put(GplusTables.GplusComment.MESSAGE.fieldName, item.optString("message"));
            values.put(GplusTables.GplusComment.DATE.fieldName, ServerUtils.dateFromServer(item.optString("date")));
            values.put(GplusTables.GplusComment.ENTRY_ID.fieldName, mEntryId);
            // Replace mode overwrites a comment whose key is already stored.
            queryGroup.appendInsert("GPLUS_COMMENT", null, values, true);
        }
        // One retry; the queue is cleared whether or not the commit succeeds.
        queryGroup.commit(1);
    }

    @Override
    public Cursor queryData() {
        return DBManager.getInstance(getContext()).getGplusComments(mEntryId);
    }
}
