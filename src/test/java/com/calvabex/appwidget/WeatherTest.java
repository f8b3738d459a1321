/*
 * Checks weather in four places (the section front header, the My Home weather row, the weather
 * activity and the home screen widget), plus the location sheet of section 22. setUp clears the
 * static weather in Weather and WeatherWidgetProvider and sets Weather's private lastUpdated to 0
 * by reflection, so no fetch carries over between tests. The WidgetHost shadow makes a
 * provider-wide widget update reach each widget id, which lets widget read the views the widget
 * service built. Two tests stop the feed server and restart it in finally; zip codes passed to
 * loadConfig select other weather.
 */
package com.calvabex.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppTestBase;
import com.calvabex.activity.NativeWeatherActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.adapter.MyHomeSectionAdapter;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Weather;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;

import feedserver.FeedServer;

/** Weather from the feed stand-in (zip 12345: Riverbend, 68°, Partly Cloudy), on an xhdpi phone. */
@Config(qualifiers = "xhdpi", shadows = WeatherTest.WidgetHost.class)
public class WeatherTest extends AppTestBase {
    private Context app;

    /** The home screen: an update sent to the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Replaces the provider-wide update so it forwards to the id-based overload with every id
         * bound to that provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new UserPrefs(app).setCurrentPubId(1);
        // a fresh process: no weather loaded yet
        Weather.weatherInfo = null;
        WeatherWidgetProvider.weatherInfo = null;
        // lastUpdated is private, hence reflection; 0 keeps any fetch time from an earlier test
        // out of this one.
        Field lastUpdated = Weather.class.getDeclaredField("lastUpdated");
        lastUpdated.setAccessible(true);
        lastUpdated.set(null, 0L);
    }

    /** Loads the publication config as the app does, with another zip code when zip is not null. */
    private void loadConfig(String zip) throws Exception {
        // Fetches the sections, as the app does at start; a zip then overrides the config's
        // zipcode through readFromJson.
        NetworkHelper.getSections(app, true);
        if (zip != null) {
            AppConfig.readFromJson(publicationConfig().put("zipcode", zip));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void headerWeatherShowsOnTheSectionFrontAndTapOpensTheWeatherPage() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        View header = front.findViewById(R.id.weatherLayout);
        waitUntil("the header weather", () -> header.getVisibility() == View.VISIBLE);
        assertEquals("68\u00b0", text(front.getWindow().getDecorView(), R.id.temperature));
        assertNotNull(((ImageView) front.findViewById(R.id.weatherImage)).getDrawable());

        header.performClick();
        // The header starts the weather activity with an empty weatherUrl, the same extra the
        // other tests start it with.
        assertEquals("", started(NativeWeatherActivity.class).getStringExtra("weatherUrl"));
    }

    @Test
    public void myHomeWeatherRowShowsCurrentWeatherAndHours() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        SectionSelectorFragment.loadSection(SectionHandler.getSection(2), front);
        RecyclerView[] list = new RecyclerView[1];
        int[] pos = {-1};
        waitUntil("the weather row", () -> {
            list[0] = front.findViewById(R.id.recyclerView);
            // Keeps the last weather row found; the checks in the loop condition skip polls where
            // the list or its adapter is not ready yet.
            for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getItemCount(); i++)
                if (list[0].getAdapter().getItemViewType(i) == MyHomeSectionAdapter.RowType.WEATHER) pos[0] = i;
            return pos[0] >= 0;
        });
        list[0].scrollToPosition(pos[0]);
        // findViewHolderForAdapterPosition returns null until the scrolled-to row is laid out, so
        // the row is read only after this wait.
        waitUntil("the weather row shown", () -> list[0].findViewHolderForAdapterPosition(pos[0]) != null);
        View row = list[0].findViewHolderForAdapterPosition(pos[0]).itemView;
        assertEquals("68\u00b0", text(row, R.id.tvTemperature));
        assertEquals("Riverbend, NY", text(row, R.id.tvLocation));
        // Low then high: 54° minimum and 72° maximum.
        assertEquals("54\u00b0 / 72\u00b0", text(row, R.id.tvMinMaxTemp));
        assertEquals(12, ((RecyclerView) row.findViewById(R.id.rvHourlyForecast)).getAdapter().getItemCount());
    }

    @Test
    public void nativeWeatherPageShowsConditionsHoursDaysAndRefreshes() throws Exception {
        loadConfig(null);
        NativeWeatherActivity page = start(new Intent(app, NativeWeatherActivity.class).putExtra("weatherUrl", ""));
        View content = page.findViewById(R.id.main_layout_weather);
        waitUntil("the weather", () -> content.getVisibility() == View.VISIBLE);
        assertEquals("Riverbend, NY", text(content, R.id.location));
        assertEquals("68\u00b0", text(content, R.id.cur_degree));
        assertEquals("Partly Cloudy", text(content, R.id.cur_condition));
        // The feels-like text ends with a space, which the expected value keeps.
        assertEquals("Feels Like : 70\u00b0 ", text(content, R.id.feels_like));
        assertEquals(12, ((RecyclerView) page.findViewById(R.id.hourly_forecast)).getAdapter().getItemCount());
        assertEquals(5, ((RecyclerView) page.findViewById(R.id.weekly_forecast)).getAdapter().getItemCount());
        assertTrue(text(page.getWindow().getDecorView(), R.id.lastUpdated).startsWith("Updated: "));

        // pull to refresh fills the page again from the stand-in
        ((TextView) page.findViewById(R.id.cur_degree)).setText("");
        // The temperature was emptied first, so only a new fill restores 68°; refreshing is set to
        // true as a swipe would do, and onRefresh is called directly.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        page.onRefresh();
        // The refresh is done when the page turns refreshing off.
        waitUntil("the refresh", () -> !swipe.isRefreshing());
        assertEquals("68\u00b0", text(content, R.id.cur_degree));

        // a refresh with the stand-in down keeps the weather, so a tap on it still opens this page
        FeedServer.stop();
        // Restarting in finally keeps the server up for later tests even when the wait fails.
        try {
            swipe.setRefreshing(true);
            page.onRefresh();
            waitUntil("the failed refresh", () -> !swipe.isRefreshing());
        } finally {
            FeedServer.start(java.nio.file.Paths.get("stubs/feed-server/data"));
        }
        Weather.onWeatherClicked(page);
        started(NativeWeatherActivity.class);
    }

    @Test
    public void zipCodeWithoutWeatherShowsTheErrorOnTheWeatherPage() throws Exception {
        loadConfig("99999");
        NativeWeatherActivity page = start(new Intent(app, NativeWeatherActivity.class).putExtra("weatherUrl", ""));
        // The progress bar turning GONE marks the end of loading; the error is then shown in a
        // Snackbar.
        waitUntil("the end of loading", () -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Id of a Snackbar's text view in the Material library.
        TextView message = page.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull("no message shown", message);
        assertTrue(message.getText().toString().startsWith("Something went wrong.Please try again"));
    }

    private View widget(int id) {
        // Returns the view the shadow built from the widget's last RemoteViews.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private int addWidgetAndRunItsService() {
        // createWidget binds a new id to the provider with the weather layout; onHandleWork is
        // then called directly, so the service's work runs inside the test.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        Robolectric.buildService(WeatherWidgetProvider.WeatherService.class).create().get()
                .onHandleWork(new Intent(app, WeatherWidgetProvider.WeatherService.class));
        return id;
    }

    @Test
    public void homeScreenWidgetShowsWeatherAndItsTapOpensTheWeatherPage() throws Exception {
        // The provider's manifest metadata must point at widget_weather_info.
        assertEquals(R.xml.widget_weather_info, app.getPackageManager().getReceiverInfo(new ComponentName(app,
                WeatherWidgetProvider.class), PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        loadConfig(null);
        // Clears any weather loaded with the config, so the widget's values come from its own
        // service run.
        Weather.weatherInfo = null;
        int id = addWidgetAndRunItsService();
        View view = widget(id);
        assertEquals("68\u00b0", text(view, R.id.temperature_textview));
        assertEquals("Riverbend, NY", text(view, R.id.location_textview));
        assertEquals("Partly Cloudy", text(view, R.id.condition_textview));
        assertEquals(View.GONE, view.findViewById(R.id.loading).getVisibility());

        view.findViewById(R.id.weather_widget).performClick();
        assertEquals("", started(NativeWeatherActivity.class).getStringExtra("weatherUrl"));

        // with the stand-in down the widget keeps its last weather
        FeedServer.stop();
        try {
            // A second widget is added and the service runs again while the server is down; the
            // first widget's id must still show 68°.
            addWidgetAndRunItsService();
            assertEquals("68\u00b0", text(widget(id), R.id.temperature_textview));
        } finally {
            FeedServer.start(java.nio.file.Paths.get("stubs/feed-server/data"));
        }
    }

    @Test
    public void widgetTapFollowsTheWeatherDetailsLink() throws Exception {
        // Zip 54321 gives Lakeside weather whose tap opens a story in section 10 instead of the
        // weather page.
        loadConfig("54321");
        Weather.weatherInfo = null;
        View view = widget(addWidgetAndRunItsService());
        assertEquals("Lakeside, NY", text(view, R.id.location_textview));
        view.findViewById(R.id.weather_widget).performClick();
        Intent story = started(StoryViewActivity.class);
        assertEquals(10, ((SectionHandler.NewsSection) story.getSerializableExtra("SECTION")).mSectionId);
    }

    @Test
    public void baronSectionAsksForLocationThenOpensTheMap() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        SectionHandler.NewsSection radar = SectionHandler.getSection(22);
        SectionSelectorFragment.loadSection(radar, front);
        // Loading section 22 shows the location sheet first, found by its class name as fragment
        // tag.
        waitUntil("the location sheet", () -> front.getSupportFragmentManager()
                .findFragmentByTag(LocationPermissionDialogFragment.class.getName()) != null);
        DialogFragment sheet = (DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag(LocationPermissionDialogFragment.class.getName());
        sheet.getDialog().findViewById(R.id.btnShareLocation).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(front).getLastRequestedPermission().requestedPermissions[0]);
        dropStarted(); // the system's permission screen

        // With the permission granted and GPS enabled, loading the section again starts the map
        // activity, titled "Map".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SectionSelectorFragment.loadSection(radar, front);
        assertEquals("Map", started(standin.baron.BaronWeatherActivity.class).getStringExtra("baronTitle"));
    }
}
