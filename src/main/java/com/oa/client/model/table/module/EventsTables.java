package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class EventsTables {

    /**
     * One row per events source set on a page: source is a DataSource name (GOOGLE_CALENDAR,
     * FACEBOOK) and source_id the calendar or page id there.
     */
    public static final class Events extends Table {

        public static final String _tablename = "EVENTS";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column SOURCE = new Column("source", ColumnType.TEXT);
        public static final Column SOURCE_ID = new Column("source_id", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    /**
     * Events of a source (source holds its source_id). start and end are epoch milliseconds,
     * INTEGER so that they sort and compare as numbers.
     */
    public static final class EventsData extends Table {

        public static final String _tablename = "EVENTS_DATA";

        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column SUMMARY = new Column("summary", ColumnType.TEXT);
        public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
        public static final Column LOCATION = new Column("location", ColumnType.TEXT);
        public static final Column LATITUDE = new Column("latitude", ColumnType.TEXT);
        public static final Column LONGITUDE = new Column("longitude", ColumnType.TEXT);
        public static final Column START = new Column("start", ColumnType.INTEGER);
        public static final Column END = new Column("end", ColumnType.INTEGER);
        public static final Column LINK = new Column("link", ColumnType.TEXT);
        public static final Column SOURCE = new Column("source", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID, SOURCE);
    }
}
