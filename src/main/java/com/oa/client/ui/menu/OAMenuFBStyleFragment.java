package com.oa.client.ui.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrofen.utils.db.Table;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.table.Page;
import com.oa.client.ui.OAMainActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the app's pages (DBManager.getFullTabs): one row per page module, with the page's
 * name and icon. A tap opens the page in the main activity.
 */
public class OAMenuFBStyleFragment extends ListFragment {

    /**
     * One menu entry: a page and the row of its module table (order is that row's _id).
     */
    public static class MenuItem {
        public String pageId, type, name, icon, theme, tabletTheme;
        public long order;
    }

    private final List<MenuItem> mItems = new ArrayList<MenuItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor c = DBManager.getInstance(getActivity()).getFullTabs();
        if (c != null) {
            while (c.moveToNext()) {
                MenuItem item = new MenuItem();
                item.pageId = Table.getStringWithNull(c, Page.PAGE_ID.fieldName);
                item.type = Table.getStringWithNull(c, Page.TYPE.fieldName);
                item.name = Table.getStringWithNull(c, Page.NAME.fieldName);
                item.icon = Table.getStringWithNull(c, Page.ICON.fieldName);
                item.theme = Table.getStringWithNull(c, Page.THEME.fieldName);
                item.tabletTheme = Table.getStringWithNull(c, Page.TABLET_THEME.fieldName);
                item.order = c.getLong(c.getColumnIndex("_order"));
                mItems.add(item);
            }
            c.close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public MenuItem getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.oa_menu_row, parent, false);
                }
                MenuItem item = getItem(position);
                ((TextView) row.findViewById(R.id.oa_menu_title)).setText(item.name);
                ImageView icon = (ImageView) row.findViewById(R.id.oa_menu_icon);
                if (!TextUtils.isEmpty(item.icon)) Picasso.with(parent.getContext()).load(item.icon).into(icon);
                else icon.setImageDrawable(null);
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((OAMainActivity) getActivity()).openPage(mItems.get(position));
    }
}
