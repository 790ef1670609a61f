package com.oa.client.widget.adapter.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oa.client.OctopusApplication;
import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes.TabletTheme;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.DataHelper.RowData;

import java.util.Locale;

/**
 * Cursor adapter of a tab's rows, drawn in a theme. On tablets (OctopusApplication's TabletCompat)
 * with a tablet theme the rows come from the tablet hooks, otherwise from the smartphone hooks; the
 * tablet hooks fall back to the smartphone ones.
 *
 * @param <T> the smartphone theme type
 */
public abstract class OABaseAdapter<T> extends CursorAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    private OATab mTab;
    private T mTheme;
    private TabletTheme mTabletTheme;

    public OABaseAdapter(Context context, OATab tab, T theme, TabletTheme tabletTheme, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mTab = tab;
        mTheme = theme;
        mTabletTheme = tabletTheme;
    }

    public abstract View newSmartphoneThemeView(Cursor cursor, ViewGroup parent, T theme);

    public abstract void bindSmartphoneThemeView(View view, Cursor cursor, T theme);

    public View newTabletThemeView(Cursor cursor, ViewGroup parent, TabletTheme theme) {
        return newSmartphoneThemeView(cursor, parent, mTheme);
    }

    public void bindTabletThemeView(View view, Cursor cursor, TabletTheme theme) {
        bindSmartphoneThemeView(view, cursor, mTheme);
    }

    public RowData getRowData(Cursor cursor) {
        return DataHelper.getRowData(cursor, mTab);
    }

    public OATab getTab() {
        return mTab;
    }

    public void setTheme(T theme, TabletTheme tabletTheme) {
        mTheme = theme;
        mTabletTheme = tabletTheme;
    }

    protected boolean isTabletTheme() {
        return mTabletTheme != null && OctopusApplication.getTabletCompat().isTabletCompatible();
    }

    /**
     * The row layout of the current theme: "row_" and the theme's name in lower case, for example
     * row_image1 for IMAGE1.
     */
    protected int getItemLayout() {
        return mContext.getResources().getIdentifier(
                "row_" + String.valueOf(mTheme).toLowerCase(Locale.US), "layout",
                mContext.getPackageName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row made for another theme's layout is not reused.
        if (convertView != null
                && !Integer.valueOf(getItemLayout()).equals(convertView.getTag(R.id.row_layout))) {
            convertView = null;
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = isTabletTheme() ? newTabletThemeView(cursor, parent, mTabletTheme)
                : newSmartphoneThemeView(cursor, parent, mTheme);
        view.setTag(R.id.row_layout, getItemLayout());
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (isTabletTheme()) {
            bindTabletThemeView(view, cursor, mTabletTheme);
        } else {
            bindSmartphoneThemeView(view, cursor, mTheme);
        }
    }
}
