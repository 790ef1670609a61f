/*
 * Shows one Google+ post and its comments in a single list driven by DetailGplusAdapter, with the
 * fragment itself serving as the loader callbacks. setData, called from the arguments or from
 * reload, stores the post, formats the share text and restarts the comments loader with the post
 * id and a null page. Each finished cursor becomes a list of GplusItem objects; the loader reports
 * later pages through setNextPage, and onLoadNextData restarts the loader to fetch them.
 */
package com.oa.client.ui.detail;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oa.client.R;
import com.oa.client.loader.base.OACursorPagedLoader;
import com.oa.client.loader.comments.CommentsGplusLoader;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.base.OAInnerThemeFragment;
import com.oa.client.widget.adapter.base.OABaseCommentsAdapter;
import com.oa.client.widget.adapter.detail.DetailGplusAdapter;

import java.util.ArrayList;

/**
 * Detail fragment for a Google+ post and its comments
 *
 */
public class DetailGplusFragment extends OAInnerThemeFragment implements Shareable, Reloadable, LoaderManager.LoaderCallbacks<Cursor>, OACursorPagedLoader.NextPageListener,
        OABaseCommentsAdapter.LoadNextData {

    /**
     * Loader id used for every restart and destroy of the comments loader here.
     */
    public static final int COMMENTS_LOADER = 229996767;

    /**
     * Parent Google+ object row data key
     */
    public static final String DATA_CONTENT = "com.octopusapps_GplusDetailFragment.data_content_key";

    private DetailGplusAdapter mAdapter;

    /**
     * Post row from the arguments; its id keys the query and onLoadFinished compares it by
     * reference with the adapter's main content.
     */
    private DataHelper.RowData mContentData;

    /**
     * Next-page reference from the loader; null means the first page.
     */
    private String mNextPage;

    private ListView mDataList;

    /**
     * Share data string
     */
    private String mShareData;

    private String mLink;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_detail_gplus, container, false);
    }

    @Override
    public void viewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mDataList = (ListView) view.findViewById(R.id.custom_detail_gplus_list);
        
        mDataList.setOnItemClickListener(mGoToLink);
        if (args != null) {
            setData(args);
        }
    }

    /**
     * Expects DATA_CONTENT to be present, since its fields are read at once. The share text fills
     * the format string with post text, link (empty string when null) and app URL, in that order.
     */
    private void setData(Bundle data) {
        mContentData = (DataHelper.RowData) data.getSerializable(DATA_CONTENT);
        mNextPage = null;
        mLink = mContentData.link;
        mShareData = String.format(getString(R.string.share_text_gplus),mContentData.text, mLink!=null? mLink : "", OAConfig.getAppUrl());

        // The adapter is created only once; later posts reach it through changeData in
        // onLoadFinished.
        if (mAdapter == null) {
        	mDataList.setAdapter(mAdapter = new DetailGplusAdapter(getActivity(), mContentData, this));
        }

        getLoaderManager().restartLoader(COMMENTS_LOADER, createCommentsLoaderParams(), this);
        showShareButton();
    }
    
    /**
     * Loader arguments: post id and next-page reference, null until the loader reports a further
     * page.
     */
    private Bundle createCommentsLoaderParams() {
        Bundle args = new Bundle();
        args.putString("OACursorPagedLoader.id", mContentData.id);
        args.putString("OACursorPagedLoader.next", mNextPage);
        return args;
    }
    
    /**
     * Every row click opens the post link; nothing happens when it is null or empty.
     */
    AdapterView.OnItemClickListener mGoToLink = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!TextUtils.isEmpty(mLink)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
            }
        }
    };

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CommentsGplusLoader(getOActivity(), args, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Rebuilds the items only when the row count changes or the adapter shows a different post
		// object, so 40 rows against 30 held items rebuilds, while 30 against 30 for the same post
		// only stops refreshing.
		int cur = mAdapter.getItemsCount();
        if (data != null) {
        	if (!data.isClosed()) {
        		if (cur != data.getCount() || mAdapter.getMainContent() != mContentData) {
        			ArrayList<DetailGplusAdapter.GplusItem> content = new ArrayList<DetailGplusAdapter.GplusItem>();
        			data.moveToFirst();
        			while (!data.isAfterLast()) {
        				content.add(new DetailGplusAdapter.GplusItem(data));
        				data.moveToNext();
        			}
        			mAdapter.changeData(content, mContentData);
        		} else {
        			mAdapter.setRefreshing(false);
        		}
        	}
        	data.close();
        } else {
        	// Without a cursor the adapter keeps the post, gets no comment list, and refreshing
        	// stops.
        	mAdapter.changeData(null, mContentData);
        	mAdapter.setRefreshing(false);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

    @Override
    public void reload(Bundle args) {
        // Reload repeats setData, which resets paging to the first page.
        setData(args);
    }

    @Override
    public void onDestroy() {
    	// The loader is destroyed and the share button hidden before the superclass teardown.
    	getLoaderManager().destroyLoader(COMMENTS_LOADER);
    	hideShareButton();
        super.onDestroy();
    }
    
    @Override
    public void share() {
        if (!TextUtils.isEmpty(mShareData)) {
            shareData(mShareData, getString(R.string.share_subject_gplus));
        }

    }

	@Override
	public void setNextPage(String pageUrl) {
		mNextPage = pageUrl;
	}

	@Override
	public void onLoadNextData() {
		// Restarts the same loader id with the page reference most recently stored by setNextPage.
		getLoaderManager().restartLoader(COMMENTS_LOADER, createCommentsLoaderParams(), this);	
	}
}
