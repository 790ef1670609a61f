package com.oa.client.ui.detail;

import android.os.Bundle;

/**
 * A detail screen that shows another item in place, without being created again.
 */
public interface Reloadable {

    public void reload(Bundle data);
}
