/*
 * Shows one Facebook post as a list whose adapter holds the post and its comments, plus a separate
 * header view drawn by ModuleFacebookFragment.drawHeader. The arguments, or a later reload, feed
 * setData, which stores the post row, resets paging and restarts the comments loader;
 * mCommentsLoader turns each finished cursor into FbItem objects for DetailFacebookAdapter. Paging
 * runs as a loop: the loader reports the next page through setNextPage, and when the adapter asks
 * for more through onLoadNextData the loader is restarted with that page in its arguments. Tapping
 * any row opens the post link, and share sends the post text.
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
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.loader.base.OACursorPagedLoader;
import com.oa.client.loader.comments.CommentsFacebookLoader;
import com.oa.client.model.Holder;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.base.OAInnerThemeFragment;
import com.oa.client.ui.module.ModuleFacebookFragment;
import com.oa.client.widget.adapter.base.OABaseCommentsAdapter;
import com.oa.client.widget.adapter.detail.DetailFacebookAdapter;
import com.oa.client.widget.view.AdvancedImageView;

import java.util.ArrayList;

/**
 * Detail fragment for a Facebook post and its comments
 *
 */
public class DetailFacebookFragment extends OAInnerThemeFragment implements Shareable, Reloadable, OACursorPagedLoader.NextPageListener,
        OABaseCommentsAdapter.LoadNextData {

    /**
     * Loader id used for every restart and destroy of the comments loader in this fragment's
     * LoaderManager.
     */
    public static final int COMMENTS_LOADER = -1564320461;
    public static final int OBJECT_IMAGE_LOADER = 165804;

    /**
     * Parent Facebook object row data key
     */
    public static final String DATA_CONTENT = "com.octopusapps_FacebookDetailFragment.data_content_key";
    /**
     * Header row data key
     */
    public static final String DATA_HEADER = "com.octopusapps_FacebookDetailFragment.data_header_key";

    private DetailFacebookAdapter mAdapter;
    private View mHeaderView;

    /**
     * Post row taken from the arguments; its id keys the comments query and it is passed to the
     * adapter as the main content.
     */
    private DataHelper.RowData mContentData;

    /**
     * Next-page reference reported by the loader; null makes the loader fetch the first page.
     */
    private String mNextCommentsPage;

    private ListView mDataList;

    /**
     * Raw post text sent as the share body.
     */
    private String mShareData;

    private String mLink;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_detail_facebook, container, false);
    }

    @Override
    public void viewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mDataList = (ListView) view.findViewById(R.id.custom_detail_facebook_list);

        mDataList.setOnItemClickListener(mGoToLink);

        // The header is inflated once per view, and setHeaderData writes into it, so this must
        // happen before setData runs.
        mHeaderView = ((ViewStub) view.findViewById(R.id.stub_header)).inflate();
        if (args != null) {
            setData(args);
        }
    }

    /**
     * Replaces the shown post. Both DATA_CONTENT and DATA_HEADER must be present because
     * mContentData is read straight away. The adapter is built only on the first call; later calls
     * keep it, and onLoadFinished notices the new post by reference.
     */
    private void setData(Bundle data) {
        mContentData = (DataHelper.RowData) data.getSerializable(DATA_CONTENT);
        setHeaderData((DataHelper.RowData) data.getSerializable(DATA_HEADER));
        // Cleared so the restart fetches the first page of this post rather than continuing the
        // previous post's paging.
        mNextCommentsPage = null;
        mLink = mContentData.link;
        mShareData = mContentData.text;
        if (mAdapter == null) {
        	mDataList.setAdapter(mAdapter = new DetailFacebookAdapter(getActivity(), mContentData, this, this));
        }
        getLoaderManager().restartLoader(COMMENTS_LOADER, createCommentsLoaderParams(), mCommentsLoader);
        showShareButton();
    }

    /**
     * Builds a short-lived FacebookHolder over the header's child views, applies the theme colours
     * and hands drawing to the module fragment.
     */
    private void setHeaderData(DataHelper.RowData data) {
        mHeaderView.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        Holder.FacebookHolder holder = new Holder.FacebookHolder();
        holder.image = (AdvancedImageView) mHeaderView.findViewById(R.id.header_img);
        holder.title = (TextView) mHeaderView.findViewById(R.id.header_title);
        holder.title.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
        holder.subtitle = (TextView) mHeaderView.findViewById(R.id.header_subtitle);
        holder.subtitle.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
        holder.likes = (TextView) mHeaderView.findViewById(R.id.header_likes);
        holder.likes.setTextColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
        holder.like_button = (ImageView) mHeaderView.findViewById(R.id.header_like_button);

        ModuleFacebookFragment.drawHeader(getOActivity(), holder, data);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mCommentsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CommentsFacebookLoader(getOActivity(), args, DetailFacebookFragment.this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Rebuilds the items only when the row count differs from what the adapter holds, or
            // the adapter still shows another post object; otherwise it only ends the refreshing
            // state. For example, 35 rows against 25 held items triggers a rebuild, while 25
            // against 25 for the same post does not.
            int cur = mAdapter.getItemsCount();
            if (data != null) {
            	if (!data.isClosed()) {
            		if (cur != data.getCount() || mAdapter.getMainContent() != mContentData) {
            			ArrayList<DetailFacebookAdapter.FbItem> content = new ArrayList<DetailFacebookAdapter.FbItem>();
            			// Walks every row from the first, turning each into one FbItem in cursor
            			// order.
            			data.moveToFirst();
            			while (!data.isAfterLast()) {
            				content.add(new DetailFacebookAdapter.FbItem(data));
            				data.moveToNext();
            			}
            			mAdapter.changeData(content, mContentData);
            		} else {
            			mAdapter.setRefreshing(false);
            		}
            	}
            	data.close();
            } else {
            	// With no cursor the adapter gets no comment list but keeps the current post, and
            	// refreshing is stopped.
            	mAdapter.changeData(null, mContentData);
            	mAdapter.setRefreshing(false);
            }
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    
    /**
     * Arguments read by the paged loader: the post id and the next-page reference, null for the
     * first page.
     */
    private Bundle createCommentsLoaderParams() {
    	Bundle args = new Bundle();
        args.putString("OACursorPagedLoader.id", mContentData.id);
        args.putString("OACursorPagedLoader.next", mNextCommentsPage);
        return args;
    }
    
    /**
     * Any row click opens the post link, not a per-row link; a null or empty link does nothing.
     */
    AdapterView.OnItemClickListener mGoToLink = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!TextUtils.isEmpty(mLink)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
            }
        }
    };

    /**
     * A reload goes through the same path as the first display, including the page reset and
     * loader restart.
     */
    @Override
    public void reload(Bundle args) {
        setData(args);
    }

    @Override
    public void onDestroy() {
    	// Loaders are destroyed and the share button hidden before the superclass teardown.
    	getLoaderManager().destroyLoader(COMMENTS_LOADER);
    	getLoaderManager().destroyLoader(OBJECT_IMAGE_LOADER);
    	hideShareButton();
        super.onDestroy();
    }

    @Override
    public void share() {
        if (!TextUtils.isEmpty(mShareData)) {
            shareData(mShareData, getString(R.string.share_subject_facebook));
        }
    }

	@Override
	public void setNextPage(String pageUrl) {
		// Stored only; it takes effect the next time createCommentsLoaderParams builds the loader
		// arguments.
		mNextCommentsPage = pageUrl;
	}

	@Override
	public void onLoadNextData() {
		// Restarting under the same id replaces the running loader with one for the stored next
		// page.
		getLoaderManager().restartLoader(COMMENTS_LOADER, createCommentsLoaderParams(), mCommentsLoader);
	}
}
