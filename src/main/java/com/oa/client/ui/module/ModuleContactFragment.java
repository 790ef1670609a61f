/*
 * Shows the page's contact card and one tappable row for each contact value it has. onViewCreated
 * reads the contact from the arguments, fills in the name, text and picture, and then builds rows
 * only from the values that are not blank. Labels and values are both looked up by Row ordinal. A
 * tap passes the chosen Row, with the arguments, to DataHelper.performContactAction.
 */
package com.oa.client.ui.module;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.base.OAFragment;
import com.oa.client.widget.view.AdvancedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact page. Its rows are the actions DataHelper.performContactAction runs for the tapped row.
 */
public class ModuleContactFragment extends OAFragment {

    /**
     * The order of the constants matters: each ordinal indexes both the values array in
     * onViewCreated and the contact_rows string array.
     */
    public enum Row {
        LOCATION, PHONE, MAIL, TWITTER, FACEBOOK
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.module_contact, container, false);
        view.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        return view;
    }

    /** The page's contact (its CONTACT row, the arguments) and one row for each value it has. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No cursor is passed, so the row data is taken from the argument bundle.
        DataHelper.RowData data = DataHelper.getRowData(null, OATab.CONTACTS, getArguments());
        OAConfig.text(view, R.id.contact_name, OAConfig.Color.MAIN).setText(data.name);
        OAConfig.text(view, R.id.contact_info, OAConfig.Color.TEXT).setText(data.text);
        AdvancedImageView image = (AdvancedImageView) view.findViewById(R.id.contact_image);
        if (TextUtils.isEmpty(data.image)) {
            image.setImageResource(R.drawable.list_noimage_rect);
        } else {
            image.placeholder(R.drawable.list_noimage_rect).load(data.image);
        }

        final String[] labels = getResources().getStringArray(R.array.contact_rows);
        // Listed in Row order: index 0 is LOCATION, 1 PHONE, 2 MAIL, 3 TWITTER and 4 FACEBOOK.
        final String[] values = {data.location, data.phone, data.mail, data.tw, data.fb};
        final List<Row> rows = new ArrayList<Row>();
        for (Row row : Row.values()) {
            // Null and whitespace-only values get no row. With only phone and mail set, rows is
            // [PHONE, MAIL], so list position 1 maps to MAIL.
            if (values[row.ordinal()] != null && !TextUtils.isEmpty(values[row.ordinal()].trim())) rows.add(row);
        }
        ListView list = (ListView) view.findViewById(R.id.contact_rows);
        list.setAdapter(new ArrayAdapter<Row>(getActivity(), R.layout.row_contact, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.row_contact, parent, false);
                Row r = getItem(position);
                OAConfig.text(row, R.id.row_contact_label, OAConfig.Color.SECONDARY).setText(labels[r.ordinal()]);
                // The value cannot be null here, since rows holds only Rows whose value passed the
                // check above.
                OAConfig.text(row, R.id.row_contact_value, OAConfig.Color.MAIN).setText(values[r.ordinal()].trim());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions index straight into rows, the same list the adapter shows.
                DataHelper.performContactAction(rows.get(position), getArguments(), getActivity());
            }
        });
    }
}
