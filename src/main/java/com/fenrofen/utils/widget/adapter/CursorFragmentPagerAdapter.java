/*
 * Serves pager pages from a Cursor: for each position the cursor is moved to that row and the
 * subclass's newItemInstance builds the fragment from it. Created fragments are kept by position
 * in a sparse array so getItemFragment can return them later; destroyItem empties one slot and
 * swapCursor empties them all. getCount follows whatever cursor is current, and getItemPosition
 * always answers POSITION_NONE, so after a cursor swap the pager rebuilds every page instead of
 * keeping old fragments.
 */
package com.fenrofen.utils.widget.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.fenrofen.utils.Misc;

/**
 * Utility class to connect a Cursor to a FragmentStatePagerAdapter, similar to a CursorAdapter.
 *
 * @param <Frag> The Fragment type shown for each page.
 */
public abstract class CursorFragmentPagerAdapter<Frag extends Fragment> extends FragmentStatePagerAdapter {

    private Cursor mCursor;

    private final SparseArray<Frag> mFragments;

    public CursorFragmentPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        mCursor = cursor;
        // Initial capacity is the cursor's row count; a null cursor gives capacity 0.
        mFragments = new SparseArray<Frag>(cursor != null ? cursor.getCount() : 0);
    }

    public Cursor getItemCursor(int position) {
        // Returns null when the position is outside the rows, e.g. position 5 on a 3-row cursor.
        return mCursor.moveToPosition(position) ? mCursor : null;
    }

    public Frag getItemFragment(int position) {
        return mFragments.get(position);
    }

    @Override
    public Frag getItem(int position) {
        // The cursor must sit on this row before newItemInstance runs, because the subclass reads
        // its columns from it.
        mCursor.moveToPosition(position);
        Frag frag = null;
        try {
            frag = newItemInstance(position, mCursor);
            mFragments.put(position, frag);
        } catch (Exception ex) {
            log(ex);
        }
        return frag;
    }

    @SuppressWarnings("unused")
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // The slot is set to null, not removed, so getItemFragment returns null for a
            // destroyed page.
            mFragments.put(position, null);
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    public abstract Frag newItemInstance(int position, Cursor cur);

    @SuppressWarnings("unused")
    public Frag getDefaultInstance(Class<Frag> cls, Cursor cur) throws IllegalAccessException, InstantiationException {
        Frag ins = cls.newInstance();
        ins.setArguments(Misc.getBundleFromCursor(cur));
        return ins;
    }

    @Override
    public int getCount() {
        // A null or closed cursor counts as zero pages.
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @SuppressWarnings("unused")
    public void changeCursor(Cursor c) {
        Cursor oldCursor = swapCursor(c);
        // Unlike swapCursor, which hands the old cursor back to the caller, this closes it unless
        // it was already closed.
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    public Cursor swapCursor(Cursor c) {
        Cursor oldCursor;
        // Passing the current cursor again returns null and neither clears fragments nor notifies
        // the pager.
        if (c == mCursor) {
            oldCursor = null;
        } else {
            mFragments.clear();
            oldCursor = mCursor;
            mCursor = c;
            try {
                notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }
        return oldCursor;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private void log(Exception ex) {
        log("", ex);
    }

    private void log(String text, Exception ex) {
        Log.e("CursorFragmentPagerAdapter", text, ex);
    }
}
