package com.fenrofen.utils.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result and loads only when verifyLoad() allows it.
 */
public abstract class GenericLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    public GenericLoader(Context context) {
        super(context);
    }

    /**
     * Whether the loader has what it needs to load.
     */
    protected boolean verifyLoad() {
        return true;
    }

    @Override
    public void deliverResult(D data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if ((mData == null || takeContentChanged()) && verifyLoad()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
