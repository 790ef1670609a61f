package com.oa.client.model.table;

import com.fenrofen.utils.db.Table;

/**
 * The stored app definition's identity: which app (clsid) and when it was last updated; and its
 * settings that OAConfig reads: colours ("#RRGGBB"), navigation style, the app's URL.
 */
public final class AppConfig extends Table {

    public static final String _tablename = "APPCONFIG";

    public static final Column CLSID = new Column("clsid", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    public static final Column DATE_UPDATED = new Column("date_updated", ColumnType.TEXT);
    public static final Column COLOR_BG = new Column("color_bg", ColumnType.TEXT);
    public static final Column COLOR_HEADING = new Column("color_heading", ColumnType.TEXT);
    public static final Column COLOR_SECONDARY = new Column("color_secondary", ColumnType.TEXT);
    public static final Column COLOR_MAIN = new Column("color_main", ColumnType.TEXT);
    public static final Column COLOR_TEXT = new Column("color_text", ColumnType.TEXT);
    public static final Column NAVIGATION = new Column("navigation", ColumnType.TEXT);
    public static final Column APP_URL = new Column("app_url", ColumnType.TEXT);

    protected static final PrimaryKey pk = new PrimaryKey(CLSID);
}
