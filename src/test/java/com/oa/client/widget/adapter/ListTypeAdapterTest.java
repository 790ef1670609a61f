package com.oa.client.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.db.Table.Column;
import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes;
import com.oa.client.model.table.module.EventsTables.EventsData;
import com.oa.client.model.table.module.FacebookTables.FacebookData;
import com.oa.client.model.table.module.GplusTables.GplusData;
import com.oa.client.model.table.module.RssTables.RssData;
import com.oa.client.model.table.module.TwitterTables.Tweet;
import com.oa.client.model.table.module.TwitterTables.TwitterUser;
import com.oa.client.widget.adapter.types.ListTypeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListTypeAdapterTest {

    private static final String DATE = "1400000000000", IMAGE = "http://img.example/1.png";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void rowsOfEachListTabShowTitleDateAndImage() {
        checkRow(OATab.RSS, "Feed title", RssData.TITLE, "Feed title", RssData.DATE, DATE,
                RssData.THUMBNAIL, IMAGE);
        checkRow(OATab.FACEBOOK, "Post text", FacebookData.CONTENT, "Post text",
                FacebookData.DATE, DATE, FacebookData.PICTURE, IMAGE);
        checkRow(OATab.GOOGLE_PLUS, "Plus text", GplusData.POST_CONTENT, "Plus text",
                GplusData.DATE, DATE, GplusData.ACTOR_IMAGE, IMAGE);
        checkRow(OATab.EVENTS, "Concert", EventsData.SUMMARY, "Concert", EventsData.START, DATE);
        checkRow(OATab.TWITTER, "A tweet", Tweet.TEXT, "A tweet", TwitterUser.NAME, "Ann",
                Tweet.DATE, DATE, TwitterUser.IMAGE, IMAGE);
    }

    /**
     * One row of the tab from columns and values given in pairs: the title view shows title, the
     * date view the formatted date, and the image view has a picture (or its placeholder).
     */
    private void checkRow(OATab tab, String title, Object... columnsAndValues) {
        String[] names = new String[columnsAndValues.length / 2];
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Column) columnsAndValues[2 * i]).fieldName;
            values[i] = columnsAndValues[2 * i + 1];
        }
        MatrixCursor cursor = new MatrixCursor(names);
        cursor.addRow(values);
        ListTypeAdapter adapter = new ListTypeAdapter(activity, tab, OAThemes.ListTheme.EVENT1,
                null, cursor);

        View row = adapter.getView(0, null, new ListView(activity));
        boolean tweet = tab == OATab.TWITTER;
        assertEquals(tab.name(), tweet ? "Ann" : title, text(row, R.id.row_title));
        if (tweet) assertEquals(title, text(row, R.id.row_text));
        String date = text(row, tweet ? R.id.row_date : R.id.row_text);
        assertTrue(tab + ": " + date, date.contains(DateManager.getDateFromTimestamp_1(DATE)));
        assertNotNull(tab.name(), ((ImageView) row.findViewById(R.id.row_img)).getDrawable());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
