/*
 * Shows one coupon, built from the fragment arguments, and lets the user redeem it through a
 * network check. onCreate works out the coupon state from its start and end dates, the server date
 * and the last stored usage time. It also prepares a dashed border drawable. onViewCreated fills
 * the header, image, date caption, note and info link, then draws the redeem button for the
 * current state. Tapping an available coupon restarts the validator loader. Its boolean result
 * sets the state to ready or used, stores the usage time under a per-coupon key and redraws the
 * button.
 */
package com.oa.client.ui.module.coupons;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.utils.Objects;
import com.fenrofen.utils.OpenUDID.OpenUDID_manager;
import com.fenrofen.utils.Strings;
import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.graphics.Colors;
import com.fenrofen.utils.graphics.CustomViewCompat;
import com.fenrofen.utils.graphics.Graphics;
import com.fenrofen.utils.prefs.SharedHelper;
import com.fenrofen.utils.stream.Net;
import com.fenrofen.utils.task.GenericLoader;
import com.oa.client.R;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.model.table.module.CouponsTable;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;
import com.oa.client.widget.view.BorderedRelativeLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class CouponsFragment extends OANavigableItemBaseFragment implements LoaderManager.LoaderCallbacks<Boolean>{

	/**
	 * Coupon dates arrive in the arguments as day/month/two-digit-year text and are shown with the
	 * month name and a four-digit year in the default locale, e.g. 05/03/14 becomes 05 March 2014.
	 */
	private static final SimpleDateFormat DATE_FORMAT_IN = new SimpleDateFormat("dd/MM/yy");
	private static final SimpleDateFormat DATE_FORMAT_OUT = new SimpleDateFormat("dd MMMM yyyy");
	/**
	 * STATE_READY and STATE_USED share one branch in refreshValidateButton, so they look identical
	 * on screen.
	 */
	public static final int STATE_EXPIRED=1, STATE_AVAILABLE=2, STATE_READY=3, STATE_USED=4;
	
	/**
	 * Template holding %s. updateCouponState replaces it with the coupon id, and the result is the
	 * SharedHelper key read there and written in onLoadFinished.
	 */
	private String LAST_COUPON_USAGE = "com.octopusapps.COUPONS.usage_persistence_key_%s";//couponId
	private Drawable mValidateBg;
	private TextView mValidateButton;
	private ImageView mValidateTick;
	/**
	 * One of the STATE_ constants; set by updateCouponState and onLoadFinished, read by
	 * refreshValidateButton.
	 */
	int mCouponState;
	/**
	 * Same id for the restart on tap and the destroy in onDestroy.
	 */
	public static final int COUPON_VALIDATOR_LOADER = 11191290;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the view exists, so refreshValidateButton in onViewCreated already has a
		// state, and the usage key is built before any loader result arrives.
		updateCouponState();
		
		/*create the state validate button dashed (css equivalent: "border: 3px dashed")*/
		ShapeDrawable stroke = new ShapeDrawable(new RectShape());
		Paint p = stroke.getPaint();
		p.setStyle(Paint.Style.STROKE);
		
		// Dash pattern: 4dp drawn, 2.5dp gap, starting 2dp into the pattern; with the 3dp stroke
		// below this forms the border for the ready/used look.
		float firstInterval = Graphics.dpToPx(4f, getActivity()),
			  secondInterval = Graphics.dpToPx(2.5f, getActivity()),
			  phase = Graphics.dpToPx(2f, getActivity());
		
		p.setColor(OAConfig.getColor(Color.MAIN));
		p.setStrokeWidth(Graphics.dpToPx(3f, getActivity()));
		p.setPathEffect(new DashPathEffect(new float[]{firstInterval, secondInterval}, phase));
		
		mValidateBg = stroke;
	}
	
	/**
	 * Both date bounds are inclusive. Inside the range the coupon is available only when more than
	 * DateUtils.DAY_IN_MILLIS (86,400,000 ms) has passed since the stored usage: a use 23 hours
	 * ago leaves it USED, one 25 hours ago makes it AVAILABLE. Outside the range it is EXPIRED
	 * whatever the usage.
	 */
	private void updateCouponState(){
		long	endDate = DateManager.parseDate(new SimpleDateFormat[]{DATE_FORMAT_IN}, getArguments().getString(CouponsTable.DATE_END.fieldName)),
				startDate = DateManager.parseDate(new SimpleDateFormat[]{DATE_FORMAT_IN}, getArguments().getString(CouponsTable.DATE_START.fieldName)),
				serverDate = OAConfig.getServerDate();
		// Formats the template in place, turning the shared field into this coupon's key.
		LAST_COUPON_USAGE = String.format(LAST_COUPON_USAGE, getArguments().getString(CouponsTable.ID.fieldName));
		long lastCouponUsage = Objects.parse(SharedHelper.getString(getActivity(), LAST_COUPON_USAGE), Long.class);
		
		if(startDate <= serverDate && endDate >= serverDate){//coupon in dates
			if(serverDate - lastCouponUsage > DateUtils.DAY_IN_MILLIS){ //coupon not used today
				mCouponState = STATE_AVAILABLE;
			}else{
				mCouponState = STATE_USED;
			}
		}else{
			mCouponState = STATE_EXPIRED; 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout depends only on isTablet; both layouts must hold every view id looked up in
		// onViewCreated, since the lookups are cast without checks.
		return inflater.inflate(isTablet() ? R.layout.coupons_tablet_layout : R.layout.coupons_smartphone_layout, container, false);
	}
	
	@Override
	protected void onOrientationChanged(int orientation) {
		super.onOrientationChanged(orientation);
		
		restartView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle data = getArguments();
		
		//container
		BorderedRelativeLayout container = (BorderedRelativeLayout) view.findViewById(R.id.coupons_container);
		container.setBorderProperties(8, 0, 1, (int) Graphics.dpToPx(20, getActivity()));
		container.setBackgroundColor(OAConfig.getColor(Color.SECONDARY));	
		view.findViewById(R.id.divider).setBackgroundColor(OAConfig.getColor(Color.SECONDARY));	
		
		//header info
		view.findViewById(R.id.coupons_header_container).setBackgroundColor(OAConfig.getColor(Color.TEXT));	
		TextView title = (TextView) view.findViewById(R.id.coupons_header_title);
		title.setTextColor(OAConfig.getColor(Color.BG));	
		title.setText(data.getString(CouponsTable.NAME.fieldName));		
		TextView desc = (TextView) view.findViewById(R.id.coupons_header_desc);
		// Lets a long description scroll inside its fixed-size view.
		desc.setMovementMethod(new ScrollingMovementMethod());
		desc.setTextColor(OAConfig.getColor(Color.SECONDARY));	
		desc.setText(data.getString(CouponsTable.DESCRIPTION.fieldName));		
		
		//image container
		ImageView image = (ImageView) view.findViewById(R.id.coupons_image);
		image.setBackgroundColor(OAConfig.getColor(Color.TEXT));	
		String imageUrl = data.getString(CouponsTable.IMAGE.fieldName);
		if(!TextUtils.isEmpty(imageUrl)){
			Picasso.with(getActivity()).load(imageUrl).into(image);
		}
		TextView caption = (TextView) view.findViewById(R.id.coupons_date);
		// Tints the left compound drawable, so the layout must define one there; index 0 is null
		// otherwise.
		caption.getCompoundDrawables()[0].setColorFilter(OAConfig.getColor(Color.SECONDARY), PorterDuff.Mode.MULTIPLY);
		caption.setBackgroundColor(Colors.applyAlphaToColor(OAConfig.getColor(Color.MAIN), 75));
		caption.setTextColor(OAConfig.getColor(Color.BG));
		String	startDate = DateManager.formatDate(DATE_FORMAT_OUT, DATE_FORMAT_IN, data.getString(CouponsTable.DATE_START.fieldName)),
				endDate = DateManager.formatDate(DATE_FORMAT_OUT, DATE_FORMAT_IN, data.getString(CouponsTable.DATE_END.fieldName));
		String sCaption = null;
		// The return code picks the caption: -2 shows the start-to-end range, 0 only the start, 1
		// only the end, and -1 hides the caption and leaves its text null.
		switch(Strings.emptyString(startDate, endDate)){
		case -2:
			sCaption = getString(R.string.range_date, startDate, endDate);
			break;
		case 0:
			sCaption = getString(R.string.range_date_since, startDate);
			break;
		case 1:
			sCaption = getString(R.string.range_date_to, endDate);
			break;
		case -1:
			caption.setVisibility(View.INVISIBLE);
			break;
		}
		caption.setText(sCaption);
		
		//state button
		mValidateTick = (ImageView) view.findViewById(R.id.coupons_validate_tick);
		mValidateTick.setColorFilter(OAConfig.getColor(Color.MAIN), PorterDuff.Mode.MULTIPLY);
		mValidateButton = (TextView) view.findViewById(R.id.coupons_validate);
		// Draws the button from the mCouponState computed in onCreate.
		refreshValidateButton();
		
		
		//note section
		TextView note = (TextView) view.findViewById(R.id.coupons_note);
		note.setTextColor(OAConfig.getColor(Color.TEXT));	
		note.setMovementMethod(new ScrollingMovementMethod());
		note.setText(data.getString(CouponsTable.NOTE.fieldName));	
		
		//info section
		String _info = data.getString(CouponsTable.URL.fieldName);
		// With an empty or missing URL the text is just "+info: ", so the label still shows.
		_info = "+info: " + (TextUtils.isEmpty(_info) ? "" : _info); 
		SpannableString info = new SpannableString(_info);
		// Colours the first six characters, "+info:", in the main colour; the URL after them keeps
		// the BG text colour.
		info.setSpan(new ForegroundColorSpan(OAConfig.getColor(Color.MAIN)), 0, "+info:".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		TextView infoView = (TextView) view.findViewById(R.id.coupons_info);
		infoView.setTextColor(OAConfig.getColor(Color.BG));	
		infoView.setLinkTextColor(OAConfig.getColor(Color.BG));
		infoView.setText(info);
		// Runs after setText so the link spans cover the final text and the URL becomes tappable.
		Linkify.addLinks(infoView, Linkify.WEB_URLS);
	}
	
	/**
	 * Only AVAILABLE attaches the click listener; READY and USED clear it and switch to the dashed
	 * drawable. EXPIRED touches neither the listener nor the tick, so they keep what the layout
	 * set.
	 */
	private void refreshValidateButton(){
		switch(mCouponState){
		case STATE_EXPIRED:
			mValidateButton.setText(R.string.coupon_expired);
			mValidateButton.setTextColor(OAConfig.getColor(Color.TEXT));
			mValidateButton.setBackgroundColor(OAConfig.getColor(Color.BG));
			break;
		case STATE_AVAILABLE:
			mValidateButton.setOnClickListener(mCouponClick);
			mValidateButton.setText(R.string.coupon_available);
			mValidateButton.setTextColor(OAConfig.getColor(Color.TEXT));
			mValidateButton.setBackgroundColor(OAConfig.getColor(Color.BG));
			mValidateTick.setVisibility(View.GONE);
			break;
		case STATE_USED:
		case STATE_READY:
			mValidateButton.setOnClickListener(null);
			mValidateButton.setText(R.string.coupon_ready);
			mValidateButton.setTextColor(OAConfig.getColor(Color.BG));
			com.fenrofen.utils.graphics.CustomViewCompat.setBackground(mValidateButton, mValidateBg);
			mValidateTick.setVisibility(View.VISIBLE);
			break;
		}
		
		//we must set the paddings again, cause when we change older drawables the paddings are reseted
		int px = (int) Graphics.dpToPx(50, getActivity());
		mValidateButton.setPadding(
				px, 
				mValidateButton.getPaddingTop(),
				px, 
				mValidateButton.getPaddingBottom());
	}
	
	/**
	 * Restarting rather than initialising the loader makes each tap start a fresh validation
	 * instead of redelivering an earlier result.
	 */
	private View.OnClickListener mCouponClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setActivityRefreshing(true);
			getLoaderManager().restartLoader(COUPON_VALIDATOR_LOADER, null, CouponsFragment.this);
		}
	};

	@Override
	public void onDataChanged() {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the validator loader together with the fragment.
		getLoaderManager().destroyLoader(COUPON_VALIDATOR_LOADER);
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// The coupon id and the "page" argument become query parameters of the validation call.
		String coupon = getArguments().getString(CouponsTable.ID.fieldName),
			   page = getArguments().getString("page");
		return new WhyDontMakeAnOctopusAppsApiLoader(getActivity(), OpenUDID_manager.getOpenUDID(), page, coupon);
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		setActivityRefreshing(false);
		
		// A null result counts as false.
		boolean roundTrip = data != null && data;
		// True means the server accepted the coupon (READY); false or failure marks it USED.
		// Either way the server time is then saved as the last usage, so updateCouponState reports
		// USED for the following 24 hours.
		if(roundTrip){
			mCouponState = STATE_READY;
		}else{
			mCouponState = STATE_USED;
		}
		SharedHelper.save(getActivity(), LAST_COUPON_USAGE, String.valueOf(OAConfig.getServerDate()));
		
		refreshValidateButton();
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}
	
	/**
	 * Performs the validation request off the main thread and returns the "status" field of the
	 * JSON reply.
	 */
	private static class WhyDontMakeAnOctopusAppsApiLoader extends GenericLoader<Boolean> {
		private static final String BASE_URL = "https://api-host.example/api?method=",
				API_VALIDATE = "https://api-host.example/api?method=valid_coupon&udid=%s&page=%s&coupon=%s";
		private final String mUdid, mPage, mCoupon;

		public WhyDontMakeAnOctopusAppsApiLoader(Context context, String udid, String page, String loyaltycard) {
			super(context);
			mUdid = udid;
			mPage = page;
			mCoupon = loyaltycard;
		}

		@Override
		public Boolean loadInBackground() {
			// Any exception, whether network, malformed JSON or a missing status, leaves the
			// result false, so this never returns null.
			boolean result = false;
			try{
				// Values are inserted as given, in the order udid, page, coupon.
				String validateUrl = String.format(API_VALIDATE, mUdid, mPage, mCoupon);
				JSONObject jObj = new JSONObject(Net.get(validateUrl));
				result = jObj.getBoolean("status");
			}catch(Exception ex){
				//return false
			}
			return result;
		}
	}
}
