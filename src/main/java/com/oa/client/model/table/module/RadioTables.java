/*
 * Defines the radio tables: Radio lists the radios set on each page with their playlist URL, and
 * RadioTrack holds the streams read from them. Both are tied to a page by its text page key.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

/**
 * A container only; Tables.getTableClasses adds its nested Table classes.
 */
public class RadioTables {

    /**
     * One row per radio set on a page; url is its playlist.
     */
    public static final class Radio extends Table {

        public static final String _tablename = "RADIO";

        /**
         * SQLite assigns this key; JSON mapping skips it by default.
         */
        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    /**
     * The streams read from the radios' playlists, per page.
     */
    public static final class RadioTrack extends Table {

        /**
         * Has no primary key, so the same stream can be stored more than once for a page.
         */
        public static final String _tablename = "RADIO_TRACK";

        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        /**
         * Taken from the parent's key instead of the JSON when one is passed to getValuesFromJson.
         */
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }
}
