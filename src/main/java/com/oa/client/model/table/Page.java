/*
 * Defines the PAGE table; each row's page text is the key that the module tables' foreign keys
 * point to.
 */
package com.oa.client.model.table;

import com.fenrofen.utils.db.Table;

/**
 * The pages of the app. type is an OATab constant name; the module tables reference page.
 */
public final class Page extends Table {

    public static final String _tablename = "PAGE";

    /**
     * Skipped by Tables.getValuesFromJson unless withIgnored is set, so SQLite assigns this
     * primary key.
     */
    @IgnoreField
    public static final Column ID = new Column("_id", ColumnType.INTEGER);
    /**
     * The module tables reference this text column, not _id.
     */
    public static final Column PAGE_ID = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    public static final Column NAME = new Column("name", ColumnType.TEXT);
    public static final Column TYPE = new Column("type", ColumnType.TEXT);
    public static final Column THEME = new Column("theme", ColumnType.TEXT);
    public static final Column TABLET_THEME = new Column("tablet_theme", ColumnType.TEXT);
    public static final Column ICON = new Column("icon", ColumnType.TEXT);

    protected static final PrimaryKey pk = new PrimaryKey(ID);
}
