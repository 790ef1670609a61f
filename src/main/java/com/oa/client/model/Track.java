package com.oa.client.model;

import com.oa.client.model.helper.DataHelper;

/**
 * An audio track: its row's texts, and url_key, the key that tells one track from another.
 */
public class Track {
    public DataHelper.RowData info;
    public String url_key;

    @Override
    public boolean equals(Object o) {
        return o instanceof Track && (url_key == null ? ((Track) o).url_key == null : url_key.equals(((Track) o).url_key));
    }

    @Override
    public int hashCode() {
        return url_key == null ? 0 : url_key.hashCode();
    }
}
