/*
 * Renders one tweet in a tilted card under a header with the module title and tinted icon, using
 * one of two layouts picked by tab. createModuleView inflates the twitter row for the TWITTER tab
 * and the hashtag row for any other tab. moduleViewCreated finds the shared views, looks up the
 * date and retweet label only for MYFAVORITETOPIC, then passes the arguments Bundle to an initData
 * that takes a Bundle. Finished loads reach the Cursor initData, which binds the first row,
 * handles retweets and closes the cursor.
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
import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.DataHelper.RowData;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.model.helper.TwitterLinkify;
import com.oa.client.ui.module.ModuleTwitterFragment;
import com.oa.client.widget.picasso.RoundedCornersTransformation;
import com.oa.client.widget.view.RotableRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class MadonnaTwitterFragment extends ModuleTwitterFragment implements
		Madonnable {

	TextView mEntryContent;
	/**
	 * mEntryDate and mEntryRt stay null unless the tab is MYFAVORITETOPIC, which is why initData
	 * checks them before use.
	 */
	TextView mEntryDate;
	ImageView mEntryImage;
	TextView mEntryRt;
	TextView mEntryUser;
	TextView mEntryUsername;

	public MadonnaTwitterFragment() {
		super();
	}

	@Override
	public View createModuleView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(
						getTab() == OATab.TWITTER ? R.layout.menu_madonna_twitter_row
								: R.layout.menu_madonna_hashtag_row, container,
						false);
	}

	@Override
	public void moduleViewCreated(View view, Bundle savedInstanceState) {
		RotableRelativeLayout header = (RotableRelativeLayout) view
				.findViewById(R.id.madonna_twitter_header);
		RotableRelativeLayout entry = (RotableRelativeLayout) view
				.findViewById(R.id.madonna_twitter_content);

		// The header is tilted by -5 for every tab.
		header.setAngle(-5);

		// Only MYFAVORITETOPIC looks up the date and retweet views and tilts the entry by -4; for
		// other tabs no entry angle is set and those two fields stay null.
		switch (getTab()) {
		case MYFAVORITETOPIC:
			mEntryDate = (TextView) entry
					.findViewById(R.id.madonna_twitter_entry_date);
			mEntryRt = (TextView) entry
					.findViewById(R.id.madonna_twitter_entry_rt);
			entry.setAngle(-4);
			break;
		default:
			break;
		}

		mEntryImage = (ImageView) entry
				.findViewById(R.id.madonna_twitter_entry_image);
		mEntryUser = (TextView) entry
				.findViewById(R.id.madonna_twitter_entry_user);
		mEntryUsername = (TextView) entry
				.findViewById(R.id.madonna_twitter_entry_username);
		mEntryContent = (TextView) entry
				.findViewById(R.id.madonna_twitter_entry_content);

		TextView title = (TextView) header
				.findViewById(R.id.madonna_twitter_title);
		title.setText(getModuleTitle());

		final ImageView icon = (ImageView) header
				.findViewById(R.id.madonna_twitter_icon);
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

		initData(getArguments());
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
	 * afterwards in every case.
	 */
	public void initData(Cursor data) {
		if (data != null) {

			if (data.moveToFirst() && isAlive()) {

				RowData row = DataHelper.getRowData(data, getTab());
				// A retweet shows the retweeted author's avatar.
				if (!TextUtils.isEmpty(row.name_rt))
					row.image = row.image_rt;

				// The avatar is rounded on all four corners with the radius from resources, and
				// shows the Twitter icon as a placeholder while it loads.
				if (!TextUtils.isEmpty(row.image)) {
					int cornerRadius = getResources().getInteger(
							R.integer.default_rounded_corners_radio);
					Transformation rounded = new RoundedCornersTransformation(
							true, true, true, true, cornerRadius);
					Picasso.with(getActivity()).load(row.image)
							.placeholder(R.drawable.twitter_icon)
							.transform(rounded).into(mEntryImage);
				}

				// A retweet is detected by a non-empty name_rt. For example, with name_rt "Ann",
				// nickname_rt "ann" and name "Bob", the name reads Ann, the handle reads @ann, and
				// the label, if present, reads the retweeted-by string followed by Bob.
				if (!TextUtils.isEmpty(row.name_rt)) {
					mEntryUsername.setText(row.name_rt);
					mEntryUser.setText("@" + row.nickname_rt);

					if (mEntryRt != null) {
						mEntryRt.setVisibility(View.VISIBLE);
						mEntryRt.setText(getString(R.string.retwetted_by)
								+ row.name);
					}
				} else {

					// INVISIBLE, unlike GONE, keeps the label's space in the layout.
					if (mEntryRt != null)
						mEntryRt.setVisibility(View.INVISIBLE);

					mEntryUsername.setText(row.name);
					mEntryUser.setText("@" + row.nickname);
				}
				mEntryContent.setText(TwitterLinkify.linkifyAll(getActivity(),
						row.text));

				// Only the MYFAVORITETOPIC layout has a date view to fill.
				if (mEntryDate != null)
					mEntryDate.setText(DateManager.getLongDateFromTimestamp(
							row.date, false));

			}

			if (!data.isClosed())
				data.close();
		}
	}
}
