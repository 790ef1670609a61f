/*
 * Hosts the events module: it loads event rows through an EventsLoader, keeps the latest cursor
 * and passes it to whichever child fragment is showing. Child fragments report user actions back
 * through notifyCall, which opens details, filters, scrolls the tablet view or reloads data. On
 * phones a topbar button cycles the child view through list, calendar and map, handing each new
 * fragment the same rewound cursor. Paging works by the loader reporting a next-page token through
 * setNextPage, which getDataLoader sends back only when a LOAD_NEXT call set its flag.
 */
package com.oa.client.ui.module.events;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.fenrofen.utils.DefaultValue;
import com.fenrofen.utils.EnumUtils;
import com.oa.client.R;
import com.oa.client.loader.EventsLoader;
import com.oa.client.loader.base.OACursorPagedLoader;
import com.oa.client.model.CalendarEventGroup;
import com.oa.client.model.DBManager;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.ui.base.OAFragment;
import com.oa.client.ui.module.base.navigable.Navigable;
import com.oa.client.ui.module.base.navigable.OANavigableBaseFragment;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;
import com.oa.client.ui.module.base.navigable.OANavigatedFragment;
import com.oa.client.ui.module.events.smartphone.EventsCalendarFragment;
import com.oa.client.ui.module.events.smartphone.EventsListFragment;
import com.oa.client.ui.module.events.smartphone.EventsMapFragment;
import com.oa.client.ui.module.events.tablet.EventsTabletFragment;

public class ModuleEventsFragment extends OANavigatedFragment implements OACursorPagedLoader.NextPageListener{

	private final String className = this.getClass().getCanonicalName();
	/**
	 * Set as a side effect of obtainSourceFromBundle and passed to every EventsLoader built
	 * afterwards.
	 */
	private DataSource mDataSource;	
	/** holds a reference to the cursor that was most recently loaded, so it can be handed to the next fragment 
	 * when the user switches between views */
	private Cursor mCursor; 

	@DefaultValue("GOOGLE_CALENDAR")
	public static enum DataSource{
		GOOGLE_CALENDAR,
		FACEBOOK; 
	}
	
	/**
	 * Paging token from the loader via NextPageListener; null until a page reports one.
	 */
	private String mNextPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLoadMode(OANavigableBaseFragment.LoadMode.ONLINE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is shared with child fragments, so it is closed here only once, when the host
		// itself goes away.
		if (mCursor != null && !mCursor.isClosed()){
			mCursor.close();
		}
	}
	
	
	@Override
	public void onItemLoaded(OANavigableItemBaseFragment fragment) {
		//we don't really care what they will be drawing...we will just pass the loaded cursor to them.
	}

	@Override
	public void notifyCall(Navigable.Calls call, Bundle params) {
		switch (call) {
		case MODULE_LOADED:
			notifyModuleLoaded();
			break;
		case OPEN_DETAIL:
			showDetail(getTab(), params, true);
			break;
		case FILTER:
			reloadData(params);
			break;
		case GOTO:
			if (getCurrentFragment() instanceof EventsTabletFragment){
				CalendarEventGroup.Event event = params.getParcelable(call.key);
				((EventsTabletFragment)getCurrentFragment()).doScrollToEvent(event);
			}
			break;
		// Falls through on purpose: a next-page request sets both LOAD_NEXT and REFRESH, so
		// getDataLoader forces a load and also sends mNextPage.
		case LOAD_NEXT:
			if (params == null){
				params = new Bundle();
			}
			params.putBoolean(Navigable.Calls.LOAD_NEXT.key, true);
		case REFRESH:
			if (params == null){
				params = new Bundle();
			}
			params.putBoolean(Navigable.Calls.REFRESH.key, true);
			//this calls getDataLoader
			reloadData(params);
			break;
		default:
			break;
		}
	}

	@Override
	public Class<? extends OANavigableItemBaseFragment> getInitialFragment() {
		// Phones start on the first EventFragments entry, LIST.
		return isTablet() ? EventsTabletFragment.class : EventFragments.values()[0].clazz;
	}
	
	@Override
	protected void onDataLoaded(Cursor data) {
		// Kept so the topbar button can give the same data to the next view without reloading.
		mCursor = data;
		getCurrentFragment().setDataCursor(data);
	}

	@Override
	protected void onErrorLoadingData() {
	}
	
	@Override
	public Loader<Cursor> getDataLoader(boolean forceLoad, Bundle params) {
		String filter = null;
		boolean getNext = false;
		if (params != null){
			filter = params.getString(Navigable.Calls.FILTER.key);
			// A REFRESH flag in params forces a load even when the caller passed false.
			forceLoad = forceLoad || params.getBoolean(Navigable.Calls.REFRESH.key, false);
			getNext = params.getBoolean(Navigable.Calls.LOAD_NEXT.key, false);
		}
		// mNextPage is sent only for LOAD_NEXT; a plain refresh or filter passes null and so asks
		// for the first page.
		return new EventsLoader(this, getOActivity(), getSource(), mDataSource, filter, forceLoad, getNext ? mNextPage : null, this);
	}
	
	@Override
	public Cursor performQuery(Context context, String source_id, String filter, Integer limit, String ... more) {
		return DBManager.getInstance(getOActivity()).getEventsData(source_id, filter, limit);
	}
	
	@Override
	public String obtainSourceFromBundle(Bundle bundle) {
		// The SOURCE field picks which DataSource the loader uses, while SOURCE_ID is what gets
		// returned to the caller.
		this.mDataSource = EnumUtils.safeParse(DataSource.class, bundle.getString(EventsTables.Events.SOURCE.fieldName));
		return bundle.getString(EventsTables.Events.SOURCE_ID.fieldName);
	}
	
	@Override
	public void setNextPage(String nextPage) {
		mNextPage = nextPage;
	}
	//switches to the next view of the events
	private View.OnClickListener mTopbarButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideDetail();
			//rewind cursor
			if (mCursor != null && !mCursor.isClosed()){
				// Rewinds so the next view starts reading from the first row, not where the
				// previous view left the cursor.
				mCursor.moveToFirst();
			}
			//if they click next then they want the next fragment to take over
			try {
				// Any failure to create or swap the fragment is only logged, and the current view
				// stays as it was.
				final OANavigableItemBaseFragment nextFrag = EventFragments.getNextFragment(getCurrentFragment()).newInstance();
				swap(nextFrag, OANavigatedFragment.Action.REPLACE, null);
				getCurrentFragment().setDataCursor(mCursor);
			} catch (Exception e) {
				Log.e(className, "", e);
			}
		}
	};
	
	public void onResume() {
		super.onResume();
		// className is the key, so onPause removes exactly the button added here.
		addTopbarButton(mTopbarButtonClickListener, className, R.drawable.down_arrow);
	}
	
	public void onPause() {
		super.onPause();
		removeTopbarButton(className);
	}

	enum EventFragments{
		LIST(EventsListFragment.class),
		CALENDAR(EventsCalendarFragment.class),
		MAP(EventsMapFragment.class)
		;
		
		private EventFragments(Class<? extends OANavigableItemBaseFragment> fragment){
			this.clazz = fragment;
		}
		/**
		 * Returns the entry after the current one and wraps at the end: LIST gives CALENDAR,
		 * CALENDAR gives MAP. MAP is never matched because the loop stops before the last index,
		 * so it falls to LIST, and so does any other class.
		 */
		public static Class<? extends OANavigableItemBaseFragment> getNextFragment(OAFragment current){
			for (int i = 0; i < values().length-1; i++){
				if (values()[i].clazz.equals(current.getClass())){
					return values()[i+1].clazz;
				}
			}
			return values()[0].clazz;
		}
		public Class<? extends OANavigableItemBaseFragment> clazz;
		
	}
}
