/*
 * Declares two picture tables. Picture, whose table name is IMAGE, links an album source to a
 * required Page. PictureData holds individual pictures keyed by a text _id and grouped only by a
 * required source value, with no foreign key.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class PictureTables {

    public static final class Picture extends Table {

        public static final String _tablename = "IMAGE";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        /**
         * The source id is stored as INTEGER in a column named id, separate from the _id row key
         * above.
         */
        public static final Column SOURCE_ID = new Column("id", ColumnType.INTEGER);
        public static final Column SOURCE_ALBUM = new Column("album", ColumnType.TEXT);
        public static final Column SOURCE_TYPE = new Column("source", ColumnType.TEXT);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    public static final class PictureData extends Table {

        public static final String _tablename = "PICTURE_DATA";

        public static final Column ID = new Column("_id", ColumnType.TEXT);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column THUMBNAIL = new Column("thumbnail", ColumnType.TEXT);
        public static final Column DATE = new Column("date", ColumnType.TEXT);
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        /**
         * Required on each picture, yet no foreign key ties it to Picture, so matching pictures to
         * a source relies on the stored value alone.
         */
        public static final Column SOURCE = new Column("source", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
    }
}
