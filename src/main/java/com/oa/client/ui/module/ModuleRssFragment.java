/*
 * Shows a pull-to-refresh list of RSS items for the feed URL given in the fragment arguments. The
 * feed URL is sent to the backend's rss endpoint as the url query parameter. The returned JSON
 * items replace the RSS_DATA rows stored under that feed URL in one transaction, and the table is
 * then queried for the list. Refresh and next-page loads run the same path with no paging token,
 * and only pulling from the start is enabled. Clicking a row opens the detail screen with extras
 * built from that row's cursor.
 */
package com.oa.client.ui.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.Misc;
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.table.module.RssTables;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.util.api.ServerUtils;
import com.oa.client.widget.adapter.types.ListTypeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRssFragment extends OAPullableViewFragment {

    private ListTypeAdapter mAdapter;

    @Override
    public View createModuleView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pullable_grid_layout,
                container, false);
        mPullableView = (PullToRefreshBase) rootView
                .findViewById(R.id.pullableView);
        mPullableView.setMode(
                PullToRefreshBase.Mode.PULL_FROM_START);

        return rootView;
    }

    @Override
    public void moduleViewCreated(View moduleView, Bundle savedInstanceState) {
        initData(getArguments());
    }

    private void initData(Bundle data) {
        // Detaching the old cursor clears a list left from a previous source before the new feed
        // loads.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }

        // Unlike the pictures module, the feed URL itself becomes mSource and the SOURCE value of
        // every stored row.
        mSource = obtainSourceFromBundle(data);
        loadData(false);
        loadData(true);
    }

    @Override
    protected Cursor getData(String source, boolean fetchData) {
        return prepareData(source, fetchData);
    }

    @Override
    protected Cursor getNextData(String source, boolean fetchData) {
        // There is no paging: a next load refetches and requeries the whole feed exactly like a
        // refresh.
        return prepareData(source, fetchData);
    }

    private Cursor prepareData(String source, boolean fetchData) {
        if (fetchData) {
            // The feed URL is passed as the url query parameter of the backend endpoint rather
            // than being requested directly.
            String url = ServerUtils.addQuery(
                    "https://api.backend.example/api/rss", "url", source);
            fetchData(url, source);
        }

        // This runs even when nothing was fetched or the fetch failed, returning whatever rows are
        // stored for the feed; the null limit is passed straight to DBManager.
        return performQuery(getOActivity(), source, null, null);
    }

    private boolean fetchData(String url, String rssId) {
        boolean success = true;

        try {

            String response = Net.get(url);

            JSONObject json = new JSONObject(response);
            json = json.getJSONObject("data");

            SQLiteTransaction queryGroup = DBManager.getInstance(getOActivity())
                    .newSQLiteTransaction();

            JSONArray posts = json.getJSONArray("items");

            // A feed that returns no items keeps its previously stored rows instead of emptying
            // the list.
            if (posts.length() > 0) {
                // drop the rows previously stored for this feed
                queryGroup.appendDelete("RSS_DATA",
                        RssTables.RssData.SOURCE + " = ?", rssId);
            }

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);

                ContentValues values = new ContentValues(5);

                values.put(RssTables.RssData.TITLE.fieldName, post.optString("title"));
                values.put(RssTables.RssData.CONTENT.fieldName, post.optString("content_html"));
                values.put(RssTables.RssData.AUTHOR.fieldName,
                        post.optString("author"));
                values.put(RssTables.RssData.URL.fieldName,
                        post.optString("url"));
                values.put(RssTables.RssData.DATE.fieldName, ServerUtils.dateFromServer(post.optString("date")));
                values.put(RssTables.RssData.IMAGE.fieldName, post.optString("image"));
                values.put(RssTables.RssData.THUMBNAIL.fieldName,
                        post.optString("thumbnail"));
                values.put(RssTables.RssData.SOURCE.fieldName, rssId);

                queryGroup.appendInsert("RSS_DATA", null, values, true);
            }

            // The delete and the inserts commit together. Any exception before this skips the
            // commit, is only logged, and makes the method return false.
            queryGroup.commit();

        } catch (Exception e) {
            success = false;
            Debug.msg("Exception during parse! " + e);
        }

        return success;
    }

    @Override
    protected void onFinishLoadData(Cursor cur) {
        refreshData(cur);
    }

    @Override
    protected void onFinishLoadNextData(Cursor cur) {
        refreshData(cur);
    }

    private void refreshData(Cursor cur) {
        if (cur != null) {
            // Empty cursors are closed and leave the current list in place. A result that arrives
            // after the fragment stops being alive is closed.
            if (cur.moveToFirst()) {
                if (!isAlive()) {
                    cur.close();
                    return;
                }

                // The first non-empty result creates the adapter. Later results reapply the list
                // theme and swap in the new cursor.
                if (mAdapter == null) {

                    mAdapter = new ListTypeAdapter(getOActivity(),
                            OATab.RSS, (OAThemes.ListTheme) mTheme, mTabletTheme, cur);
                    setAdapter(mAdapter);
                } else {
                    mAdapter.setTheme((OAThemes.ListTheme) mTheme, mTabletTheme);
                    mAdapter.changeCursor(cur);
                }

            } else if (!cur.isClosed()) {
                cur.close();
            }
        }

    }

    private Bundle createDetailParams(Cursor cur) {
        return Misc.getBundleFromCursor(cur);
    }

    @Override
    protected void onListElementClick(ViewGroup parent, View v, int position,
            long id) {

        // The adapter item at the clicked position is read as a Cursor and turned into the detail
        // extras.
        final Cursor cur = (Cursor) getItemAtPositionFromAdapter(position);
        showDetail(getTab(), createDetailParams(cur), true);
    }

    @Override
    public void onDestroy() {
        // Releases the adapter's cursor before the base teardown and drops the adapter, so a later
        // result would build a new one.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public String obtainSourceFromBundle(Bundle extras) {
        // Bundle.getString gives null when the key is absent, and that null then flows into
        // prepareData as the source.
        return extras.getString(RssTables.Rss.URL.fieldName);
    }

    @Override
    public Cursor performQuery(Context context, String source, String filter,
            Integer limit, String... args) {
        return DBManager.getInstance(getOActivity()).getRssDataFromSource(source, limit);
    }

}
