/*
 * Shows a Facebook page's profile header and a paged list of its posts in a pull-to-refresh grid,
 * all read from a local database that is refilled from the app's server. getData can first
 * download one page through fetchData and fetchPosts, which write the profile and its posts in one
 * SQLite transaction. It then reads the profile row to draw the header and queries up to index *
 * 25 stored posts. mNextPage is the shared paging state: loadData resets it, fetchData replaces it
 * with the server's token, and getNextData stops downloading once it is empty. Every loaded cursor
 * goes through refreshData, which creates the adapter once and swaps cursors after that.
 */
package com.oa.client.ui.module;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.Holder;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.FacebookTables;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.util.api.ServerUtils;
import com.oa.client.widget.adapter.types.ListTypeAdapter;
import com.oa.client.widget.view.AdvancedImageView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleFacebookFragment extends OAPullableViewFragment {
	/**
	 * Formatted with a profile id to build the page address that the header's like button opens.
	 */
	public static final String FACEBOOK_DIRECT_URL = "http://www.facebook.com/%s";
	/**
	 * Takes a profile id first and a post id second.
	 */
	public static final String FACEBOOK_POST_URL = "http://www.facebook.com/%s/posts/%s";
	private ListTypeAdapter mAdapter;
	private Holder.FacebookHolder mHeaderHolder;
	/**
	 * Last header row read by drawHeader, kept so createDetailParams can pass it to the detail
	 * screen.
	 */
	private DataHelper.RowData mHeaderData;
	/**
	 * Null asks for the first page, "" means the server sent no next page (optString returns ""
	 * for a missing key), and any other value is the token handed to ServerUtils.addPage.
	 */
	private String mNextPage;
	
	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pullable_grid_layout, container,
				false);

		// The header stub is inflated but hidden, and drawHeader shows it only once a profile row
		// exists.
		ViewStub header = (ViewStub) v.findViewById(R.id.header_view);
		if (header != null) {
			header.setLayoutResource(R.layout.custom_module_header_facebook);
			mHeaderView = header.inflate();
			mHeaderView.setVisibility(View.GONE);
		}

		mPullableView = (PullToRefreshBase<?>) v
				.findViewById(R.id.pullableView);
		// BOTH allows pulling down to refresh and pulling up for the next page.
		mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
		return v;
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {
		initData(getArguments());
		// initData has already started loading, and the header runnable in drawHeader does nothing
		// while mHeaderHolder is still null.
		mHeaderHolder = new Holder.FacebookHolder();
		mHeaderHolder.image = (AdvancedImageView) mHeaderView.findViewById(R.id.header_img);
		mHeaderHolder.title = (TextView) mHeaderView.findViewById(R.id.header_title);
		mHeaderHolder.title.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
		mHeaderHolder.subtitle = (TextView) mHeaderView.findViewById(R.id.header_subtitle);
		mHeaderHolder.subtitle.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
		mHeaderHolder.likes = (TextView) mHeaderView.findViewById(R.id.header_likes);
		mHeaderHolder.likes.setTextColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
		mHeaderHolder.like_button = (ImageView) mHeaderView.findViewById(R.id.header_like_button);
		mHeaderView.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
		initData(getArguments());
	}

	private void initData(Bundle data) {
		// Detaches the old cursor so rows from a previous source are not shown while the new one
		// loads.
		if (mAdapter != null) mAdapter.changeCursor(null);
		mNextPage = null;
		mSource = obtainSourceFromBundle(data);
		// Loads with online false and then with online true, and each call resets mNextPage, so
		// both start from the first page.
		loadData(false);
		loadData(true);
	}

	/**
	 * A first load (opening, pulling down) starts from the first page.
	 */
	@Override
	public void loadData(boolean online) {
		// Without this reset a refresh would continue from the last page token instead of page
		// one.
		mNextPage = null;
		super.loadData(online);
	}
	
	@Override
	protected Cursor getData(String source, boolean fetchFromServer) {
		String url = null;
		try {
			// The source is URL-encoded so that an id with spaces or slashes stays one path
			// segment; if encoding fails, url stays null.
			url = String.format("https://api.appserver.example/api/facebook/%s", URLEncoder.encode(source, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The download runs before the local reads so the header and list include rows stored by
		// this call.
		if (fetchFromServer) fetchData(url, source);

		Cursor cur = DBManager.getInstance(getActivity()).getProfile("FACEBOOK_PROFILE", 
				FacebookTables.FacebookProfile.ID.fieldName, source);
		drawHeader(cur);
		// The row limit grows with index, for example index 3 gives 75 rows.
		return performQuery(this.getOActivity(), source, null, index * 25);
	}

	private void fetchData(String url, String source) {
		try {
			String finalUrl = ServerUtils.addPage(url, mNextPage);
			String json = Net.get(finalUrl);
			JSONObject root = new JSONObject(json);
			JSONObject data = root.getJSONObject("data");
			// Stored before the rows are written, so this token drives the next getNextData call.
			mNextPage = data.optString("next_page");
			SQLiteTransaction st = DBManager.getInstance(getOActivity()).newSQLiteTransaction();

			final String id = source;
			final String name = data.optString("name");
			final String image = data.optString("image");

			// Initial capacity of five matches the five profile columns put below.
			ContentValues cv = new ContentValues(5);
			cv.put(FacebookTables.FacebookProfile.ID.fieldName, id);
			cv.put(FacebookTables.FacebookProfile.NAME.fieldName, name);
			cv.put(FacebookTables.FacebookProfile.PICTURE.fieldName, image);
			cv.put(FacebookTables.FacebookProfile.LIKES.fieldName, 
					data.optString("likes"));
			cv.put(FacebookTables.FacebookProfile.CATEGORY.fieldName, 
					data.optString("category_list"));

			st.appendInsert("FACEBOOK_PROFILE", null, cv, true);

			// getJSONArray throws when "items" is missing, and the catch below then skips the
			// commit, so nothing from this response is stored.
			JSONArray posts = data.getJSONArray("items");
			fetchPosts(posts, st, id, name, image, source);
			// The profile row and all post rows are committed together.
			st.commit(1);
		} catch (Exception e) {
			Debug.msg("Exception during parse! " + e);
		}
	}

	private void fetchPosts(JSONArray posts, SQLiteTransaction st, String id,
			String name, String image, String source) throws JSONException {
		for (int i = 0; i < posts.length(); i++) {
			JSONObject jobj = posts.getJSONObject(i);
			ContentValues cv = new ContentValues();
			// Each post row carries the author name, id and avatar taken from the profile
			// response.
			cv.put(FacebookTables.FacebookData.AUTHOR_NAME.fieldName, name);
			cv.put(FacebookTables.FacebookData.AUTHOR_ID.fieldName, id);
			cv.put(FacebookTables.FacebookData.AUTHOR_AVATAR.fieldName, image);
			cv.put(FacebookTables.FacebookData.DATE.fieldName, 
					ServerUtils.dateFromServer(jobj.optString("date")));
			cv.put(FacebookTables.FacebookData.TYPE.fieldName, jobj.optString("type"));
			cv.put(FacebookTables.FacebookData.ID.fieldName, jobj.optString("id"));
			cv.put(FacebookTables.FacebookData.LINK.fieldName, jobj.optString("url"));
			cv.put(FacebookTables.FacebookData.TITLE.fieldName, jobj.optString("name"));
			cv.put(FacebookTables.FacebookData.CONTENT.fieldName, jobj.optString("content"));
			cv.put(FacebookTables.FacebookData.PICTURE.fieldName, jobj.optString("image"));
			cv.put(FacebookTables.FacebookData.LIKES.fieldName, jobj.optString("likes_count"));
			cv.put(FacebookTables.FacebookData.COMMENTS.fieldName, jobj.optString("comments_count"));
			cv.put(FacebookTables.FacebookData.SHARES.fieldName, jobj.optString("shares_count"));
			// performQuery selects posts by this column through getFacebookDataFromId.
			cv.put(FacebookTables.FacebookData.PROFILE_ID.fieldName, source);
			st.appendInsert("FACEBOOK_DATA", null, cv, true);
		}
	}

	@Override
	protected Cursor getNextData(String source, boolean fetchFromServer) {
		// getData fetches the page that mNextPage names; after the last page ("") nothing.
		return getData(source, fetchFromServer && !"".equals(mNextPage));
	}

	@Override
	protected void onFinishLoadData(Cursor cursor) {
		refreshData(cursor);
	}

	@Override
	protected void onFinishLoadNextData(Cursor cursor) {
		refreshData(cursor);
	}

	@Override
	public String obtainSourceFromBundle(Bundle data) {
		// The source is the profile id stored under the PROFILE_ID column name.
		return data.getString(FacebookTables.Facebook.PROFILE_ID.fieldName);
	}

	@Override
	public Cursor performQuery(Context context, String source,
			String filter, Integer limit, String... args) {
		return DBManager.getInstance(context).getFacebookDataFromId(source, limit);
	}

	/**
	 * Takes ownership of the cursor: it goes to the adapter, or it is closed when it is empty or
	 * the fragment is no longer alive.
	 */
	private void refreshData(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (isAlive()) {
					if (mAdapter == null) {
						mAdapter = new ListTypeAdapter(getOActivity(),
								OATab.FACEBOOK, (OAThemes.ListTheme) mTheme,
								mTabletTheme, cursor);
						setAdapter(mAdapter);
					} else {
						// The theme is reapplied before the swap so the new rows use the current
						// list and tablet themes.
						mAdapter.setTheme((OAThemes.ListTheme) mTheme, mTabletTheme);
						mAdapter.changeCursor(cursor);
					}
				} else cursor.close();
			} else if (!cursor.isClosed()) cursor.close();
		}
	}

	private Bundle createDetailParams(Cursor cur) {
		Bundle data = new Bundle();
		// The detail screen gets the page header and the clicked row under two separate keys.
		data.putSerializable("com.octopusapps_FacebookDetailFragment.data_header_key", mHeaderData);
		data.putSerializable("com.octopusapps_FacebookDetailFragment.data_content_key", DataHelper.getRowData(cur, OATab.FACEBOOK));
		return data;
	}

	@Override
	protected void onListElementClick(ViewGroup parent, View v,
			int position, long id) {
		// The adapter item is its cursor, moved to the clicked position.
		Cursor cur = (Cursor) getItemAtPositionFromAdapter(position);
		Bundle data = createDetailParams(cur);
		showDetail(getTab(), data, true);
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			// Passing a null cursor releases the adapter's cursor before the fragment goes away.
			mAdapter.changeCursor(null);
			mAdapter = null;
		}
		super.onDestroy();
	}

	private void drawHeader(Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The row is copied into RowData on the loading thread, so the UI runnable can
				// still use it after the cursor is closed below.
				mHeaderData = DataHelper.getRowData(cursor, getTab(), Boolean.TRUE);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (mHeaderHolder != null && isAlive()) {
							mHeaderView.setVisibility(View.VISIBLE);
							drawHeader(getActivity(), mHeaderHolder, mHeaderData);
						}
					}
				});
			}
			// The cursor is closed whether or not it had a row.
			if (!cursor.isClosed()) cursor.close();
		}
	}

	/**
	 * Binds a header row to the holder's views, and every view in the holder must already be set.
	 */
	public static void drawHeader(final Context context, final Holder.FacebookHolder holder, final DataHelper.RowData data) {
		holder.title.setText(data.title);
		if (!TextUtils.isEmpty(data.image)) {
			holder.image.setBorder(OAConfig.getColor(OAConfig.Color.MAIN), 1);
			Picasso.with(context).load(data.image).into(holder.image);
		}
		// A category shows the subtitle and hides the like button; without one, the like button
		// opens the page by its id.
		if (!TextUtils.isEmpty(data.category)) {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(data.category);
			holder.like_button.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.GONE);
			holder.like_button.setVisibility(View.VISIBLE);
			holder.like_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(String.format(FACEBOOK_DIRECT_URL, data.id)));
					// NEW_TASK lets the intent start from a context that is not an Activity.
					context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			});
		}
		// For example, likes "120" is shown as "Likes 120".
		holder.likes.setText(String.format("Likes %s", data.likes));
	}
}
