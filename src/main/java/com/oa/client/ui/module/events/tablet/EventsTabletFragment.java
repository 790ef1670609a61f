/*
 * Shows the events module on tablets as two panes: the events list fills the main frame, and the
 * detail frame holds either the calendar or the map, with a footer below the detail pane.
 * onViewCreated builds the child fragments, applies the layout for the current orientation and
 * then wires the footer. The footer's switch button swaps the detail pane, and its other button
 * acts on whichever pane is showing. Each new cursor goes to the list, but the calendar and map
 * receive only the first one.
 */
package com.oa.client.ui.module.events.tablet;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrofen.utils.graphics.Graphics;
import com.fenrofen.utils.hardware.Device;
import com.oa.client.R;
import com.oa.client.model.CalendarEventGroup;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.module.base.navigable.Navigable;
import com.oa.client.ui.module.base.navigable.OANavigableItemBaseFragment;
import com.oa.client.ui.module.events.smartphone.EventsListFragment;
import com.oa.client.ui.module.events.smartphone.EventsMapFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens to the footer's two buttons, telling them apart by view id in onClick.
 */
public class EventsTabletFragment extends OANavigableItemBaseFragment implements View.OnClickListener {

    private EventsCalendarTabletFragment mCalendarFragment;
    private EventsListFragment mListFragment;
    private EventsMapFragment mMapFragment;

    private Drawable calendarDrawable;
    private Drawable mapDrawable;

    private FragmentManager mFm;
    private FrameLayout mMainFrame;
    private FrameLayout mDetailFrame;
    private boolean mDataLoaded;
    /**
     * The fragment now in the detail frame; always mCalendarFragment or mMapFragment, and it
     * starts as the calendar.
     */
    private OANavigableItemBaseFragment mCurrentFragment;

    private ViewGroup mAuxButtons;
    private TextView mButton;
    private ImageView mSwitchButton;

    /**
     * Set only for RTM activities; fires a single MODULE_LOADED notification after a delay.
     */
    private Timer mRtmTimer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.flow_layout, container, false);
        // The footer is inflated with view as its parent so it gets that parent's layout params,
        // which the cast below relies on being RelativeLayout params.
        view.addView(mAuxButtons = (ViewGroup) inflater.inflate(R.layout.event_tablet_footer, view, false));

        RelativeLayout.LayoutParams auxLp = (RelativeLayout.LayoutParams) mAuxButtons.getLayoutParams();
        auxLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.flow_detail);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mFm = getChildFragmentManager();
        mMainFrame = (FrameLayout) view.findViewById(R.id.flow_main);
        mDetailFrame = (FrameLayout) view.findViewById(R.id.flow_detail);

        // Order matters: onOrientationChanged calls mListFragment.setNumColumns, so the fragments
        // must exist first. It also reads mAuxButtons, which onCreateView sets.
        initFragments();
        // Applies the layout for the orientation the view starts in; later changes arrive through
        // the base class calling this override.
        onOrientationChanged(getOrientation());
        initButtons();

        super.onViewCreated(view, savedInstanceState);

        if (isRtmActivity()) {
            // The task runs on the Timer's own thread 10000 ms later, and onDestroyView cancels it
            // if the view goes away first.
            mRtmTimer = new Timer();
            mRtmTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mNavigableListener.notifyCall(Navigable.Calls.MODULE_LOADED, null);
                }
            }, 10000);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer keeps MODULE_LOADED from being sent after the view is destroyed.
        super.onDestroyView();
        if (mRtmTimer != null) {
            mRtmTimer.cancel();
        }
    }

    private void initButtons() {
        int color = OAConfig.getColor(OAConfig.Color.BG);

        // mutate() gives each icon its own state, so the colour filter does not tint other users
        // of the same drawable resource.
        calendarDrawable = getResources().getDrawable(R.drawable.events_calendar).mutate();
        // MULTIPLY tints the icon with the BG colour, the same colour used for the button text
        // below.
        calendarDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mapDrawable = getResources().getDrawable(R.drawable.events_map).mutate();
        mapDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        mButton = (TextView) mAuxButtons.findViewById(R.id.event_button);
        mButton.setOnClickListener(this);

        mSwitchButton = (ImageView) mAuxButtons.findViewById(R.id.event_switch_button);
        mSwitchButton.setOnClickListener(this);

        mAuxButtons.findViewById(R.id.divider).setBackgroundColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
        mAuxButtons.setBackgroundColor(OAConfig.getColor(OAConfig.Color.TEXT));
        mButton.setTextColor(color);
        // The switch button shows the map icon at first because the calendar is the first pane
        // shown.
        mSwitchButton.setImageDrawable(mapDrawable);
    }

    private void initFragments() {
        mListFragment = new EventsListFragment();
        // Only the list receives this fragment's arguments.
        mListFragment.setArguments(getArguments());
        mCalendarFragment = new EventsCalendarTabletFragment();
        mMapFragment = new EventsMapFragment();

        mListFragment.setNavigableListener(mNavigableListener);
        mCalendarFragment.setNavigableListener(mNavigableListener);
        mMapFragment.setNavigableListener(mNavigableListener);

        // Must match the fragment placed in the detail frame below, because switchFragments and
        // onClick decide what to do by comparing against it.
        mCurrentFragment = mCalendarFragment;

        FragmentTransaction ft = mFm.beginTransaction();
        ft.replace(mMainFrame.getId(), mListFragment);
        ft.replace(mDetailFrame.getId(), mCalendarFragment);
        // The list takes the main frame and the calendar takes the detail frame.
        ft.commit();
    }

    @Override
    protected void onOrientationChanged(int orientation) {
        RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) getView().findViewById(R.id.flow_main_container).getLayoutParams();
        RelativeLayout.LayoutParams detailLp = (RelativeLayout.LayoutParams) getView().findViewById(R.id.flow_detail).getLayoutParams();
        RelativeLayout.LayoutParams auxLp = (RelativeLayout.LayoutParams) mAuxButtons.getLayoutParams();

        // Passing 0 to addRule clears a rule, so each case removes the rules the other case set;
        // any other orientation value leaves the layout unchanged.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // The left margin is applied only in portrait with NAV_MADONNA navigation, and
                // landscape clears it back to zero.
                if (OAConfig.getNavigation() == OAConfig.Navigation.NAV_MADONNA)
                    auxLp.setMargins(getResources().getDimensionPixelSize(R.dimen.size_xxl), 0, 0, 0);
                DisplayMetrics metrics = Device.getDisplayMetrics(getOActivity());
                // The list pane takes 45% of the screen height, e.g. 1280 px becomes 576 px; the
                // detail pane sits above it and the list shows two columns.
                mainLp.height = (int) (metrics.heightPixels * 0.45f);
                mainLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                mainLp.addRule(RelativeLayout.BELOW, 0);
                mainLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                detailLp.addRule(RelativeLayout.RIGHT_OF, 0);
                detailLp.addRule(RelativeLayout.ABOVE, R.id.flow_main_container);
                mListFragment.setNumColumns(2);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                auxLp.setMargins(0, 0, 0, 0);
                mainLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                // In landscape the list pane is a 320 dp column at full height, the detail pane
                // sits to its right and the list shows one column.
                mainLp.width = (int) Graphics.dpToPx(320, getOActivity());
                mainLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                detailLp.addRule(RelativeLayout.RIGHT_OF, R.id.flow_main_container);
                detailLp.addRule(RelativeLayout.ABOVE, 0);
                mListFragment.setNumColumns(1);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.event_button) {
            // The action button works on the visible pane: it moves the calendar to the current
            // date or centres the map on the location.
            if (mCurrentFragment == mCalendarFragment) {
                mCalendarFragment.goToCurrentDate();
            }
            else {
                mMapFragment.centerToLocation();
            }
        }
        else if (v.getId() == R.id.event_switch_button) {
            switchFragments();
        }
    }

    private void switchFragments() {
        if (mCurrentFragment == mCalendarFragment) {
            mCurrentFragment = mMapFragment;
            // Each pane's icon and label are swapped together: the icon always offers the other
            // pane, while the text names this pane's button action.
            mSwitchButton.setImageDrawable(calendarDrawable);
            mButton.setText(R.string.here);
        }
        else {
            mCurrentFragment = mCalendarFragment;
            mSwitchButton.setImageDrawable(mapDrawable);
            mButton.setText(R.string.today);
        }

        FragmentTransaction ft = mFm.beginTransaction();
        // Replacing the detail frame removes the fragment that was there; only this frame changes,
        // so the list stays put.
        ft.replace(mDetailFrame.getId(), mCurrentFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public void onDataChanged() {
        // La list la cambio al toque
        mListFragment.setDataCursor(mCursor);

        // Calendario y Mapas los cambio una sola vez
        if (!mDataLoaded) {
            // Setting the flag first ensures later cursor changes reach only the list.
            mDataLoaded = true;
            mCalendarFragment.setDataCursor(mCursor);
            mMapFragment.setDataCursor(mCursor);
        }
    }

    public void doScrollToEvent(CalendarEventGroup.Event item) {
        // The list fragment exists only after onViewCreated, so calls made before then are
        // ignored.
        if (mListFragment != null)
            mListFragment.scrollToEvent(item);
    }
}
