/*
 * Shows a tilted video card with a tinted play button, the module title and tinted icon, and the
 * thumbnail of the first loaded row. moduleViewCreated first runs the superclass setup. It then
 * applies the tints and finds the views, and finally reads the source and video settings from the
 * arguments before starting both loads. Finished loads go through initData, which sets the
 * thumbnail and closes the cursor.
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
import com.oa.client.ui.module.ModuleVideoFragment;
import com.oa.client.widget.view.RotableRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MadonnaVideoFragment extends ModuleVideoFragment implements
		Madonnable {

	private ImageView mImage;

	public MadonnaVideoFragment() {
		super();
	}

	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_madonna_video_row, container,
				false);
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {
		// The superclass setup runs before this card's own views are configured.
		super.moduleViewCreated(view, savedInstanceState);
		RotableRelativeLayout rotable = (RotableRelativeLayout) view
				.findViewById(R.id.madonna_container);

		rotable.setAngle(-10);

		ImageView playBg = (ImageView) view.findViewById(R.id.video_play_bg);
		// The play image is multiplied by the main colour, and its background by the secondary
		// colour.
		playBg.setColorFilter(OAConfig.getColor(Color.MAIN),
				PorterDuff.Mode.MULTIPLY);
		// mutate() gives this view its own copy of the drawable state, so the filter does not tint
		// other users of the same background resource.
		playBg.getBackground()
				.mutate()
				.setColorFilter(OAConfig.getColor(Color.SECONDARY),
						PorterDuff.Mode.MULTIPLY);

		mImage = (ImageView) view.findViewById(R.id.madonna_entry_image);
		// The placeholder stays until a first row with a non-empty altImage arrives.
		mImage.setImageResource(R.drawable.list_noimage_rect);

		TextView title = (TextView) view.findViewById(R.id.madonna_title);
		title.setText(getModuleTitle());

		final ImageView icon = (ImageView) view.findViewById(R.id.madonna_icon);
		if (!TextUtils.isEmpty(getModuleIcon())) {

			Picasso.with(getActivity()).load(getModuleIcon())
					.into(icon, new Callback() {
						@Override
						public void onSuccess() {
							icon.setColorFilter(OAConfig.getColor(Color.HEADING),
									PorterDuff.Mode.MULTIPLY);
						}

						@Override
						public void onError() {
						}
					});
		}

		// mSource and the video source both come from the same arguments and are set before
		// loading starts.
		Bundle args = getArguments();
		mSource = obtainSourceFromBundle(args);
		initVideoSource(args);
		loadData(false);
		loadData(true);
	}

	@Override
	protected void onFinishLoadData(Cursor data) {
		initData(data);
	}

	@Override
	protected void onFinishLoadNextData(Cursor data) {
		onFinishLoadData(data);
	}

	/**
	 * Binds the first row only if it exists and the fragment is alive; a non-null cursor is closed
	 * either way.
	 */
	private void initData(Cursor data) {

		if (data != null) {

			if (data.moveToFirst() && isAlive()) {

				RowData row = DataHelper.getRowData(data, getTab());

				// The thumbnail comes from altImage, not image; when altImage is empty the
				// placeholder remains.
				if (!TextUtils.isEmpty(row.altImage))
					Picasso.with(getActivity()).load(row.altImage).into(mImage);
			}

			if (!data.isClosed())
				data.close();
		}
	}
}
