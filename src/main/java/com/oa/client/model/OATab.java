package com.oa.client.model;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.module.AudioTables;
import com.oa.client.model.table.module.BiographyTables;
import com.oa.client.model.table.module.ContactTable;
import com.oa.client.model.table.module.CouponsTable;
import com.oa.client.model.table.module.EventsTables;
import com.oa.client.model.table.module.FacebookTables;
import com.oa.client.model.table.module.GplusTables;
import com.oa.client.model.table.module.PictureTables;
import com.oa.client.model.table.module.RadioTables;
import com.oa.client.model.table.module.RssTables;
import com.oa.client.model.table.module.TwitterTables;
import com.oa.client.model.table.module.VideoTables;

/**
 * The page types. A page's PAGE.type holds one of these names; each type's module table holds
 * the page's sources (its rows reference PAGE.page).
 */
public enum OATab {
    MENU(null),
    RSS(RssTables.Rss.class),
    FACEBOOK(FacebookTables.Facebook.class),
    GOOGLE_PLUS(GplusTables.Gplus.class),
    PHOTOS(PictureTables.Picture.class),
    TWITTER(TwitterTables.Twitter.class),
    MYFAVORITETOPIC(TwitterTables.FavTopic.class),
    VIDEOS(VideoTables.Video.class),
    AUDIO(AudioTables.Audio.class),
    EVENTS(EventsTables.Events.class),
    COUPONS(CouponsTable.class),
    CONTACTS(ContactTable.class),
    BIOGRAPHY(BiographyTables.BiographyFields.class),
    RADIO(RadioTables.Radio.class);

    private final Class<? extends Table> mReferencedTable;

    OATab(Class<? extends Table> referencedTable) {
        mReferencedTable = referencedTable;
    }

    /** The module table of this page type, or null for MENU. */
    public Class<? extends Table> getReferencedTable() {
        return mReferencedTable;
    }
}
