/*
 * Declares the Google+ schema as four nested Table subclasses. A Gplus row ties a google id to a
 * Page, GplusData posts reference that google id, and GplusComment rows reference a GplusData post
 * id. GplusProfile stands apart with no foreign key and is keyed by its displayName column. Each
 * table names itself in _tablename and lists its columns as Column constants carrying the stored
 * name, type and any NOT NULL constraint.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class GplusTables {

    /**
     * The only table in this group with an integer row key. It maps a google_id to the owning page
     * through fk_module.
     */
    public static final class Gplus extends Table {

        public static final String _tablename = "GPLUS";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column GOOGLE_ID = new Column("google_id", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    public static final class GplusProfile extends Table {

        public static final String _tablename = "GPLUS_PROFILE";
        /**
         * Text _id column that is not the key here; the primary key below is NAME.
         */
        public static final Column ID = new Column("_id", ColumnType.TEXT);
        public static final Column NAME = new Column("displayName", ColumnType.TEXT);
        public static final Column COVER = new Column("coverPhoto", ColumnType.TEXT);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column URL = new Column("url", ColumnType.TEXT);

        /**
         * Keyed on displayName, so a second row with an existing display name repeats the key even
         * when its _id differs.
         */
        protected static final PrimaryKey pk = new PrimaryKey(NAME);
    }

    public static final class GplusData extends Table {

        public static final String _tablename = "GPLUS_DATA";

        public static final Column ID = new Column("_id", ColumnType.TEXT);
        public static final Column DATE = new Column("date", ColumnType.TEXT);
        public static final Column POST_URL = new Column("url", ColumnType.TEXT);
        public static final Column POST_CONTENT = new Column("content", ColumnType.TEXT);
        public static final Column POST_IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column CAPTION = new Column("caption", ColumnType.TEXT);
        public static final Column CAPTION_IMAGE = new Column("caption_image", ColumnType.TEXT);
        public static final Column CAPTION_LINK = new Column("caption_link", ColumnType.TEXT);
        public static final Column ACTOR_ID = new Column("actor_id", ColumnType.TEXT);
        public static final Column ACTOR_NAME = new Column("actor_name", ColumnType.TEXT);
        public static final Column ACTOR_IMAGE = new Column("actor_image", ColumnType.TEXT);
        /**
         * The +1, reshare and reply counts are TEXT columns, as is every other GplusData column.
         */
        public static final Column PLUSONERS = new Column("plusoners", ColumnType.TEXT);
        public static final Column RESHARERS = new Column("resharers", ColumnType.TEXT);
        public static final Column REPLIES = new Column("replies", ColumnType.TEXT);
        /**
         * Required link from each post to Gplus.GOOGLE_ID through fk_id.
         */
        public static final Column GOOGLE_ID = new Column("google_id", ColumnType.TEXT, ColumnConstraint.NOTNULL);


        // Level 0
        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_id = new ForeignKey(GOOGLE_ID).REFERENCES(Gplus._tablename, Gplus.GOOGLE_ID);
    }

    public static final class GplusComment extends Table {

        public static final String _tablename = "GPLUS_COMMENT";

        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column AUTHOR_NAME = new Column("author_name", ColumnType.TEXT);
        public static final Column AUTHOR_ID = new Column("author_id", ColumnType.TEXT);
        public static final Column AUTHOR_IMAGE = new Column("author_image", ColumnType.TEXT);
        public static final Column MESSAGE = new Column("message", ColumnType.TEXT);
        /**
         * Constant DATE stores into the published column, while GplusData.DATE uses a column named
         * date.
         */
        public static final Column DATE = new Column("published", ColumnType.TEXT);
        /**
         * Required post id, referencing GplusData.ID, the post's _id column; the comment's own key
         * is id.
         */
        public static final Column ENTRY_ID = new Column("entry_id", ColumnType.TEXT, ColumnConstraint.NOTNULL);


        // Level 0
        protected static final PrimaryKey pk = new PrimaryKey(ID);

        // Level 1
        protected static final ForeignKey fk_user = new ForeignKey(ENTRY_ID).REFERENCES(GplusData._tablename, GplusData.ID);
    }
}
