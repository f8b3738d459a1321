/*
 * Lists the publications a user can switch to and records the one picked. The list comes from the
 * "publications" extra or, when that is absent, is fetched by PubListDownloader while the
 * pull-to-refresh spinner shows. Both paths end in loadData, which sorts the list by name and
 * installs a new adapter. Tapping a row goes back if it is already the current publication.
 * Otherwise, when online, it stores the choice and finishes with RESULT_OK; with no network it
 * shows a no-internet snackbar.
 */
package com.calvabex.activity;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaperSelectorActivity extends MFFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, PubListDownloader.DownloadListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mPaperListRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.activity_paper_selector);
        mPaperListRecyclerView = findViewById(R.id.paperList);
        mPaperListRecyclerView.setHasFixedSize(true);
        mPaperListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefreshLayout = findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Scaling is on, and the spinner travels from the top down to 100 pixels.
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        int colorScheme = AppConfig.getAppColorScheme();

        // Fall back to the default color when no app color scheme is set.
        if (colorScheme == 0) {
            colorScheme = getResources().getColor(R.color.paperListTitleTextColor, getTheme());
        }

        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(colorScheme);

        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }

        // A null list starts a download at once. The spinner is switched on by hand, because
        // setRefreshing does not call onRefresh itself.
        List<Paper> pubList = getIntent().getParcelableArrayListExtra("publications");
        if (pubList == null) {
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        } else {
            loadData(pubList);
        }
    }

    /**
     * Sorts the given list in place by name, ignoring case, then replaces the adapter. For
     * example, "beta" and "Alpha" come out as Alpha, beta.
     */
    private void loadData(List<Paper> paperList) {
        Collections.sort(paperList, new SortList(false));
        mPaperListRecyclerView.setAdapter(new PubListAdapter(paperList));
    }

    /**
     * Each pull starts a fresh download with this activity as the listener; the result arrives
     * through onDownloadComplete or onDownloadError.
     */
    @Override
    public void onRefresh() {
        try {
            new PubListDownloader(this).download();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDownloadComplete(List<Paper> paperList) {
        // Posted to the UI thread before any view is touched. The spinner stops whether loadData
        // succeeds or its error is shown in a snackbar.
        runOnUiThread(()-> {
            try {
                loadData(paperList);
            } catch (Exception ex) {
                UIUtils.showSnackbarWithDismissAction(swipeRefreshLayout, ex.getMessage());
                ex.printStackTrace();
            }
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void onDownloadError(String errMsg) {
        // Shows the downloader's message and stops the spinner; any list already shown stays in
        // place.
        UIUtils.showSnackbarWithDismissAction(swipeRefreshLayout, errMsg);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Compares by distance from the device when isLocationSort is set, and otherwise by name
     * ignoring case. loadData only ever builds it with false.
     */
    private class SortList implements Comparator<Paper> {
        private boolean isLocationSort;

        public SortList(boolean isLocationSort) {
            this.isLocationSort = isLocationSort;
        }

        @Override
        public int compare(Paper pub1, Paper pub2) {
            if (isLocationSort) {
                Location location1 = new Location("location1");
                location1.setLatitude(pub1.getLatitude());
                location1.setLongitude(pub1.getLongitude());

                Location location2 = new Location("location2");
                location2.setLatitude(pub2.getLatitude());
                location2.setLongitude(pub2.getLongitude());

                // Falls back to the last known location. With neither, every pair compares equal,
                // and because Collections.sort is stable, the list keeps its order.
                Location currentLocation = LocationHelper.getLocation();
                if (currentLocation == null) {
                    currentLocation = LocationHelper.getLastKnownLocation(PaperSelectorActivity.this);
                }

                if (currentLocation == null) {
                    return 0;
                }
                // distanceTo gives meters as a float, which is widened here, so nearer
                // publications sort first.
                return Double.compare(currentLocation.distanceTo(location1), currentLocation.distanceTo(location2));
            } else {
                return pub1.getName().compareToIgnoreCase(pub2.getName());
            }
        }
    }

    /**
     * Holds one row. mPaper is set on each bind and read on tap, so a click acts on whichever
     * paper the row shows at that moment.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvPaperName;
        ImageView ivPaperLogo;
        Paper mPaper;

        public ViewHolder(View v) {
            super(v);
            tvPaperName = v.findViewById(R.id.tvPaperName);
            ivPaperLogo = v.findViewById(R.id.ivPaperLogo);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Picking the current publication again changes nothing and just goes back, without
            // setting a result.
            if (Utils.getCurrentPubId(PaperSelectorActivity.this) == mPaper.getId()) {
                onBackPressed();
            } else if (NetworkHelper.isNetworkConnected(PaperSelectorActivity.this, false)) {

                // The new id goes to user prefs and the name to AppConfig before RESULT_OK is set
                // and the activity finishes.
                int pubId = mPaper.getId();
                new UserPrefs(PaperSelectorActivity.this).setCurrentPubId(pubId);
                AppConfig.setPaperName(mPaper.getName());
                setResult(RESULT_OK);
                finish();
            } else {
                Snackbar.make(swipeRefreshLayout, R.string.no_internet_text, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Keeps the list reference it was given, which is the list loadData sorted, and binds rows
     * straight from it.
     */
    public class PubListAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Paper> mPaperList;

        PubListAdapter(List<Paper> publications) {
            mPaperList = publications;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View v = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.paper_list_row_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.mPaper = mPaperList.get(i);

            // The current publication's row gets the highlight background, a leading check mark,
            // and a wider start padding to fit the mark; every other row gets none of them.
            if (Utils.getCurrentPubId(PaperSelectorActivity.this) == viewHolder.mPaper.getId()) {
                viewHolder.itemView.setBackgroundResource(R.drawable.bg_paper_row_selected);
                Drawable drawable = ContextCompat.getDrawable(viewHolder.tvPaperName.getContext(), R.drawable.ic_check_mark);
                viewHolder.tvPaperName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                int padding = getResources().getDimensionPixelSize(R.dimen.paperNamePadding);
                int paddingStart = getResources().getDimensionPixelSize(R.dimen.selectedPaperNameStartPadding);
                viewHolder.tvPaperName.setPadding(paddingStart, padding, padding, padding);
            } else {
                // A recycled row may have shown the current publication: its marks are cleared.
                viewHolder.itemView.setBackgroundResource(0);
                viewHolder.tvPaperName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                int padding = getResources().getDimensionPixelSize(R.dimen.paperNamePadding);
                viewHolder.tvPaperName.setPadding(padding, padding, padding, padding);
            }
            viewHolder.tvPaperName.setText(mPaperList.get(i).getName());
            // A row without a logo URL hides its image. Otherwise Glide loads the logo into the
            // row's view, replacing whatever a recycled row showed before.
            try {
                String url = mPaperList.get(i).getLogo();
                if (!TextUtils.isEmpty(url)) {
                    viewHolder.ivPaperLogo.setVisibility(View.VISIBLE);
                    Glide
                            .with(viewHolder.ivPaperLogo)
                            .load(url)
                            .into(viewHolder.ivPaperLogo);
                } else {
                    viewHolder.ivPaperLogo.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mPaperList.size();
        }
    }
}
