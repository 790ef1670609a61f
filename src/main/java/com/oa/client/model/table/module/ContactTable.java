/*
 * Defines the CONTACT table: one row per card, with name, image, phone, mail, social handles and
 * postal address, tied to a page by its page key.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

/**
 * One contact card per row of a contacts page.
 */
public final class ContactTable extends Table {

    public static final String _tablename = "CONTACT";

    /**
     * Left out of JSON mapping unless withIgnored is set, so SQLite assigns the row id.
     */
    @IgnoreField
    public static final Column ID = new Column("_id", ColumnType.INTEGER);
    public static final Column NAME = new Column("name", ColumnType.TEXT);
    public static final Column IMAGE = new Column("image", ColumnType.TEXT);
    public static final Column INFO = new Column("info", ColumnType.TEXT);
    public static final Column MOBILE = new Column("mobile", ColumnType.TEXT);
    public static final Column MAIL = new Column("mail", ColumnType.TEXT);
    public static final Column FACEBOOK = new Column("facebook", ColumnType.TEXT);
    public static final Column TWITTER = new Column("twitter", ColumnType.TEXT);
    public static final Column ADDRESS = new Column("address", ColumnType.TEXT);
    /** Postal code. */
    public static final Column CP = new Column("cp", ColumnType.TEXT);
    public static final Column CITY = new Column("city", ColumnType.TEXT);
    public static final Column STATE = new Column("state", ColumnType.TEXT);
    /**
     * Filled from the parent's key, not from the JSON, when getValuesFromJson gets a foreignValue.
     */
    @ForeignField
    public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

    protected static final PrimaryKey pk = new PrimaryKey(ID);
    /**
     * References the text key PAGE.page, not PAGE._id.
     */
    protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
}
