/*
 * Builds one fragment page for each cursor row of a picture pager. newItemInstance copies the
 * row's columns into the page's argument Bundle and adds the tab. Later the page turns those
 * arguments into a full-size image view that loads the row's picture. The shared click listener
 * goes straight into each fragment's field rather than into the arguments.
 */
package com.oa.client.widget.adapter.detail;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrofen.utils.Misc;
import com.fenrofen.utils.widget.adapter.CursorFragmentPagerAdapter;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.widget.view.AdvancedImageView;

/**
 * Pages of the picture detail: one picture of the cursor a page. A tap on a picture goes to the
 * click listener.
 */
public class DetailPicturePagerAdapter
        extends CursorFragmentPagerAdapter<DetailPicturePagerAdapter.PictureFragment> {

    /**
     * Argument key for the tab, stored in the same Bundle as the row's column values.
     */
    private static final String TAB_KEY = "DetailPicturePagerAdapter.tab";

    private final OATab mTab;
    private final View.OnClickListener mClickListener;

    public DetailPicturePagerAdapter(Context context, Cursor cursor, OATab tab,
            View.OnClickListener clickListener) {
        // The context must be a FragmentActivity; any other Context makes this cast throw
        // ClassCastException.
        super(((FragmentActivity) context).getSupportFragmentManager(), cursor);
        mTab = tab;
        mClickListener = clickListener;
    }

    @Override
    public PictureFragment newItemInstance(int position, Cursor cur) {
        PictureFragment page = new PictureFragment();
        // The page copies the row's values now, so it can build its view later without the cursor,
        // whose position moves as other pages are created.
        Bundle args = Misc.getBundleFromCursor(cur);
        args.putSerializable(TAB_KEY, mTab);
        page.setArguments(args);
        // The listener is set on the field only; it is not part of the arguments Bundle.
        page.mClickListener = mClickListener;
        return page;
    }

    /**
     * The row at this position, as a Bundle of its columns.
     */
    public Bundle getItemData(int position) {
        // Uses the same conversion as the pages, so callers get the same keys a page receives.
        return Misc.getBundleFromCursor(getItemCursor(position));
    }

    public static class PictureFragment extends Fragment {

        private View.OnClickListener mClickListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            AdvancedImageView image = new AdvancedImageView(getActivity());
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            image.setOnClickListener(mClickListener);
            // The full picture, or the thumbnail when the row has no full picture.
            DataHelper.RowData data = DataHelper.getRowData(null,
                    (OATab) getArguments().getSerializable(TAB_KEY), getArguments());
            // An empty altImage falls back to image; when both are empty nothing is loaded and the
            // page stays blank.
            String url = TextUtils.isEmpty(data.altImage) ? data.image : data.altImage;
            if (!TextUtils.isEmpty(url)) {
                image.load(url);
            }
            return image;
        }
    }
}
