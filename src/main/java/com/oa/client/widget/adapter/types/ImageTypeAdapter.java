/*
 * Builds and fills the list rows for image-style tabs, and styles each row by its ImageTheme and
 * by colors from OAConfig. newSmartphoneThemeView inflates a row, finds its child views once,
 * stores them in an ImageHolder set as the view's tag, and applies the theme's borders, tints and
 * layout. bindSmartphoneThemeView later reads that tag back and fills the holder from the RowData
 * at the cursor's current row. The VIDEOS tab with IMAGE4 is handled apart in both methods:
 * creation rearranges the row and shows a play overlay, and binding writes a two-part name and
 * title text.
 */
package com.oa.client.widget.adapter.types;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.oa.client.R;
import com.oa.client.model.Holder.ImageHolder;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes.ImageTheme;
import com.oa.client.model.OAThemes.TabletTheme;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.DataHelper.RowData;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.widget.adapter.base.OABaseAdapter;
import com.oa.client.widget.view.AdvancedImageView;
import com.oa.client.widget.view.BorderedRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ImageTypeAdapter extends OABaseAdapter<ImageTheme> {

    /**
     * Day/month/year pattern in the device's default locale, created once and shared by every row
     * that shows a date.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
	    "dd/MM/y", Locale.getDefault());

    public ImageTypeAdapter(Context context, OATab tab
	    , ImageTheme smartphoneTheme
	    , TabletTheme tabletTheme, Cursor c) {
	super(context, tab, smartphoneTheme, tabletTheme, c);
    }

    @Override
    public View newSmartphoneThemeView(Cursor cursor, ViewGroup parent
	    , ImageTheme theme) {
	ImageHolder holder = new ImageHolder();
	ViewGroup view = (ViewGroup) mInflater.inflate(getItemLayout(), parent,
		false);

	holder.title = (TextView) view.findViewById(R.id.row_title);
	holder.num = (TextView) view.findViewById(R.id.row_num);
	holder.date = (TextView) view.findViewById(R.id.row_date);

	holder.icon = (ImageView) view.findViewById(R.id.row_icon);
	holder.img = (AdvancedImageView) view.findViewById(R.id.row_img);
	holder.progress = (ProgressBar) view.findViewById(R.id.loadingPicture);

	// Some layouts may lack the number view, so it is only tinted when present.
	if (holder.num != null)
	    holder.num.setTextColor(OAConfig.getColor(Color.SECONDARY));

	// Default background for the row body; the VIDEOS IMAGE4 branch below overrides it with the
	// TEXT color.
	View container = view.findViewById(R.id.row_content);
	container.setBackgroundColor(OAConfig.getColor(Color.BG));
	holder.title.setTextColor(OAConfig.getColor(Color.MAIN));

	// Themes without a case here keep only the common colors set above.
	switch (theme) {
	case IMAGE1:
	case IMAGE3:
	    // The corner radius comes from an integer resource and goes to the bordered container
	    // together with the secondary color.
	    int cornerRadius = mContext.getResources().getInteger(
		    R.integer.default_rounded_corners_radio);
	    BorderedRelativeLayout border = (BorderedRelativeLayout) view
		    .findViewById(R.id.row_container);
	    border.setBorderProperties(8, OAConfig.getColor(Color.SECONDARY),
		    2, cornerRadius);
	    break;
	case IMAGE2:
	    holder.img.setBorder(OAConfig.getColor(Color.SECONDARY), 2);
	    break;
	case IMAGE4:
	    // Video rows in IMAGE4 drop the number, move the icon to the left of the title and show a
	    // tinted play overlay.
	    if (getTab() == OATab.VIDEOS) {
		holder.num.setVisibility(View.GONE);
		LayoutParams lp = (LayoutParams) holder.icon.getLayoutParams();					
		// An anchor of 0 clears the rule, so the icon is no longer pinned to the right edge and
		// the title can sit to its right.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		
		LayoutParams lpt = (LayoutParams) holder.title.getLayoutParams();
		lpt.addRule(RelativeLayout.RIGHT_OF, holder.icon.getId());
		
		holder.icon.setImageDrawable(view.getContext().getResources()
			.getDrawable(R.drawable.video_icon));
		// Two lines fit the "name\ntitle" text that bind writes for this same theme and tab.
		holder.title.setLines(2);
		View play = view.findViewById(R.id.video_play_icon);
		play.setVisibility(View.VISIBLE);
		
		((ImageView) play.findViewById(R.id.video_play_bg)).getDrawable()
			.setColorFilter(OAConfig.getColor(Color.SECONDARY),
				PorterDuff.Mode.MULTIPLY);
		((ImageView) play.findViewById(R.id.video_play)).getDrawable()
			.setColorFilter(OAConfig.getColor(Color.MAIN),
				PorterDuff.Mode.MULTIPLY);
		holder.icon.setColorFilter(OAConfig.getColor(Color.MAIN),
			PorterDuff.Mode.MULTIPLY);
		// Colors are inverted here: the title uses BG on a TEXT-colored body.
		holder.title.setTextColor(OAConfig.getColor(Color.BG));
		container.setBackgroundColor(OAConfig.getColor(Color.TEXT));
	    } else {
		holder.icon.setColorFilter(OAConfig.getColor(Color.SECONDARY),
			PorterDuff.Mode.MULTIPLY);
	    }
	    break;
	}

	// The holder is kept on the view so bind can reuse the found children without searching for
	// them again.
	view.setTag(holder);
	return view;
    }

    @Override
    public void bindSmartphoneThemeView(View view, Cursor cursor
	    , ImageTheme theme) {
	ImageHolder holder = (ImageHolder) view.getTag();
	RowData data = getRowData(cursor);

	if (holder.title != null) {
	    // Only the part after the newline is colored. For name "Ana" and title "Trip" the text is
	    // "Ana\nTrip", and the span runs from 4 to 8, so only "Trip" gets the secondary color.
	    if ((getTab() == OATab.VIDEOS) && theme == ImageTheme.IMAGE4) {
		SpannableString sp = new SpannableString(data.name + "\n"
			+ data.title);
		sp.setSpan(new ForegroundColorSpan(
			OAConfig.getColor(Color.SECONDARY)), (data.name + "\n").length(),
			sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.title.setText(sp);
	    } else
		holder.title.setText(data.title);
	}

	if (holder.date != null)
	    holder.date.setText(DateManager.formatDate(DATE_FORMAT,
		    null, data.date));

	// Cleared first so a reused row never keeps the previous row's picture; with an empty altImage
	// it stays blank.
	holder.img.setImageDrawable(null);

	if (!TextUtils.isEmpty(data.altImage)) {
	    // The spinner is shown only when there is an image to load.
	    holder.progress.setVisibility(View.VISIBLE);
	    holder.img.load(data.altImage);
	}

	// Shows the 1-based position padded to two digits: position 0 gives "#01", position 11 gives
	// "#12", and position 99 gives "#100".
	if (holder.num != null)
	    holder.num.setText(String.format("#%02d", cursor.getPosition() + 1));
    }

    @Override
    public RowData getRowData(Cursor cursor) {
	// Row fields are read by DataHelper, which is given this adapter's tab.
	return DataHelper.getRowData(cursor, getTab());
    }

}
