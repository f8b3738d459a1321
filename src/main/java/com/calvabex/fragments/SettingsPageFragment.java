package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.activity.PaperSelectorActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineManager;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.RemoteConfig;

/**
 * The side menu of the section front: the section menu, search and the settings page, one at a
 * time. The argument "openSettings" opens it on the settings page. The host is told when the menu
 * goes away.
 */
public class SettingsPageFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "SETTINGS_PAGE_FRAGMENT";
    private static final int PAGE_SECTIONS = 0, PAGE_SEARCH = 1, PAGE_SETTINGS = 2;

    public interface OnSettingsMenuClosedListener {
        void onSettingsMenuClosed();
    }

    private OnSettingsMenuClosedListener onSettingsMenuClosedListener;
    private SectionFrontActivity sectionFrontActivity;
    // A field, not an implemented interface: the host's class already names this class's listener.
    private final SectionFrontActivity.OnBackPressedListener onBackPressedListener = this::onBackPressed;
    private View rootView;
    private int currentPage = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSettingsMenuClosedListener)
            onSettingsMenuClosedListener = (OnSettingsMenuClosedListener) context;
        if (context instanceof SectionFrontActivity) {
            sectionFrontActivity = (SectionFrontActivity) context;
            sectionFrontActivity.addOnBackPressedListener(onBackPressedListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_page_fragment, container, false);
        int appColor = AppConfig.getAppColorScheme();
        int textColor = UIUtils.isColorDark(appColor) ? Color.WHITE : Color.BLACK;
        rootView.findViewById(R.id.settingsPageHeader).setBackgroundColor(appColor);
        for (int id : new int[]{R.id.menuSections, R.id.menuSearch, R.id.menuSettings, R.id.closeMenu}) {
            TextView button = rootView.findViewById(id);
            button.setTextColor(textColor);
            button.setOnClickListener(this);
        }
        if (TextUtils.isEmpty(AppConfig.getSearchUrl()))
            rootView.findViewById(R.id.menuSearch).setVisibility(View.GONE);
        // A group of publications lets the reader switch publication; the host handles the result.
        if (RemoteConfig.getLong("GroupId") > 0) {
            View changePublication = rootView.findViewById(R.id.changePublication);
            changePublication.setVisibility(View.VISIBLE);
            changePublication.setOnClickListener(this);
        }
        // With offline mode on in the config, every section can be downloaded for reading offline.
        if (AppConfig.isOfflineModeEnabled()) {
            View downloadForOffline = rootView.findViewById(R.id.downloadForOffline);
            downloadForOffline.setVisibility(View.VISIBLE);
            downloadForOffline.setOnClickListener(this);
        }

        boolean openSettings = getArguments() != null && getArguments().getBoolean("openSettings", false);
        // After a restore the child fragment manager brings the page back itself.
        if (savedInstanceState != null)
            currentPage = savedInstanceState.getInt("page", -1);
        showPage(currentPage != -1 ? currentPage : openSettings ? PAGE_SETTINGS : PAGE_SECTIONS);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", currentPage);
    }

    private void showPage(int page) {
        if (page != currentPage) {
            Fragment fragment = page == PAGE_SETTINGS ? new SettingsFragment() : page == PAGE_SEARCH ? new SearchFragment() : new SectionSelectorFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.settingsPageContainer, fragment).commit();
            currentPage = page;
        }
        rootView.findViewById(R.id.menuSections).setAlpha(page == PAGE_SECTIONS ? 1f : 0.6f);
        rootView.findViewById(R.id.menuSearch).setAlpha(page == PAGE_SEARCH ? 1f : 0.6f);
        rootView.findViewById(R.id.menuSettings).setAlpha(page == PAGE_SETTINGS ? 1f : 0.6f);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menuSections) {
            showPage(PAGE_SECTIONS);
        } else if (id == R.id.menuSearch) {
            showPage(PAGE_SEARCH);
        } else if (id == R.id.menuSettings) {
            showPage(PAGE_SETTINGS);
        } else if (id == R.id.closeMenu) {
            getParentFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (id == R.id.changePublication) {
            getActivity().startActivityForResult(new Intent(getActivity(), PaperSelectorActivity.class), 104);
        } else if (id == R.id.downloadForOffline) {
            // One download at a time: its progress and end show in a notification.
            v.setEnabled(false);
            Context appContext = getActivity().getApplicationContext();
            new Thread(() -> OfflineManager.downloadAllSections(appContext, true, true), "OfflineDownload").start();
        }
    }

    /**
     * Back returns to the section menu; from there it closes the menu. Pages that others put on
     * top of the menu are left to the back stack.
     */
    private boolean onBackPressed() {
        FragmentManager fm = getParentFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0 || !TAG.equals(fm.getBackStackEntryAt(count - 1).getName()))
            return false;
        if (currentPage != PAGE_SECTIONS) {
            showPage(PAGE_SECTIONS);
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (sectionFrontActivity != null)
            sectionFrontActivity.removeOnBackPressedListener();
        if (onSettingsMenuClosedListener != null)
            onSettingsMenuClosedListener.onSettingsMenuClosed();
    }
}
