/*
 * Holds the app's single SQLite cache database and the read queries that the content modules run
 * against it. getInstance builds one helper lazily from the application context, using
 * double-checked locking on a volatile field. Building it also sets the static table manager,
 * which onCreate, onUpgrade and clearPreviousData hand their work to. Any version change drops the
 * tables and recreates them, so cached content is thrown away rather than migrated. Query methods
 * return open Cursors for the caller to close; getAppMetadata is the one method that reads and
 * closes its own cursor.
 */
package com.oa.client.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.AppConfig;
import com.oa.client.model.table.Page;
import com.oa.client.model.table.Tables;
import com.oa.client.model.table.module.AudioTables;
import com.oa.client.model.table.module.BiographyTables;
import com.oa.client.model.table.module.ECommerceTables;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.model.table.module.FacebookTables;
import com.oa.client.model.table.module.GplusTables;
import com.oa.client.model.table.module.PictureTables;
import com.oa.client.model.table.module.RssTables;
import com.oa.client.model.table.module.TwitterTables;
import com.oa.client.model.table.module.VideoTables;
import com.oa.client.util.Debug;

public final class DBManager extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
     * every cached row.
     */
    private static final int DATABASE_VERSION = 77;
    public static final String DATABASE_NAME = "Cache";
    public static final String OCTOPUS_OUTPUT_DB_FILE = "Octopus.sqlite";
    /**
     * Appended to a table name given to query(), this joins a one-row constant subquery. Each
     * result row then gains an _id column equal to 1, the column name CursorAdapter expects, and
     * the ON 1=1 keeps every row of the left table.
     */
    private static final String LEFT_JOIN_ID = " LEFT JOIN (SELECT 1 AS _id)" + " ON 1=1";
    /**
     * Volatile so that a thread passing the unlocked null check in createInstance sees a fully
     * built instance.
     */
    private static volatile DBManager INSTANCE;
    /**
     * Static, but assigned in the private constructor. Since only one DBManager is ever built, it
     * is set once before any callback can use it.
     */
    private static Tables mTableManager;


    /**
     * Wraps the writable database in the library's transaction helper. Opening it may first run
     * onCreate or onUpgrade.
     */
    public SQLiteTransaction newSQLiteTransaction() {
        return new SQLiteTransaction(getWritableDatabase());
    }

    /**
     * Any Context may be passed; the constructor keeps only its application context, so an
     * Activity is not held by the singleton.
     */
    public static DBManager getInstance(Context c) {
        createInstance(c);
        return INSTANCE;
    }

    private static void createInstance(Context c) {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from each building one.
        if (INSTANCE == null)
            synchronized (DBManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DBManager(c);
                }
            }
    }

    private DBManager(Context c) {
        // A null cursor factory gives SQLite's default cursors.
        super(c.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mTableManager = new Tables();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no schema yet.
        mTableManager.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.msg("Upgrading DB version from " + oldVersion + " to " + newVersion);
        // Drops the tables, then recreates them through onCreate, leaving the schema empty at the
        // new version.
        mTableManager.dropTables(db);
        onCreate(db);
    }


    /**
     * Returns every APPCONFIG row, unfiltered and unsorted.
     */
    public Cursor getAppConfig() {
        return getReadableDatabase().query("APPCONFIG", null, null, null, null, null, null);
    }


    public Cursor getTabs() {
        return getReadableDatabase().query("PAGE", null, null, null, null, null, null);
    }

    // Builds a UNION of every tab type joined with its referenced module table
    public Cursor getFullTabs() {
        // Stays null if a reflected field is missing or inaccessible, so callers must handle a
        // null cursor.
        Cursor result = null;
        try {

            boolean first = true;
            String query = "";

            // Adds one SELECT per tab type that has a referenced table; types with no table add
            // nothing.
            for (OATab page : OATab.values()) {
                Class<? extends Table> tableClass = page.getReferencedTable();
                if (tableClass != null) {
                    // Reads the static _tablename field by reflection; get(null) works because the
                    // field is static. If the field is missing, the catch below makes the whole
                    // method return null.
                    String table = (String) tableClass.getDeclaredField("_tablename").get(null);
                    // The first flag puts UNION only between SELECTs, never before the first.
                    if (!first)
                        query += " UNION ";
                    first = false;


                    // The literal '' keeps the column count equal across every SELECT in the UNION
                    // when a module table has no static NAME field.
                    String source = "''";
                    try {
                        // When the field exists, the source becomes a qualified table.column
                        // reference, so each page row carries its module row's name.
                        source = table + "." + tableClass.getDeclaredField("NAME").get(null);
                    } catch (NoSuchFieldException e) {
                    }

                    // Every branch selects the same nine columns in the same order, as UNION
                    // requires. _order takes the module row's _id so rows from one page can be
                    // ordered by module row.
                    query += "SELECT " + Page.ID.qNameAs("PAGE", Page.ID.fieldName) +
                            ", " + Page.NAME.qNameAs("PAGE", Page.NAME.fieldName) +
                            ", " + Page.PAGE_ID.qNameAs("PAGE", Page.PAGE_ID.fieldName) +
                            ", " + Page.TYPE.qNameAs("PAGE", Page.TYPE.fieldName) +
                            ", " + Page.THEME.qNameAs("PAGE", Page.THEME.fieldName) +
                            ", " + Page.TABLET_THEME.qNameAs("PAGE", Page.TABLET_THEME.fieldName) +
                            ", " + Page.ICON +
                            ", " + source + " AS source_name" +
                            ", " + table + "._id AS _order" +
                            " FROM PAGE" +
                            " INNER JOIN " + table + " ON " + Page.PAGE_ID.qName("PAGE") + " == " + table + ".page" +
                            // A biography's rows are the fields of one page, and a radio page's screen
                            // plays all its radios, so each of those pages is listed once.
                            (page == OATab.BIOGRAPHY || page == OATab.RADIO ? " GROUP BY " + table + ".page" : "");
                }
            }
            // This ORDER BY applies to the whole UNION and uses the output column names: first the
            // page ID, then _order.
            query += " ORDER BY " + Page.ID.fieldName + ", _order";

            result = getReadableDatabase().rawQuery(query, null);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        return result;
    }

    /**
     * pagetype is put into the SQL text as a table name, so it must name a real table with a page
     * column. pageid and limit are optional and are bound as parameters.
     */
    public Cursor getDataFromPage(String pagetype, String pageid, Integer limit) {

        String query = "SELECT " + pagetype + ".*, " + Page.NAME.qNameAs("PAGE", "page_name") + ", " + Page.ICON.qName("PAGE") + " FROM " + pagetype + " LEFT JOIN " + "PAGE" + " ON " + pagetype + ".page == " + "PAGE" + ".page" +
                (pageid != null ? " WHERE " + pagetype + ".page = ? " : "") +
                (limit != null ? " LIMIT ?" : "");
        // Arguments follow the order of the placeholders. With pageid "7" and limit 10 this gives
        // {"7","10"}; with only the limit it gives {"10"}; with neither it gives null.
        String sel[] = pageid != null && limit != null ? new String[]{pageid, String.valueOf(limit)} : (pageid != null ? new String[]{pageid} : (limit != null ? new String[]{String.valueOf(limit)} : null));
        return getReadableDatabase().rawQuery(query, sel);
    }

    //RSS
    public Cursor getRssDataFromSource(String source, Integer limit) {
        // A null limit passes a null LIMIT string, which means no limit.
        return getReadableDatabase().query("RSS_DATA", null, RssTables.RssData.SOURCE + " = ?", new String[]{source}, null, null, null, limit != null ? String.valueOf(limit) : null);
    }


    //FACEBOOK
    public Cursor getFacebookComments(String entry) {
        return getReadableDatabase().query("FACEBOOK_COMMENT", null, FacebookTables.FacebookComment.ENTRY_ID + " = ?", new String[]{entry}, null, null, null, null);
    }

    public Cursor getGplusComments(String entry) {
        // Orders newest comments first.
        return getReadableDatabase().query("GPLUS_COMMENT", null, GplusTables.GplusComment.ENTRY_ID + " = ?", new String[]{entry}, null, null, GplusTables.GplusComment.DATE + " DESC", null);
    }

    //GLOBAL CONTENT
    public Cursor getProfile(String tablename, String ID_name, String ID_value) {
        // tablename and ID_name go into the SQL text as they are, so they must be real
        // identifiers; only ID_value is bound.
        return getReadableDatabase().query(tablename, null, ID_name + " = ?", new String[]{ID_value}, null, null, null, null);
    }

    //BIOGRAPHY
    public Cursor getBiographyFields(String page) {
        return getReadableDatabase().query("BIOGRAPHY_FIELDS", null, BiographyTables.BiographyFields.PAGE + " = ? ", new String[]{page}, null, null, null);
    }

    public Cursor getFacebookDataFromId(String id, Integer limit) {
        // LEFT_JOIN_ID adds the constant _id column to each profile row.
        return getReadableDatabase().query("FACEBOOK_DATA" + LEFT_JOIN_ID, null, FacebookTables.FacebookData.PROFILE_ID + " = ?", new String[]{id}, null, null, null, limit != null ? String.valueOf(limit) : null);
    }

    //PICTURES
    public synchronized Cursor getPictureDataFromSource(String source, Integer limit) {
        // Synchronized on the singleton, so this call and getGplusDataFromId never run at the same
        // time; the other queries are not locked.
        return getReadableDatabase().query("PICTURE_DATA", null, PictureTables.PictureData.SOURCE + " = ?", new String[]{source}, null, null, null, limit != null ? String.valueOf(limit) : null);
    }

    //GPLUS
    public synchronized Cursor getGplusDataFromId(String id, Integer limit) {
        // Newest posts first, capped by the optional limit.
        return getReadableDatabase().query("GPLUS_DATA", null, GplusTables.GplusData.GOOGLE_ID + " = ?", new String[]{id}, null, null, GplusTables.GplusData.DATE + " DESC", limit != null ? String.valueOf(limit) : null);
    }

    //VIDEOS
    public Cursor getVideoDataFromSource(String source, Integer limit) {
        return getReadableDatabase().query("VIDEO_DATA", null, VideoTables.VideoData.SOURCE + " = ?", new String[]{source}, null, null, null, limit != null ? String.valueOf(limit) : null);
    }

    //EVENTS
    public Cursor getEventsData(String source, String filter, Integer limit) {

        String cond = EventsTables.EventsData.SOURCE + " = ?";
        String args[] = null;
        if (filter != null) {
            try {

                // A filter such as "A_##_B" splits into the two ends of a date range on START. A
                // filter without the separator gives one element, so dates[1] throws and the catch
                // switches to a text search.
                String[] dates = filter.split("_##_");
                // Three arguments for three placeholders: the source, then the lower and upper
                // bounds.
                args = new String[]{source, dates[0], dates[1]};
                cond += " AND " + EventsTables.EventsData.START + " BETWEEN " + " ? AND ?";

            } catch (Exception e) {

                Log.e("OPT", this.getClass().getCanonicalName() + " - getEventsData: Gotta catch 'em all!");
                // The same %filter% pattern is bound twice, once for the description LIKE and once
                // for the summary LIKE.
                args = new String[]{source, "%" + filter + "%", "%" + filter + "%"};
                cond += " AND (" + EventsTables.EventsData.DESCRIPTION + " LIKE ? OR " + EventsTables.EventsData.SUMMARY + " LIKE ?)";

            }
        } else {
            args = new String[]{source};
        }
        // Results come in ascending start order whichever branch built the condition.
        return getReadableDatabase().query("EVENTS_DATA" + LEFT_JOIN_ID, null, cond, args, null, null, EventsTables.EventsData.START + " ASC", limit != null ? String.valueOf(limit) : null);
    }

    //E-COMMERCE
    public Cursor getCategoriesDataFromStore(String store, String filter) {
        String condition = ECommerceTables.ECommerceCategoriesData.SOURCE_STORE + " = ?";
        String args[] = null;
        if (filter != null) {
            // A category matches if its own name matches, or if it is the parent of a category
            // whose name matches. The parents come from a subquery, so the parent of every
            // matching category is included.
            condition += " AND (" + ECommerceTables.ECommerceCategoriesData.NAME + " LIKE ? OR " + ECommerceTables.ECommerceCategoriesData.ID + " IN (SELECT " + ECommerceTables.ECommerceCategoriesData.PARENT + " FROM " + "ECOMMERCE_CATEGORIES" + " WHERE " + ECommerceTables.ECommerceCategoriesData.SOURCE_STORE + " =? AND " + ECommerceTables.ECommerceCategoriesData.NAME + " LIKE ?))";
            // Four arguments in placeholder order: outer store, name pattern, subquery store,
            // subquery pattern.
            args = new String[]{store, "%" + filter + "%", store, "%" + filter + "%"};
        } else {
            args = new String[]{store};
        }
        // The LEFT_JOIN_ID suffix gives each category row the constant _id column.
        return getReadableDatabase().query("ECOMMERCE_CATEGORIES" + LEFT_JOIN_ID, null, condition, args, null, null, ECommerceTables.ECommerceCategoriesData.DEFAULT_ORDER, null);
    }

    public Cursor getProductsDataFromStore(String category, String store, String filter) {
        // Begins with " WHERE" because it is spliced straight into the rawQuery text below, not
        // passed to query().
        String condition = " WHERE " + ECommerceTables.ECommerceProductsData.CATEGORY + " LIKE ? AND " + ECommerceTables.ECommerceProductsData.SOURCE_STORE + "=?";
        // In String.format, %% yields a literal %. Category "5" becomes "%|5|%", which matches a
        // stored "|3|5|" but not "|15|", so the category field is searched as a pipe-delimited
        // list.
        String cat = String.format("%%|%s|%%", category);
        String[] args;
        if (filter != null) {
            condition += " AND " + ECommerceTables.ECommerceProductsData.NAME + " LIKE ? ";
            args = new String[]{cat, store, "%" + filter + "%"};
        } else {
            args = new String[]{cat, store};
        }
        // The inner query joins each product with its images; the LEFT JOIN keeps products with no
        // image, giving them null image columns. The outer GROUP BY on the product ID reduces the
        // result to one row per product, ordered by the table's DEFAULT_ORDER.
        String query = "SELECT * FROM ("
                + "SELECT " + ECommerceTables.ECommerceProductsData.ID.qNameAs("ECOMMERCE_PRODUCTS", ECommerceTables.ECommerceProductsData.ID.fieldName) + ","
                + ECommerceTables.ECommerceProductsData.CATEGORY.qNameAs("ECOMMERCE_PRODUCTS", ECommerceTables.ECommerceProductsData.CATEGORY.fieldName) + ","
                + ECommerceTables.ECommerceProductsData.DESCRIPTION.qNameAs("ECOMMERCE_PRODUCTS", ECommerceTables.ECommerceProductsData.DESCRIPTION.fieldName) + ","
                + ECommerceTables.ECommerceProductsData.NAME.qNameAs("ECOMMERCE_PRODUCTS", ECommerceTables.ECommerceProductsData.NAME.fieldName) + ","
                + ECommerceTables.ECommerceProductsData.PRICE.qNameAs("ECOMMERCE_PRODUCTS", ECommerceTables.ECommerceProductsData.PRICE.fieldName) + ","
                + ECommerceTables.ECommerceProductImages.ID.qNameAs("ECOMMERCE_PRODUCT_IMAGES", ECommerceTables.ECommerceProductImages.ID.fieldName) + ","
                + ECommerceTables.ECommerceProductImages.URL.qNameAs("ECOMMERCE_PRODUCT_IMAGES", ECommerceTables.ECommerceProductImages.URL.fieldName)
                + " FROM " + "ECOMMERCE_PRODUCTS" +
                " LEFT JOIN " + "ECOMMERCE_PRODUCT_IMAGES" + " ON " + ECommerceTables.ECommerceProductImages.PID.qName("ECOMMERCE_PRODUCT_IMAGES") + "=" + ECommerceTables.ECommerceProductsData.ID.qName("ECOMMERCE_PRODUCTS")
                + condition + " ORDER BY " + ECommerceTables.ECommerceProductImages.ID + " DESC"
                + ") GROUP BY " + ECommerceTables.ECommerceProductsData.ID
                + " ORDER BY " + ECommerceTables.ECommerceProductsData.DEFAULT_ORDER;

        return getReadableDatabase().rawQuery(query, args);
    }

    /**
     * Returns one row per option and value pair; an option with no values appears once, with null
     * value columns.
     */
    public Cursor getProductOptions(int product_id) {
        String condition = ECommerceTables.ECommerceProductOptions.PRODUCT_ID + "=?";
        String[] selOptions = {String.valueOf(product_id)};

        // Columns are qualified by table because both tables have ID and NAME columns.
        String leftJoin = " LEFT JOIN " + "ECOMMERCE_PRODUCT_OPTIONS_VALUES"
                + " ON " + ECommerceTables.ECommerceProductOptions.ID.qName("ECOMMERCE_PRODUCT_OPTIONS") + "=" + ECommerceTables.ECommerceProductOptionsValues.OPTION_ID.qName("ECOMMERCE_PRODUCT_OPTIONS_VALUES");
        String[] options = {
                ECommerceTables.ECommerceProductOptions.ID.qName("ECOMMERCE_PRODUCT_OPTIONS"),
                ECommerceTables.ECommerceProductOptions.OPTION_ID.qName("ECOMMERCE_PRODUCT_OPTIONS"),
                ECommerceTables.ECommerceProductOptions.NAME.qName("ECOMMERCE_PRODUCT_OPTIONS"),
                ECommerceTables.ECommerceProductOptions.TYPE.qName("ECOMMERCE_PRODUCT_OPTIONS"),
                ECommerceTables.ECommerceProductOptionsValues.ID.qName("ECOMMERCE_PRODUCT_OPTIONS_VALUES"),
                ECommerceTables.ECommerceProductOptionsValues.PRICE.qName("ECOMMERCE_PRODUCT_OPTIONS_VALUES"),
                ECommerceTables.ECommerceProductOptionsValues.PRICE_TYPE.qName("ECOMMERCE_PRODUCT_OPTIONS_VALUES"),
                ECommerceTables.ECommerceProductOptionsValues.NAME.qName("ECOMMERCE_PRODUCT_OPTIONS_VALUES"),
                ECommerceTables.ECommerceProductOptionsValues.VALUE_ID.qName("ECOMMERCE_PRODUCT_OPTIONS_VALUES")
        };
        // query() puts the table string right after FROM, so appending the join clause to it turns
        // this into a joined query.
        return getReadableDatabase().query("ECOMMERCE_PRODUCT_OPTIONS" + leftJoin, options, condition, selOptions, null, null, null, null);
    }

    public Cursor getProductImages(int product_id) {
        String condition = ECommerceTables.ECommerceProductImages.PID + "=?";
        String[] selImages = {String.valueOf(product_id)};

        // All images of one product, unordered.
        return getReadableDatabase().query("ECOMMERCE_PRODUCT_IMAGES", null, condition, selImages, null, null, null, null);
    }

    public Cursor getECommerceHistorical(String source_store) {
        String condition = ECommerceTables.ECommercePurchaseHistorical.SOURCE_STORE + "=?";
        String[] args = {source_store};

        // Every purchase-history row for the given store.
        return getReadableDatabase().query("ECOMMERCE_HISTORICAL", null, condition, args, null, null, null);
    }


    public Cursor getECommerceImages(String page) {
        String condition = ECommerceTables.ECommercePageImages.PAGE + "=?";
        String[] args = {page};

        // All images attached to one page.
        return getReadableDatabase().query("ECOMMERCE_PAGE_IMAGES", null, condition, args, null, null, null);
    }


    //RADIO
    public Cursor getRadioData(String tablename, String pageId) {

        // The caller picks the table; it must have a page column.
        String condition = "page=?";
        String[] args = {pageId};

        return getReadableDatabase().query(tablename, null, condition, args, null, null, null, null);
    }

    /**
     * The tracks of a radio page, in their playlist order, each with the image and description of
     * the page's first radio.
     */
    public Cursor getRadioTracks(String page) {
        // rowid is aliased to _id for cursor adapters. The LEFT JOIN keeps tracks whose page has
        // no RADIO row, leaving their image and description null.
        return getReadableDatabase().rawQuery(
                "SELECT t.rowid AS _id, t.title, t.url, t.page, r.image, r.description FROM RADIO_TRACK t"
                        + " LEFT JOIN RADIO r ON r._id = (SELECT MIN(_id) FROM RADIO WHERE page = t.page)"
                        + " WHERE t.page = ? ORDER BY t.rowid", new String[]{page});
    }


    //TWITTER
    public Cursor getTweetsFromUrlPage(String page, Integer limit) {
        // The constant 1 gives an _id column, and DISTINCT drops repeated rows. TWITTER_USER is
        // joined twice. The inner join to the author drops tweets without a matching user. The
        // left join under ALIAS_RT adds the retweeted user, with output names suffixed by ALIAS_RT
        // so they don't clash with the author's columns. The limit is concatenated as text, not
        // bound.
        String query = "SELECT DISTINCT 1 as _id, " + TwitterTables.Tweet.ID.qName("TWEET") + ", " + TwitterTables.Tweet.USER.qName("TWEET") + ", " + TwitterTables.Tweet.DATE + ", " + TwitterTables.Tweet.HASHTAG + ", " + TwitterTables.Tweet.RETWEETS + ", " + TwitterTables.Tweet.FAVORITES + ", " + TwitterTables.Tweet.PICTURE + ", " + TwitterTables.Tweet.TEXT + ", " +
                TwitterTables.TwitterUser.IMAGE.qName("TWITTER_USER") + ", " + TwitterTables.TwitterUser.NAME.qName("TWITTER_USER") + ", " + TwitterTables.TwitterUser.NICKNAME.qName("TWITTER_USER") + ", " +
                TwitterTables.TwitterUser.IMAGE.qNameAs(TwitterTables.TwitterUser.ALIAS_RT, TwitterTables.TwitterUser.IMAGE + TwitterTables.TwitterUser.ALIAS_RT) + ", " + TwitterTables.TwitterUser.NAME.qNameAs(TwitterTables.TwitterUser.ALIAS_RT, TwitterTables.TwitterUser.NAME + TwitterTables.TwitterUser.ALIAS_RT) + ", " + TwitterTables.TwitterUser.NICKNAME.qNameAs(TwitterTables.TwitterUser.ALIAS_RT, TwitterTables.TwitterUser.NICKNAME + TwitterTables.TwitterUser.ALIAS_RT) +
                " FROM " + "TWEET" + " JOIN " + "TWITTER_USER" + " ON " + TwitterTables.Tweet.USER + " = " + TwitterTables.TwitterUser.ID.qName("TWITTER_USER") + " LEFT JOIN " + "TWITTER_USER" + " AS " + TwitterTables.TwitterUser.ALIAS_RT + " ON " + TwitterTables.Tweet.USER_RT + " = " + TwitterTables.TwitterUser.ID.qName(TwitterTables.TwitterUser.ALIAS_RT) +
                " WHERE " + TwitterTables.TwitterUser.URL_PAGE.qName("TWITTER_USER") + " = ? ORDER BY " + TwitterTables.Tweet.DATE + " DESC" + (limit != null ? " LIMIT " + limit : "");
        return getReadableDatabase().rawQuery(query, new String[]{page});
    }


    //AUDIO
    public Cursor getAudioData(String source, Integer limit) {
        // Every row gets the constant _id 1. The Integer limit is concatenated into the SQL text.
        String query = "SELECT 1 AS _id, * FROM " + "AUDIO_TRACK" + " WHERE " + AudioTables.AudioTrack.SOURCE + " = ?" + (limit != null ? " LIMIT " + limit : "");
        return getReadableDatabase().rawQuery(query, new String[]{source});
    }

// CLEANING DATA

    public String[] getAppMetadata() {
        // Returns a two-element array, CLSID then DATE_UPDATED, taken from the first APPCONFIG
        // row. With an empty table both entries stay null. The cursor is closed before returning.
        Cursor c = getReadableDatabase().query("APPCONFIG", null, null, null, null, null, null);
        String[] appVersion = new String[2];
        if (c.getCount() > 0 && c.moveToFirst()) {
            appVersion[0] = Table.getStringWithNull(c, AppConfig.CLSID);
            appVersion[1] = Table.getStringWithNull(c, AppConfig.DATE_UPDATED);
        }
        c.close();
        return appVersion;
    }

    public void clearPreviousData() {
        // Empties the tables through the table manager but keeps the schema, unlike onUpgrade,
        // which drops and recreates the tables.
        mTableManager.truncateTables(getWritableDatabase());
    }
}
