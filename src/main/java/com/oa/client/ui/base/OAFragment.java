/*
 * Base of the app's fragments: it reads the page's type, title and icon from the arguments, and
 * forwards detail and share-button requests to the host, which getOActivity casts to
 * OAMainActivity. Every call through getOActivity therefore needs an OAMainActivity host.
 */
package com.oa.client.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.oa.client.OctopusApplication;
import com.oa.client.model.OATab;
import com.oa.client.model.table.Page;
import com.oa.client.ui.OAMainActivity;

/**
 * Root of the app's fragments. The arguments are the page's module row (with the page's type,
 * name and icon); the top bar and the detail area belong to the main activity.
 */
public abstract class OAFragment extends Fragment {

    /**
     * Argument key read by getModuleTitle.
     */
    public static final String PAGE_NAME = "page_name";

    public OAMainActivity getOActivity() {
        return (OAMainActivity) getActivity();
    }

    public boolean isAlive() {
        // True only while the fragment is attached, is not being removed, and its activity is not
        // finishing.
        return isAdded() && !isRemoving() && getActivity() != null && !getActivity().isFinishing();
    }

    public boolean isTablet() {
        OctopusApplication.TabletCompat compat = OctopusApplication.getTabletCompat();
        return compat != null && compat.isTabletCompatible();
    }

    public OATab getTab() {
        String type = getArguments() != null ? getArguments().getString(Page.TYPE.fieldName) : null;
        // With no arguments or no type the result is null; an unknown type name makes valueOf
        // throw.
        return type != null ? OATab.valueOf(type) : null;
    }

    public CharSequence getModuleTitle() {
        return getArguments() != null ? getArguments().getString(PAGE_NAME) : null;
    }

    public String getModuleIcon() {
        return getArguments() != null ? getArguments().getString(Page.ICON.fieldName) : null;
    }

    public void showDetail(OATab tab, Bundle data, boolean addToBackStack) {
        getOActivity().showDetail(tab, data, addToBackStack);
    }

    public void hideDetail() {
        getOActivity().hideDetail();
    }

    public void showShareButton() {
        // Shown only while alive, so a fragment that is leaving cannot take the button over.
        if (isAlive()) getOActivity().showShareButton(this);
    }

    public void hideShareButton() {
        // Needs only an attached activity, so it still works from onDestroy, as
        // DetailTwitterFragment uses it.
        if (getActivity() != null) getOActivity().hideShareButton(this);
    }

    public void shareData(String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The subject is also used as the chooser's title.
        startActivity(Intent.createChooser(intent, subject));
    }

    public void runOnUiThread(Runnable action) {
        // Silently does nothing once the fragment is detached.
        if (getActivity() != null) getActivity().runOnUiThread(action);
    }

    public void lockOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
    }
}
