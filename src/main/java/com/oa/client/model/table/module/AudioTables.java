/*
 * Defines the audio tables: Audio lists the sources chosen on each page, and AudioTrack holds the
 * tracks fetched for a source.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

/**
 * Not a Table itself; Tables.getTableClasses takes its nested Table classes.
 */
public class AudioTables {

    /**
     * One row per audio source set on a page. source is "service:type" (e.g. "itunes:album") and
     * source_id the artist, album or podcast id there.
     */
    public static final class Audio extends Table {

        public static final String _tablename = "AUDIO";

        /**
         * Skipped when reading JSON by default, so SQLite assigns it.
         */
        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column SOURCE = new Column("source", ColumnType.TEXT);
        public static final Column SOURCE_ID = new Column("source_id", ColumnType.TEXT);
        /**
         * When a parent key is given, Tables.getValuesFromJson fills this from it instead of from
         * the JSON.
         */
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        /**
         * Points at PAGE.page, the text key, not at PAGE._id.
         */
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    /**
     * Tracks of an audio source, tagged with the source they were fetched for.
     */
    public static final class AudioTrack extends Table {

        public static final String _tablename = "AUDIO_TRACK";

        /**
         * No column here is ignored or foreign, so without skipMissing every one of these keys
         * must be in the JSON.
         */
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column ARTIST = new Column("artist", ColumnType.TEXT);
        public static final Column ALBUM_NAME = new Column("album_name", ColumnType.TEXT);
        public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
        /** Milliseconds, as text. */
        public static final Column DURATION = new Column("duration", ColumnType.TEXT);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column PURCHASE_URL = new Column("purchase_url", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);
        public static final Column SOURCE = new Column("source", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        /**
         * The key is the pair, so one URL fetched for two sources makes two rows, while the same
         * URL and source clash.
         */
        protected static final PrimaryKey pk = new PrimaryKey(URL, SOURCE);
    }
}
