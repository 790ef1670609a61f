/*
 * Declares video storage. Video rows tie a video source, url and id to a required Page through
 * fk_module. VideoData rows hold individual videos keyed by a text _id and tagged with a required
 * source, with no foreign key linking the two tables.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class VideoTables {

    public static final class Video extends Table {

        public static final String _tablename = "VIDEO";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        /**
         * The source video id is kept in a column named id, separate from the integer _id row key.
         */
        public static final Column VIDEO_ID = new Column("id", ColumnType.TEXT);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        public static final Column SOURCE = new Column("source", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    public static final class VideoData extends Table {

        public static final String _tablename = "VIDEO_DATA";

        public static final Column ID = new Column("_id", ColumnType.TEXT);
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column DATE = new Column("date", ColumnType.TEXT);
        public static final Column AUTHOR = new Column("author", ColumnType.TEXT);
        public static final Column THUMBNAIL = new Column("thumbnail", ColumnType.TEXT);
        public static final Column LINK = new Column("link", ColumnType.TEXT);
        /**
         * Required on every video row. It is the only link to a source, since this table declares
         * no foreign key.
         */
        public static final Column SOURCE = new Column("source", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
    }
}
