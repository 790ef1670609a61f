/*
 * Declares the Twitter schema. Twitter and FavTopic rows each tie an account id or a hashtag to a
 * required Page. TwitterProfile stores account counters keyed by screen name. Tweet rows reference
 * TwitterUser twice, once for the author and once for the retweeted user. TwitterUser uses a
 * composite key of id and url_page, so one user id can be stored once per page url.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

public class TwitterTables {

    public static final class Twitter extends Table {

        public static final String _tablename = "TWITTER";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        /**
         * The account id is stored in a column named id, next to the integer _id row key.
         */
        public static final Column USER_ID = new Column("id", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }


    public static final class TwitterProfile extends Table {

        public static final String _tablename = "TWITTER_PROFILE";
        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column NICKNAME = new Column("screen_name", ColumnType.TEXT);
        /**
         * Counters are kept as TEXT, like every column of this table.
         */
        public static final Column TWEETS = new Column("statuses_count", ColumnType.TEXT);
        public static final Column FOLLOWS = new Column("friends_count", ColumnType.TEXT);
        public static final Column FOLLOWERS = new Column("followers_count", ColumnType.TEXT);
        public static final Column IMAGE = new Column("profile_image_url", ColumnType.TEXT);

        /**
         * Keyed by screen_name, not by the id column.
         */
        protected static final PrimaryKey pk = new PrimaryKey(NICKNAME);
    }


    public static final class Tweet extends Table {

        public static final String _tablename = "TWEET";
        public static final Column ID = new Column("id", ColumnType.TEXT);
        /**
         * The tweet text is the only required column of this table.
         */
        public static final Column TEXT = new Column("text", ColumnType.TEXT, ColumnConstraint.NOTNULL);
        public static final Column DATE = new Column("created_at", ColumnType.TEXT);
        public static final Column USER = new Column("user", ColumnType.TEXT);
        /**
         * Optional second user reference. Both it and USER point at TwitterUser.ID through the two
         * foreign keys below.
         */
        public static final Column USER_RT = new Column("user_rt", ColumnType.TEXT);
        public static final Column RETWEETS = new Column("retweet_count", ColumnType.TEXT);
        public static final Column FAVORITES = new Column("favorite_count", ColumnType.TEXT);
        public static final Column PICTURE = new Column("picture", ColumnType.TEXT);
        public static final Column HASHTAG = new Column("hashtag", ColumnType.TEXT);


        // Level 0
        protected static final PrimaryKey pk = new PrimaryKey(ID);

        // Level 1
        protected static final ForeignKey fk_user = new ForeignKey(USER).REFERENCES(TwitterUser._tablename, TwitterUser.ID);
        /**
         * A second foreign key onto the same column. The referenced id is only one part of
         * TwitterUser's two-column key.
         */
        protected static final ForeignKey fk_user_rt = new ForeignKey(USER_RT).REFERENCES(TwitterUser._tablename, TwitterUser.ID);
    }

    public static final class TwitterUser extends Table {

        public static final String _tablename = "TWITTER_USER";
        /**
         * A String constant, not a column; it equals the suffix of the user_rt column name.
         */
        public static final String ALIAS_RT = "_rt";
        public static final Column ID = new Column("id", ColumnType.TEXT);
        public static final Column NAME = new Column("name", ColumnType.TEXT, ColumnConstraint.NOTNULL);
        public static final Column NICKNAME = new Column("screen_name", ColumnType.TEXT, ColumnConstraint.NOTNULL);
        public static final Column IMAGE = new Column("image", ColumnType.TEXT);
        /**
         * Part of the primary key together with ID. For example, id 42 saved under two different
         * url_page values gives two separate rows.
         */
        public static final Column URL_PAGE = new Column("url_page", ColumnType.TEXT);

        // Level 0
        protected static final PrimaryKey pk = new PrimaryKey(ID, URL_PAGE);
    }

    public static final class FavTopic extends Table {

        public static final String _tablename = "FAVTOPIC";

        @IgnoreField
        public static final Column ID = new Column("_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        /**
         * The hashtag text is stored in a column named id; the row key is the integer _id.
         */
        public static final Column HASHTAG = new Column("id", ColumnType.TEXT);
        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }
}
