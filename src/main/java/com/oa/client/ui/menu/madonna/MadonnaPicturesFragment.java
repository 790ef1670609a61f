/*
 * Shows three stacked photo frames at different tilts. Only the top frame carries the module
 * title, the tinted icon and the image of the first loaded row. moduleViewCreated sets the angles,
 * puts a placeholder into the image, starts both loads and loads the icon. Finished loads go
 * through initData, which swaps in the first row's image and closes the cursor.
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
import com.oa.client.ui.module.ModulePicturesFragment;
import com.oa.client.widget.view.RotableRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MadonnaPicturesFragment extends ModulePicturesFragment implements
		Madonnable {

	ImageView mImage;

	public MadonnaPicturesFragment() {
		super();
	}

	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_madonna_picture_row, container,
				false);
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {
		RotableRelativeLayout rot1 = (RotableRelativeLayout) view
				.findViewById(R.id.rotable_photo_1);
		RotableRelativeLayout rot2 = (RotableRelativeLayout) view
				.findViewById(R.id.rotable_photo_2);
		RotableRelativeLayout rot3 = (RotableRelativeLayout) view
				.findViewById(R.id.rotable_photo_3);

		// The angles 4, -4 and 8 fan the three frames out; rot3 holds every view that is looked up
		// below.
		rot1.setAngle(4);
		rot2.setAngle(-4);
		rot3.setAngle(8);

		mImage = (ImageView) rot3.findViewById(R.id.tablet_pictures_image);
		// The placeholder stays until a first row with a non-empty image arrives.
		mImage.setImageResource(R.drawable.list_noimage_rect);

		final ImageView icon = (ImageView) rot3
				.findViewById(R.id.tablet_pictures_icon);

		obtainSourceFromBundle(getArguments());
		loadData(false);
		loadData(true);

		// The icon is made visible whether or not an icon URL exists or loads.
		icon.setVisibility(View.VISIBLE);
		TextView titleView = (TextView) rot3
				.findViewById(R.id.tablet_pictures_title);
		titleView.setText(getModuleTitle());

		if (!TextUtils.isEmpty(getModuleIcon())) {
			Picasso.with(getActivity()).load(getModuleIcon())
					.into(icon, new Callback() {
						@Override
						public void onSuccess() {
							icon.setColorFilter(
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
		// A next-page load replaces the picture with the first row of that cursor.
		onFinishLoadData(data);
	}

	/**
	 * Only row.image is used from the row; its title and text are not shown.
	 */
	private void initData(Cursor data) {

		if (data != null) {

			if (data.moveToFirst() && isAlive()) {

				RowData row = DataHelper.getRowData(data, getTab());

				if (!TextUtils.isEmpty(row.image))
					Picasso.with(getActivity()).load(row.image).into(mImage);

			}

			// A non-null cursor is closed even when it is empty or the fragment is not alive.
			if (!data.isClosed())
				data.close();
		}
	}
}
