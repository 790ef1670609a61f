package com.oa.client.widget.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.oa.client.R;
import com.oa.client.model.helper.DataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a detail list: row 0 shows the main content, the next rows its comments, and while
 * the next page of comments loads a last row shows a progress indicator. Showing the last comment
 * asks the LoadNextData listener for the next page, once for each number of comments.
 *
 * @param <T> the comment item type
 */
public abstract class OABaseCommentsAdapter<T> extends BaseAdapter {

    public interface LoadNextData {
        void onLoadNextData();
    }

    private static final int TYPE_MAIN = 0, TYPE_COMMENT = 1, TYPE_LOADING = 2;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LoadNextData mLoadNext;
    private DataHelper.RowData mMainContent;
    private final List<T> mItems = new ArrayList<T>();
    private boolean mRefreshing;
    /**
     * Number of comments there were when the next page was last asked for.
     */
    private int mAskedAt = -1;

    public OABaseCommentsAdapter(Context context, DataHelper.RowData content, LoadNextData loadNext) {
        mContext = context;
        mMainContent = content;
        mLoadNext = loadNext;
    }

    public abstract View newMainView(Context context, ViewGroup parent);

    public abstract void bindMainView(View view, Context context, DataHelper.RowData content);

    public abstract View newCommentView(Context context, ViewGroup parent, int position);

    public abstract void bindCommentView(View view, Context context, T item, int position);

    public Context getContext() {
        return mContext;
    }

    public DataHelper.RowData getMainContent() {
        return mMainContent;
    }

    /**
     * Number of comments shown, without the main row and the loading row.
     */
    public int getItemsCount() {
        return mItems.size();
    }

    /**
     * Shows these comments (none for null) under the given main content; the loading row goes.
     * Another main content asks for its own next page afresh.
     */
    public void changeData(List<T> items, DataHelper.RowData content) {
        if (content != mMainContent) mAskedAt = -1;
        mItems.clear();
        if (items != null) mItems.addAll(items);
        mMainContent = content;
        mRefreshing = false;
        notifyDataSetChanged();
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 1 + mItems.size() + (mRefreshing ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? mMainContent
                : position <= mItems.size() ? mItems.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_MAIN : position <= mItems.size() ? TYPE_COMMENT : TYPE_LOADING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
        case TYPE_MAIN:
            if (convertView == null) convertView = newMainView(mContext, parent);
            bindMainView(convertView, mContext, mMainContent);
            return convertView;
        case TYPE_COMMENT:
            if (convertView == null) convertView = newCommentView(mContext, parent, position - 1);
            bindCommentView(convertView, mContext, mItems.get(position - 1), position - 1);
            if (position == mItems.size() && !mRefreshing && mAskedAt != mItems.size()) {
                askNextPage();
            }
            return convertView;
        default:
            return convertView != null ? convertView : LayoutInflater.from(mContext)
                    .inflate(R.layout.comments_loading_row, parent, false);
        }
    }

    /**
     * The loading row shows and the listener is called after the current layout pass.
     */
    private void askNextPage() {
        mAskedAt = mItems.size();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setRefreshing(true);
                if (mLoadNext != null) mLoadNext.onLoadNextData();
            }
        });
    }
}
