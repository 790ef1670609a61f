/*
 * Turns one row of module data, read from a database Cursor or from a Bundle, into a flat RowData
 * holder for list display, and launches the Android intent for a tapped contact row. getRowData
 * picks its data source and then switches on the tab type. Each case copies its columns into
 * RowData fields through extractData, which hides the Cursor/Bundle difference and also answers
 * the special "position" key. performContactAction reads contact fields from a Bundle and builds a
 * map view, dial, mail or web intent. The class keeps no state of its own; the EVENTS case reads
 * OAConfig colours and the application's static context.
 */
package com.oa.client.model.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenrofen.utils.Objects;
import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.db.Table.Column;
import com.oa.client.OctopusApplication;
import com.oa.client.model.OATab;
import com.oa.client.model.table.Page;
import com.oa.client.model.table.module.AudioTables.AudioTrack;
import com.oa.client.model.table.module.BiographyTables.BiographyFields;
import com.oa.client.model.table.module.ContactTable;
import com.oa.client.model.table.module.EventsTables.EventsData;
import com.oa.client.model.table.module.FacebookTables.FacebookData;
import com.oa.client.model.table.module.FacebookTables.FacebookProfile;
import com.oa.client.model.table.module.GplusTables.GplusData;
import com.oa.client.model.table.module.GplusTables.GplusProfile;
import com.oa.client.model.table.module.PictureTables.PictureData;
import com.oa.client.model.table.module.RadioTables.Radio;
import com.oa.client.model.table.module.RadioTables.RadioTrack;
import com.oa.client.model.table.module.RssTables.RssData;
import com.oa.client.model.table.module.TwitterTables.Tweet;
import com.oa.client.model.table.module.TwitterTables.TwitterProfile;
import com.oa.client.model.table.module.TwitterTables.TwitterUser;
import com.oa.client.model.table.module.VideoTables.VideoData;
import com.oa.client.ui.OASplashActivity;
import com.oa.client.ui.module.ModuleContactFragment.Row;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds only static helpers and the nested RowData type.
 */
public final class DataHelper {

	/**
	 * Extract the values to show in a row. The data is read from the cursor,
	 * or from the first extra value when the cursor is null
	 * 
	 * @param cursor
	 *            Cursor with the data
	 * @param tabType
	 *            Type of tab whose fields are extracted
	 * @param extras
	 *            Optional extras. The first one is used as data source when
	 *            the cursor is null; a Boolean selects the profile fields
	 * @return RowData with the extracted values
	 */
	public static RowData getRowData(Cursor cursor, OATab tabType,
			Object... extras) {

		/*
		 * Modify this method with care. Each piece of the RowData should be
		 * duty for OATab and vice versa. Use the constants from the OATab as
		 * CASE and the fields from the RowData as constants of the values
		 */

		RowData arrayRowData = new RowData();
		// If there is no cursor and no extras, from stays null and extractData returns null for
		// every key, so each field the chosen case sets becomes null.
		Object from = null;

		// The cursor wins over the extras: extras[0] is only read as the data source when no cursor
		// is given.
		if (cursor != null) {
			from = cursor;
		} else if (extras.length > 0) {
			//Use custom data to build the row
			from = extras[0];
		}

		switch (tabType) {

		case FACEBOOK:
			// A Boolean first extra selects the profile columns instead of the feed columns. When
			// the cursor is null, that same Boolean is the data source, which is neither a Cursor
			// nor a Bundle, so every profile field reads as null. The flag is therefore only
			// useful together with a cursor.
			if (extras.length > 0 && extras[0] instanceof Boolean) {
				arrayRowData.id = extractData(from,
						FacebookProfile.ID);
				arrayRowData.title = extractData(from,
						FacebookProfile.NAME);
				arrayRowData.category = extractData(from,
						FacebookProfile.CATEGORY);
				arrayRowData.likes = extractData(from,
						FacebookProfile.LIKES);
				arrayRowData.image = extractData(from,
						FacebookProfile.PICTURE);
			} else {
				// Feed item branch, one row per post.
				arrayRowData.id = extractData(from, FacebookData.ID);
				arrayRowData.name = extractData(from,
						FacebookData.AUTHOR_NAME);
				arrayRowData.avatar = extractData(from,
						FacebookData.AUTHOR_AVATAR);
				arrayRowData.date = extractData(from,
						FacebookData.DATE);
				arrayRowData.title = extractData(from,
						FacebookData.TITLE);
				arrayRowData.image = extractData(from,
						FacebookData.PICTURE);
				arrayRowData.likes = extractData(from,
						FacebookData.LIKES);
				arrayRowData.link = extractData(from,
						FacebookData.LINK);
				arrayRowData.comments = extractData(from,
						FacebookData.COMMENTS);
				arrayRowData.shares = extractData(from,
						FacebookData.SHARES);
				arrayRowData.text = extractData(from,
						FacebookData.CONTENT);
				arrayRowData.type = extractData(from,
						FacebookData.TYPE);
			}
			break;

		case MENU:
			// Menu entries only need a page name and icon; every other field keeps its RowData
			// default.
			arrayRowData.title = extractData(from, Page.NAME);
			arrayRowData.image = extractData(from, Page.ICON);
			break;

		case PHOTOS:
			arrayRowData.title = extractData(from, PictureData.TITLE);
			arrayRowData.date = extractData(from, PictureData.DATE);
			arrayRowData.image = extractData(from, PictureData.THUMBNAIL);
			// The thumbnail goes to image for the list and the full picture to altImage.
			arrayRowData.altImage = extractData(from, PictureData.IMAGE);
			break;

		case VIDEOS:
			arrayRowData.title = extractData(from, VideoData.TITLE);
			arrayRowData.date = extractData(from, VideoData.DATE);
			// Videos put their thumbnail in altImage and leave image at its default "".
			arrayRowData.altImage = extractData(from, VideoData.THUMBNAIL);
			arrayRowData.name = extractData(from, VideoData.AUTHOR);
			break;

		case GOOGLE_PLUS:
			if (extras.length > 0 && extras[0] instanceof Boolean) {
				arrayRowData.id = extractData(from, GplusProfile.ID);
				arrayRowData.name = extractData(from, GplusProfile.NAME);
				arrayRowData.altImage = extractData(from, GplusProfile.COVER);
				arrayRowData.image = extractData(from, GplusProfile.IMAGE);
				arrayRowData.link = extractData(from, GplusProfile.URL);
			} else {
				arrayRowData.id = extractData(from, GplusData.ID);
				arrayRowData.author = extractData(from, GplusData.ACTOR_NAME);
				arrayRowData.altImage = extractData(from,
						GplusData.ACTOR_IMAGE);
				arrayRowData.date = extractData(from, GplusData.DATE);
				arrayRowData.text = extractData(from, GplusData.POST_CONTENT);
				arrayRowData.image = extractData(from, GplusData.POST_IMAGE);
				arrayRowData.link = extractData(from, GplusData.POST_URL);
				arrayRowData.caption = extractData(from, GplusData.CAPTION);
				arrayRowData.caption_image = extractData(from, GplusData.CAPTION_IMAGE);
				arrayRowData.caption_link = extractData(from, GplusData.CAPTION_LINK);
				arrayRowData.plusoners = extractData(from, GplusData.PLUSONERS);
				arrayRowData.reshares = extractData(from, GplusData.RESHARERS);
				arrayRowData.replies = extractData(from, GplusData.REPLIES);
			}
			break;

		case MYFAVORITETOPIC:
		// MYFAVORITETOPIC falls through and uses exactly the same Twitter column mapping.
		case TWITTER:
			if (extras.length > 0 && extras[0] instanceof Boolean) {
				arrayRowData.name = extractData(from,
						TwitterProfile.NAME);
				arrayRowData.nickname = extractData(from,
						TwitterProfile.NICKNAME);
				arrayRowData.image = extractData(from,
						TwitterProfile.IMAGE);
				arrayRowData.tweets = extractData(from,
						TwitterProfile.TWEETS);
				arrayRowData.follows = extractData(from,
						TwitterProfile.FOLLOWS);
				arrayRowData.followers = extractData(from,
						TwitterProfile.FOLLOWERS);
			} else {

				arrayRowData.hashtag = extractData(from, Tweet.HASHTAG);

				arrayRowData.name = extractData(from, TwitterUser.NAME);
				// The row also carries a second set of user columns whose names end in ALIAS_RT;
				// they fill the *_rt fields alongside the plain user fields.
				arrayRowData.name_rt = extractData(from, TwitterUser.NAME
						+ TwitterUser.ALIAS_RT);

				arrayRowData.nickname = extractData(from, TwitterUser.NICKNAME);
				arrayRowData.nickname_rt = extractData(from,
						TwitterUser.NICKNAME + TwitterUser.ALIAS_RT);

				arrayRowData.date = extractData(from, Tweet.DATE);
				arrayRowData.text = extractData(from, Tweet.TEXT);

				arrayRowData.image = extractData(from, TwitterUser.IMAGE);
				arrayRowData.image_rt = extractData(from, TwitterUser.IMAGE
						+ TwitterUser.ALIAS_RT);

				String userName = extractData(from, Tweet.USER);
				arrayRowData.tweet = extractData(from, Tweet.ID);

				arrayRowData.link = String.format(
						"http://twitter.com/%s/status/%s", userName,
						arrayRowData.tweet);

				arrayRowData.retweets = extractData(from, Tweet.RETWEETS);
				arrayRowData.favorites = extractData(from, Tweet.FAVORITES);
				arrayRowData.picture = extractData(from, Tweet.PICTURE);
			}
			break;

		case RSS:
			arrayRowData.author = extractData(from, RssData.AUTHOR);
			arrayRowData.title = extractData(from, RssData.TITLE);
			arrayRowData.text = extractData(from, RssData.CONTENT);
			arrayRowData.altImage = extractData(from, RssData.IMAGE);
			arrayRowData.image = extractData(from, RssData.THUMBNAIL);
			arrayRowData.date = extractData(from, RssData.DATE);
			arrayRowData.link = extractData(from, RssData.URL);
			break;

		case AUDIO:
			arrayRowData.title = extractData(from, AudioTrack.TITLE);
			arrayRowData.album = extractData(from, AudioTrack.ALBUM_NAME);
			arrayRowData.text = extractData(from, AudioTrack.DESCRIPTION);
			arrayRowData.image = extractData(from, AudioTrack.IMAGE);
			// For a Cursor, "position" is the zero-based row index, so the first row gets number
			// 1; for a Bundle it is parsed from the string stored under "position".
			arrayRowData.number = Objects.parse(
					extractData(from, "position"), Integer.class) + 1;
			arrayRowData.source = extractData(from, AudioTrack.SOURCE);
			arrayRowData.name = extractData(from, AudioTrack.ARTIST);
			arrayRowData.stream = extractData(from, AudioTrack.URL);
			arrayRowData.buy = extractData(from, AudioTrack.PURCHASE_URL);
			arrayRowData.duration = extractData(from, AudioTrack.DURATION);
			// The duration is taken as milliseconds and shown, in UTC, as minutes and seconds, e.g. 185000
			// gives "03:05". A value of an hour or more shows only its minutes past the hour. If
			// it can't be parsed, the raw column value is kept.
			try {
				SimpleDateFormat mmss = new SimpleDateFormat("mm:ss");
				// Without UTC, the local zone offset would be added to the epoch-based Date, e.g.
				// a +05:30 zone would turn 185000 into "33:05".
				mmss.setTimeZone(TimeZone.getTimeZone("UTC"));
				arrayRowData.duration = mmss
						.format(new Date(Long
								.parseLong(arrayRowData.duration)));
			} catch (Exception e) {
			}
			break;

		case EVENTS:
			arrayRowData.title = extractData(from, EventsData.SUMMARY);
			arrayRowData.text = extractData(from, EventsData.DESCRIPTION);
			arrayRowData.start = extractData(from, EventsData.START);
			arrayRowData.end = extractData(from, EventsData.END);
			arrayRowData.location = extractData(from, EventsData.LOCATION);
			arrayRowData.link = extractData(from, EventsData.LINK);
			

			// The four theme colours are passed to DateManager to draw the event's start date as a
			// bitmap.
			int color_bg = OAConfig.getColor(OAConfig.Color.BG);
			int color_heading = OAConfig.getColor(OAConfig.Color.HEADING);
			int color_secondary = OAConfig.getColor(OAConfig.Color.SECONDARY);
			int color_main = OAConfig.getColor(OAConfig.Color.MAIN);

			// No Context is passed into this method, so the application's static context is used
			// to render the bitmap; imageBmp is set only here.
			arrayRowData.imageBmp = DateManager.getDateAsBitmap(
					OctopusApplication.getStaticContext(), arrayRowData.start,
					color_bg, color_heading, color_secondary, color_main);
			break;

		case CONTACTS:

			arrayRowData.name = extractData(from, ContactTable.NAME);
			arrayRowData.image = extractData(from, ContactTable.IMAGE);
			arrayRowData.text = extractData(from, ContactTable.INFO);
			arrayRowData.phone = extractData(from, ContactTable.MOBILE);
			arrayRowData.mail = extractData(from, ContactTable.MAIL);
			arrayRowData.fb = extractData(from, ContactTable.FACEBOOK);
			arrayRowData.tw = extractData(from, ContactTable.TWITTER);

			// A bare handle gets an '@' prefix, e.g. "name" becomes "@name"; a value containing
			// "http" or already starting with '@' is kept. The isEmpty check also keeps charAt(0)
			// from failing on an empty string.
			if (!TextUtils.isEmpty(arrayRowData.tw)
					&& !arrayRowData.tw.contains("http")
					&& arrayRowData.tw.charAt(0) != '@') {
				arrayRowData.tw = '@' + arrayRowData.tw;
			}

			String address = extractData(from, ContactTable.ADDRESS);
			String cp = extractData(from, ContactTable.CP);
			String city = extractData(from, ContactTable.CITY);
			String state = extractData(from, ContactTable.STATE);

			// Parts are joined with spaces, e.g. address "Street 1", cp "28001" and city "Town"
			// give "Street 1  28001 Town" (the address adds a trailing space and each later part a
			// leading one). With no address the result starts with a space, and with no parts it
			// stays "".
			arrayRowData.location = "";
			if (!TextUtils.isEmpty(address)) {
				arrayRowData.location = address + " ";
			}

			if (!TextUtils.isEmpty(cp)) {
				arrayRowData.location = arrayRowData.location + " " + cp;
			}

			if (!TextUtils.isEmpty(city)) {
				arrayRowData.location = arrayRowData.location + " " + city;
			}

			if (!TextUtils.isEmpty(state)) {
				arrayRowData.location = arrayRowData.location + " " + state;
			}

			break;

		case BIOGRAPHY:

			arrayRowData.title = extractData(from, BiographyFields.TITLE);
			arrayRowData.text = extractData(from, BiographyFields.VALUE);
			break;

		case RADIO:

			arrayRowData.image = extractData(from, Radio.IMAGE);
			arrayRowData.text = extractData(from, Radio.DESCRIPTION);
			arrayRowData.title = extractData(from, RadioTrack.TITLE);
			arrayRowData.link = extractData(from, RadioTrack.URL);
			arrayRowData.number = Objects.parse(
					extractData(from, "position"), Integer.class) + 1;
			break;

		default:
			break;
		}

		return arrayRowData;

	}

	/**
	 * Builds and starts one intent for the tapped contact row from values stored in the Bundle
	 * under the ContactTable field names. Nothing is started when row_data is null, when a phone
	 * row is tapped on a device without telephony, when the Twitter or Facebook value is empty, or
	 * for any other row type.
	 */
	public static void performContactAction(Row row, Bundle row_data, Activity activity) {

		Intent intent = null;

		if (row_data == null) {
			return;
		} else {
			switch (row) {
			case LOCATION:
				// Present parts are joined with '+' and spaces are then replaced with '+', e.g.
				// address "Street 1" and city "Town" with no state give the query
				// "Street+1+Town+".
				String mapsUrl = "";
				String aux;

				aux = row_data.getString(ContactTable.ADDRESS.fieldName);
				if (aux != null)
					mapsUrl += aux + "+";
				aux = row_data.getString(ContactTable.CITY.fieldName);
				if (aux != null)
					mapsUrl += aux + "+";
				aux = row_data.getString(ContactTable.STATE.fieldName);
				if (aux != null)
					mapsUrl += aux;

				mapsUrl = "https://maps.google.es/maps?q="
						+ mapsUrl.replace(' ', '+');

				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mapsUrl));
				break;
			case PHONE:
				// check if can call first
				Boolean canCall = activity.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_TELEPHONY);
				if (canCall) {
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"
							+ row_data.getString(ContactTable.MOBILE.fieldName)));
				} else {
					return;
				}

				break;

			case MAIL:
				// EXTRA_EMAIL takes an array of addresses, so the single contact address is
				// wrapped in a one-element String[].
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { row_data
								.getString(ContactTable.MAIL.fieldName) });
				break;

			case TWITTER:
				String tw = row_data.getString(ContactTable.TWITTER.fieldName);

				if (!TextUtils.isEmpty(tw)) {
					if (!tw.contains("https://")) {
						tw = "http://twitter.com/" + tw;
					}

					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(tw));
				}
				break;
			case FACEBOOK:
				String fb = row_data.getString(ContactTable.FACEBOOK.fieldName);

				if (!TextUtils.isEmpty(fb)) {
					if (!fb.contains("https://")) {
						fb = "http://facebook.com/" + fb;
					}

					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(fb));
				}
				break;
			default:
				break;
			}

			// intent stays null when the chosen case built nothing, so startActivity is called
			// only with a real intent.
			if (intent != null)
				activity.startActivity(intent);
		}
	}

	/**
	 * Returns true for a non-null object. For null it starts OASplashActivity through the
	 * application context and returns false.
	 */
	private static boolean assertObject(Context context, Object object) {
		if (object == null) {
			context.getApplicationContext().startActivity(
					new Intent(context, OASplashActivity.class));
			return false;
		}

		return true;
	}

	/*
	 * Reads the value of a column from a Cursor or a Bundle
	 */
	private static String extractData(Object from, Column key) {
		// Columns are looked up by their fieldName, so Cursor column names and Bundle keys must
		// match it.
		return extractData(from, key.fieldName);
	}

	private static String extractData(Object from, String key) {
		// "position" is not a column; it comes from the Cursor's row index or a string stored in
		// the Bundle. Any other source type, including null or a Boolean extra, falls through to
		// null.
		if (key.equals("position")) {
			if (from instanceof Cursor) {
				return String.valueOf(((Cursor) from).getPosition());
			} else if (from instanceof Bundle) {
				return ((Bundle) from).getString("position");
			}
		} else {
			if (from instanceof Cursor) {
				// Table.getStringWithNull reads the named column of the cursor's current row; the
				// caller must have moved the cursor to that row.
				return Table.getStringWithNull((Cursor) from, key);
			} else if (from instanceof Bundle) {
				return ((Bundle) from).getString(key);
			}
		}

		return null;
	}

	/**
	 * Wrapper for the values of a single row that will be showed. All the items
	 * will be provided here in the proper format
	 */
	public final static class RowData implements Serializable {
		/**
		 * Only filled by the Facebook, Google+ and profile mappings; other tabs leave it null.
		 */
		public String id;
		/**
		 * title, text, image, date and duration start as "", so a tab that never sets them shows
		 * empty text; most other fields start null. A mapped column that is missing still
		 * overwrites these with null.
		 */
		public String title = "";
		public String text = "";
		public String image = "";
		/**
		 * Only the EVENTS case sets this.
		 */
		public Bitmap imageBmp;
		public String date = "";
		public String author = null;
		public String avatar;
		public String category;
		public String likes;
		public String altImage = null;
		public String name = null;
		public String name_rt = null;
		public String nickname = null;
		public String nickname_rt = null;
		public String image_rt = null;
		public String tweets = null;
		public String follows = null;
		public String followers = null;
		public String stream = null;
		public String source = null;
		public String album = null;
		/**
		 * AUDIO replaces this with the "mm:ss" text, or with the raw column value if parsing
		 * fails.
		 */
		public String duration = "";
		public String link;
		public String comments;
		public String shares;
		public String type;
		/**
		 * Stays -1 except for AUDIO and RADIO, which set it to the one-based row position.
		 */
		public int number = -1;
		public String buy;
		public String hashtag;
		public String tweet;
		public String retweets;
		public String favorites;
		/**
		 * Raw start value of an event, also the input for the date bitmap.
		 */
		public String start = null;
		public String end = null;
		public String phone;
		public String mail;
		public String fb;
		public String tw;
		/**
		 * Built only by the CONTACTS case; EVENTS copies it straight from its column.
		 */
		public String location = null;
		public String picture;
		public String plusoners;
		public String reshares;
		public String replies;
		public String caption;
		public String caption_image;
		public String caption_link;
	}

}
