/*
 * Declares the Facebook database schema as four nested Table subclasses, each naming its table in
 * _tablename and listing its columns as Column constants that carry the stored name, a type and,
 * where given, a NOT NULL constraint. Foreign keys chain the tables together. A Facebook row ties
 * a profile id to a Page. FacebookProfile and FacebookData rows point back to that profile id.
 * FacebookComment rows point to a FacebookData post id.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class FacebookTables {

    /**
     * Ties a Facebook profile id to one Page. The primary key is the integer _id, not profile_id,
     * so the same profile id can be stored for several pages.
     */
    public static final class Facebook extends Table {

        public static final String _tablename = "FACEBOOK";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column PROFILE_ID = new Column("profile_id", ColumnType.TEXT);
        /**
         * Required link to the owning page, whose values must match Page.PAGE_ID through
         * fk_module.
         */
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        // Json Data
        public static final String JSON_TAG_PAGING = "paging";
        /**
         * Plain String key names for JSON data, kept beside the columns but not declared as
         * Column, so they are not part of the table schema.
         */
        public static final String JSON_TAG_PAGING_NEXT = "next";

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }

    public static final class FacebookProfile extends Table {

        public static final String _tablename = "FACEBOOK_PROFILE";
        /**
         * Keyed by the profile's text id, which must match a Facebook.PROFILE_ID value through
         * fk_user.
         */
        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column PICTURE = new Column("picture", ColumnType.TEXT);
        public static final Column CATEGORY = new Column("category", ColumnType.TEXT);
        public static final Column LIKES = new Column("likes", ColumnType.TEXT);


        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_user = new ForeignKey(ID).REFERENCES(Facebook._tablename, Facebook.PROFILE_ID);
    }

    public static final class FacebookData extends Table {

        public static final String _tablename = "FACEBOOK_DATA";
        public static final Column LIKES = new Column("likes", ColumnType.TEXT);
        public static final Column COMMENTS = new Column("comments", ColumnType.TEXT);
        public static final Column SHARES = new Column("shares", ColumnType.TEXT);
        public static final Column AUTHOR_ID = new Column("author_id", ColumnType.TEXT);
        public static final Column AUTHOR_NAME = new Column("author_name", ColumnType.TEXT);
        public static final Column AUTHOR_AVATAR = new Column("author_avatar", ColumnType.TEXT);
        /**
         * The constant is DATE but the stored column name is created_time.
         */
        public static final Column DATE = new Column("created_time", ColumnType.TEXT);
        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column LINK = new Column("link", ColumnType.TEXT);
        public static final Column PICTURE = new Column("picture", ColumnType.TEXT);
        public static final Column TYPE = new Column("type", ColumnType.TEXT);
        public static final Column TITLE = new Column("title", ColumnType.TEXT);
        public static final Column CONTENT = new Column("content", ColumnType.TEXT);
        /**
         * Required owner profile id, referencing Facebook.PROFILE_ID, the same column
         * FacebookProfile.ID points to, so posts and their profile join on one value.
         */
        @ForeignField
        public static final Column PROFILE_ID = new Column("profile_id", ColumnType.TEXT, ColumnConstraint.NOTNULL);


        // Level 0
        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_user = new ForeignKey(PROFILE_ID).REFERENCES(Facebook._tablename, Facebook.PROFILE_ID);
    }

    public static final class FacebookComment extends Table {

        public static final String _tablename = "FACEBOOK_COMMENT";
        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column AUTHOR_NAME = new Column("author_name", ColumnType.TEXT);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        public static final Column MESSAGE = new Column("message", ColumnType.TEXT);
        public static final Column DATE = new Column("created_time", ColumnType.TEXT);
        public static final Column LIKES = new Column("like_count", ColumnType.TEXT);
        /**
         * Required id of the post a comment belongs to, referencing FacebookData.ID. Like every
         * column here, like_count and created_time are stored as TEXT.
         */
        public static final Column ENTRY_ID = new Column("entry_id", ColumnType.TEXT, ColumnConstraint.NOTNULL);


        // Level 0
        protected static final PrimaryKey pk = new PrimaryKey(ID);

        // Level 1
        protected static final ForeignKey fk_user = new ForeignKey(ENTRY_ID).REFERENCES(FacebookData._tablename, FacebookData.ID);
    }
}
