/*
 * Shows a tilted card with the module title and tinted icon, plus the author, date and plain text
 * of one entry. Here createModuleView only inflates the layout. moduleViewCreated sets the tilt,
 * keeps the entry views, tints the icon after Picasso loads it, and passes the arguments Bundle to
 * an initData that takes a Bundle rather than to the private Cursor version. Finished loads, first
 * or next, reach the Cursor initData, which binds the first row and closes the cursor.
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

import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.stream.CustomHtml;
import com.oa.client.R;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.DataHelper.RowData;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.ui.module.ModuleGplusFragment;
import com.oa.client.widget.picasso.CircleTransformation;
import com.oa.client.widget.view.RotableRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class MadonnaGplusFragment extends ModuleGplusFragment implements
		Madonnable {

	private TextView mDate;
	private ImageView mImage;
	private TextView mText;
	private TextView mTitle;

	public MadonnaGplusFragment() {
		super();
	}

	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_madonna_gp_row, container,
				false);
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {
		RotableRelativeLayout rotable = (RotableRelativeLayout) view
				.findViewById(R.id.madonna_entry_content);
		// The entry block is rotated by -6.
		rotable.setAngle(-6);

		mTitle = (TextView) view.findViewById(R.id.madonna_entry_title);
		mDate = (TextView) view.findViewById(R.id.madonna_entry_subtitle);
		mText = (TextView) view.findViewById(R.id.madonna_entry_text);
		mImage = (ImageView) view.findViewById(R.id.madonna_entry_image);

		TextView title = (TextView) view.findViewById(R.id.madonna_title);
		title.setText(getModuleTitle());

		// The tint is set in onSuccess so it applies to the loaded icon; a failed load leaves the
		// icon untinted.
		if (!TextUtils.isEmpty(getModuleIcon())) {
			final ImageView icon = (ImageView) view
					.findViewById(R.id.madonna_icon);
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

		initData(getArguments());
	}

	@Override
	protected void onFinishLoadData(Cursor data) {
		initData(data);
	}

	@Override
	protected void onFinishLoadNextData(Cursor data) {
		// Next-page results replace the shown entry with their own first row.
		onFinishLoadData(data);
	}

	/**
	 * Binds the first row only when one exists and the fragment is alive; a non-null cursor is
	 * closed in every case.
	 */
	private void initData(Cursor data) {

		if (data != null) {

			if (data.moveToFirst() && isAlive()) {

				RowData row = DataHelper.getRowData(data, getTab());

				// The avatar from altImage is cropped to a circle, and a new transformation is
				// built on each bind.
				Transformation circle = new CircleTransformation();
				if (!TextUtils.isEmpty(row.altImage))
					Picasso.with(getActivity()).load(row.altImage)
							.transform(circle).into(mImage);

				// The title line shows the post's author, not a post title.
				mTitle.setText(row.author);

				mDate.setText(DateManager.getLongDateFromTimestamp(row.date,
						false));

				// HTML tags are stripped so the post shows as plain text in the TextView.
				mText.setText(CustomHtml.stripHtmlTags(row.text));

			}

			if (!data.isClosed())
				data.close();
		}
	}
}
