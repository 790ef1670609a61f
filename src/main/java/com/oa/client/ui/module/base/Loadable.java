package com.oa.client.ui.module.base;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads the stored rows of a module, for the loaders that fetch them.
 */
public interface Loadable {

    public Cursor performQuery(Context context, String source, String filter, Integer limit, String... args);
}
