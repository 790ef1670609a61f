package com.oa.client.model.table;

import com.fenrofen.utils.db.Table;

/**
 * The stored app definition's identity: which app (clsid) and when it was last updated.
 */
public final class AppConfig extends Table {

    public static final String _tablename = "APPCONFIG";

    public static final Column CLSID = new Column("clsid", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    public static final Column DATE_UPDATED = new Column("date_updated", ColumnType.TEXT);

    protected static final PrimaryKey pk = new PrimaryKey(CLSID);
}
