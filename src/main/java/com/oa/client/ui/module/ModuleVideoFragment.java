/*
 * Lists videos from a YouTube or Vimeo source. initVideoSource parses a "provider:type" argument
 * into mVideoSource and mSourceType, and obtainSourceFromBundle reads the id that fills the
 * endpoint. prepareData picks the endpoint from that pair, optionally fetches one JSON page into
 * VIDEO_DATA (a first load replaces the rows cached for the source) and then queries the cached
 * rows by source. The results go to an ImageTypeAdapter, which also brings up the share button. A
 * click opens an in-app detail or plays the video outside the app, depending on mVideoSource.
 */
package com.oa.client.ui.module;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeIntents;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.Misc;
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.stream.Net;
import com.oa.client.OctopusApplication;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.VideoTables;
import com.oa.client.ui.detail.Shareable;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.util.api.ServerUtils;
import com.oa.client.widget.adapter.types.ImageTypeAdapter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleVideoFragment extends OAPullableViewFragment implements Shareable {

    /**
     * Created on the first non-empty result in refreshData and reused afterwards; onDestroy
     * detaches its cursor.
     */
    private ImageTypeAdapter mAdapter;
    
    /**
     * Both come from initVideoSource and together choose the endpoint; mVideoSource also decides
     * how a click plays a video.
     */
    private VideoSource mVideoSource;
    private SourceType mSourceType;
    
    private String mNextPage;
    
    /*
     ***********************************************************************************************
     * MODULE METHODS
     ***********************************************************************************************
     */
    @Override
    public View createModuleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pullable_grid_layout, container, false);

        /* Set the pullable view. */
        mPullableView = (PullToRefreshBase) v.findViewById(R.id.pullableView);
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        
        return v;
    }

    @Override
    public void moduleViewCreated(View view, Bundle savedInstanceState) {
        initData(getArguments());
    }

    private void initData(Bundle data) {
        try {
            initVideoSource(data);
        }
        catch(Exception e) {
            // A source that cannot be parsed ends any running refresh and loads nothing, so the
            // list stays empty.
            if(mPullableView != null) mPullableView.onRefreshComplete();
            Log.e("VideoModule", "Invalid source");
            return;
        }
        
        /* Retrieve arguments. */
        mSource = obtainSourceFromBundle(data);
        
        /* Load cached data first, then fetch online data. */
        loadData(false);
        loadData(true);
    }
    
    protected void initVideoSource(Bundle data) {
        String source = data.getString(VideoTables.Video.SOURCE.fieldName);
        // source is expected as provider:type. "vimeo:album" gives VIMEO and ALBUM, while
        // "youtube" or "a:b:c" do not split into two parts and fall back to YouTube user. An
        // unknown name makes valueOf throw IllegalArgumentException, and a missing source makes
        // split throw NullPointerException; initData catches both.
        String source_data[] = source.split(":");
        if(source_data.length == 2) {
            // Upper-casing with Locale.ENGLISH makes the enum match independent of the device
            // locale.
            mVideoSource = VideoSource.valueOf(source_data[0].toUpperCase(Locale.ENGLISH));
            mSourceType = SourceType.valueOf(source_data[1].toUpperCase(Locale.ENGLISH));
        } else {
            mVideoSource = VideoSource.YOUTUBE;
            mSourceType = SourceType.USER;
        }
    }
    
    /*
     ***********************************************************************************************
     * GET DATA THREADS
     ***********************************************************************************************
     */
    @Override
    protected Cursor getData(String source, boolean online) {
        // A first load starts from the first page and replaces the cached videos for this source;
        // getNextData appends instead.
        mNextPage = null;
        return prepareData(source, online, true);
    }
    
    @Override
    protected Cursor getNextData(String source, boolean online) {
        // After the last page (next_page absent, so "") nothing is fetched.
        return prepareData(source, online && !"".equals(mNextPage), false);
    }
    
    /**
     * Pairs not listed here, such as YouTube with ALBUM or Vimeo with PLAYLIST, leave url null,
     * and the method returns a null cursor.
     */
    private Cursor prepareData(String source, boolean online, boolean del_hist) {
        Cursor c = null;
        String url = null;
        
        switch(mVideoSource) {
            case YOUTUBE:
                switch(mSourceType) {
                    case USER:
                        url = String.format("https://api.appvendor.example/api/youtube/%s", source);
                        break;
                    case CHANNEL:
                        url = String.format("https://api.appvendor.example/api/youtube/%s/channel", source);
                        break;
                    case PLAYLIST:
                        url = String.format("https://api.appvendor.example/api/youtube/%s/playlist", source);
                        break;
                    default:
                        break;
                }
                break;
            case VIMEO:
                switch(mSourceType) {
                    case USER:
                        url = String.format("https://api.appvendor.example/api/vimeo/%s", source);
                        break;
                    case CHANNEL:
                        url = String.format("https://api.appvendor.example/api/vimeo/%s/channel", source);
                        break;
                    case ALBUM:
                        url = String.format("https://api.appvendor.example/api/vimeo/%s/album", source);
                        break;
                    case GROUP:
                        url = String.format("https://api.appvendor.example/api/vimeo/%s/group", source);
                        break;
                    case CATEGORY:
                        url = String.format("https://api.appvendor.example/api/vimeo/%s/category", source);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        
        // The query runs after the fetch, so an online call returns the rows just written together
        // with cached ones; an offline call reads only the cache, limited to index * 25 rows by
        // source.
        if(url != null) {
            /* Fetch data. */
            if(online) fetchData(url, source, del_hist);
            
            /* Query prefixed data. */
            c = performQuery(getOActivity(), source, null, index * 25);
        }
        
        return c;
    }
    
    /**
     * Fetches one page, stores its next_page token and writes its items to VIDEO_DATA in one
     * transaction; any exception is logged and makes the result false.
     */
    private boolean fetchData(String url, String source, boolean del_hist) {
        boolean result = true;
        try {
            final String urlPage = ServerUtils.addPage(url, mNextPage);
            
            /* Query server. */
            JSONObject mainObject = new JSONObject(Net.get(urlPage));
            /* Get data array. */
            JSONObject response = mainObject.getJSONObject("data");
            
            /* Get new next page. */
            mNextPage = response.optString("next_page");
            
            /* Update database. */
            SQLiteTransaction queryGroup = DBManager.getInstance(getOActivity()).newSQLiteTransaction();
            JSONArray section = response.getJSONArray("items");
            // Old rows for this source are deleted only on a first load whose page has items, so
            // an empty response keeps the cached list. The delete is queued before the inserts in
            // the same transaction.
            if(section.length() > 0 && del_hist) {
                /* Delete history. */
                queryGroup.appendDelete(
                        "VIDEO_DATA", 
                        VideoTables.VideoData.SOURCE + " = ?", 
                        source
                    );
            }
            
            for(int i = 0; i < section.length(); ++i) {
                JSONObject item = section.getJSONObject(i);
                /* Insert new data. */
                ContentValues values = new ContentValues(5);
                // Missing fields become empty strings through optString; each row is tagged with
                // source, which both performQuery and the delete match on.
                values.put(VideoTables.VideoData.ID.fieldName, item.optString("id"));
                values.put(VideoTables.VideoData.TITLE.fieldName, item.optString("title"));
                values.put(VideoTables.VideoData.THUMBNAIL.fieldName, item.optString("image"));
                values.put(VideoTables.VideoData.SOURCE.fieldName, source);
                values.put(VideoTables.VideoData.LINK.fieldName, item.optString("url"));
                values.put(VideoTables.VideoData.DATE.fieldName, ServerUtils.dateFromServer(item.optString("date")));
                
                queryGroup.appendInsert("VIDEO_DATA", null, values, true);
            }
            queryGroup.commit();
        } catch (Exception e) {
            Debug.msg("Exception during parse! " + e);
            result = false;
        }
        
        return result;
    }
    
    /*
     ***********************************************************************************************
     * ON FINISH LOAD DATA
     ***********************************************************************************************
     */
    @Override
    protected void onFinishLoadData(Cursor data) {
        refreshData(data);
    }
    
    @Override
    protected void onFinishLoadNextData(Cursor data) {
        refreshData(data);
    }
    
    /**
     * Takes ownership of data: a cursor with rows goes to the adapter while the fragment is alive,
     * and any other non-null cursor is closed. The share button appears only once rows are shown.
     */
    private void refreshData(final Cursor data) {
        if (data != null) {
            if (data.moveToFirst()) {
                /* Fill adapter. */
                if (isAlive()) {
                    /* Show list. */
                    if(mAdapter == null) {
                        mAdapter = new ImageTypeAdapter(getOActivity(), OATab.VIDEOS, (OAThemes.ImageTheme)mTheme, mTabletTheme, data);
                        setAdapter(mAdapter);
                    } else {
                        mAdapter.setTheme((OAThemes.ImageTheme)mTheme, mTabletTheme);
                        mAdapter.changeCursor(data);
                    }
                    /* Show share button. */
                    showShareButton();
                } else data.close();
            } else if(!data.isClosed()) data.close();
        }
    }
    
    /*
     ***********************************************************************************************
     * INTERACTIONS
    ***********************************************************************************************
     */
    private Bundle createDetailParams(Cursor cur) {
        // The detail receives the row's columns plus mVideoSource, nested under data_key.
        Bundle data = Misc.getBundleFromCursor(cur);
        data.putSerializable("video_source_key", mVideoSource);
        
        Bundle args = new Bundle();
        args.putParcelable("data_key", data);
        return args;
    }
    
    @Override
    protected void onListElementClick(ViewGroup parent, View view, int position, long id) {
        final Cursor cur = (Cursor)getItemAtPositionFromAdapter(position);
        
        // Tablet-compatible setups show the in-app detail. Otherwise YouTube videos get a play
        // intent built from the row's ID, and Vimeo videos open the row's LINK with ACTION_VIEW.
        if(OctopusApplication.getTabletCompat().isTabletCompatible()) {
            showDetail(getTab(), createDetailParams(cur), true);
        } else {
        	Intent detail = null;
        	switch(mVideoSource) {
        		case YOUTUBE:
        			detail = YouTubeIntents.createPlayVideoIntentWithOptions(getOActivity(), Table.getStringWithNull(cur, VideoTables.VideoData.ID), true, true);
        			break;
        		case VIMEO:
        			detail = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Table.getStringWithNull(cur, VideoTables.VideoData.LINK)));
        			break;
        		default:
        			break;
        	}
            startActivity(detail);
        }
    }
    
    @Override
    public void share() {
        // The share text is built from the module title and the app URL from OAConfig, and the
        // title is also passed as the second argument.
        shareData(getString(R.string.share_text_video, getModuleTitle(), OAConfig.getAppUrl()), String.valueOf(getModuleTitle()));
    }
    
    /*
     ***********************************************************************************************
     * STATE MANAGEMENT
     ***********************************************************************************************
     */
    @Override
    public void onDestroy() {
        // Detaches the adapter's cursor and hides the share button that refreshData showed, then
        // runs the base teardown.
        if (mAdapter != null) {
            mAdapter.changeCursor(null); /* destroy. */
            mAdapter = null;
        }
        hideShareButton();
        super.onDestroy();
    }
    
    /*
     ***********************************************************************************************
     * DATA HELPER
     ***********************************************************************************************
     */
    @Override
    public String obtainSourceFromBundle(Bundle data) {
        // The id comes from a different key than the provider:type string that initVideoSource
        // reads.
        return data.getString(VideoTables.Video.VIDEO_ID.fieldName);
    }
    
    @Override
    public Cursor performQuery(Context context, String source, String filter, Integer limit, String... extra) {
        // Only source and limit are used; the rows are those fetchData tagged with this source.
        return DBManager.getInstance(getOActivity()).getVideoDataFromSource(source, limit);
    }

    /**
     * The names match the first part of the source string after upper-casing.
     */
    public enum VideoSource {
        YOUTUBE, VIMEO;
    }
    
    /**
     * The names match the second part; prepareData maps PLAYLIST only for YouTube and ALBUM, GROUP
     * and CATEGORY only for Vimeo.
     */
    public enum SourceType {
        USER, 
        CHANNEL, 
        PLAYLIST, 
        ALBUM, 
        GROUP, 
        CATEGORY;
    }
    
}
