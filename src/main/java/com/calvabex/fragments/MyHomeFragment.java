/*
 * Shows a personalised home screen as a grid in a RecyclerView wrapped in a pull-to-refresh
 * layout, with its content held by the shared MyHomeSectionModel singleton. onCreateView registers
 * this fragment as an Observer through getContentListAsync, and each notification reaches update.
 * update records the data timestamp, reports it to the host SectionFrontActivity, and then
 * rebuilds the adapter in updateList on the main thread. A new fetch starts on swipe, and also on
 * resume when the data is stale; a configuration change rebuilds the layout manager and
 * decorations. Adapter callbacks route taps to stories, media, sections, weather and the edit
 * page, and media and audio first pass a subscription check.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.adapter.MyHomeSectionAdapter;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeContentItemDecoration;
import com.calvabex.myhome_section.MyHomeContentItemDecorationTablet;
import com.calvabex.myhome_section.MyHomeGridSpanSizeLookup;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyHomeFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        MyHomeSectionAdapter.OnAdapterCallbackListener, Observer, MyHomeGridSpanSizeLookup.ItemTypeListener {

    /**
     * rootView is the inflated layout, whose root is also the SwipeRefreshLayout; emptyView
     * replaces the grid when the list is empty, and tapping it opens the edit page.
     */
    private View rootView, emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created anew on every non-empty updateList and null until then; getItemType treats null as
     * item type 0.
     */
    private MyHomeSectionAdapter recycleViewAdapter;
    private final int UPDATE_INTERVAL = 120000;

    /**
     * Implemented by the host activity, which onAttach enforces; it receives scroll direction
     * changes larger than 10 pixels.
     */
    public interface OnPageScrollListener
    {
        void onScrollDown();
        void onScrollUp();
    }

    private RecyclerView recyclerView = null;
    /**
     * Each decoration is built lazily once and then reused; keeping references lets
     * onConfigurationChanged remove them before setupRecyclerView adds one again.
     */
    private MyHomeContentItemDecoration phoneDecor = null;
    private MyHomeContentItemDecorationTablet tabletDecor = null;

    /**
     * Timestamp taken from the model's notification argument; it stays 0 until a positive Long
     * arrives and is the value onResume checks for staleness.
     */
    private long lastUpdated = 0;
    private OnPageScrollListener onPageScrollListener;

    public MyHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Fails fast with a RuntimeException when the host lacks OnPageScrollListener, because the
     * scroll listener calls it without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnPageScrollListener) {
            onPageScrollListener = (OnPageScrollListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MyHomeFragment.OnPageScrollListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.myhome_fragment, container, false);
        // the layout root is the refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) rootView;
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner starts at the header height and ends at twice that, so it appears below the
        // header; a 56 px header gives offsets 56 and 112.
        int dimen = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        swipeRefreshLayout.setProgressViewOffset(true, dimen, 2 * dimen);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }
        // The spinner is shown at once and stays until the first updateList call turns it off.
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // A zero colour is fully transparent, so the optional background image on the refresh
        // layout shows through.
        recyclerView.setBackgroundColor(0);
        if (!MFApp.isPhone()) {
            // tablet view -> set side padding
            dimen = getResources().getDimensionPixelSize(R.dimen.sideMargin);
            recyclerView.setPadding(dimen, 0, dimen, 0);
        }

        recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // For oldScrollY 100 and scrollY 85 the difference is 15, which is over 10, so
            // onScrollDown fires; moves of 10 pixels or less fire neither callback.
            if (oldScrollY - scrollY > 10) {
                onPageScrollListener.onScrollDown();
            } else if (scrollY - oldScrollY > 10) {
                onPageScrollListener.onScrollUp();
            }
        });

        // Must run after recyclerView is assigned, because it sets the layout manager and
        // decoration on it.
        setupRecyclerView();

        emptyView = rootView.findViewById(R.id.emptyMsg);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(view -> onEditHomeClicked());

        // The result arrives later through update(), which fills the list and stops the spinner.
        MyHomeSectionModel.getInstance().getContentListAsync(getContext()).addObserver(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if we need to get fresh content
        if (Utils.isUpdateNeeded(lastUpdated)) {
            swipeRefreshLayout.setRefreshing(true);
            MyHomeSectionModel.getInstance().forceRefresh().getContentListAsync(getContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // remove current config and recreate content
        try {
            recyclerView.removeItemDecoration(tabletDecor);
        } catch (Exception e) { e.printStackTrace(); }
        try {
            recyclerView.removeItemDecoration(phoneDecor);
        } catch (Exception e) { e.printStackTrace(); }
        setupRecyclerView();
        MyHomeSectionModel.getInstance().recreateContentList(getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters so the model stops calling back into a fragment that no longer has a host.
        MyHomeSectionModel.getInstance().deleteObserver(this);
    }

    private void setupRecyclerView() {
        // Phones always get 2 columns; tablets get 6 in landscape and 4 in portrait, and the span
        // lookup receives the same count and asks this fragment for item types.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int spans = 2; // default to phone layout
        if (!MFApp.isPhone()) {
            if (landscape) {
                spans = 6;
            } else {
                spans = 4;
            }
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spans);
        layoutManager.setSpanSizeLookup(new MyHomeGridSpanSizeLookup(this, MFApp.isPhone(), landscape, spans));
        recyclerView.setLayoutManager(layoutManager);
        if (MFApp.isPhone()) {
            if (phoneDecor == null) {
                // Needs an attached activity for its theme; the same applies to the tablet branch.
                Drawable dividerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.list_separator, getActivity().getTheme());
                phoneDecor = new MyHomeContentItemDecoration(
                        recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.sideMargin),
                        dividerDrawable);
            }
            recyclerView.addItemDecoration(phoneDecor);
        } else {
            if (tabletDecor == null) {
                Drawable dividerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.list_separator, getActivity().getTheme());
                tabletDecor = new MyHomeContentItemDecorationTablet(
                        recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.sideMargin),
                        dividerDrawable);
            }
            recyclerView.addItemDecoration(tabletDecor);
        }
    }

    @Override
    public void onRefresh() {
        MyHomeSectionModel.getInstance().forceRefresh().getContentListAsync(getContext());
    }

    /**
     * Callers may be on a background thread, so the method posts itself to the view and returns;
     * the second run takes the normal path.
     */
    private void updateList() {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // not on main thread
            // this method touches the UI, so switch over if needs be
            recyclerView.post(this::updateList);

            return;
        }

        // While the model is still downloading the list is left untouched; a null or empty list
        // shows emptyView, and otherwise a fresh adapter is set.
        if (!MyHomeSectionModel.getInstance().isDownloading()) {
            Log.d("updateList", "updateList() called...");
            ArrayList<Object> list = MyHomeSectionModel.getInstance().getContentList();
            if (list == null || list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recycleViewAdapter = new MyHomeSectionAdapter(getContext(), this);
                recyclerView.setAdapter(recycleViewAdapter);
            }
        }
        // Clears the spinner on every main-thread call, including when a download is still in
        // progress.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAlertItemClicked(AlertTableItem alertItem) {
        AlertTable.getSchemeDetails(getActivity(), alertItem);
    }

    @Override
    public void onEditHomeClicked() {

        MyHomeEditPageFragment fragment = new MyHomeEditPageFragment();
        // Only turns the spinner on when the edit page reports a change; in this file, updateList
        // is the only code that turns it off.
        fragment.setOnSectionChangedListener(refresh -> {
            if (refresh) {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        fragment.show(this.getChildFragmentManager(), MyHomeEditPageFragment.class.getName());
    }

    @Override
    public void onSectionClicked(SectionHandler.NewsSection section) {
        //pass section as param
        SectionHandler.loadSection(section, false);
    }

    @Override
    public void onStoryClicked(int sectionId, int index) {
        // pass story index & section id as params
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        // Opens the story at the given index in its section, using request code 102.
        StoryViewActivity.launchActivityForResult(getActivity(), section, index, 102);
    }

    @Override
    public void onMediaItemClicked(ContentTable.ContentItem item) {

        // only open the item if the user may see it
        if (isSubscribed(item)) {
            SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
            switch (item.getType()) {
                case "video":
                    VideoPlayerActivity.startActivity(getActivity(),0, item, section);
                    break;
                case "gallery":
                    PhotoViewerActivity.openPhotoGallery(getContext(), section.mSectionId, item);
                    break;
            }
        }
    }

    @Override
    public void onAudioItemClicked(ContentTable.ContentItem item) {
        // only open the item if the user may see it
        if (isSubscribed(item)) {
            // Audio items open their whole section rather than the single item.
            SectionSelectorFragment.loadSection(SectionHandler.getSection(item.getSectionID()), getContext());
        }
    }

    @Override
    public void onWeatherSectionClicked(SectionHandler.NewsSection section) {
        // Sections of type 10 go to Weather.openBaronWeather together with the section; any other
        // type uses the generic weather handler.
        if (section.mSectionType == 10) {
            Weather.openBaronWeather(getContext(), section);
        } else {
            Weather.onWeatherClicked(getContext());
        }
    }

    @Override
    public void onOtherSectionClicked(SectionHandler.NewsSection section) {
        SectionSelectorFragment.loadSection(section, getContext());
    }

    /**
     * A status of 2 lets the item open, and status 2 is also the value used when the pay meter is
     * off. For any other status it tries a paywall overlay, and failing that shows a dialog whose
     * login button picks in-app purchase, a piano login page, an auth0 login or a login dialog, in
     * that order; either way it returns false.
     */
    private boolean isSubscribed(ContentTable.ContentItem item) {
        int subStatus;

        // do we need a paywall to do this AppConfig?
        if (PayMeterFragment.isPayMeterEnabled(getContext())) {
            // get subscription status
            subStatus = Subscription.getStatus(getContext(), item);
        } else {
            // always allow
            subStatus = 2;
        }

        if (subStatus != 2) {
            // show the paywall overlay if one is required
            if (!PayMeterFragment.showOverlayIfRequired((MFFragmentActivity) getActivity(), item)) {
                // there is no overlay defined for this AppConfig, just show dialog to force user to subscribe
                Runnable r = () -> {
                    if (IABConfig.useIAP(getContext())) {
                        // show IAP/SKU screen
                        Intent subscribe = new Intent(getContext(), SubscriptionActivity.class);
                        // Tells SubscriptionActivity which activity class to treat as the caller.
                        subscribe.putExtra("CallerActivity", StoryViewActivity.class);
                        startActivity(subscribe);
                    } else
                        if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                        // This static flag is set just before the piano and auth0 login flows
                        // start.
                        MFFragmentActivity.leaveCalled = true;
                            Utils.openLoginPage(getContext(), AppConfig.getAuthenticationUrl(), 0);
                    } else
                            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                                // Without a connection the login button does nothing further; the
                                // second argument is passed as true.
                                if(!NetworkHelper.isNetworkConnected(getActivity(), true)){
                                    return;
                                }
                                MFFragmentActivity.leaveCalled = true;
                                ((MFApp) getActivity().getApplication()).doAuth0Login(getActivity(), new Auth0LoginListener() {
                                    @Override public void onLoginSuccess() {

                                    }
                                    @Override public void onLoginFailure() {
                                    }
                                    @Override public void onLogoutSuccess() {
                                    }
                                    @Override public void onLogoutFailure() {
                                    }
                                }, new UserPrefs(getActivity()).isAuth0LoggedIn());
                            } else {
                            new LoginDialogFragment().show(this.getChildFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
                        }
                };
                // r runs only when the login button is pressed; cancel has no action.
                Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, r, null);
            }
            // don't allow user to see item
            return false;
        }
        // user can see item
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {

        // Only a positive Long argument updates the timestamp, but every notification from the
        // model refreshes the list.
        if (o instanceof MyHomeSectionModel) {
            // news section finished updating
            Log.d(getTag(),"MyHomeSectionModel.getContentList() returned");

            // when is this data from?
            if ((arg instanceof Long) && (((Long)arg).longValue() > 0)) {
                lastUpdated = ((Long)arg).longValue();
                // tell the parent activity we've been updated
                SectionFrontActivity activity = (SectionFrontActivity) getActivity();
                if (activity != null) {
                    activity.updateSectionTimestamp(this, lastUpdated);
                }
            }

            // update list
            updateList();
        }
    }

    /**
     * Returns 0 while there is no adapter or when the position is past its item count, for example
     * before the first data arrives.
     */
    @Override
    public int getItemType(int position) {
        int spanType = 0;
        if (recycleViewAdapter != null) {
            if (recycleViewAdapter.getItemCount() > position) {
                spanType = recycleViewAdapter.getItemViewType(position);
            }
        }
        return spanType;
    }
}
