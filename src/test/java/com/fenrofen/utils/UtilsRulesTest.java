/*
 * Checks how the utility helpers treat edge input. It covers date formatting and parsing, number
 * parsing, empty-string codes, enum parsing with a default, copying a cursor row into a bundle,
 * and the stored generated id. It also covers HTML text helpers and colour conversions. The time
 * zone and locale are set to UTC and US before each test and restored after, so expected date
 * texts do not depend on the machine running them.
 */
package com.fenrofen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;

import com.fenrofen.utils.OpenUDID.OpenUDID_manager;
import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.graphics.Colors;
import com.fenrofen.utils.stream.CustomHtml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsRulesTest {

    /**
     * safeParse falls back to this annotated constant when the name does not match. Matching is
     * case-sensitive, so "a" yields B, and NoDefault, which has no annotation, yields null.
     */
    @DefaultValue("B")
    enum Source { A, B }

    enum NoDefault { X }

    /**
     * The process defaults are saved here because TimeZone and Locale defaults are JVM-wide;
     * tearDown puts them back for other tests.
     */
    private TimeZone mZone;
    private Locale mLocale;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        mLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
    }

    @Test
    public void formatDateReadsTextOrTimestampAndGivesEmptyOtherwise() {
        SimpleDateFormat in = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat out = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        assertEquals("05 March 2014", DateManager.formatDate(out, in, "05/03/14"));
        // With no input format, the text is read as epoch milliseconds: 86400000 ms is one day, so
        // the result is 2 January 1970 in UTC.
        assertEquals("02 January 1970", DateManager.formatDate(out, null, "86400000"));
        assertEquals("", DateManager.formatDate(out, in, "soon"));
        assertEquals("", DateManager.formatDate(out, null, null));
    }

    @Test
    public void parseDateTriesEachFormatAndFallsBackToZero() {
        SimpleDateFormat[] formats = {new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("dd/MM/yy")};
        // The first format fails on "02/01/70" and the second matches. The result is milliseconds
        // since the epoch in UTC, here exactly one day.
        assertEquals(86400000L, DateManager.parseDate(formats, "02/01/70"));
        assertEquals(86400000L, DateManager.parseDate(formats, "1970-01-02"));
        assertEquals(0L, DateManager.parseDate(formats, "tomorrow"));
        assertEquals(0L, DateManager.parseDate(formats, null));
    }

    @Test
    public void timestampTexts() {
        assertEquals("March 5, 2014", DateManager.getLongDateFromTimestamp("1394040600000", false));
        // 1394040600000 ms is 5 March 2014 at 17:30 UTC. Newer formatters may put a narrow
        // no-break space before PM, and it is replaced so the expected text holds either way.
        assertEquals("March 5, 2014 5:30 PM", DateManager.getLongDateFromTimestamp("1394040600000", true).replace('\u202F', ' '));
        assertEquals("Mar 5, 2014, 5:30 PM", DateManager.getDateTimeFromTimestamp("1394040600000").replace('\u202F', ' '));
        assertEquals("", DateManager.getDateTimeFromTimestamp(""));
        Context ctx = RuntimeEnvironment.getApplication();
        assertNotNull(DateManager.getDateAsBitmap(ctx, "1394040600000", Color.WHITE, Color.BLACK, Color.GRAY, Color.RED));
        // A null timestamp gives a null bitmap rather than throwing.
        assertNull(DateManager.getDateAsBitmap(ctx, null, Color.WHITE, Color.BLACK, Color.GRAY, Color.RED));
    }

    @Test
    public void parseGivesZeroForMissingOrBadNumbers() {
        // A leading space is accepted. Null and trailing letters give zero instead of an
        // exception, and a value beyond the int range still parses as a Long.
        assertEquals(Integer.valueOf(12), Objects.parse(" 12", Integer.class));
        assertEquals(Integer.valueOf(0), Objects.parse(null, Integer.class));
        assertEquals(Long.valueOf(0), Objects.parse("12abc", Long.class));
        assertEquals(Long.valueOf(1394040600000L), Objects.parse("1394040600000", Long.class));
    }

    @Test
    public void emptyStringCases() {
        // The code tells which side is empty: -2 when neither is, 0 when only the second is, 1
        // when only the first is, and -1 when both are.
        assertEquals(-2, Strings.emptyString("a", "b"));
        assertEquals(0, Strings.emptyString("a", ""));
        assertEquals(1, Strings.emptyString(null, "b"));
        assertEquals(-1, Strings.emptyString("", null));
    }

    @Test
    public void safeParseFallsBackToTheDefaultValue() {
        assertEquals(Source.A, EnumUtils.safeParse(Source.class, "A"));
        assertEquals(Source.B, EnumUtils.safeParse(Source.class, "a"));
        assertEquals(Source.B, EnumUtils.safeParse(Source.class, null));
        assertNull(EnumUtils.safeParse(NoDefault.class, "Y"));
    }

    @Test
    public void bundleFromCursorHoldsTheCurrentRow() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "name", "blob"});
        c.addRow(new Object[]{1, "first", null});
        c.addRow(new Object[]{2, null, new byte[]{7}});
        // Position 1 is the second row. Numbers come back as text, null stays null, a blob stays a
        // byte array, and an extra "position" key holds the cursor position as text.
        c.moveToPosition(1);
        Bundle b = Misc.getBundleFromCursor(c);
        assertEquals("2", b.getString("_id"));
        assertNull(b.getString("name"));
        assertArrayEquals(new byte[]{7}, b.getByteArray("blob"));
        assertEquals("1", b.getString("position"));
    }

    @Test
    public void openUdidIsMadeOnceAndStored() {
        // A second call returns the same id, and the id is also stored under "openudid" in the
        // "openudid_prefs" preferences.
        String id = OpenUDID_manager.getOpenUDID();
        assertEquals(id, OpenUDID_manager.getOpenUDID());
        assertEquals(id, RuntimeEnvironment.getApplication()
                .getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));
    }

    @Test
    public void htmlTextHelpers() {
        // Named and numeric entities are decoded: &nbsp; becomes U+00A0 and &#233; becomes é. An
        // unknown entity is left as written.
        assertEquals("a & b <3\u00A0é", CustomHtml.unescapeHtml("a &amp; b &lt;3&nbsp;&#233;").toString());
        assertEquals("&bogus;", CustomHtml.unescapeHtml("&bogus;").toString());
        // The <br/> tag becomes a newline, other tags are dropped, and entities are decoded.
        assertEquals("Hi\nthere & you", CustomHtml.stripHtmlTags("<p>Hi<br/>there &amp; <b>you</b></p>").toString());
    }

    @Test
    public void colorTexts() {
        // The second argument replaces the alpha byte directly: 75 is 0x4B, giving 0x4BFF8000.
        assertEquals(0x4BFF8000, Colors.applyAlphaToColor(0xFFFF8000, 75));
        // An alpha of 0x80 is 128, and 128/255 is about 0.50, printed with two decimals after the
        // 0 to 255 red, green and blue values.
        assertEquals("rgba(255,128,0,0.50)", Colors.colorToCssRGBaFormat(0x80FF8000));
        // With false the alpha byte is dropped; with true it leads the hex text.
        assertEquals("#FF8000", Colors.colorToHex(false, 0x80FF8000));
        assertEquals("#80FF8000", Colors.colorToHex(true, 0x80FF8000));
    }
}
