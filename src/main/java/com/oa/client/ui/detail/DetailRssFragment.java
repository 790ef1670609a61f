/*
 * Shows one RSS item: a title with a date and author line, its HTML body in a WebView, and footer
 * actions to open the item link or share it. setData, run from the arguments or reload, reads the
 * row from the bundle, resets the WebView, builds a share message with a length-limited title, and
 * loads the body after processContent has added a style sheet, CSS classes on common tags and, if
 * needed, a leading main image. onClick routes the footer buttons to share or to an ACTION_VIEW
 * intent for the link.
 */
package com.oa.client.ui.detail;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.graphics.Colors;
import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.base.OAInnerThemeFragment;

public class DetailRssFragment extends OAInnerThemeFragment implements Reloadable, Shareable, View.OnClickListener  {

	private WebView mContent;
	private TextView mTitle;
	private TextView mSubtitle;

	/**
	 * Null until setData runs; share sends nothing unless both this and shareSubject are set.
	 */
	private String shareMessage;

	private String shareSubject;
	
    /**
     * Written by processContent: whether the alternate image URL already occurs in the body.
     */
    boolean mHasImageInContent;
	
	private String mLink;
	
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.detail_rss_fragment, container, false);
	}
	
	@Override
	public void viewCreated(View view, Bundle savedInstanceState) {
		initViews(view);
		Bundle args = getArguments();
		if (args != null) {
			setData(args);
		}
	}
	
	/**
	 * Looks up and colours the views from OAConfig. Index 0 of getCompoundDrawables is the left
	 * drawable, so the layout must give both footer actions one.
	 */
	private void initViews(View view) {
		mContent = (WebView) view.findViewById(R.id.webcontent);
	    // The feed's HTML is not trusted, so it runs no scripts and so never reaches the bridge.
	    mContent.getSettings().setJavaScriptEnabled(false);
	    mContent.addJavascriptInterface(this, "ImageCallback");
	    mContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
	    ((ImageView) view.findViewById(R.id.detail_rss_icon)).setColorFilter(
				OAConfig.getColor(OAConfig.Color.TEXT), PorterDuff.Mode.MULTIPLY);
		
		view.findViewById(R.id.detail_rss_footer).setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
		view.findViewById(R.id.detail_rss_header).setBackgroundColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
		
		mTitle = (TextView) view.findViewById(R.id.detail_rss_title);
		mTitle.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
		
		mSubtitle = (TextView) view.findViewById(R.id.detail_rss_date);
		mSubtitle.setTextColor(OAConfig.getColor(OAConfig.Color.HEADING));
		
		TextView moreAction = (TextView) view.findViewById(R.id.detail_rss_more);
		moreAction.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
    	Drawable drawable = moreAction.getCompoundDrawables()[0];
    	drawable.setColorFilter(OAConfig.getColor(OAConfig.Color.MAIN), PorterDuff.Mode.MULTIPLY);
    	moreAction.setOnClickListener(this);
		
		TextView shareAction = (TextView) view.findViewById(R.id.detail_rss_share);
		shareAction.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
    	drawable = shareAction.getCompoundDrawables()[0];
    	drawable.setColorFilter(OAConfig.getColor(OAConfig.Color.MAIN), PorterDuff.Mode.MULTIPLY);
    	shareAction.setOnClickListener(this); 
	    
	}
	
	/**
	 * Turns the bundle into a row with no cursor, then fills the header, share text and body for
	 * that row.
	 */
	private void setData(Bundle args) {
		int maxShareLength = this.getResources().getInteger(R.integer.max_share_content_length);
		DataHelper.RowData rData = DataHelper.getRowData(null, OATab.RSS, args);
		
		shareSubject=null;
		shareMessage=null;
		
		// Empties the WebView before the new item's HTML is loaded, so the previous item does not
		// stay visible.
		mContent.clearView();
		mContent.loadUrl("about:blank");
		
		mLink = rData.link;
		String title = rData.title != null? rData.title : "";
		String author = rData.author;
		String date = DateManager.getLongDateFromTimestamp(rData.date, true);

		shareSubject = getString(R.string.share_subject_rss);
		// A title longer than the configured limit is cut and marked: with a limit of 5,
		// "Breaking" becomes "Break...". A null link becomes an empty string.
		shareMessage = String.format(
				getString(R.string.share_text_rss),
				title.length() > maxShareLength ? title.substring(0, maxShareLength) + "..." : title,
				mLink!=null? mLink : "",
						OAConfig.getAppUrl()
				);
		
		// This check uses the raw date field, while the subtitle below shows the formatted date;
		// with neither author nor date the title gets two lines and the subtitle is hidden.
		if (TextUtils.isEmpty(author) && TextUtils.isEmpty(rData.date)) {
			mTitle.setLines(2);
			mSubtitle.setVisibility(View.GONE);
		} else {
			mTitle.setSingleLine();
			mSubtitle.setVisibility(View.VISIBLE);
			// Joins the formatted date and author with a space only when a date exists: a date and
			// author "Editor" give "date Editor", no date gives just "Editor".
			mSubtitle.setText(date + (!TextUtils.isEmpty(date)? " " : "") + (!TextUtils.isEmpty(author) ? author : ""));
		}
			
		mTitle.setText(rData.title);
		mContent.scrollTo(0, 0);
		
		// When an author exists it is put on its own line above the item text.
		String bodyContent = (!TextUtils.isEmpty(author)? (author + "</br>") : "") + rData.text;
		
		// Loads the processed HTML as UTF-8 with no base URL.
		mContent.loadDataWithBaseURL(null, processContent(bodyContent, rData.altImage), "text/html", "utf-8", null);
		
		// Sets the WebView background to the secondary colour with alpha 80.
		mContent.setBackgroundColor(Colors.applyAlphaToColor(
				OAConfig.getColor(OAConfig.Color.SECONDARY), 80));
		showShareButton();
	}
	@JavascriptInterface
	public void onImageLoaded(final int height) {
		if (isAlive()) {
			if (isTablet()
					&& getContainerView().getHeight() <=
							getResources().getDimension(R.dimen.detail_tablet_box_height)) {
				mContent.post(new Runnable() {
					
					@Override
					public void run() {
						mContent.requestLayout();
					}
				});
			}
		}
	}
	
	/**
	 * Builds a full HTML page: a style sheet from theme colours, a class added to each p, span,
	 * div, iframe and img opening tag, and a leading main image when needed. Tag matching is by
	 * prefix, so "<pre" also gets the class.
	 */
	public String processContent(String content, String imageUrl) {

		
		// The doubled percent sign survives String.format as a literal percent in the CSS; images
		// are capped at 98% of the width and centred.
		String imgCss = (
				String.format(
						"{color:%s; background-color:transparent !important; width:auto !important; max-width:98%% !important; display:block; height:auto; margin-left:auto; margin-right:auto; } ",
						Colors.colorToCssRGBaFormat(OAConfig.getColor(OAConfig.Color.BG))));
		
		// The body background is almost transparent so the WebView's own background colour shows
		// through; body and image text use the theme BG colour.
		String style = (String.format(".adjustable %s", imgCss) +
				".paddineable { padding:1%; }" +
				String.format("a { color:%s }", Colors.colorToCssRGBaFormat(OAConfig.getColor(OAConfig.Color.TEXT))) +
				".main_image {max-width:100%; min-height:125px; min-width:225px; display:block; margin-left:auto; margin-right:auto; }" +
				String.format("body { background-color:rgba(0,0,0,0.001) !important; color:%s !important; }", Colors.colorToCssRGBaFormat(OAConfig.getColor(OAConfig.Color.BG))));

		content = content
				.replaceAll("float:.+?(;|[^'\"])", "")
				.replaceAll("<p", "<p class='adjustable'")
				.replaceAll("<span", "<span class='adjustable'")
				.replaceAll("<div", "<div class='adjustable'")
				.replaceAll("<iframe", "<iframe class='adjustable'")
				.replaceAll("<img", "<img onload='ImageCallback.onImageLoaded(this.height);' class='adjustable paddineable'");
		
		 // A main image is added only when its URL is non-empty and not already in the body: a URL
		 // found inside an existing img src adds nothing, an absent one is placed above the text.
		 boolean containImage = !TextUtils.isEmpty(imageUrl) &&
					content.contains(imageUrl);
		 mHasImageInContent = containImage;
		 
		return String.format("<html><head><style> %s </style></head><body> %s </body></html>",
				style,
                !containImage && !TextUtils.isEmpty(imageUrl) ? String.format("<img src='%s' class='main_image'/></br> %s ", imageUrl, content) : content);
	}

	@Override
	public void onDestroy() {
		// Hides the share button and clears the WebView before the superclass teardown.
		hideShareButton();
		mContent.clearView();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// The share action calls share; the more action opens the link only when it is non-empty.
		int id = view.getId();
		if (id == R.id.detail_rss_share)
		{
			share();
		}
		else if (id == R.id.detail_rss_more) {
			if (!TextUtils.isEmpty(mLink)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
			}
			
		}
	}

	@Override
	public void reload(Bundle args) {
		setData(args);
	}
	@Override
	public void share() {
		// Both values are set together in setData, so this is false only before any data was
		// shown.
		if (shareMessage != null && shareSubject != null) {
			shareData(shareMessage, shareSubject);
		}
	}
}
