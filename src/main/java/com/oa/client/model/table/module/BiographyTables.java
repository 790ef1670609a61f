/*
 * Defines BIOGRAPHY_FIELDS: each row is one title and value pair tied to a page through the text
 * page key.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class BiographyTables {

    /**
     * The title / value fields of a biography page.
     */
    public static final class BiographyFields extends Table {

        public static final String _tablename = "BIOGRAPHY_FIELDS";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column VALUE = new Column("value", ColumnType.TEXT);
        /**
         * Taken from the parent's key when Tables.getValuesFromJson is given one.
         */
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        /**
         * Points at PAGE.page, the text key.
         */
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }
}
