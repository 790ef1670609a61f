/*
 * Shows a tweet list for one of two tabs: a topic feed (MYFAVORITETOPIC) or one user's timeline
 * with a profile header (TWITTER). initData reads the source from the arguments, then loads cached
 * rows and then online rows. getData builds the endpoint for the tab, optionally fetches one page
 * of JSON into the TWITTER_USER, TWEET and TWITTER_PROFILE tables through one SQLiteTransaction,
 * redraws the header from the stored profile and queries tweets by the base URL. mNextPage carries
 * the paging token between calls, and mHeaderData keeps the last header row for detail screens.
 * refreshData hands each resulting cursor to a ListTypeAdapter.
 */
package com.oa.client.ui.module;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.Misc;
import com.fenrofen.utils.Objects;
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.Holder;
import com.oa.client.model.OAThemes;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.Tables;
import com.oa.client.model.table.module.TwitterTables;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.util.api.ServerUtils;
import com.oa.client.widget.adapter.types.ListTypeAdapter;
import com.oa.client.widget.view.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleTwitterFragment extends OAPullableViewFragment {

    /* Some definitions. */
    public static final String MULTIVIEW_SEPARATOR = "##";

    /**
     * Created on the first non-empty result in refreshData and reused afterwards; initData and
     * onDestroy detach its cursor.
     */
    private ListTypeAdapter mAdapter;
    /**
     * View references inside mHeaderView, filled and themed in moduleViewCreated; drawHeader's
     * runnable does nothing while this is null.
     */
    private Holder.TwitterHolder mHeaderHolder;
    /**
     * Paging token from the last server response, sent back by ServerUtils.addPage on the next
     * page; loadData clears it, so a first load starts from the first page.
     */
    private String mNextPage;
    /**
     * Row that drawHeader read from TWITTER_PROFILE; createDetailParams passes it on, so it stays
     * null until a profile row has been read.
     */
    private DataHelper.RowData mHeaderData;
    
    /*
     ***********************************************************************************************
     * MODULE METHODS
     ***********************************************************************************************
	*/
    @Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pullable_grid_layout, container, false);
		
		/* Initialize header. */
		ViewStub header = (ViewStub) v.findViewById(R.id.header_view);
        if(header != null) {
        	header.setLayoutResource(R.layout.custom_module_header_twitter);
        	mHeaderView = header.inflate();
        	// The header starts hidden and becomes visible only after drawHeader has found a
        	// profile row.
        	mHeaderView.setVisibility(View.GONE);
        }
		
		/* Set the pullable view. */
		mPullableView = (PullToRefreshBase) v.findViewById(R.id.pullableView);
		// BOTH lets the list be pulled at its start and at its end.
		mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        
		return v;
	}

    @Override
    public void moduleViewCreated(View view, Bundle savedInstanceState) {
    	// The corner radius from resources is applied to all four corners of the profile image.
    	final int corners = getResources().getInteger(R.integer.default_rounded_corners_radio);
    	
    	/* Initialize theme elements. */
    	mHeaderHolder = new Holder.TwitterHolder();
    	mHeaderHolder.img = (RoundedImageView) mHeaderView.findViewById(R.id.header_img);
    	mHeaderHolder.img.setRoundedCorners(true, true, true, true, corners);
    	
    	mHeaderHolder.name = (TextView)mHeaderView.findViewById(R.id.header_name);
    	// Name, nickname and counters take their colours from OAConfig, so the header follows the
    	// configured theme; the background uses SECONDARY.
    	mHeaderHolder.name.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
    	
    	mHeaderHolder.nickname = (TextView)mHeaderView.findViewById(R.id.header_nickname);
    	mHeaderHolder.nickname.setTextColor(OAConfig.getColor(OAConfig.Color.HEADING));
    	
    	mHeaderHolder.tweets = (TextView)mHeaderView.findViewById(R.id.header_tweets);
    	mHeaderHolder.tweets.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
    	
    	mHeaderHolder.follows = (TextView)mHeaderView.findViewById(R.id.header_follows);
    	mHeaderHolder.follows.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
    	
    	mHeaderHolder.followers = (TextView)mHeaderView.findViewById(R.id.header_followers);
    	mHeaderHolder.followers.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
    	
    	mHeaderHolder.follow_button = mHeaderView.findViewById(R.id.header_follow_button);
    	
        mHeaderView.setBackgroundColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
    	
    	// Loading starts only after the holder is built, because drawHeader writes into it.
    	initData(getArguments());
	}

    protected void initData(Bundle data) {
    	// Detaching the old cursor first keeps rows of a previous source from showing while the
    	// new source loads.
    	if(mAdapter != null) mAdapter.changeCursor(null);
    	
    	/* Retrieve arguments. */
    	mSource = obtainSourceFromBundle(data);
    	
	   	/* Load cached data first, then fetch online data. */
    	loadData(false);
	   	// The first, offline call shows what the database already holds; the second fetches from
	   	// the server and then queries again.
	   	loadData(true);
	}

    @Override
    public void loadData(boolean online) {
    	mNextPage = null;
    	super.loadData(online);
    }
    
    /*
     ***********************************************************************************************
     * GET DATA THREADS
    ***********************************************************************************************
	*/
    @Override
    protected Cursor getData(String source, boolean online) {
    	Cursor c = null;
    	String url = null;
    	
    	// Only the two Twitter tabs get a URL; any other tab leaves url null and the method
    	// returns a null cursor, which refreshData ignores.
    	switch (getTab()) {
    		case MYFAVORITETOPIC:
    			// For source "android" this gives .../my-favorite-topic/android; the page token is
    			// added later in the fetch methods, so url stays the base string.
    			url = String.format("https://api.appvendor.example/api/my-favorite-topic/%s", source);
    			break;
    		case TWITTER:
    			url = String.format("https://api.appvendor.example/api/twitter/%s", source);
    			break;
    		default:
    			break;
		}
    	// The fetch runs before the query, so an online call returns rows that include the page
    	// just written, while an offline call redraws the header and reads only the cache. The
    	// query gets the base url, the same string stored as URL_PAGE on each user, and a limit of
    	// index * 25 rows.
    	if(url != null) {
    		/* Fetch data. */
    		if(online) fetchData(url, source);
    		
    		/* Draw header. */
    		drawHeader(DBManager.getInstance(getActivity()).getProfile("TWITTER_PROFILE", TwitterTables.TwitterProfile.ID.fieldName, source));
    		
    		/* Query prefixed data. */
    		c = performQuery(getOActivity(), url, null, index * 25);
    	}
    	
    	return c;
    }
    
    @Override
    protected Cursor getNextData(String source, boolean online) {
    	// Paging reuses getData; because only loadData clears mNextPage, the fetch here sends the
    	// token from the previous response and asks for the following page.
    	return getData(source, online);
    }
    
	/*
     ***********************************************************************************************
     * TWITTER QUERY
     ***********************************************************************************************
	*/
	private boolean fetchData(String url, String source) {
		// Any exception from the network call or JSON parsing is logged and makes the result
		// false; commit is then not reached for that page.
		boolean result = true;
		
		try {
    		switch(getTab()) {
    			case MYFAVORITETOPIC:
    				fetchTopics(url, source);
    				break;
    			case TWITTER:
    				fetchTweets(url, source);
    				break;
    			default:
    				break;
    		}
        } catch (Exception e) {
        	Debug.msg("Exception during parse! " + e);
        	result = false;
        }
		 
		return result;
	}
	
	private void fetchTopics(String url, String source) throws JSONException, IOException {
		// page_url keeps the URL without the page token, so rows from every page are stored under
		// the same URL_PAGE value that performQuery later receives.
		final String page_url = url;
		
		/* Add page in URL. */
    	String urlPage = ServerUtils.addPage(url, mNextPage);

    	/* Query server. */
    	JSONObject mainObject = new JSONObject(Net.get(urlPage));
    	/* Get data array. */
    	JSONObject response = mainObject.getJSONObject("data");
    	
    	/* Get new next page. */
		mNextPage = response.optString("next_page");
		
    	/* Update database. */
    	SQLiteTransaction queryGroup = DBManager.getInstance(getOActivity()).newSQLiteTransaction();
    	// Each item needs a user object, because getJSONObject throws when it is absent, while
    	// retweeted_user is optional. Users are queued before the tweet that refers to them.
    	JSONArray information = response.getJSONArray("items");
    	for(int i = 0; i < information.length(); ++i) {
    		JSONObject item = information.getJSONObject(i);
    		JSONObject user = item.getJSONObject("user");
    		JSONObject rtUser = item.optJSONObject("retweeted_user");
			
			/* Insert tweet. */
    		addTwitterUserFromJSON(user, page_url, queryGroup);
			if(rtUser != null) 
				addTwitterUserFromJSON(rtUser, page_url, queryGroup);
			// source is passed as the topic and is stored in the tweet's HASHTAG column.
			addTweetFromJSON(item, user, rtUser, source, queryGroup);
    	}
    	queryGroup.commit(1);
	}
	
	private void fetchTweets(String url, String source) throws IOException, JSONException {
		final String page_url = url;
		
		/* Add page in URL. */
    	String urlPage = ServerUtils.addPage(url, mNextPage);

    	/* Query server. */
    	JSONObject mainObject = new JSONObject(Net.get(urlPage));
    	/* Get data array. */
    	JSONObject profile = mainObject.getJSONObject("data");
    	
    	/* Get new next page. */
		mNextPage = profile.optString("next_page");
		
    	/* Add profile in database. */
		SQLiteTransaction queryGroup = DBManager.getInstance(getOActivity()).newSQLiteTransaction();
		// In a timeline response the data object is itself the profile user, so it is stored as a
		// TWITTER_USER row and also used as the author of every item.
		JSONObject user = profile;
		addTwitterUserFromJSON(user, page_url, queryGroup);
    	ContentValues values = new ContentValues();
    	// The profile row is keyed by source, the id drawHeader looks up; the counters are stored
    	// as strings and parsed only when shown.
    	values.put(TwitterTables.TwitterProfile.ID.fieldName, source);
    	values.put(TwitterTables.TwitterProfile.NAME.fieldName, profile.optString("name"));
    	values.put(TwitterTables.TwitterProfile.NICKNAME.fieldName, profile.optString("screen_name"));
    	values.put(TwitterTables.TwitterProfile.TWEETS.fieldName, profile.optString("statuses_count"));
    	values.put(TwitterTables.TwitterProfile.FOLLOWS.fieldName, profile.optString("friends_count"));
    	values.put(TwitterTables.TwitterProfile.FOLLOWERS.fieldName, profile.optString("followers_count"));
    	values.put(TwitterTables.TwitterProfile.IMAGE.fieldName, profile.optString("image"));
    	queryGroup.appendInsert("TWITTER_PROFILE", null, values, true);
		
    	JSONArray information = profile.getJSONArray("items");
    	for(int i = 0; i < information.length(); ++i) {
    		JSONObject item = information.getJSONObject(i);
    		JSONObject rtUser = item.optJSONObject("retweeted_user");
    			
			/* Insert tweet. */
			if(rtUser != null) 
				addTwitterUserFromJSON(rtUser, page_url, queryGroup);
			// Timeline tweets get no topic, so their HASHTAG column is null.
			addTweetFromJSON(item, user, rtUser, null, queryGroup);
    	}
    	queryGroup.commit(1);
	}
	
	private void addTwitterUserFromJSON(JSONObject user, String pageUrl, SQLiteTransaction queryGroup) throws JSONException {
		ContentValues values = Tables.getValuesFromJson(TwitterTables.TwitterUser.class, user, null, false, true);
		values.put(TwitterTables.TwitterUser.URL_PAGE.fieldName, pageUrl);
		queryGroup.appendInsert("TWITTER_USER", null, values, true);
	}
	
	/**
	 * Builds one TWEET row. id, content, retweet_count and favorite_count are required and throw
	 * JSONException when absent, which aborts the whole page; date and photo_image are optional.
	 */
	private void addTweetFromJSON(JSONObject tweet, JSONObject user, JSONObject rtUser, String topic, SQLiteTransaction queryGroup) throws JSONException {
		ContentValues values = new ContentValues();
		values.put(TwitterTables.Tweet.ID.fieldName, tweet.getString("id"));
		values.put(TwitterTables.Tweet.TEXT.fieldName, tweet.getString("content"));
		values.put(TwitterTables.Tweet.DATE.fieldName, ServerUtils.dateFromServer(tweet.optString("date")));
		
		// USER always holds the author's id; USER_RT is set only for retweets and holds the
		// retweeted user's id.
		if(rtUser != null) {
			values.put(TwitterTables.Tweet.USER.fieldName, user.getString("id"));
			values.put(TwitterTables.Tweet.USER_RT.fieldName, rtUser.getString("id"));
		}
		else values.put(TwitterTables.Tweet.USER.fieldName, user.getString("id"));
		
		values.put(TwitterTables.Tweet.RETWEETS.fieldName, tweet.getString("retweet_count"));
		values.put(TwitterTables.Tweet.FAVORITES.fieldName, tweet.getString("favorite_count"));
		values.put(TwitterTables.Tweet.HASHTAG.fieldName, topic);
		/* Pictures. */
		try {
			// Non-empty photo URLs are joined with MULTIVIEW_SEPARATOR: ["a.jpg", "", "b.jpg"]
			// becomes "a.jpg##b.jpg". A non-empty array holding only empty strings stores an empty
			// PICTURE, and a missing array stores none.
			StringBuilder pictures = new StringBuilder();
			JSONArray photos = tweet.optJSONArray("photo_image");
			if(photos != null && photos.length() > 0) {
				for(int j = 0; j < photos.length(); ++j) {
					String photo = photos.getString(j);
					if(!photo.isEmpty()) {
						if(pictures.length() > 0)
							pictures.append(MULTIVIEW_SEPARATOR);
						pictures.append(photo);
					}
				}
				
				values.put(TwitterTables.Tweet.PICTURE.fieldName, pictures.toString());
			}
		}catch(Exception e) { Log.d("TwitterModule", "No picture"); }
		
		queryGroup.appendInsert("TWEET", null, values, true);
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
     * and in every other non-null case it is closed.
     */
    private void refreshData(final Cursor data) {
    	if(data != null) {
    		if(data.moveToFirst()) {
    			/* Fill adapter. */
    	        if(isAlive()) {
    	        	/* Show list. */
    	        	if(mAdapter == null) {
    	        		// The adapter is built once, on the first non-empty cursor; later cursors
    	        		// are swapped in after the current theme is applied again.
    	        		mAdapter = new ListTypeAdapter(getOActivity(), getTab(), (OAThemes.ListTheme)mTheme, mTabletTheme, data);
    	        		setAdapter(mAdapter);
    	        	}
    	        	else {
    	        		mAdapter.setTheme((OAThemes.ListTheme)mTheme, mTabletTheme);
    	        		mAdapter.changeCursor(data);
    	        	}
    	        } else data.close();
    		}
    		else if(!data.isClosed()) data.close();
    	}
    }
    
    /*
     ***********************************************************************************************
     * DRAW HEADER
     ***********************************************************************************************
	*/
    private void drawHeader(Cursor data) {
    	// Reads the first profile row into a RowData and keeps it in mHeaderData. The cursor is
    	// closed right after the UI runnable is posted, and the runnable reads only the copied
    	// info.
    	if(data != null) {
    		if(data.moveToFirst()) {
    			/* Draw header in UI. */
    	        final DataHelper.RowData info = DataHelper.getRowData(data, getTab(), true);
    	        mHeaderData = info;
    	        
    	        /* Prepare UI header for drawing. */
    	        runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	// The fragment may be gone or its header not yet built when this runs; in
                    	// that case the UI is left untouched.
                    	if(mHeaderHolder == null || !isAlive()) return;
                    	/* Set image. */
                    	if(!TextUtils.isEmpty(info.image)) Picasso.with(getOActivity()).load(info.image).into(mHeaderHolder.img);
                    	
                    	/* Set name. */
                    	mHeaderHolder.name.setText(info.name);
                    	/* Set nickname. */
                    	String nicknameText;
                    	// Adds a leading @ unless the nickname already contains one: "jack" is
                    	// shown as "@jack", and "@jack" stays as it is.
                    	if(info.nickname.contains("@")) nicknameText = "";
                    	else nicknameText = "@";
                    	nicknameText += info.nickname;
                    	mHeaderHolder.nickname.setText(nicknameText);
                    	
                    	// The counters are stored as strings and are parsed to Integer for the
                    	// format strings.
                    	mHeaderHolder.tweets.setText(getString(R.string.tweets, Objects.parse(info.tweets, Integer.class)));
                    	mHeaderHolder.follows.setText(getString(R.string.follows, Objects.parse(info.follows, Integer.class)));
                    	mHeaderHolder.followers.setText(getString(R.string.followers, Objects.parse(info.followers, Integer.class)));
                    	
                    	/* Set intent action. */
        		        mHeaderHolder.follow_button.setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						// The nickname is URL-encoded before it goes into the query
        						// string.
        						String url = String.format("https://twitter.com/intent/user?screen_name=%s", Uri.encode(info.nickname));
        						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        					}
        				});
                    	
                    	/* Show view. */
                    	mHeaderView.setVisibility(View.VISIBLE);
                    }
                });
    		}
    		if(!data.isClosed()) data.close();
    	}
    }
    
    /*
     ***********************************************************************************************
     * INTERACTIONS
    ***********************************************************************************************
	*/
    private Bundle createDetailParams(Cursor cur) {
    	// Bundles the tab, the last header row and the clicked row's columns for the detail
    	// fragment; the header entry is null if no profile has been read yet.
    	Bundle args = new Bundle();
		args.putSerializable("com.octopusapps_TwitterDetailFragment.from_tab_key", getTab());
		args.putSerializable("com.octopusapps_TwitterDetailFragment.data_header_key", mHeaderData);
		args.putParcelable("com.octopusapps_TwitterDetailFragment.data_content_key", Misc.getBundleFromCursor(cur));
		
		return args;
    }
    
    @Override
	protected void onListElementClick(ViewGroup parent, View view, int position, long id) {
    	showDetail(getTab(), createDetailParams((Cursor)getItemAtPositionFromAdapter(position)), true);
	}
	
    /*
     ***********************************************************************************************
     * STATE MANAGEMENT
     ***********************************************************************************************
	*/
	@Override
	public void onDestroy() {
		// Passing null detaches the adapter's cursor before the adapter is dropped.
		if (mAdapter != null) {
			mAdapter.changeCursor(null); /* destroy. */
			mAdapter = null;
		}
		super.onDestroy();
	}
	
	/*
     ***********************************************************************************************
     * DATA HELPER
     ***********************************************************************************************
	*/
	@Override
	public String obtainSourceFromBundle(Bundle data) {
		// Other tabs get ""; for the two Twitter tabs the result is whatever the bundle holds
		// under that key, or null if the key is absent.
		String source = "";
		
		switch (getTab()) {
			case MYFAVORITETOPIC:
				source = data.getString(TwitterTables.FavTopic.HASHTAG.fieldName);
				break;
			case TWITTER:
				source = data.getString(TwitterTables.Twitter.USER_ID.fieldName);
				break;
			default:
				break;
		}
		
		return source;
	}
	
	@Override
	public Cursor performQuery(Context context, String source, String filter, Integer limit, String... extra) {
		// context, filter and extra are not used; source here is the base URL that getData passes
		// in, not the topic or user id.
		return DBManager.getInstance(getOActivity()).getTweetsFromUrlPage(source, limit);
	}
	
}
