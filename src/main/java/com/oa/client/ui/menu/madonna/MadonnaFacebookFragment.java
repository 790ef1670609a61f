/*
 * Builds a tilted card with the module's header (title and tinted icon) and the first row of its
 * loaded data: an image, a title and a text. createModuleView inflates the layout, sets both
 * rotations and keeps the entry views in fields. moduleViewCreated then reads the source from the
 * arguments and starts loading. Finished loads, first or next, go through initData, which binds
 * only the first cursor row and closes the cursor.
 */
package com.oa.client.ui.menu.madonna;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.DataHelper.RowData;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.ui.module.ModuleFacebookFragment;
import com.oa.client.widget.view.AdvancedImageView;
import com.oa.client.widget.view.RotableRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MadonnaFacebookFragment extends ModuleFacebookFragment implements
		Madonnable {

	/**
	 * Entry views are kept from createModuleView so that initData can fill them later.
	 */
	TextView mEntryContent;
	AdvancedImageView mEntryImage;
	TextView mEntryTitle;

	ImageView mIcon;
	TextView mTitle;

	public MadonnaFacebookFragment() {
		super();
	}

	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu_madonna_facebook_row, container,
				false);
		RotableRelativeLayout header = (RotableRelativeLayout) v
				.findViewById(R.id.madonna_facebook_header);
		RotableRelativeLayout entry = (RotableRelativeLayout) v
				.findViewById(R.id.madonna_facebook_content);

		// The header and the entry get separate angles (-4 versus -6), so the two blocks sit at
		// different tilts.
		header.setAngle(-4);
		entry.setAngle(-6);

		mIcon = (ImageView) header.findViewById(R.id.madonna_facebook_icon);
		mTitle = (TextView) header.findViewById(R.id.madonna_facebook_title);

		mEntryImage = (AdvancedImageView) entry
				.findViewById(R.id.madonna_facebook_entry_image);
		// The entry image gets a border of width 1 in the secondary theme colour.
		mEntryImage.setBorder(OAConfig.getColor(Color.SECONDARY), 1);
		mEntryTitle = (TextView) entry
				.findViewById(R.id.madonna_facebook_entry_title);
		mEntryContent = (TextView) entry
				.findViewById(R.id.madonna_facebook_entry_content);

		return v;
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {

		mSource = obtainSourceFromBundle(getArguments());
		loadData(false);
		loadData(true);

		mTitle.setText(getModuleTitle());

		if (!TextUtils.isEmpty(getModuleIcon())) {
			// The heading colour is applied in onSuccess, so the tint acts on the loaded icon; on
			// a failed load the icon is left untinted.
			Picasso.with(getActivity()).load(getModuleIcon())
					.into(mIcon, new Callback() {
						@Override
						public void onSuccess() {
							mIcon.setColorFilter(
									OAConfig.getColor(Color.HEADING),
									PorterDuff.Mode.MULTIPLY);
						}

						@Override
						public void onError() {
						}
					});
		}

	}

	@Override
	protected void onFinishLoadData(Cursor data) {
		initData(data);
	}

	@Override
	protected void onFinishLoadNextData(Cursor data) {
		// A follow-up load takes the same path, so the card is overwritten with that cursor's
		// first row.
		onFinishLoadData(data);
	}

	/**
	 * Binds only the first row. If the cursor is empty or the fragment is no longer alive, nothing
	 * is bound, but a non-null cursor is still closed.
	 */
	private void initData(Cursor data) {

		if (data != null) {

			if (data.moveToFirst() && isAlive()) {

				RowData row = DataHelper.getRowData(data, getTab());

				// With no image URL, the entry image keeps whatever it already shows.
				if (!TextUtils.isEmpty(row.image))
					Picasso.with(getActivity()).load(row.image)
							.into(mEntryImage);

				mEntryTitle.setText(row.title);
				mEntryContent.setText(row.text);
			}

			if (!data.isClosed())
				data.close();
		}
	}
}
