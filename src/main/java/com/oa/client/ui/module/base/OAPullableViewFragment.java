/*
 * Runs the shared load cycle of the module screens. Each request from loadData or from a pull-up
 * becomes a Bundle in mPendingLoads, and only one DataLoader runs at a time. onLoadFinished hands
 * its cursor to onFinishLoadData or onFinishLoadNextData, then starts the next pending load, and
 * ends the refresh animation once the queue is empty. Subclasses build the view in
 * createModuleView, setting mPullableView there, and start loading from moduleViewCreated after
 * the listeners are wired. Themes are parsed from the arguments on attach, and an optional audio
 * section lets subclasses play Tracks through the activity's controller.
 */
package com.oa.client.ui.module.base;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.model.OAThemes;
import com.oa.client.model.Track;
import com.oa.client.model.table.Page;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.base.OAFragment;

import java.util.LinkedList;

/**
 * Base of the module screens: a pull-to-refresh list or grid filled on a background loader.
 * loadData(false) shows the stored rows, loadData(true) fetches online first; loads run one
 * after the other in the order asked. Pulling down fetches again; pulling up raises index and
 * asks for the next page.
 */
public abstract class OAPullableViewFragment extends OAFragment implements Loadable, LoaderManager.LoaderCallbacks<Cursor> {

    private static final int DATA_LOADER = 0x0A7A;
    private static final String ONLINE = "online", NEXT = "next";

    /** Page counter: the modules read index * 25 rows. */
    protected int index = 1;
    protected View mHeaderView;
    protected PullToRefreshBase<?> mPullableView;
    protected String mSource;
    protected Enum<?> mTheme;
    protected OAThemes.TabletTheme mTabletTheme;

    /**
     * Loads not yet started, oldest first; mLoading stays true while a DataLoader runs for a
     * polled entry.
     */
    private final LinkedList<Bundle> mPendingLoads = new LinkedList<Bundle>();
    private boolean mLoading;
    private Track mCurrentTrack;
    private boolean mAudioEnabled;

    public abstract View createModuleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void moduleViewCreated(View view, Bundle savedInstanceState);

    public abstract String obtainSourceFromBundle(Bundle data);

    protected abstract Cursor getData(String source, boolean online);

    protected abstract Cursor getNextData(String source, boolean online);

    protected abstract void onFinishLoadData(Cursor data);

    protected abstract void onFinishLoadNextData(Cursor data);

    protected void onListElementClick(ViewGroup parent, View view, int position, long id) {
    }

    protected void onPlayingTrack(Track track, boolean isPlaying, boolean isCurrentTrack) {
    }

    protected void onStopPlaying() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            // Read on attach, so the themes are set before any view is created.
            mTheme = parseTheme(args.getString(Page.THEME.fieldName));
            mTabletTheme = parse(OAThemes.TabletTheme.class, args.getString(Page.TABLET_THEME.fieldName));
        }
    }

    /**
     * The name is tried against ListTheme, then ImageTheme, then AudioTheme, and the first enum
     * with a matching constant wins; a null or unknown name gives null.
     */
    private static Enum<?> parseTheme(String name) {
        Enum<?> theme = parse(OAThemes.ListTheme.class, name);
        if (theme == null) theme = parse(OAThemes.ImageTheme.class, name);
        if (theme == null) theme = parse(OAThemes.AudioTheme.class, name);
        return theme;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name) {
        try {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a constant of
            // type, and that is turned into null.
            return name != null ? Enum.valueOf(type, name) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createModuleView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses must set mPullableView in createModuleView; without it, neither refresh nor
        // item clicks are wired.
        if (mPullableView != null) {
            ((PullToRefreshBase) mPullableView).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                    // Pulling down queues a fresh online load of the first page; index is not
                    // reset here.
                    loadData(true);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                    // index is raised before the load is queued, so getNextData sees the new page
                    // number; starting from 1, the first pull-up asks for page 2.
                    index++;
                    enqueue(true, true);
                }
            });
            View list = mPullableView.getRefreshableView();
            if (list instanceof AdapterView) {
                ((AdapterView<?>) list).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        onListElementClick(parent, v, position, id);
                    }
                });
            }
        }
        // Called last so that a load the subclass starts already finds the listeners in place.
        moduleViewCreated(view, savedInstanceState);
    }

    /**
     * Loads the first pages: the stored rows, or (online) the rows fetched from the server.
     */
    public void loadData(boolean online) {
        enqueue(online, false);
    }

    private void enqueue(boolean online, boolean next) {
        Bundle load = new Bundle();
        load.putBoolean(ONLINE, online);
        load.putBoolean(NEXT, next);
        mPendingLoads.add(load);
        // A request made while a load runs only waits in the queue. For example, loadData(false)
        // followed by loadData(true) runs the stored load first and the online one after it
        // finishes.
        if (!mLoading) startNextLoad();
    }

    private void startNextLoad() {
        Bundle load = mPendingLoads.poll();
        // mLoading becomes false when the queue is empty.
        mLoading = load != null;
        // The same loader id is reused, so restartLoader replaces the previous DataLoader with one
        // for this request.
        if (load != null) getLoaderManager().restartLoader(DATA_LOADER, load, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new DataLoader(getActivity(), this, args.getBoolean(ONLINE), args.getBoolean(NEXT));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive while nothing is pending are dropped. Examples are a cached result
        // delivered again when the loader restarts, or one arriving after onDestroy cleared the
        // queue.
        if (!mLoading) return;
        if (((DataLoader) loader).mNext) onFinishLoadNextData(data);
        else onFinishLoadData(data);
        startNextLoad();
        // The refresh animation ends only after the last queued load, not after each one.
        if (!mLoading && mPullableView != null) mPullableView.onRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursors belong to the modules' adapters, which close them.
    }

    @Override
    public void onDestroy() {
        // Clearing the queue and the flag makes onLoadFinished ignore any result that still
        // arrives.
        mPendingLoads.clear();
        mLoading = false;
        // Only a fragment that enabled audio clears the controller's listener.
        if (mAudioEnabled) setAudioControllerEnabled(false);
        super.onDestroy();
    }

    public void setAdapter(ListAdapter adapter) {
        // Works only after createModuleView has set mPullableView; a refreshable view that is not
        // an AdapterView gets no adapter.
        View list = mPullableView.getRefreshableView();
        if (list instanceof AdapterView) {
            ((AdapterView<ListAdapter>) list).setAdapter(adapter);
        }
    }

    public Object getItemAtPositionFromAdapter(int position) {
        return ((AdapterView<?>) mPullableView.getRefreshableView()).getItemAtPosition(position);
    }

    // _______________________________________________ Audio ______________________________________________________

    public OAMainActivity.AudioController getAudioController() {
        return getOActivity().getAudioController();
    }

    private final OAMainActivity.AudioController.Listener mAudioListener = new OAMainActivity.AudioController.Listener() {
        @Override
        public void onPlaying(Track track, boolean isPlaying) {
            // isCurrentTrack is true when the reported track equals the one this fragment last
            // set; a null track never counts as current.
            onPlayingTrack(track, isPlaying, track != null && track.equals(mCurrentTrack));
        }

        @Override
        public void onStopped() {
            onStopPlaying();
        }
    };

    public void setAudioControllerEnabled(boolean enabled) {
        mAudioEnabled = enabled;
        getAudioController().setListener(enabled ? mAudioListener : null);
    }

    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    public void setCurrentTrack(Track track) {
        mCurrentTrack = track;
    }

    /**
     * Whether the current track is the one playing.
     */
    public boolean checkTrack() {
        OAMainActivity.AudioController controller = getAudioController();
        // Both conditions must hold, so a current track that is paused counts as not playing.
        return controller.isPlaying() && mCurrentTrack != null && mCurrentTrack.equals(controller.getCurrentServiceTrack());
    }

    public void doAudioPlay() {
        getAudioController().play(mCurrentTrack);
    }

    public void doAudioPause() {
        getAudioController().pause();
    }

    public void doAudioStop() {
        getAudioController().stop();
    }

    /**
     * Runs one queued request for the fragment and keeps its result, so the same result can be
     * handed over again after a restart.
     */
    private static class DataLoader extends AsyncTaskLoader<Cursor> {

        private final OAPullableViewFragment mFragment;
        private final boolean mOnline, mNext;
        private Cursor mResult;
        private boolean mDone;

        DataLoader(Context context, OAPullableViewFragment fragment, boolean online, boolean next) {
            super(context);
            mFragment = fragment;
            mOnline = online;
            mNext = next;
        }

        @Override
        public Cursor loadInBackground() {
            // mSource is read when the load runs, not when the request was queued.
            return mNext ? mFragment.getNextData(mFragment.mSource, mOnline)
                    : mFragment.getData(mFragment.mSource, mOnline);
        }

        @Override
        public void deliverResult(Cursor data) {
            // The result is kept even while the loader is stopped, and it is passed on only once
            // the loader is started.
            mResult = data;
            mDone = true;
            if (isStarted()) super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            // A finished loader delivers its kept result again instead of querying twice; a new
            // loader starts the background load.
            if (mDone) deliverResult(mResult);
            else forceLoad();
        }
    }
}
