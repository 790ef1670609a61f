/*
 * Shows a Google+ profile's cover, avatar and name in a list header above a paged list of its
 * posts, backed by local database tables that are filled from the app's server. getData can
 * download one page through fetchData and fetchPosts, writing the profile and its posts in one
 * SQLite transaction. It then reads the profile row for the header and queries up to index * 25
 * stored posts. mNextPage holds the paging token: loadData clears it and fetchData replaces it
 * with the server's next_page value. Cursors go through refreshData into a single adapter, and
 * drawHeader attaches a scroll listener that moves the cover image at half the list's scroll
 * speed.
 */
package com.oa.client.ui.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.graphics.Colors;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.Holder;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.GplusTables;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.util.api.ServerUtils;
import com.oa.client.widget.adapter.types.ListTypeAdapter;
import com.oa.client.widget.picasso.CircleTransformation;
import com.oa.client.widget.view.scrollables.VerticalScrollableImage;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleGplusFragment extends OAPullableViewFragment {
	private ListTypeAdapter mAdapter;
	/**
	 * Header view added to the list itself, so it scrolls away with the posts.
	 */
	private View mListHeader;
	private Holder.GplusHeaderHolder mHeaderHolder;
	/**
	 * Null asks for the first page; otherwise it holds the value of next_page from the last
	 * response, passed to ServerUtils.addPage.
	 */
	private String mNextPage;

	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pullable_layout, container, false);
		mPullableView = (PullToRefreshBase<?>) v.findViewById(R.id.pullableView);
		mPullableView.setMode(PullToRefreshBase.Mode.BOTH);

		//Insert the header
		mListHeader = inflater.inflate(R.layout.google_header, (ViewGroup) mPullableView.getRefreshableView(), false);
		// The refreshable view is cast to ListView, so pullable_layout must wrap a ListView.
		ListView list = (ListView) mPullableView.getRefreshableView();
		// Added with no data and as not selectable, so tapping the header is not treated as a list
		// click.
		list.addHeaderView(mListHeader, null, false);
		return v;
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {
		// The holder is bound before initData starts loading, so the header runnable finds the
		// views.
		mHeaderHolder = new Holder.GplusHeaderHolder();
		mHeaderHolder.header = (VerticalScrollableImage) mListHeader.findViewById(R.id.gplus_header_image);
		mHeaderHolder.profile = (ImageView) mListHeader.findViewById(R.id.gplus_header_profile_image);
		mHeaderHolder.name = (TextView) mListHeader.findViewById(R.id.gplus_header_title);
		
		initData(getArguments());
	}

	protected void initData(Bundle args) {
		if (mAdapter != null) mAdapter.changeCursor(null);
		mNextPage = null;
		mSource = obtainSourceFromBundle(args);
		// Loads with online false and then with online true, and each call resets mNextPage to
		// page one.
		loadData(false);
		loadData(true);
	}

	/**
	 * A first load (opening, pulling down) starts from the first page.
	 */
	@Override
	public void loadData(boolean online) {
		// Clears the token so a pull-down refresh starts from page one.
		mNextPage = null;
		super.loadData(online);
	}
	
	@Override
	protected Cursor getData(String source, boolean fetchFromServer) {
		String url = null;
		try {
			// The source is URL-encoded to stay one path segment; if encoding fails, url stays
			// null.
			url = String.format("https://api.appserver.example/api/google-plus/%s", URLEncoder.encode(source, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The download runs before the local reads so the header and list include the rows it
		// stores.
		if (fetchFromServer) {
			fetchData(url, source);
		}
		Cursor cur = DBManager.getInstance(getActivity()).getProfile("GPLUS_PROFILE", 
				GplusTables.GplusProfile.ID.fieldName, source);
		drawHeader(cur);
		// The row limit grows with index, for example index 2 gives 50 rows.
		return performQuery(this.getOActivity(), source, null, index * 25);
	}

	@Override
	protected Cursor getNextData(String source, boolean fetchFromServer) {
		// The next page uses the same path, and fetchData reads mNextPage to choose which page to
		// request.
		return getData(source, fetchFromServer);
	}

	private void fetchData(String url, String source) {
		try {
			String finalUrl = ServerUtils.addPage(url, mNextPage);
			String json = Net.get(finalUrl);
			JSONObject root = new JSONObject(json);
			JSONObject data = root.getJSONObject("data");
			// optString returns "" when next_page is absent, and that "" is stored as the next
			// token.
			mNextPage = data.optString("next_page");
			SQLiteTransaction st = DBManager.getInstance(getOActivity()).newSQLiteTransaction();

			// Initial capacity of five matches the five profile columns.
			ContentValues cv = new ContentValues(5);
			cv.put(GplusTables.GplusProfile.ID.fieldName, source);
			cv.put(GplusTables.GplusProfile.NAME.fieldName, data.optString("name"));
			cv.put(GplusTables.GplusProfile.IMAGE.fieldName, data.optString("image"));
			cv.put(GplusTables.GplusProfile.COVER.fieldName, data.optString("cover"));
			cv.put(GplusTables.GplusProfile.URL.fieldName, data.optString("url"));

			st.appendInsert("GPLUS_PROFILE", null, cv, true);

			// A missing "items" array throws, and the catch then skips the commit, so nothing from
			// this response is saved.
			JSONArray posts = data.getJSONArray("items");
			fetchPosts(posts, st, source);
			// The profile row and all post rows are committed as one transaction.
			st.commit(1);
		} catch (Exception e) {
			Debug.msg("Exception during parse! " + e);
		}
	}

	private void fetchPosts(JSONArray posts, SQLiteTransaction st, String source) throws JSONException {
		for (int i = 0; i < posts.length(); i++) {
			JSONObject jobj = posts.getJSONObject(i);

			ContentValues cv = new ContentValues();
			// optString stores "" for any field a post lacks.
			cv.put(GplusTables.GplusData.ID.fieldName, jobj.optString("id"));
			cv.put(GplusTables.GplusData.DATE.fieldName, ServerUtils.dateFromServer(jobj.optString("date")));
			cv.put(GplusTables.GplusData.POST_URL.fieldName, jobj.optString("url"));
			cv.put(GplusTables.GplusData.POST_CONTENT.fieldName, jobj.optString("content_html"));
			cv.put(GplusTables.GplusData.POST_IMAGE.fieldName, jobj.optString("image"));
			cv.put(GplusTables.GplusData.CAPTION.fieldName, jobj.optString("caption"));
			cv.put(GplusTables.GplusData.CAPTION_IMAGE.fieldName, jobj.optString("caption_image"));
			cv.put(GplusTables.GplusData.CAPTION_LINK.fieldName, jobj.optString("caption_link"));
			cv.put(GplusTables.GplusData.ACTOR_ID.fieldName, jobj.optString("actor_id"));
			cv.put(GplusTables.GplusData.ACTOR_NAME.fieldName, jobj.optString("actor_name"));
			cv.put(GplusTables.GplusData.ACTOR_IMAGE.fieldName, jobj.optString("actor_image"));
			cv.put(GplusTables.GplusData.PLUSONERS.fieldName, jobj.optString("plusoners"));
			cv.put(GplusTables.GplusData.RESHARERS.fieldName, jobj.optString("resharers"));
			cv.put(GplusTables.GplusData.REPLIES.fieldName, jobj.optString("replies"));
			// Links each post to the requested profile; performQuery filters on it through
			// getGplusDataFromId.
			cv.put(GplusTables.GplusData.GOOGLE_ID.fieldName, source);
			st.appendInsert("GPLUS_DATA", null, cv, true);
		}
	}


	@Override
	protected void onFinishLoadData(Cursor cursor) {
		refreshData(cursor);
	}

	@Override
	protected void onFinishLoadNextData(Cursor cursor) {
		refreshData(cursor);
	}

	/**
	 * The cursor goes to the adapter, or it is closed when it is empty or the fragment is no
	 * longer alive.
	 */
	private void refreshData(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (isAlive()) {
					if (mAdapter == null) {
						mAdapter = new ListTypeAdapter(getOActivity(), OATab.GOOGLE_PLUS, 
								(OAThemes.ListTheme) mTheme,
								mTabletTheme,
								cursor);
						setAdapter(mAdapter);
					} else {
						mAdapter.setTheme((OAThemes.ListTheme) mTheme, mTabletTheme);
						// The theme is reapplied before the swap so new rows use the current
						// themes.
						mAdapter.changeCursor(cursor);
					}
				} else cursor.close();
			} else if (!cursor.isClosed()) cursor.close();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			// Releases the adapter's cursor before the fragment is destroyed.
			mAdapter.changeCursor(null);
			mAdapter = null;
		}
		super.onDestroy();
	}

	private Bundle createDetailParams(Cursor cur) {
		Bundle data = new Bundle();
		// Only the clicked row is passed, with no header data, unlike the Facebook screen.
		data.putSerializable("com.octopusapps_GplusDetailFragment.data_content_key", DataHelper.getRowData(cur, getTab()));
		return data;
	}

	@Override
	protected void onListElementClick(ViewGroup parent, View v,
			int position, long id) {
		// The adapter item is its cursor, moved to the clicked row.
		Cursor cur = (Cursor) getItemAtPositionFromAdapter(position);
		Bundle data = createDetailParams(cur);
		showDetail(getTab(), data, true);
	}

	@Override
	public String obtainSourceFromBundle(Bundle args) {
		// The source is the profile id stored under the GOOGLE_ID column name.
		return args.getString(GplusTables.Gplus.GOOGLE_ID.fieldName);
	}

	@Override
	public Cursor performQuery(Context context, String source,
			String filter, Integer limit, String... args) {
		return DBManager.getInstance(getOActivity()).getGplusDataFromId(source, limit);
	}
	
	private void drawHeader(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The row is copied into RowData before the cursor is closed below, so the
				// runnable can use it later.
				final DataHelper.RowData data = DataHelper.getRowData(cursor, getTab(), Boolean.TRUE);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Skips the update once the fragment is no longer alive or the views are
						// not yet bound.
						if (mHeaderHolder != null && isAlive()) {
							// The avatar is cropped to a circle, and the cover image goes into the
							// scrollable header view.
							if (!TextUtils.isEmpty(data.image))
								Picasso.with(getOActivity()).load(data.image).transform(new CircleTransformation()).into(mHeaderHolder.profile);
							if (!TextUtils.isEmpty(data.altImage))
								Picasso.with(getOActivity()).load(data.altImage).into(mHeaderHolder.header);
							// The name sits on a partly transparent copy of the theme background
							// so it stays readable over the cover.
							mHeaderHolder.name.setBackgroundColor(Colors.applyAlphaToColor(OAConfig.getColor(OAConfig.Color.BG), 76));
							mHeaderHolder.name.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
							mHeaderHolder.name.setText(data.name);
							mListHeader.setVisibility(View.VISIBLE);
							((ListView) mPullableView.getRefreshableView()).setOnScrollListener(new AbsListView.OnScrollListener() {
								
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
									
								}
								
								@Override
								public void onScroll(AbsListView view, int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									//Refresh header image view
									if (!mPullableView.isRefreshing()) {
										// Parallax: the cover moves at half the list's scroll, so
										// a header top of -200 gives an offset of 100; it is not
										// updated while a refresh is running.
										mHeaderHolder.header.setOffset((int) (-mListHeader.getTop() * 0.5f));
									}
								}
							});
						}
					}
				});
			}
			// The cursor is closed whether or not it had a row.
			if (!cursor.isClosed()) cursor.close();
		}
	}
}
