/*
 * Builds a comments URL for one post, reads the items of the JSON data object into ContentValues,
 * queues them as replacing inserts in the given transaction, commits with one retry, and reports
 * the next page token. The post id and the page token come from the loader arguments.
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
import com.oa.client.model.table.module.FacebookTables;
import com.oa.client.util.api.ServerUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a Facebook post's comments into FACEBOOK_COMMENT and returns all the stored
 * comments of the post. A null next page asks for the first page; an empty one means the last
 * page was already read, so nothing is fetched.
 */
public class CommentsFacebookLoader extends OACursorPagedLoader {

    private final String mEntryId;
    private final String mNextPage;

    public CommentsFacebookLoader(Context context, Bundle args, NextPageListener listener) {
        super(CommentsFacebookLoader.class, context, listener);
        mEntryId = args.getString("OACursorPagedLoader.id");
        mNextPage = args.getString("OACursorPagedLoader.next");
    }

    @Override
    public void fetchData(SQLiteTransaction queryGroup) throws Exception {
        if (mNextPage != null && mNextPage.isEmpty()) return;
        // The id is URL-encoded before it goes into the path; ServerUtils.addPage then attaches
        // the page token.
        String url = ServerUtils.addPage(String.format("https://api.appserver.example/api/facebook/%s/comments",
                URLEncoder.encode(mEntryId, "UTF-8")), mNextPage);
        // A missing data or items key throws a JSONException, so nothing is queued or committed
        // and the base loader falls back to the stored rows.
        JSONObject data = new JSONObject(Net.get(url)).getJSONObject("data");
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject comment = items.getJSONObject(i);
            ContentValues values = new ContentValues();
            // optString turns a missing key into an empty string rather than null, so every column
            // gets a value.
            values.put(FacebookTables.FacebookComment.ID.fieldName, comment.optString("id"));
            values.put(FacebookTables.FacebookComment.AUTHOR_NAME.fieldName, comment.optString("author_name"));
            values.put(FacebookTables.FacebookComment.IMAGE.fieldName, comment.optString("image"));
            values.put(FacebookTables.FacebookComment.MESSAGE.fieldName, comment.optString("message"));
            values.put(FacebookTables.FacebookComment.DATE.fieldName,
                    ServerUtils.dateFromServer(comment.optString("date")));
            values.put(FacebookTables.FacebookComment.LIKES.fieldName, comment.optString("like_count"));
            // The post's id ties each comment row to its post, which queryData then selects by.
            values.put(FacebookTables.FacebookComment.ENTRY_ID.fieldName, mEntryId);
            // Replace mode lets a refetched comment overwrite its stored row when their keys
            // collide, instead of aborting the whole transaction.
            queryGroup.appendInsert("FACEBOOK_COMMENT", null, values, true);
        }
        // Runs the queued inserts at most twice; the page token is reported whatever commit
        // returns.
        queryGroup.commit(1);
        // Reported only after the commit; a missing next_page gives an empty string, which the
        // next load reads as the end.
        updateNextPage(data.optString("next_page"));
    }

    @Override
    public Cursor queryData() {
        return DBManager.getInstance(getContext()).getFacebookComments(mEntryId);
    }
}
