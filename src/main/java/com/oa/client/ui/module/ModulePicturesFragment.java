/*
 * Shows a pull-to-refresh grid of photos from one of four remote source types chosen by the
 * fragment arguments. The arguments set the source type, ID and album, and prepareData turns them
 * into a backend URL. It can fetch one page of JSON items into the PICTURE_DATA table, keyed by
 * the source ID, and then query that table. A first load clears the stored rows and restarts
 * paging, while a next load adds the page named by the next_page token kept in mNextPage. Finished
 * cursors go to a lazily created ImageTypeAdapter, which is detached on destroy.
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
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.table.module.PictureTables;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.util.api.ServerUtils;
import com.oa.client.widget.adapter.types.ImageTypeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModulePicturesFragment extends OAPullableViewFragment {

    public static enum ImagesSource {
        PICASA, FLICKR, INSTAGRAM, FACEBOOK
    }

    private ImageTypeAdapter mAdapter;
    /**
     * Paging token from the last response. It is reset to null before a first load, and "" means
     * the server sent no next_page.
     */
    String mNextPage;
    private ImagesSource mSourceType = null;
    private String mSourceID = null;
    private String mSourceAlbum = null;

    @Override
    public View createModuleView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pullable_grid_layout,
                container, false);
        mPullableView = (PullToRefreshBase) rootView
                .findViewById(R.id.pullableView);
        // Both pull directions are enabled here, while the RSS module enables only pulling from
        // the start.
        mPullableView.setMode(
                PullToRefreshBase.Mode.BOTH);

        return rootView;
    }

    @Override
    public void moduleViewCreated(View moduleView, Bundle savedInstanceState) {
        initData(getArguments());
    }

    private void initData(Bundle data) {
        hideShareButton();
        obtainSourceFromBundle(data);

        loadData(false);
        loadData(true);
    }

    /**
     * The type name is upper-cased, so "flickr" matches FLICKR. A missing or unknown type throws
     * before any field is set, and the exception is only logged; prepareData then loads nothing.
     */
    protected void initPhotoSource(Bundle data) {
        try {
            mSourceType = ImagesSource.valueOf(data
                    .getString(PictureTables.Picture.SOURCE_TYPE.fieldName)
                    .toUpperCase());
            mSourceID = data.getString(PictureTables.Picture.SOURCE_ID.fieldName);
            mSourceAlbum = data
                    .getString(PictureTables.Picture.SOURCE_ALBUM.fieldName);
            mSource = "emptySource";
        } catch (Exception e) {
            Debug.msg("Invalid module data " + e);
        }
    }

    @Override
    protected Cursor getData(String source, boolean fetchData) {
        // Clearing the token makes fetchData request from the start, and passing clearTable as
        // true lets it replace the rows stored for this source.
        mNextPage = null;
        return prepareData(fetchData, true);
    }

    @Override
    protected Cursor getNextData(String source, boolean fetchData) {
        // After the last page (next_page absent, so "") nothing is fetched.
        return prepareData(fetchData && !"".equals(mNextPage), false);
    }

    private Cursor prepareData(boolean fetchData, boolean clearTable) {
        String source = null;
        final String sourceID = mSourceID;
        final String sourceAlbum = mSourceAlbum;
        if (mSourceType == null) return null;
        switch (mSourceType) {
        case PICASA:
            source = String.format("https://api.backend.example/api/picasa/%s/%s",
                    sourceID, sourceAlbum);
            break;

        case FLICKR:
            // Flickr uses the album URL only for a real album. A null album or "0" falls back to
            // the source-ID URL, so album "0" with ID "abc" gives the .../flickr/abc form.
            if (mSourceAlbum != null &&  !"0".equals(mSourceAlbum)) {
                source = String.format("https://api.backend.example/api/flickr/%s/album",
                        sourceAlbum);
            } else {
                source = String.format("https://api.backend.example/api/flickr/%s",
                        sourceID);
            }
            break;

        case INSTAGRAM:
            source = String.format("https://api.backend.example/api/instagram/%s", sourceID);
            break;

        // Facebook builds its URL from the album alone, yet rows are still stored and queried
        // under the source ID.
        case FACEBOOK:
            source = String.format("https://api.backend.example/api/facebook/%s/photos",
                    sourceAlbum);
            break;

        default:
            break;
        }

        // The resolved URL, or null, replaces the inherited mSource, so that field tracks the
        // endpoint actually used.
        mSource = source;
        if (source != null) {
            if (fetchData) {
                fetchData(source, sourceID, clearTable);
            }

            // The query runs even when no fetch happens, reading rows already stored. Its limit is
            // index times 25, so an index of 2 reads up to 50 rows.
            return performQuery(getOActivity(), sourceID, null, index * 25);

        } else {
            return null;
        }
    }

    private boolean fetchData(String source, String sourceID, boolean clearTable) {
        boolean success = true;

        try {
            // mNextPage is read here and overwritten from the response, so each successful call
            // moves the token forward for the next getNextData.
            String url = ServerUtils.addPage(source, mNextPage);

            String response = Net.get(url);

            JSONObject json = new JSONObject(response);
            json = json.getJSONObject("data");
            mNextPage = json.optString("next_page");

            SQLiteTransaction queryGroup = DBManager.getInstance(getOActivity())
                    .newSQLiteTransaction();

            JSONArray posts = json.getJSONArray("items");

            // An empty page leaves the stored rows untouched, and next-page loads (clearTable
            // false) only add rows.
            if (posts.length() > 0 && clearTable) {
                // drop the rows previously stored for this source
                queryGroup.appendDelete("PICTURE_DATA",
                        PictureTables.PictureData.SOURCE + " = ?", sourceID);
            }

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);

                ContentValues values = new ContentValues(5);

                values.put(PictureTables.PictureData.ID.fieldName, post.optString("id"));
                values.put(PictureTables.PictureData.TITLE.fieldName, post.optString("content"));
                values.put(PictureTables.PictureData.IMAGE.fieldName, post.optString("image"));
                values.put(PictureTables.PictureData.THUMBNAIL.fieldName,
                        post.optString("thumbnail"));
                values.put(PictureTables.PictureData.DATE.fieldName, ServerUtils.dateFromServer(post.optString("date")));

                values.put(PictureTables.PictureData.SOURCE.fieldName, sourceID);

                queryGroup.appendInsert("PICTURE_DATA", null, values, true);
            }

            // The delete and the inserts are queued on one transaction and committed together. An
            // exception before this line skips the commit, is only logged, and leaves success
            // false.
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
        // A cursor with no rows is closed and the adapter keeps its previous cursor. A cursor that
        // arrives after the fragment is no longer alive is closed instead of shown.
        if (cur != null) {
            if (cur.moveToFirst()) {
                if (!isAlive()) {
                    cur.close();
                    return;
                }

                // The adapter is created on the first non-empty result. Later results reapply the
                // theme and swap in the new cursor.
                if (mAdapter == null) {
                    mAdapter = new ImageTypeAdapter(getOActivity(),
                            OATab.PHOTOS, (OAThemes.ImageTheme) mTheme, mTabletTheme, cur);
                    setAdapter(mAdapter);
                } else {
                    mAdapter.setTheme((OAThemes.ImageTheme) mTheme, mTabletTheme);
                    mAdapter.changeCursor(cur);
                }

            } else if (!cur.isClosed()) {
                cur.close();
            }
        }

    }

    /**
     * The detail screen receives the source ID and the clicked position rather than the row's
     * data, plus the PHOTOS tab as its origin.
     */
    private Bundle createDetailParams(int itemPosition) {
        Bundle extras = new Bundle();

        extras.putString("data", mSourceID);
        extras.putInt("selectedItemPosition", itemPosition);
        extras.putSerializable("from_maintab", OATab.PHOTOS);

        return extras;
    }

    @Override
    protected void onListElementClick(ViewGroup parent, View v, int position,
            long id) {
        showDetail(getTab(), createDetailParams(position),
                true);
    }

    @Override
    public void onDestroy() {
        // Detaching the cursor before super.onDestroy releases it from the adapter. Nulling the
        // field means a later refreshData builds a new adapter.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public String obtainSourceFromBundle(Bundle extras) {
        // Source state lives in the fields set by initPhotoSource, so initData ignores the null
        // this returns.
        initPhotoSource(extras);

        return null;
    }

    @Override
    public Cursor performQuery(Context context, String source, String filter,
            Integer limit, String... args) {
        // Reads the stored rows by source ID. For this module the source ID is always what
        // prepareData passes, never the URL.
        return DBManager.getInstance(context).getPictureDataFromSource(source, limit);
    }
}
