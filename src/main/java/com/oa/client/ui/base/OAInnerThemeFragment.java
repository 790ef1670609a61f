package com.oa.client.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the detail screens, shown in the main activity's detail area. Subclasses build their
 * view in createView and bind it in viewCreated.
 */
public abstract class OAInnerThemeFragment extends OAFragment {

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void viewCreated(View view, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated(view, savedInstanceState);
    }

    /**
     * The area that holds this screen.
     */
    public View getContainerView() {
        return getView() != null ? (View) getView().getParent() : null;
    }
}
