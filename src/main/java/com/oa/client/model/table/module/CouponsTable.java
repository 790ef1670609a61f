package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

/**
 * One coupon per row of a coupons page. _id is the coupon's id on the server (it is sent when
 * the coupon is validated), so it comes with the row and is not assigned here.
 */
public final class CouponsTable extends Table {

    public static final String _tablename = "COUPONS";

    public static final Column ID = new Column("_id", ColumnType.INTEGER);
    public static final Column NAME = new Column("name", ColumnType.TEXT);
    public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
    public static final Column IMAGE = new Column("image", ColumnType.TEXT);
    public static final Column NOTE = new Column("note", ColumnType.TEXT);
    public static final Column URL = new Column("url", ColumnType.TEXT);
    public static final Column DATE_START = new Column("date_start", ColumnType.TEXT);
    public static final Column DATE_END = new Column("date_end", ColumnType.TEXT);
    @ForeignField
    public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

    protected static final PrimaryKey pk = new PrimaryKey(ID);
    protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
}
