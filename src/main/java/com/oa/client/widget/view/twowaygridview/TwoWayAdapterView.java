package com.oa.client.widget.view.twowaygridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Base of the grids that the pullable layouts hold. It is a vertical GridView underneath, so it
 * takes any ListAdapter and can be handled as an AdapterView; it adds its own item click listener
 * type.
 *
 * @param <T> the adapter type it shows
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends GridView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public TwoWayAdapterView(Context context) {
        super(context);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(TwoWayAdapterView.this, view, position, id);
            }
        });
    }
}
