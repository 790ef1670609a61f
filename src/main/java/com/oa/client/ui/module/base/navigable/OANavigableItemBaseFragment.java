/*
 * Holds the cursor a module hands in and calls onDataChanged once both that cursor and the view
 * exist, whichever of the two comes second. setDataCursor covers the case where the view is
 * already there, and onViewCreated covers a cursor that arrived first. After its view is built,
 * the view reports to the module through onItemLoaded. It also tracks the screen orientation from
 * onCreate onward and calls onOrientationChanged only when a configuration change brings a
 * different orientation.
 */
package com.oa.client.ui.module.base.navigable;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.oa.client.OctopusApplication;
import com.oa.client.ui.base.OAFragment;

/**
 * One view of a navigated module. It draws the rows it is handed (setDataCursor) in
 * onDataChanged, and reaches its module through mNavigableListener.
 */
public abstract class OANavigableItemBaseFragment extends OAFragment {

    protected Cursor mCursor;
    protected Navigable mNavigableListener;
    private int mOrientation;

    public abstract void onDataChanged();

    public void setNavigableListener(Navigable listener) {
        mNavigableListener = listener;
    }

    public void setDataCursor(Cursor cursor) {
        mCursor = cursor;
        // A null cursor is stored but never triggers onDataChanged; without a view, the call waits
        // for onViewCreated.
        if (getView() != null && mCursor != null) onDataChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrientation = getOrientation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mCursor != null) onDataChanged();
        // Runs after onDataChanged, so the module hears of this view only once any held data is
        // drawn.
        if (mNavigableListener != null) mNavigableListener.onItemLoaded(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mOrientation changes only in onOrientationChanged, so an override that skips super makes
        // every later change to that orientation fire again.
        if (newConfig.orientation != mOrientation) onOrientationChanged(newConfig.orientation);
    }

    protected void onOrientationChanged(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Builds this view again, for instance in the layout of a new orientation.
     */
    public void restartView() {
        // Detaching and attaching runs onCreateView and onViewCreated again, which replays
        // onDataChanged with the held cursor.
        if (isAlive()) getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void setActivityRefreshing(boolean refreshing) {
        if (getOActivity() != null) getOActivity().setRefreshing(refreshing);
    }

    public boolean isRtmActivity() {
        return OctopusApplication.isRtm();
    }
}
