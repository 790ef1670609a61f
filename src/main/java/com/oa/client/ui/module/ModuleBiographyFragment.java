/*
 * Shows the biography page as a list whose rows come from one cursor. onCreateView queries the
 * fields of the page named in the arguments and binds each cursor row through
 * DataHelper.getRowData into a label and a value. onDestroyView releases that cursor together with
 * the view.
 */
package com.oa.client.ui.module;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.BiographyTables.BiographyFields;
import com.oa.client.ui.base.OAFragment;

/**
 * The biography page: a list of the page's fields (DBManager.getBiographyFields), each with its
 * title and text.
 */
public class ModuleBiographyFragment extends OAFragment {

    private CursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        // The page id is read under BiographyFields.PAGE's field name, so the arguments must carry
        // it; the query runs on the calling thread.
        Cursor fields = DBManager.getInstance(getActivity()).getBiographyFields(getArguments().getString(BiographyFields.PAGE.fieldName));
        // Flags 0 means the adapter neither requeries nor watches the cursor, so the list shows
        // the rows as they were when the view was made.
        list.setAdapter(mAdapter = new CursorAdapter(getActivity(), fields, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.row_contact, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                DataHelper.RowData field = DataHelper.getRowData(cursor, OATab.BIOGRAPHY);
                OAConfig.text(view, R.id.row_contact_label, OAConfig.Color.SECONDARY).setText(field.title);
                OAConfig.text(view, R.id.row_contact_value, OAConfig.Color.MAIN).setText(field.text);
            }
        });
        return list;
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the cursor set in onCreateView, so it does not outlive the
        // list.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }
}
