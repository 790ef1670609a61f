package com.oa.client.ui.module.base.navigable;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.oa.client.ui.base.OAFragment;
import com.oa.client.ui.module.base.Loadable;

/**
 * Base of the modules that host their own views (Navigable): it runs the module's data loader,
 * made by getDataLoader, and hands the rows to onDataLoaded.
 */
public abstract class OANavigableBaseFragment extends OAFragment implements Navigable, Loadable, LoaderManager.LoaderCallbacks<Cursor> {

    public static enum LoadMode {
        /** The first load reads the stored rows only. */
        OFFLINE,
        /** The first load fetches from the server. */
        ONLINE
    }

    private static final int DATA_LOADER = 0x0A7B;
    private LoadMode mLoadMode = LoadMode.OFFLINE;
    private String mSource;

    public abstract Loader<Cursor> getDataLoader(boolean forceLoad, Bundle params);

    public abstract String obtainSourceFromBundle(Bundle bundle);

    protected abstract void onDataLoaded(Cursor data);

    protected abstract void onErrorLoadingData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) mSource = obtainSourceFromBundle(getArguments());
    }

    @Override
    public OANavigableBaseFragment getInstance() {
        return this;
    }

    public void setLoadMode(LoadMode mode) {
        mLoadMode = mode;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Loads again with the given params (filter, refresh, next page), in place of any load running.
     */
    public void reloadData(Bundle params) {
        getLoaderManager().restartLoader(DATA_LOADER, params, this);
    }

    public void notifyModuleLoaded() {
        if (getOActivity() != null) getOActivity().setRefreshing(false);
    }

    /**
     * Filters the rows by the box's text: on each change when instant, else when the search key
     * is pressed.
     */
    public void initSearchFilterBox(final EditText box, boolean instant) {
        if (instant) {
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    filter(s.toString());
                }
            });
        } else {
            box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    filter(v.getText().toString());
                    return actionId == EditorInfo.IME_ACTION_SEARCH;
                }
            });
        }
    }

    private void filter(String text) {
        Bundle params = new Bundle();
        params.putString(Calls.FILTER.key, text.length() > 0 ? text : null);
        notifyCall(Calls.FILTER, params);
    }

    /**
     * The first load (no params) fetches when the mode is ONLINE; filters read the stored rows, and
     * the module asks for later fetches in its params.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        return getDataLoader(mLoadMode == LoadMode.ONLINE && params == null, params);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) onDataLoaded(data);
        else onErrorLoadingData();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
