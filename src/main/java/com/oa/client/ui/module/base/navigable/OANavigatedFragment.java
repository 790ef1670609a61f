package com.oa.client.ui.module.base.navigable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.oa.client.R;

/**
 * A module that shows one of its views (OANavigableItemBaseFragment) at a time: the initial one
 * first, then the ones swapped in. The views talk back through Navigable.
 */
public abstract class OANavigatedFragment extends OANavigableBaseFragment {

    public static enum Action {
        REPLACE
    }

    private OANavigableItemBaseFragment mCurrentFragment;

    public abstract Class<? extends OANavigableItemBaseFragment> getInitialFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.navigated_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            swap(getInitialFragment().newInstance(), Action.REPLACE, null);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the initial view of " + getClass().getSimpleName(), e);
        }
        reloadData(null);
    }

    public OANavigableItemBaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Shows the given view in place of the current one. Without args it gets the module's own.
     */
    public void swap(OANavigableItemBaseFragment fragment, Action action, Bundle args) {
        fragment.setArguments(args != null ? args : getArguments());
        fragment.setNavigableListener(this);
        mCurrentFragment = fragment;
        getChildFragmentManager().beginTransaction().replace(R.id.navigated_container, fragment).commitNow();
    }

    public void addTopbarButton(View.OnClickListener listener, String key, int drawable) {
        getOActivity().addTopbarButton(listener, key, drawable);
    }

    public void removeTopbarButton(String key) {
        getOActivity().removeTopbarButton(key);
    }
}
