/*
 * Shows a weather screen with current conditions, a text and optional video forecast, a radar
 * link, horizontal hourly and vertical daily lists, and a banner ad. onResume starts a load when
 * online; when offline it draws the cached static Weather.weatherInfo. Swipe-to-refresh starts
 * another load. The Weather.OnWeatherLoadedListner callbacks hide the spinner, stamp the
 * last-updated time and pass the data to setValues, which calls one setter per section; each
 * setter hides its section and divider when the data is empty and shows them again otherwise.
 * Tapping the thumbnail builds one PlayerView inside the video layout, which toggleFullScreen
 * moves to the top-level layout and back, while the lifecycle methods pause and tear down the
 * player.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.ads.AdUtils;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

/**
 * Serves as its own ad-container listener, swipe-refresh listener and weather-load listener, so
 * every result of a load or ad request comes back into this activity.
 */
public class NativeWeatherActivity extends MFFragmentActivity implements onAdContainerReadyListener, SwipeRefreshLayout.OnRefreshListener, Weather.OnWeatherLoadedListner {

    private TextView mBadgeTxt;
    private TextView mLocation;
    private ImageView imgView;
    private TextView mFeelsLikeTxt;
    private TextView mCurDegree;
    private TextView mCurDayNight;
    private ImageView mCurIcon;
    private TextView mCurCondition;
    private TextView mCurWind;
    private TextView mCurWindDir;
    private ProgressBar progressBar;
    private TextView mCurHumidityval;
    private TextView mCurPressureval;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewHr;
    private DailyForecastViewAdapter mWeeklyAdapter;
    private HourlyForecastViewAdapter mHourlyAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView mForecasttxt;
    private TextView txtTimestamp;
    /**
     * Read once in onCreate from the "weatherUrl" intent extra; when it is null or empty, onResume
     * and onRefresh call the boolean overload of Weather.setWeather instead of the URL overload.
     */
    private String weatherUrl;
    private PlayerView vdoPlayer;
    /**
     * The video_forecast_layout container; it holds the thumbnail, play icon and loading bar, and
     * is where the PlayerView is first attached and where it returns when leaving full screen.
     */
    private ViewGroup rootView;
    /**
     * Stays null until the first thumbnail tap, which is why every lifecycle method checks it
     * before use.
     */
    private InlineVideoPlayer inlineExoPlayer;
    /**
     * True while vdoPlayer is attached to main_layout instead of rootView; only toggleFullScreen
     * changes it, after the view has been moved.
     */
    private boolean isFullScreen;
    private TextView doneTxt;
    private TextView radar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_weather_page);
        // The logo is made visible only when the nativeWeatherPageBranding flag is true; otherwise
        // it keeps the visibility set in the layout.
        if (getResources().getBoolean(R.bool.nativeWeatherPageBranding)) {
            findViewById(R.id.appLogo).setVisibility(View.VISIBLE);
        }
        setPortraitOnlyOnPhone();
        setupRefreshLayout();
        setupUI();
        // Only stored here; onResume runs after onCreate, so the URL is in place before the first
        // load starts.
        weatherUrl = getIntent().getStringExtra("weatherUrl");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(NetworkHelper.isNetworkConnected(this, false)) {
            // The spinner replaces the content until one of the three Weather callbacks hides it
            // again.
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_layout_weather).setVisibility(View.GONE);
            if(!TextUtils.isEmpty(weatherUrl)) {
                Weather.setWeather(this, this, weatherUrl);
            } else {
                Weather.setWeather(this, this, false);
            }
        } else {
            // Offline with an earlier result still held in the static Weather.weatherInfo: draw it
            // and tell the user it is cached; with nothing cached only the error is shown and the
            // spinner state is left unchanged.
            if (Weather.weatherInfo != null) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
                setValues(Weather.weatherInfo);
                showSnackBar("Error fetching data from server. Loading app with cached data...");
            } else {
                showSnackBar("Cannot connect to internet. Please try again later...");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves full-screen video first, so closing the screen from full screen takes a
        // second press.
        if (isFullScreen) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes a video that was paused by onPause or onStop when the screen comes back.
        if (inlineExoPlayer != null) {
            inlineExoPlayer.resumeVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy, and any exception from the player is swallowed so
        // super.onDestroy is still reached.
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
            } catch (Exception ignored) {

            }
        }
        super.onDestroy();
    }

    private void setupUI() {
        mBadgeTxt = findViewById(R.id.badgetxt);
        mLocation = findViewById(R.id.location);
        mCurIcon = findViewById(R.id.curimage);
        mFeelsLikeTxt = findViewById(R.id.feels_like);
        mCurDegree = findViewById(R.id.cur_degree);
        mCurCondition = findViewById(R.id.cur_condition);
        mCurDayNight = findViewById(R.id.day_temperature);
        mCurWind = findViewById(R.id.wind);
        mCurWindDir = findViewById(R.id.wind_direction);
        mCurHumidityval = findViewById(R.id.humidity);
        mCurPressureval = findViewById(R.id.pressure);
        mForecasttxt = findViewById(R.id.forecast_txt);
        radar = findViewById(R.id.radar_title);
        rootView = findViewById(R.id.video_forecast_layout);
        recyclerViewHr = findViewById(R.id.hourly_forecast);
        recyclerView = findViewById(R.id.weekly_forecast);
        doneTxt = findViewById(R.id.done);
        UIUtils.setAppColor(doneTxt);
        // The Done label acts like the back key, so it also leaves full screen before closing the
        // screen.
        doneTxt.setOnClickListener(v -> onBackPressed());
    }

    private void setValues(Weather.WeatherInfo weatherInfo) {
        // A null argument falls back to the static Weather.weatherInfo, and every later field read
        // in this method repeats the same choice, so all sections come from the same object.
        Weather.CurrentWeather currentWeatherInfo = weatherInfo == null ? Weather.weatherInfo.currentWeatherInfo : weatherInfo.currentWeatherInfo;
        setCurrentWeatherUI(currentWeatherInfo);
        String videoForecastUrl = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).videoForecastUrl;
        String videoForecastThumbnailUrl = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).videoForecastThumbnailUrl;
        setVideoForecast(videoForecastUrl, videoForecastThumbnailUrl);
        String forecastDetail = (weatherInfo == null ? Weather.weatherInfo.stationForecast : weatherInfo.stationForecast).forecastDetail;
        setWeatherForecastTextLayout(forecastDetail);
        // The shared "today" header and divider1 are hidden only when both the text forecast and
        // the video are empty, and shown again when a later load has either.
        if(isForecastTxtEmpty(forecastDetail) && isVideoUrlEmpty(videoForecastUrl)) {
            findViewById(R.id.today_forecast_txt).setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
        } else {
            findViewById(R.id.today_forecast_txt).setVisibility(View.VISIBLE);
            findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        }
        // The radar link, hourly list and daily list follow the same pattern: each setter decides
        // on its own whether its section is shown.
        setRadarLink(weatherInfo == null ? Weather.weatherInfo.radar : weatherInfo.radar);
        setHourForecast(weatherInfo == null ? Weather.weatherInfo.hourWeathers : weatherInfo.hourWeathers);
        setWeekForecast(weatherInfo == null ? Weather.weatherInfo.dayWeathers : weatherInfo.dayWeathers);
        // Requests a banner on every data load, including refreshes; the ad arrives later through
        // onAdContainerReady.
        AdUtils.initBannerAdWaterFall(this, null, this, true);
    }

    private void setRadarLink(String radarLink) {
        if (!TextUtils.isEmpty(radarLink)) {
            radar.setVisibility(View.VISIBLE);
            findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            Spannable radarText = new SpannableString("Interactive Radar Click here ");
            // Characters 18 to 28 are "Click here " (after "Interactive" takes 0–10, a space,
            // "Radar" 12–16 and another space), so only that part turns blue.
            radarText.setSpan(new ForegroundColorSpan(Color.BLUE), 18, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            radar.setText(radarText);
            // The whole label opens radarLink, not only the blue part; the listener is replaced on
            // every load, so it uses the latest link.
            radar.setOnClickListener(v -> Utils.launchUrl(NativeWeatherActivity.this, radarLink, "Radar"));
        } else {
            radar.setVisibility(View.GONE);
            findViewById(R.id.divider2).setVisibility(View.GONE);
        }
    }

    private void setVideoForecast(String videoForecastUrl, String thumbnailUrl) {
        if (isVideoUrlEmpty(videoForecastUrl)) {
            findViewById(R.id.video_title).setVisibility(View.GONE);
            findViewById(R.id.video_forecast_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.video_title).setVisibility(View.VISIBLE);
            findViewById(R.id.video_forecast_layout).setVisibility(View.VISIBLE);
            // progressBar is assigned only here, and playVideo is reached only from the click
            // handler set below, so the player is handed the loading bar that sits inside
            // rootView.
            progressBar = rootView.findViewById(R.id.vdoLoading);
            // The play icon is shown again on each load; playVideo hides it once playback starts.
            rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
            imgView = findViewById(R.id.featureImage);
            Glide.with(imgView).load(thumbnailUrl).into(imgView);
            imgView.setOnClickListener(v -> {
                // The network check runs on each tap rather than when the listener is set, so a
                // tap after connectivity returns can still start the video.
                if (NetworkHelper.isNetworkConnected(this, true)) {
                    playVideo(videoForecastUrl, thumbnailUrl);
                }
            });
        }
    }

    private void setHourForecast(ArrayList<Weather.HourWeather> hourWeather) {
        // Null and empty lists are treated alike: title, list and divider are all hidden.
        if (hourWeather == null || hourWeather.size() == 0) {
            findViewById(R.id.hourly_title).setVisibility(View.GONE);
            recyclerViewHr.setVisibility(View.GONE);
            findViewById(R.id.divider3).setVisibility(View.GONE);
            // The old adapter is notified even though its section is now hidden; it still holds
            // the list it was built with.
            if (mHourlyAdapter != null)
                mHourlyAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.hourly_title).setVisibility(View.VISIBLE);
            findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            recyclerViewHr.setVisibility(View.VISIBLE);
            recyclerViewHr.setHasFixedSize(true);
            recyclerViewHr.setFocusable(false);
            // A new layout manager and adapter are installed on every non-empty load, replacing
            // the previous list outright instead of updating it in place.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewHr.setLayoutManager(layoutManager);
            mHourlyAdapter = new HourlyForecastViewAdapter(this, hourWeather);
            recyclerViewHr.setAdapter(mHourlyAdapter);
        }
    }

    private void setWeekForecast(ArrayList<Weather.DayWeather> dayWeather) {
        // Same hide-or-rebuild rule as setHourForecast, but the list is vertical.
        if (dayWeather == null || dayWeather.size() == 0) {
            findViewById(R.id.weekly_title).setVisibility(View.GONE);
            findViewById(R.id.divider4).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (mWeeklyAdapter != null)
                mWeeklyAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.weekly_title).setVisibility(View.VISIBLE);
            findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setFocusable(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            mWeeklyAdapter = new DailyForecastViewAdapter(this, dayWeather);
            recyclerView.setAdapter(mWeeklyAdapter);
            // Nested scrolling is turned off so the daily list scrolls with the surrounding page
            // instead of on its own.
            recyclerView.setNestedScrollingEnabled(false);
        }
    }

    private boolean isVideoUrlEmpty(String videoForecastUrl) {
        return TextUtils.isEmpty(videoForecastUrl);
    }

    private void setWeatherForecastTextLayout(String forecastDetail) {
        if (isForecastTxtEmpty(forecastDetail)) {
            mForecasttxt.setVisibility(View.GONE);
            findViewById(R.id.forecast_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.forecast_title).setVisibility(View.VISIBLE);
            mForecasttxt.setVisibility(View.VISIBLE);
            mForecasttxt.setText(forecastDetail);
        }
    }

    private boolean isForecastTxtEmpty(String forecastDetail) {
        return TextUtils.isEmpty(forecastDetail);
    }

    private void setCurrentWeatherUI(Weather.CurrentWeather currentWeatherInfo) {
        if (currentWeatherInfo != null) {
            // A null currentWeatherInfo leaves every current-conditions view as it was, so an
            // earlier result stays on screen.
            mBadgeTxt.setText(currentWeatherInfo.titleDescription);
            mLocation.setText(currentWeatherInfo.location);
            if (!TextUtils.isEmpty(currentWeatherInfo.tempF)) {
                // Appends a degree sign: a tempF of "72" is shown as "72°"; an empty value leaves
                // the previous text.
                mCurDegree.setText(currentWeatherInfo.tempF + (char) 0x00B0);
            }
            Glide.with(mCurIcon).load(currentWeatherInfo.weatherIconUrl).into(mCurIcon);
            mCurCondition.setText(currentWeatherInfo.weatherDesc);
            if (!TextUtils.isEmpty(currentWeatherInfo.tempLow)) {
                // Shown only when tempLow is non-empty: tempLow "41" and tempHigh "58" give "41° /
                // 58°".
                mCurDayNight.setText(currentWeatherInfo.tempLow + (char) 0x00B0 + " / " + currentWeatherInfo.tempHigh + (char) 0x00B0);
            }
            // The label stays even when the value is empty, with a single space in its place, so
            // the row never disappears.
            String tempFeelLike = "Feels Like : " + (TextUtils.isEmpty(currentWeatherInfo.tempRealFeel) ? " " : currentWeatherInfo.tempRealFeel + (char) 0x00B0 + " ");
            Spannable spannable = new SpannableString(tempFeelLike);
            // Colors only the label: in "Feels Like : 68° " the colon is at index 11, so indices
            // 0–10, "Feels Like ", turn dark gray while the colon and value keep the default
            // color.
            spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, tempFeelLike.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mFeelsLikeTxt.setText(spannable);

            // Example: windspeedMiles "12" gives "Wind Speed : 12 " followed by the milesperHr
            // string; the three rows below use the same label, colon and value pattern.
            String windSpeed = "Wind Speed : " + (TextUtils.isEmpty(currentWeatherInfo.windspeedMiles) ? " " : currentWeatherInfo.windspeedMiles + " " + getString(R.string.milesperHr));
            Spannable spannableSpeed = new SpannableString(windSpeed);
            spannableSpeed.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, windSpeed.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurWind.setText(spannableSpeed);

            String windDirection = "Wind Direction : " + (TextUtils.isEmpty(currentWeatherInfo.winddir16Point) ? " " : currentWeatherInfo.winddir16Point);
            Spannable spannableDirection = new SpannableString(windDirection);
            spannableDirection.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, windDirection.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurWindDir.setText(spannableDirection);

            // The percent sign is added here in code, while pressure takes its unit from the
            // pressureUnit string resource.
            String humidity = "Humidity : " + (TextUtils.isEmpty(currentWeatherInfo.humidity) ? " " : currentWeatherInfo.humidity + " %");
            Spannable spannableHumidity = new SpannableString(humidity);
            spannableHumidity.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, humidity.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurHumidityval.setText(spannableHumidity);

            String pressure = "Pressure : " + (TextUtils.isEmpty(currentWeatherInfo.pressure) ? " " : currentWeatherInfo.pressure + " " + getString(R.string.pressureUnit));
            Spannable spannablePressure = new SpannableString(pressure);
            spannablePressure.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, pressure.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCurPressureval.setText(spannablePressure);


        }
    }

    /**
     * Binds one hourly entry per item from the list it was built with; setHourForecast swaps in a
     * new adapter rather than changing this list.
     */
    private class HourlyForecastViewAdapter extends RecyclerView.Adapter<HourlyForecastViewAdapter.ViewHolder> {


        private LayoutInflater mInflater;
        private ArrayList<Weather.HourWeather> hourlyForecast;

        public HourlyForecastViewAdapter(Context context, ArrayList<Weather.HourWeather> data) {
            this.mInflater = LayoutInflater.from(context);
            this.hourlyForecast = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.hourly_forecast_layout, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // An exception while binding one item is printed and the rest of that item's binding
            // is skipped, so the row can be left partly filled.
            try {
                if (hourlyForecast.get(position).date != null && !TextUtils.isEmpty(hourlyForecast.get(position).date)) {
                    holder.dayTextView.setText(hourlyForecast.get(position).date);
                }

                if (!TextUtils.isEmpty(hourlyForecast.get(position).temp)) {
                    holder.maxTempTextView.setText(hourlyForecast.get(position).temp + (char) 0x00B0);
                }
                // Precipitation visibility is set both ways on each bind, because a recycled row
                // may have been hidden by an earlier item.
                if (!TextUtils.isEmpty(hourlyForecast.get(position).precipMM)) {
                    holder.precipTextView.setText(hourlyForecast.get(position).precipMM + " %");
                    holder.precipTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.precipTextView.setVisibility(View.GONE);
                }

                // The icon is loaded for every item, even when the text fields are skipped because
                // they are empty.
                Glide.with(holder.weatherIcon).load(hourlyForecast.get(position).weatherIconUrl).into(holder.weatherIcon);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return hourlyForecast.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView dayTextView;
            private TextView maxTempTextView;
            private ImageView weatherIcon;
            private TextView precipTextView;
            private TextView windTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                dayTextView = itemView.findViewById(R.id.time);
                maxTempTextView = itemView.findViewById(R.id.degree);
                weatherIcon = itemView.findViewById(R.id.icon);
                precipTextView = itemView.findViewById(R.id.precipchance);
            }
        }
    }

    /**
     * Binds one day per item; unlike the hourly adapter it has no exception guard around binding.
     */
    private class DailyForecastViewAdapter extends
            RecyclerView.Adapter<DailyForecastViewAdapter.ViewHolder> {


        private ArrayList<Weather.DayWeather> weekForecast;

        private final LayoutInflater mInflater;

        public DailyForecastViewAdapter(Context context, ArrayList<Weather.DayWeather> data) {
            this.mInflater = LayoutInflater.from(context);
            this.weekForecast = data;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

            View view = mInflater.inflate(R.layout.weekly_forecast_layout, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(DailyForecastViewAdapter.ViewHolder holder, int position) {
            if (weekForecast.get(position).date != null) {
                holder.dayTextView.setText(weekForecast.get(position).date);
            }
            if (!TextUtils.isEmpty(weekForecast.get(position).tempMaxF)) {

                // Builds "H 75°" from a tempMaxF of "75"; the span over index 0 to 1 sets only the
                // "H" to the weatherSmallestTxtsize dimension.
                Spannable spannable = new SpannableString("H " + weekForecast.get(position).tempMaxF + (char) 0x00B0);
                spannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.weatherSmallestTxtsize)), 0, 1, 0);
                holder.maxTempTextView.setText(spannable);
            }
            if (!TextUtils.isEmpty(weekForecast.get(position).tempMinF)) {

                // Same layout as the high temperature, with "L" shrunk, for example "L 52°".
                Spannable spannable = new SpannableString("L " + weekForecast.get(position).tempMinF + (char) 0x00B0);
                spannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.weatherSmallestTxtsize)), 0, 1, 0);
                holder.minTempTextView.setText(spannable);
            }
            if (!TextUtils.isEmpty(weekForecast.get(position).precipMM)) {
                // Shows precipMM followed by a space and the percent string resource; an empty
                // value leaves the text untouched.
                holder.conditionTextView.setText(weekForecast.get(position).precipMM + " " + getResources().getString(R.string.percent));
            }
            Glide.with(holder.weatherIcon).load(weekForecast.get(position).weatherIconUrl).into(holder.weatherIcon);
        }


        @Override
        public int getItemCount() {
            return weekForecast.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView dayTextView;
            public TextView maxTempTextView;
            public ImageView weatherIcon;
            public TextView conditionTextView;
            public TextView minTempTextView;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                dayTextView = itemView.findViewById(R.id.day);
                minTempTextView = itemView.findViewById(R.id.minTemp);
                maxTempTextView = itemView.findViewById(R.id.maxTemp);
                weatherIcon = itemView.findViewById(R.id.icon);
                conditionTextView = itemView.findViewById(R.id.precipchance);
                divider = itemView.findViewById(R.id.divider);

            }
        }
    }

    @Override
    public void onRefresh() {

        if (!NetworkHelper.isNetworkConnected(this, false)) {
            // No load is started while offline, so no callback will stop the refresh spinner; it
            // is stopped here.
            swipeRefreshLayout.setRefreshing(false);
            showSnackBar("Cannot connect to internet. Please try again later...");
        } else {
            // Differs from onResume only in passing true rather than false to the boolean
            // overload, and in leaving the spinner and content visibility alone.
            if(!TextUtils.isEmpty(weatherUrl)) {
                Weather.setWeather(this, this, weatherUrl);
            } else {
                Weather.setWeather(this, this, true);
            }
        }
    }

    public void showSnackBar(String message) {
        // Anchored to main_layout, the top-level layout that also hosts the player in full screen.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), message, Snackbar.LENGTH_LONG);
        View snackView = snackbar.getView();
        // The maroon background and white text are resolved against the current theme.
        snackView.setBackgroundColor(getResources().getColor(R.color.maroon, this.getTheme()));
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(android.R.color.white, this.getTheme()));
        snackbar.show();
    }

    @Override
    public void onWeatherLoaded() {
        // All three callbacks refresh the last-updated text and reveal main_layout_weather, even
        // on failure, so an earlier result stays visible under the error message.
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
        // This variant reads the static Weather.weatherInfo; the overload below uses the object it
        // is given.
        if (Weather.weatherInfo != null) {
            setValues(Weather.weatherInfo);
        } else {
            showSnackBar("Something went wrong.Please try again");
        }
        // Ends the swipe spinner whether the load was started by a pull or by onResume.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onWeatherLoaded(Weather.WeatherInfo weatherInfo) {
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
        if (weatherInfo != null) {
            setValues(weatherInfo);
        } else {
            showSnackBar("Something went wrong.Please try again");
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onWeatherNotLoaded() {
        txtTimestamp = findViewById(R.id.lastUpdated);
        txtTimestamp.setText(Weather.getLastUpdated(this));
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.main_layout_weather).setVisibility(View.VISIBLE);
        showSnackBar("Something went wrong.Please try again Later");
        swipeRefreshLayout.setRefreshing(false);
    }

    private void playVideo(String videoForecastUrl, String thumbnailUrl) {
        // Hides the play icon so it does not draw over the player.
        rootView.findViewById(R.id.playIcon).setVisibility(View.GONE);
        // Creates a new InlineVideoPlayer on each tap, while createPlayer returns the same
        // PlayerView after the first tap.
        inlineExoPlayer = new InlineVideoPlayer();
        vdoPlayer = createPlayer(this);
        vdoPlayer.setVisibility(View.VISIBLE);
        VideoInfo videoInfo = new VideoInfo(videoForecastUrl, "Weather");
        videoInfo.setThumbnailUrl(thumbnailUrl);
        // The loading bar from rootView is passed in so the player can show it while buffering.
        inlineExoPlayer.create(this, vdoPlayer, progressBar, videoInfo);
        inlineExoPlayer.play();
    }

    private PlayerView createPlayer(final Context context) {

        // Inflated and attached to rootView only the first time; later calls return the existing
        // view wherever it is attached, including main_layout in full screen.
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            // Match-parent and centered so the player covers the thumbnail; bringToFront puts it
            // above the image and play icon in drawing order.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            vdoPlayer.setLayoutParams(params);
            vdoPlayer.bringToFront();

            // The full-screen button in the player layout and the back key both go through
            // toggleFullScreen, so they stay in step with isFullScreen.
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(v -> toggleFullScreen()
            );
        }

        return vdoPlayer;
    }

    private void toggleFullScreen() {
        if (isFullScreen) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
        // The flag changes only after the move, so while enterFullScreen or exitFullScreen runs it
        // still holds the state being left.
        isFullScreen = !isFullScreen;
    }

    public void enterFullScreen() {
        // A view can have only one parent, so it is removed from rootView before being added to
        // main_layout.
        rootView.removeView(vdoPlayer);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        vdoPlayer.setLayoutParams(params);
        RelativeLayout relativeLayout = findViewById(R.id.main_layout);
        relativeLayout.addView(vdoPlayer);
        vdoPlayer.bringToFront();
        // Only phones are forced to landscape; other devices keep their current orientation.
        if (MFApp.isPhone()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void exitFullScreen() {
        RelativeLayout relativeLayout = findViewById(R.id.main_layout);
        // Reverses enterFullScreen; the centered match-parent params set there stay on the view
        // when it goes back into rootView.
        relativeLayout.removeView(vdoPlayer);
        rootView.addView(vdoPlayer);
        // Puts phones back to portrait after full-screen playback.
        if (MFApp.isPhone()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    private void setupRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Scaling on, with the spinner moving from 0 to 100 pixels from the top as it is pulled.
        swipeRefreshLayout.setProgressViewOffset(true, 0, 100);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The spinner's circle takes the app's color scheme from AppConfig.
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());

        // The background image is applied only when the use_section_front_background_image flag is
        // true.
        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }
    }

    @Override
    public void onAdContainerReady(View adContainer) {
        // Clearing first means each banner from a later setValues call replaces the old one
        // instead of stacking; failures such as the container not being a FrameLayout are printed
        // and ignored.
        try {
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).removeAllViews();
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).addView(adContainer);
            ((FrameLayout) findViewById(R.id.weatherAdContainer)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
