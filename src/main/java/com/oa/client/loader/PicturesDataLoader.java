/*
 * Cursor loader that reads, on a background thread, either picture data or audio data for a key
 * from the DBManager singleton, depending on the tab type it was built for.
 */
package com.oa.client.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;

public class PicturesDataLoader extends CursorLoader {

    private DBManager db;
    private String key;
    private OATab from;

    public PicturesDataLoader(Context context, String key, OATab from) {
        super(context);
        db = DBManager.getInstance(context);
        this.key = key;
        this.from = from;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;
        // Tab types other than PHOTOS and AUDIO return a null cursor.
        switch (from) {
            case PHOTOS:
                c = db.getPictureDataFromSource(key, null);
                break;
            case AUDIO:
                c = db.getAudioData(key, null);
                break;
        }
        return c;
    }

}
