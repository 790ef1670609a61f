package com.oa.client.widget.view.twowaygridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The grid of the pullable layouts: one column by default (a list), more with setNumColumns.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    public TwoWayGridView(Context context) {
        super(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
