/*
 * Exercises DBManager's query methods against a SQLite database under Robolectric, using the plain
 * Android Application so the app's own onCreate does not run. Each test starts from a fresh
 * DBManager singleton: setUp clears it by reflection and tearDown closes it. Tests fill tables
 * through store, which turns JSON rows into ContentValues with Tables.getValuesFromJson and
 * commits them as one SQLiteTransaction, then read the cursors back with column. Many assertions
 * compare a whole column as a list, so they fix both which rows a query returns and their order.
 */
package com.oa.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.AppConfig;
import com.oa.client.model.table.Page;
import com.oa.client.model.table.Tables;
import com.oa.client.model.table.module.AudioTables;
import com.oa.client.model.table.module.BiographyTables;
import com.oa.client.model.table.module.ECommerceTables;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.model.table.module.RadioTables;
import com.oa.client.model.table.module.RssTables;
import com.oa.client.model.table.module.TwitterTables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBManagerTest {

    /**
     * Assigned only after INSTANCE has been nulled, so each test works on the instance it created
     * rather than on the one the previous test closed.
     */
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        // The singleton is a private static field, and it outlives a single test in the same JVM,
        // so reflection is the only way to reset it before getInstance.
        Field f = DBManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        db = DBManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closes this test's database before the next setUp replaces the instance.
        db.close();
    }

    /** Stores rows as the app stores its definition: each through getValuesFromJson, one transaction. */
    private void store(Class<? extends Table> table, String rows) throws JSONException {
        // All rows share one transaction that is committed once at the end. The last appendInsert
        // argument true is the replace flag, so a row whose key is already stored overwrites the
        // old one instead of failing the batch.
        SQLiteTransaction t = db.newSQLiteTransaction();
        // With these arguments, getValuesFromJson drops a JSON _id and unknown keys and does not
        // throw on missing keys (see valuesFromJsonRules).
        JSONArray array = new JSONArray(rows);
        for (int i = 0; i < array.length(); i++)
            t.appendInsert(Tables.getTableName(table), null, Tables.getValuesFromJson(table, array.getJSONObject(i), null, false, true), true);
        t.commit(1);
    }

    /**
     * Reads every remaining row of a fresh cursor and then closes it, so each call needs its own
     * cursor. getStringWithNull returns null for SQL NULL, and the list prints that as "null".
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<String>();
        while (c.moveToNext())
            values.add(Table.getStringWithNull(c, name));
        c.close();
        return values;
    }

    /**
     * Fixture with four pages, three of which have module rows. p1 has two RSS feeds, the first
     * carrying a JSON _id of 90. p2 has one audio source, p3 has one biography field, and p4 has
     * none.
     */
    private void storePages() throws JSONException {
        store(Page.class, "[{'page':'p1','name':'News','type':'RSS','icon':'i1'},{'page':'p2','name':'Music','type':'AUDIO'},"
                + "{'page':'p3','name':'About','type':'BIOGRAPHY'},{'page':'p4','name':'Empty','type':'RSS'}]");
        store(RssTables.Rss.class, "[{'_id':90,'name':'Feed A','url':'a','page':'p1'},{'name':'Feed B','url':'b','page':'p1'}]");
        store(AudioTables.Audio.class, "[{'name':'Band','source':'itunes:album','source_id':'id7','page':'p2'}]");
        store(BiographyTables.BiographyFields.class, "[{'title':'Born','value':'1970','page':'p3'}]");
    }

    @Test
    public void fullTabsListsEachPageWithItsModuleRowsInOrder() throws JSONException {
        storePages();
        Cursor c = db.getFullTabs();
        // Four rows, one per module row rather than per page: p1 appears twice and p4, which has
        // no rows, does not appear at all.
        assertEquals(4, c.getCount());
        c.moveToFirst();
        // The first row carries the page's icon, so page columns are joined onto each module row.
        assertEquals("i1", Table.getStringWithNull(c, Page.ICON));
        c.close();
        // The biography row comes back with an empty source_name, not null.
        assertEquals("[Feed A, Feed B, Band, ]", column(db.getFullTabs(), "source_name").toString());
        // The JSON's _id of an @IgnoreField column is not stored: SQLite numbers the rows.
        assertEquals("[1, 2, 1, 1]", column(db.getFullTabs(), "_order").toString());
        assertEquals("[p1, p1, p2, p3]", column(db.getFullTabs(), "page").toString());
    }

    @Test
    public void dataFromPageJoinsThePageAndBindsPageAndLimit() throws JSONException {
        storePages();
        // The last argument is a row limit: 1 keeps only Feed A of p1's two feeds, and page_name
        // comes from the joined PAGE row.
        Cursor c = db.getDataFromPage("RSS", "p1", 1);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("News", Table.getStringWithNull(c, "page_name"));
        assertEquals("a", Table.getStringWithNull(c, RssTables.Rss.URL));
        c.close();
        // A null limit returns every matching row.
        assertEquals("[Feed A, Feed B]", column(db.getDataFromPage("RSS", "p1", null), "name").toString());
        // A null page applies no page filter, so the audio row of p2 is still found.
        assertEquals("[itunes:album]", column(db.getDataFromPage("AUDIO", null, null), "source").toString());
    }

    @Test
    public void eventsFilterByNumericStartRangeOrByText() throws JSONException {
        // Starts are stored as text. The expected order e3, e2, e1 follows the numeric values 2600
        // < 3000 < 20000; text order would put '20000' first. e4 never appears in any result
        // because its source is 'other'.
        store(EventsTables.EventsData.class, "[{'id':'e1','summary':'Concert','description':'x','start':'20000','source':'cal'},"
                + "{'id':'e2','summary':'Talk','description':'big concert','start':'3000','source':'cal'},"
                + "{'id':'e3','summary':'Fair','description':'y','start':'2600','source':'cal'},"
                + "{'id':'e4','summary':'Concert','start':'4000','source':'other'}]");
        Cursor c = db.getEventsData("cal", null, null);
        assertEquals("[e3, e2, e1]", column(c, "id").toString());
        // The filter packs a lower and an upper start bound around the separator. The range 2500
        // to 10000 keeps e3 (2600) and e2 (3000) and drops e1 (20000).
        assertEquals("[e3, e2]", column(db.getEventsData("cal", "2500_##_10000", null), "id").toString());
        // A text filter matches the summary or the description regardless of case: e1 matches
        // through its summary 'Concert', e2 through 'big concert' in its description.
        assertEquals("[e2, e1]", column(db.getEventsData("cal", "concert", null), "id").toString());
        // The limit is applied after ordering, so a limit of 1 yields the earliest start.
        assertEquals("[e3]", column(db.getEventsData("cal", null, 1), "id").toString());
        c = db.getEventsData("cal", null, 1);
        c.moveToFirst();
        assertEquals(2600, Table.getLongWithNull(c, EventsTables.EventsData.START.fieldName));
        // END was absent from the JSON, and getLongWithNull reads it as 0.
        assertEquals(0, Table.getLongWithNull(c, EventsTables.EventsData.END.fieldName));
        // _id is 1 for this row even though e3 was inserted third, so the column does not follow
        // insertion order.
        assertEquals(1, Table.getLongWithNull(c, "_id"));
        c.close();
    }

    @Test
    public void eCommerceQueries() throws JSONException {
        // For store 's' the filter 'boot' matches Boots (2) and Rain boots (5), and their parents
        // Shoes (1) and Hats (3) are added. Boots (4) of store 't' stays out. Results are sorted
        // by name, not by insertion order.
        store(ECommerceTables.ECommerceCategoriesData.class, "[{'id':1,'name':'Shoes','source_store':'s'},"
                + "{'id':2,'name':'Boots','parent':1,'source_store':'s'},{'id':3,'name':'Hats','source_store':'s'},"
                + "{'id':4,'name':'Boots','source_store':'t'},{'id':5,'name':'Rain boots','parent':3,'source_store':'s'}]");
        // The parents of every matching category come along.
        assertEquals("[Boots, Hats, Rain boots, Shoes]", column(db.getCategoriesDataFromStore("s", "boot"), "name").toString());
        // With no filter, all four categories of store 's' come back, in the same name order.
        assertEquals("[Boots, Hats, Rain boots, Shoes]", column(db.getCategoriesDataFromStore("s", null), "name").toString());

        // Categories are stored as '|id|' lists. Searching category 12 matches Red ('|3|12|') and
        // Green ('|12|') but not Blue ('|112|'); Gold is excluded because it belongs to store 't'.
        // Results are sorted by name.
        store(ECommerceTables.ECommerceProductsData.class, "[{'id':10,'name':'Red','price':'5','category':'|3|12|','source_store':'s'},"
                + "{'id':11,'name':'Blue','category':'|112|','source_store':'s'},{'id':12,'name':'Green','category':'|12|','source_store':'s'},"
                + "{'id':13,'name':'Gold','category':'|12|','source_store':'t'}]");
        store(ECommerceTables.ECommerceProductImages.class, "[{'id':1,'pid':10,'url':'u1'},{'id':2,'pid':10,'url':'u2'}]");
        Cursor c = db.getProductsDataFromStore("12", "s", null);
        assertEquals("[Green, Red]", column(c, "name").toString());
        // The third argument filters by name: 'ed' keeps Red and drops Green.
        assertEquals("[Red]", column(db.getProductsDataFromStore("12", "s", "ed"), "name").toString());
        // Images are selected by product id, in insertion order.
        assertEquals("[u1, u2]", column(db.getProductImages(10), "url").toString());

        store(ECommerceTables.ECommerceProductOptions.class, "[{'id':1,'option_id':5,'product_id':10,'name':'Size','type':'select'},"
                + "{'id':2,'product_id':10,'name':'Engraving','type':'text'}]");
        // The values' option_id 1 refers to the Size row's id, not to its option_id 5.
        store(ECommerceTables.ECommerceProductOptionsValues.class, "[{'id':1,'option_id':1,'value_id':7,'name':'M','price':'1'},"
                + "{'id':2,'option_id':1,'value_id':8,'name':'L','price':'2'}]");
        c = db.getProductOptions(10);
        // Options are left-joined to their values. Size, with values 7 and 8, gives two rows.
        // Engraving, with no values, still gives one row with a null value_id. That makes three
        // rows.
        assertEquals(3, c.getCount());
        assertEquals("[7, 8, null]", column(c, "value_id").toString());

        store(ECommerceTables.ECommercePurchaseHistorical.class, "[{'source_store':'s'},{'source_store':'t'}]");
        // Only the row of store 's' out of the two historical rows.
        assertEquals(1, db.getECommerceHistorical("s").getCount());
        store(ECommerceTables.ECommercePageImages.class, "[{'page':'p1'},{'page':'p2'}]");
        // Only page p2's image.
        assertEquals(1, db.getECommerceImages("p2").getCount());
    }

    @Test
    public void biographyFieldsOfAPage() throws JSONException {
        storePages();
        // Only the biography field of p3 from the shared fixture.
        assertEquals("[1970]", column(db.getBiographyFields("p3"), "value").toString());
    }

    @Test
    public void tweetsComeWithTheirUserAndRetweetedUser() throws JSONException {
        // Users are inserted directly instead of through store because URL_PAGE is added to each
        // row by hand, and getTweetsFromUrlPage selects by that value.
        SQLiteTransaction t = db.newSQLiteTransaction();
        for (String user : new String[]{"{'id':'u1','name':'Ann','screen_name':'ann','image':'a.png'}", "{'id':'u2','name':'Bob','screen_name':'bob'}"}) {
            ContentValues v = Tables.getValuesFromJson(TwitterTables.TwitterUser.class, new JSONObject(user), null, false, true);
            v.put(TwitterTables.TwitterUser.URL_PAGE.fieldName, "url");
            t.appendInsert("TWITTER_USER", null, v, true);
        }
        t.commit(1);
        store(TwitterTables.Tweet.class, "[{'id':'t1','text':'hi','created_at':'1','user':'u1'},"
                + "{'id':'t2','text':'rt','created_at':'2','user':'u1','user_rt':'u2'}]");
        // t2 comes first even though it was inserted after t1.
        Cursor c = db.getTweetsFromUrlPage("url", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("t2", Table.getStringWithNull(c, TwitterTables.Tweet.ID));
        assertEquals("Ann", Table.getStringWithNull(c, TwitterTables.TwitterUser.NAME));
        // name_rt comes from the retweeted user u2. t1 has no user_rt, so its name_rt is null; the
        // join still keeps tweets without a retweeted user.
        assertEquals("Bob", Table.getStringWithNull(c, "name_rt"));
        c.moveToNext();
        assertNull(Table.getStringWithNull(c, "name_rt"));
        c.close();
        assertEquals(0, db.getTweetsFromUrlPage("other", null).getCount());
        // A limit of 1 keeps only one of the two tweets.
        assertEquals(1, db.getTweetsFromUrlPage("url", 1).getCount());
    }

    @Test
    public void audioTracksOfASourceAndRadiosOfAPage() throws JSONException {
        // Three tracks belong to source 's', and two of them share url 'u1'. Only Two and One
        // again come back, so the later 'u1' row of 's' replaced the earlier one. 'Else', with the
        // same url but source 'x', replaced nothing and is filtered out.
        store(AudioTables.AudioTrack.class, "[{'title':'One','url':'u1','source':'s'},{'title':'Two','url':'u2','source':'s'},"
                + "{'title':'One again','url':'u1','source':'s'},{'title':'Else','url':'u1','source':'x'}]");
        assertEquals("[Two, One again]", column(db.getAudioData("s", null), "title").toString());
        assertEquals(1, db.getAudioData("s", 1).getCount());

        storePages();
        store(RadioTables.Radio.class, "[{'name':'R','url':'http://r/pls','page':'p2'}]");
        // getRadioData takes the table name first and the page second.
        assertEquals("[http://r/pls]", column(db.getRadioData("RADIO", "p2"), "url").toString());
    }

    @Test
    public void appMetadataAndClearPreviousData() throws JSONException {
        // With no AppConfig row, getAppMetadata returns two nulls, for clsid and date_updated.
        assertArrayEquals(new String[2], db.getAppMetadata());
        store(AppConfig.class, "[{'clsid':'app1','date_updated':'2024-01-01'}]");
        storePages();
        assertArrayEquals(new String[]{"app1", "2024-01-01"}, db.getAppMetadata());

        // clearPreviousData empties the app config and the pages, and the tables can still be
        // filled again afterwards.
        db.clearPreviousData();
        assertArrayEquals(new String[2], db.getAppMetadata());
        assertEquals(0, db.getFullTabs().getCount());
        storePages();
        assertEquals(4, db.getFullTabs().getCount());
    }

    @Test
    public void upgradeRebuildsAnEmptySchema() throws JSONException {
        storePages();
        // The upgrade call drops the stored rows but leaves a schema that accepts the fixture
        // again.
        db.onUpgrade(db.getWritableDatabase(), 76, 77);
        assertEquals(0, db.getFullTabs().getCount());
        storePages();
        assertEquals(4, db.getFullTabs().getCount());
    }

    @Test
    public void valuesFromJsonRules() throws JSONException {
        JSONObject row = new JSONObject("{'_id':5,'name':'Feed','url':null,'page':'p1','extra':1}");
        // With no page override, the JSON _id and the unknown key 'extra' are dropped, and the
        // JSON null url is kept as a null value.
        ContentValues v = Tables.getValuesFromJson(RssTables.Rss.class, row, null, false, true);
        assertEquals("{name=Feed, page=p1, url=null}", sorted(v));
        // Here 'p9' overrides the JSON page and the _id is kept, read back as a string.
        v = Tables.getValuesFromJson(RssTables.Rss.class, row, "p9", true, true);
        assertEquals("p9", v.getAsString("page"));
        assertEquals("5", v.getAsString("_id"));
        try {
            // With the last flag false, the missing 'url' and 'page' keys throw.
            Tables.getValuesFromJson(RssTables.Rss.class, new JSONObject("{'name':'Feed'}"), null, false, false);
            fail("a missing key must throw unless skipped");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void transactionRunsItsQueueInOrderAllOrNothing() throws JSONException {
        store(RadioTables.RadioTrack.class, "[{'title':'old','url':'o','page':'p1'},{'title':'kept','url':'k','page':'p2'}]");
        SQLiteTransaction t = db.newSQLiteTransaction();
        t.appendDelete("RADIO_TRACK", RadioTables.RadioTrack.PAGE + "=?", "p1");
        ContentValues v = new ContentValues();
        v.put("title", "new");
        v.put("page", "p1");
        t.appendInsert("RADIO_TRACK", null, v, true);
        // Queued operations do not touch the database before commit, so p1 still holds 'old' here.
        assertEquals("[kept]", column(db.getRadioData("RADIO_TRACK", "p2"), "title").toString());
        assertEquals("[old]", column(db.getRadioData("RADIO_TRACK", "p1"), "title").toString());
        // commit runs the delete and then the insert, so p1 ends with only 'new'.
        assertTrue(t.commit());
        assertEquals("[new]", column(db.getRadioData("RADIO_TRACK", "p1"), "title").toString());

        // A failing operation rolls back the whole batch, retries included, and empties the queue.
        t.appendDelete("RADIO_TRACK", "page=?", "p2");
        // Without page, this insert fails, and the queued delete of p2 is rolled back with it, so
        // 'kept' survives.
        v.remove("page");
        t.appendInsert("RADIO_TRACK", null, v, true);
        assertFalse(t.commit(1));
        assertEquals("[kept]", column(db.getRadioData("RADIO_TRACK", "p2"), "title").toString());
        assertTrue(t.commit());

        // Without replace, a key that is already stored fails the batch.
        v = Tables.getValuesFromJson(AudioTables.AudioTrack.class, new JSONObject("{'title':'B','url':'u','source':'s'}"), null, false, true);
        // The same values are queued twice, first with replace and then without. The second insert
        // collides with the first inside one batch, and the rollback undoes the first insert as
        // well.
        t.appendInsert("AUDIO_TRACK", null, v, true);
        t.appendInsert("AUDIO_TRACK", null, v, false);
        assertFalse(t.commit());
        assertEquals(0, db.getAudioData("s", null).getCount());
    }

    /**
     * Prints ContentValues with its keys sorted, so the expected string does not depend on the
     * map's iteration order.
     */
    private static String sorted(ContentValues v) {
        List<String> keys = new ArrayList<String>(v.keySet());
        Collections.sort(keys);
        StringBuilder s = new StringBuilder();
        for (String k : keys)
            s.append(s.length() > 0 ? ", " : "").append(k).append('=').append(v.getAsString(k));
        return "{" + s + "}";
    }
}
