/*
 * Shows event rows from the host's cursor in a pull-to-refresh two-way grid. Pulling down asks the
 * host to refresh, pulling up asks for the next page, and a tap sends the tapped row as a bundle
 * to open its detail. On tablets a header with the module title and a search box is put above the
 * grid. scrollToEvent lets the host select the row whose start time matches a given event.
 */
package com.oa.client.ui.module.events.smartphone;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.Misc;
import com.fenrofen.utils.db.Table;
import com.oa.client.R;
import com.oa.client.model.CalendarEventGroup;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.ui.module.base.navigable.Navigable;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;
import com.oa.client.widget.adapter.types.ListTypeAdapter;
import com.oa.client.widget.view.twowaygridview.TwoWayAdapterView;
import com.oa.client.widget.view.twowaygridview.TwoWayGridView;

import java.util.Timer;
import java.util.TimerTask;

public class EventsListFragment extends OANavigableItemBaseFragment implements TwoWayAdapterView.OnItemClickListener{

	private ListTypeAdapter mAdapter;
	private PullToRefreshBase mList;
	private Timer mRtmTimer;
	private int mNumColumns = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pullable_grid_layout, container, false);
		if (isTablet()){
			ViewGroup root = (ViewGroup)view.findViewById(R.id.pullable_root_view);
			// Index 0 puts the header above the grid inside the root view.
			root.addView(inflater.inflate(R.layout.event_tablet_header, root, false),0);
		}
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (isTablet()){
			view.findViewById(R.id.event_tablet_header).setBackgroundColor(OAConfig.getColor(OAConfig.Color.MAIN));
			final TextView headingView = (TextView)view.findViewById(R.id.event_title);
			headingView.setTextColor(OAConfig.getColor(OAConfig.Color.HEADING));
			headingView.setText(this.getModuleTitle());
			//search
			final EditText searchEdit = (EditText)view.findViewById(R.id.event_search);
			// true is passed through to the host's search setup for this box.
			mNavigableListener.getInstance().initSearchFilterBox(searchEdit, true);
		}
		mList = (PullToRefreshBase)view.findViewById(R.id.pullableView);
		// Shows the refreshing indicator with pulling disabled until the first data arrives;
		// onDataChanged then allows both directions.
		mList.setRefreshing();
		mList.setMode(PullToRefreshBase.Mode.DISABLED);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AdapterView<Adapter>>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<AdapterView<Adapter>> refreshView) {
				mNavigableListener.notifyCall(Navigable.Calls.REFRESH, null);
				
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<AdapterView<Adapter>> refreshView) {
				mNavigableListener.notifyCall(Navigable.Calls.LOAD_NEXT, null);
			}
		});
		final View lv = mList.getRefreshableView();
		((TwoWayGridView)mList.getRefreshableView()).setNumColumns(mNumColumns);
		if (lv instanceof TwoWayAdapterView){
			((TwoWayAdapterView)lv).setOnItemClickListener(this);
		}
		super.onViewCreated(view, savedInstanceState);

		// After ten seconds MODULE_LOADED is sent from the Timer's own background thread, not the
		// UI thread.
		if (isRtmActivity()){
			mRtmTimer = new Timer();
			mRtmTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mNavigableListener.notifyCall(Navigable.Calls.MODULE_LOADED, null);
				}
			}, 10000L);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling stops a pending MODULE_LOADED from firing after the view is gone.
		if (mRtmTimer != null)
			mRtmTimer.cancel();
	}

	@Override
	public void onDataChanged() {
		mList.onRefreshComplete();
		mList.setMode(PullToRefreshBase.Mode.BOTH);
		// The adapter is built once on first data; later loads only swap its cursor, so the grid
		// keeps its adapter.
		if (mAdapter == null){
			mAdapter = new ListTypeAdapter(getOActivity(), OATab.EVENTS, OAThemes.ListTheme.EVENT1, OAThemes.TabletTheme.SIMPLE, mCursor);
			final View lv = mList.getRefreshableView();
			if (lv instanceof TwoWayAdapterView){
				((TwoWayAdapterView)lv).setAdapter(mAdapter);
			}else{
				((AdapterView)lv).setAdapter(mAdapter);
			}
		}
		else{
			mAdapter.changeCursor(mCursor);
		}
	}

	@Override
	public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
		// The grid position is used directly as the cursor row index; no call is made if that row
		// does not exist.
		if (mCursor.moveToPosition(position)){
			if (mNavigableListener != null){
				mNavigableListener.notifyCall(Navigable.Calls.OPEN_DETAIL, Misc.getBundleFromCursor(mCursor));
			}
		}
	}

	/**
	 * @param columns - number of columns for the grid
	 */

	public void setNumColumns(int columns){
		// The value is stored so onViewCreated applies it when the view does not exist yet.
		mNumColumns = columns;
		// Applies the value at once only if the view already exists.
		if (mList != null)
			((TwoWayGridView)mList.getRefreshableView()).setNumColumns(mNumColumns);
	}
	
	public void scrollToEvent(CalendarEventGroup.Event event){
		// Works on the adapter's cursor, so it needs data to have loaded first.
		final Cursor cursor = mAdapter.getCursor();
		final int placeInCursor = cursor.getPosition();
		int position = -1;
		cursor.moveToFirst();
		// Linear scan that stops at the first row whose START equals the event's; with five rows
		// and a match at row 2, position becomes 2.
		while (position == -1 && !cursor.isAfterLast()){
			if (Table.getLongWithNull(cursor, EventsTables.EventsData.START.fieldName) == Long.parseLong(event.data.getString(EventsTables.EventsData.START.fieldName))){
				position = cursor.getPosition();
			}
			cursor.moveToNext();
		}
		// Restores the cursor's prior row so the adapter's position is left unchanged by the scan.
		cursor.moveToPosition(placeInCursor);
		// When no row matches, position stays -1 and the selection is not changed.
		if (mList != null && position != -1){
			((TwoWayGridView)mList.getRefreshableView()).setSelection(position);
		}		
	}

}
