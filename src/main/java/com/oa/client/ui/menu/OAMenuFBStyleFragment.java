/*
 * Builds the navigation menu from the page rows that DBManager.getFullTabs returns. onCreate
 * copies each cursor row into a MenuItem and closes the cursor. onViewCreated then makes a
 * FrameLayout for each item that gets a live card, keeps it in mCards by list position, and sets
 * an adapter. That adapter returns the frame at those positions and an inflated title-and-icon row
 * at all others. Each card fragment is added as a child fragment only once its frame is attached
 * to the window. A tap at any position hands that MenuItem to OAMainActivity.openPage.
 */
package com.oa.client.ui.menu;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrofen.utils.db.Table;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.Page;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.menu.madonna.MadonnaFacebookFragment;
import com.oa.client.ui.menu.madonna.MadonnaGplusFragment;
import com.oa.client.ui.menu.madonna.MadonnaPicturesFragment;
import com.oa.client.ui.menu.madonna.MadonnaTwitterFragment;
import com.oa.client.ui.menu.madonna.MadonnaVideoFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the app's pages (DBManager.getFullTabs): one row per page module, with the page's
 * name and icon. A tap opens the page in the main activity. With the NAV_MADONNA navigation
 * style, the pages that have one show their live card (Madonna*Fragment) in place of the row.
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
    /** The frames of the cards, by position; they are not recycled. */
    private final SparseArray<View> mCards = new SparseArray<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows are copied into mItems at once so the cursor can be closed here; list positions
        // follow the cursor's order.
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
        for (int i = 0; i < mItems.size(); i++) {
            // type must be the name of an OATab constant, since valueOf throws for any other
            // string.
            final Fragment card = newCard(OATab.valueOf(mItems.get(i).type));
            if (card == null) continue;
            // getPageArguments gives the card the same arguments the page itself gets when it is
            // opened.
            card.setArguments(((OAMainActivity) getActivity()).getPageArguments(mItems.get(i)));
            FrameLayout frame = new FrameLayout(getActivity());
            // A unique id lets the child fragment manager find this frame as the card's container.
            frame.setId(View.generateViewId());
            // Keeps focusable views inside the card from taking focus from the list row, so a tap
            // still reaches onListItemClick.
            frame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // The card goes in once its frame is in the list, where the fragment manager finds it.
            frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The listener removes itself first, so the card is added only once even if
                    // the frame is attached again as the list scrolls.
                    v.removeOnAttachStateChangeListener(this);
                    // commitNow adds the card at once, while its frame is still in the window.
                    getChildFragmentManager().beginTransaction().add(v.getId(), card).commitNow();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            // Positions without a card get no entry, so mCards.get returns null for them.
            mCards.put(i, frame);
        }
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
            public int getItemViewType(int position) {
                // IGNORE_ITEM_VIEW_TYPE keeps the list from recycling a card frame into another
                // position. All plain rows share type 0, so with three items where only position 1
                // has a card, positions 0 and 2 can reuse each other's row views.
                return mCards.get(position) != null ? IGNORE_ITEM_VIEW_TYPE : 0;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A card position always gets its own frame, whatever recycled row is passed in.
                if (mCards.get(position) != null) return mCards.get(position);
                if (row == null) {
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.oa_menu_row, parent, false);
                }
                MenuItem item = getItem(position);
                ((TextView) row.findViewById(R.id.oa_menu_title)).setText(item.name);
                ImageView icon = (ImageView) row.findViewById(R.id.oa_menu_icon);
                // The icon is cleared when the item has none, so a reused row does not keep the
                // icon of its previous item.
                if (!TextUtils.isEmpty(item.icon)) Picasso.with(parent.getContext()).load(item.icon).into(icon);
                else icon.setImageDrawable(null);
                return row;
            }
        });
    }

    /**
     * The live card of a page of the given type when the navigation style is NAV_MADONNA; null
     * gives the plain row.
     */
    private static Fragment newCard(OATab tab) {
        // With any other navigation style there are no cards, so every position is a plain row.
        if (OAConfig.getNavigation() != OAConfig.Navigation.NAV_MADONNA) return null;
        switch (tab) {
            case FACEBOOK:
                return new MadonnaFacebookFragment();
            case GOOGLE_PLUS:
                return new MadonnaGplusFragment();
            case PHOTOS:
                return new MadonnaPicturesFragment();
            case TWITTER:
            // MYFAVORITETOPIC pages use the same card as TWITTER pages.
            case MYFAVORITETOPIC:
                return new MadonnaTwitterFragment();
            case VIDEOS:
                return new MadonnaVideoFragment();
            // Any other page type shows the plain row, even in NAV_MADONNA.
            default:
                return null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((OAMainActivity) getActivity()).openPage(mItems.get(position));
    }
}
