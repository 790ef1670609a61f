/*
 * Shows a swipeable gallery of pictures for a data key and tab type, loaded as one cursor by
 * PicturesDataLoader and paged by DetailPicturePagerAdapter. initData takes the key, start
 * position and source tab from the arguments or a reload, then restarts the loader; onLoadFinished
 * creates the adapter or swaps its cursor and jumps to the stored position. The share text is
 * first built from the cursor's first row and rewritten whenever a page is selected. Tapping an
 * image acts as the back button.
 */
package com.oa.client.ui.detail;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oa.client.R;
import com.oa.client.loader.PicturesDataLoader;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.PictureTables;
import com.oa.client.ui.base.OAInnerThemeFragment;
import com.oa.client.widget.adapter.detail.DetailPicturePagerAdapter;

public class DetailPictureFragment extends OAInnerThemeFragment implements Reloadable, Shareable, LoaderManager.LoaderCallbacks<Cursor> {

	public static final String DATA_KEY = "data";
	public static final String SELECTED_ITEM_POSITION = "selectedItemPosition";
	public static final String FROM_MAINTAB = "from_maintab";
	
	/**
	 * Loader id for the pictures cursor.
	 */
	private static final int PICTURES_LOADER = 124476493;
	
	private String mDataKey;
	private OATab from;
	private ViewPager mPager;
	private DetailPicturePagerAdapter mAdapter;
	/**
	 * Page shown after each load; set only from the arguments.
	 */
	private int mCurrentPosition;
	private String mShareText;
	
	/**
	 * Image taps are routed to the activity's back handling.
	 */
	private View.OnClickListener mImageClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getOActivity().onBackPressed();
		}
	};
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.detail_picture_fragment, container, false);
	}
	
	@Override
	public void viewCreated(View view, Bundle savedInstanceState) {
		mPager = (ViewPager) view.findViewById(R.id.photoGallery);
		mPager.setOnPageChangeListener(mOnPageChangeListener);
		initData(getArguments());
	}
	
	/**
	 * With null arguments nothing is stored and no loader starts, so the pager stays empty.
	 */
	private void initData(Bundle args) {
		if (args != null) {
			mDataKey = args.getString(DATA_KEY);
			mCurrentPosition = args.getInt(SELECTED_ITEM_POSITION);
			from = (OATab) args.getSerializable(FROM_MAINTAB);
			// No loader arguments are passed; onCreateLoader reads mDataKey and from, so they must
			// be set before this restart.
			getLoaderManager().restartLoader(PICTURES_LOADER, null, this);
		}
	}
	
	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(PICTURES_LOADER);
		hideShareButton();
		// Detaches the cursor from the adapter before dropping it.
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
			mAdapter = null;
		}
		super.onDestroy();
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		return new PicturesDataLoader(getOActivity(), mDataKey, from);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			// The share text starts from the first row, using altImage when image is null, until a
			// page selection rewrites it.
			if (cursor.moveToFirst()) {
				DataHelper.RowData data = DataHelper.getRowData(cursor, from);
				processShareTitle(data.title, data.image != null? data.image : data.altImage);
				if (mAdapter == null) {
					mAdapter = new DetailPicturePagerAdapter(getOActivity(), cursor, from, mImageClick);
					mPager.setAdapter(mAdapter);
				} else {
					mAdapter.changeCursor(cursor);
				}
				mPager.setCurrentItem(mCurrentPosition);
				showShareButton();
			} else if (!cursor.isClosed())	{
				cursor.close();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void reload(Bundle args) {
		initData(args);
	}

	@Override
	public void share() {
		if (!TextUtils.isEmpty(mShareText)) {
			shareData(mShareText,getString(R.string.share_subject_photo));
		}
	}
	
	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Reads the selected page's values from the adapter by the picture table's field
			// names.
			Bundle item = mAdapter.getItemData(position);
			processShareTitle(item.getString(PictureTables.PictureData.TITLE.fieldName), item.getString(PictureTables.PictureData.IMAGE.fieldName));
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	private void processShareTitle(String title, String url) {
		// Fills the photo share format with image URL, title and app URL, in that order.
		mShareText = String.format(getString(R.string.share_text_photo), url, title,OAConfig.getAppUrl());
	}
}
