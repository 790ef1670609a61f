/*
 * Declares RSS storage. Rss rows tie a feed name and url to a required Page through fk_module.
 * RssData rows hold the feed entries, keyed by an integer _id, with no foreign key back to the
 * feed.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class RssTables {

    public static final class Rss extends Table {

        public static final String _tablename = "RSS";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    public static final class RssData extends Table {

        public static final String _tablename = "RSS_DATA";

        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column CONTENT = new Column("content", ColumnType.TEXT);
        public static final Column AUTHOR = new Column("author", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        public static final Column DATE = new Column("date", ColumnType.TEXT);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column THUMBNAIL = new Column("thumbnail", ColumnType.TEXT);
        /**
         * Optional here, unlike the NOT NULL source columns of PictureData and VideoData, and not
         * linked to Rss by any foreign key.
         */
        public static final Column SOURCE = new Column("source", ColumnType.TEXT);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
    }
}
