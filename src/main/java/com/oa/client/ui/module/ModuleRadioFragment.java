/*
 * Shows the radio page's tracks and plays them through the base class's audio controller. It runs
 * its own loader instead of the base queue: loadData restarts RADIO_LOADER, and the
 * RadioTracksLoader it creates gets this fragment as the query source. Each result replaces the
 * adapter's cursor and ends the pull-to-refresh animation. A tap builds a Track from the tapped
 * row and either plays it or pauses it, depending on whether that track is the one playing.
 */
package com.oa.client.ui.module;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.R;
import com.oa.client.loader.RadioTracksLoader;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.Track;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.table.module.RadioTables;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.widget.adapter.types.ListTypeAdapter;

/**
 * The radio page: the tracks that RadioTracksLoader reads from the playlists of the page's
 * radios, each shown with the page's first radio picture. A tap plays the track through the audio
 * controller, or pauses it when it is the one playing.
 */
public class ModuleRadioFragment extends OAPullableViewFragment {

    /**
     * Differs from the base class's DATA_LOADER, so the two loaders do not replace each other in
     * the same LoaderManager.
     */
    private static final int RADIO_LOADER = 0x4AD1;

    private ListTypeAdapter mAdapter;

    private final LoaderManager.LoaderCallbacks<Cursor> mRadioCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // args always carries "online", because restartLoader is called only from loadData
            // here.
            return new RadioTracksLoader(getActivity(), mSource, ModuleRadioFragment.this, args.getBoolean("online"));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            onFinishLoadData(data);
            // Called directly because this loader bypasses the base queue, which is what otherwise
            // ends the refresh.
            mPullableView.onRefreshComplete();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter can still be null if the loader is reset before any result arrived.
            if (mAdapter != null) mAdapter.changeCursor(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this page's listener on the activity's audio controller; the base class
        // removes it in onDestroy.
        setAudioControllerEnabled(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createModuleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pullable_grid_layout, container, false);
        mPullableView = (PullToRefreshBase<?>) rootView.findViewById(R.id.pullableView);
        // Only pulling down is allowed, so the base class's pull-up handler, which asks for a next
        // page for which this module returns no data, is never triggered.
        mPullableView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        return rootView;
    }

    @Override
    public void moduleViewCreated(View view, Bundle savedInstanceState) {
        // The page id must be set before loadData, as RadioTracksLoader is handed mSource when it
        // is created.
        mSource = obtainSourceFromBundle(getArguments());
        // The first load already fetches online.
        loadData(true);
    }

    /** Tracks are read by RadioTracksLoader, online (refetching the playlists) or stored. */
    @Override
    public void loadData(boolean online) {
        Bundle args = new Bundle();
        args.putBoolean("online", online);
        // restartLoader drops a load that is still running, so the latest request wins instead of
        // waiting in a queue.
        getLoaderManager().restartLoader(RADIO_LOADER, args, mRadioCallbacks);
    }

    @Override
    public String obtainSourceFromBundle(Bundle data) {
        return data.getString(RadioTables.Radio.PAGE.fieldName);
    }

    @Override
    protected Cursor getData(String source, boolean online) {
        // online is not used here; the stored tracks are read in either case.
        return performQuery(getActivity(), source, null, null);
    }

    @Override
    protected Cursor getNextData(String source, boolean online) {
        return null;
    }

    @Override
    protected void onFinishLoadData(Cursor data) {
        // A result that arrives once isAlive is false is not shown.
        if (data == null || !isAlive()) return;
        if (mAdapter == null) {
            // The adapter is made on the first result, and later results swap the cursor, with
            // changeCursor closing the previous one. A theme that is not a ListTheme is passed as
            // null.
            mAdapter = new ListTypeAdapter(getActivity(), OATab.RADIO,
                    mTheme instanceof OAThemes.ListTheme ? (OAThemes.ListTheme) mTheme : null, mTabletTheme, data);
            setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(data);
        }
    }

    @Override
    protected void onFinishLoadNextData(Cursor data) {
    }

    @Override
    protected void onListElementClick(ViewGroup parent, View view, int position, long id) {
        Track track = new Track();
        track.info = DataHelper.getRowData((Cursor) mAdapter.getItem(position), OATab.RADIO);
        track.url_key = track.info.link;
        setCurrentTrack(track);
        // checkTrack is true only when the controller is playing and its track equals the one just
        // set, so tapping the playing track pauses it and any other tap plays the tapped track.
        if (!checkTrack()) {
            doAudioPlay();
        } else {
            doAudioPause();
        }
    }

    /** The page's tracks, with the picture and description of the page's first radio. */
    @Override
    public Cursor performQuery(Context context, String source, String filter, Integer limit, String... args) {
        return DBManager.getInstance(context).getRadioTracks(source);
    }
}
