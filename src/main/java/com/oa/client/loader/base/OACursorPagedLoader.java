/*
 * Runs a subclass's fetchData then queryData on a worker thread, caches the last Cursor it
 * delivered and replays it on restart, and passes the server's next-page token out through an
 * optional listener.
 */
package com.oa.client.loader.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.oa.client.model.DBManager;

/**
 * Background loader of one page: fetchData stores the page in a transaction, then queryData
 * reads the stored rows. A failed fetch still returns the stored rows.
 */
public abstract class OACursorPagedLoader extends AsyncTaskLoader<Cursor> {

    public interface NextPageListener {
        public void setNextPage(String nextPage);
    }

    /**
     * The subclass's simple name, used as the log tag.
     */
    private final String mTag;
    private final NextPageListener mListener;
    private Cursor mCursor;

    public OACursorPagedLoader(Class<? extends OACursorPagedLoader> loaderClass, Context context, NextPageListener listener) {
        super(context);
        mTag = loaderClass.getSimpleName();
        mListener = listener;
    }

    public abstract void fetchData(SQLiteTransaction queryGroup) throws Exception;

    public abstract Cursor queryData();

    protected void updateNextPage(String nextPage) {
        // Without a listener the token is dropped.
        if (mListener != null) mListener.setNextPage(nextPage);
    }

    @Override
    public Cursor loadInBackground() {
        try {
            fetchData(DBManager.getInstance(getContext()).newSQLiteTransaction());
        } catch (Exception e) {
            Log.w(mTag, "Fetching failed, showing the stored rows", e);
        }
        return queryData();
    }

    @Override
    public void deliverResult(Cursor data) {
        // Kept even while stopped, so onStartLoading can hand it back without reloading.
        mCursor = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) deliverResult(mCursor);
        // A pending content change or no cached cursor starts a new load; otherwise the cached
        // cursor suffices.
        if (takeContentChanged() || mCursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
