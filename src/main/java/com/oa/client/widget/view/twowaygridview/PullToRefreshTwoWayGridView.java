/*
 * Wraps a TwoWayGridView in the pull-to-refresh library's adapter-view base. The base calls
 * createRefreshableView to build the inner grid. The inner subclass sends empty-view calls through
 * the wrapper so the base positions the empty view, and it reports over-scroll to OverscrollHelper
 * so over-scroll at the grid's edges also drives the pull.
 */
package com.oa.client.widget.view.twowaygridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.oa.client.R;

/**
 * Pull-to-refresh around a TwoWayGridView, built like the library's PullToRefreshGridView: pulling
 * at the top of the grid refreshes it, pulling at its end asks for more.
 */
public class PullToRefreshTwoWayGridView extends PullToRefreshAdapterViewBase<TwoWayGridView> {

    public PullToRefreshTwoWayGridView(Context context) {
        super(context);
    }

    public PullToRefreshTwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        // Only vertical pulls start a refresh.
        return Orientation.VERTICAL;
    }

    @Override
    protected final TwoWayGridView createRefreshableView(Context context, AttributeSet attrs) {
        TwoWayGridView gv = new InternalTwoWayGridView(context, attrs);
        // A fixed id so the grid can be found by R.id.twowaygridview.
        gv.setId(R.id.twowaygridview);
        return gv;
    }

    private class InternalTwoWayGridView extends TwoWayGridView implements EmptyViewMethodAccessor {

        public InternalTwoWayGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Public calls go to the wrapper, which hands the view back through
            // setEmptyViewInternal.
            PullToRefreshTwoWayGridView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // Calls super directly, so the wrapper's call back does not loop into the override
            // above.
            super.setEmptyView(emptyView);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                boolean isTouchEvent) {
            // The grid's own over-scroll runs first. The helper then gets both axes, and the
            // grid's result is returned unchanged.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                    scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            OverscrollHelper.overScrollBy(PullToRefreshTwoWayGridView.this, deltaX, scrollX,
                    deltaY, scrollY, isTouchEvent);
            return returnValue;
        }
    }
}
