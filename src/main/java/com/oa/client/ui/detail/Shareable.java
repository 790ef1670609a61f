package com.oa.client.ui.detail;

/**
 * A screen whose content the top bar's share button can share.
 */
public interface Shareable {

    public void share();
}
