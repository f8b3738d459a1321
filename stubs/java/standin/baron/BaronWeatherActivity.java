// Stand-in for the Baron weather SDK's forecast, alerts and map screens: a plain page showing the screen's
// title, the device's last known location and the ad code it was opened with.
package standin.baron;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Reads the title and ad code that BaronWeather.launch put in the intent and builds a vertical
 * page in code; the location shown comes from the first enabled provider with a last known fix, or
 * reads "unknown" when there is none or location permission is refused.
 */
public class BaronWeatherActivity extends Activity {
    static final String EXTRA_TITLE = "baronTitle";
    static final String EXTRA_AD_CODE = "baronAdCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String adCode = getIntent().getStringExtra(EXTRA_AD_CODE);
        setTitle(title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(this);
        titleView.setTextSize(22);
        titleView.setText(title);
        layout.addView(titleView);
        TextView locationView = new TextView(this);
        locationView.setText(locationText());
        layout.addView(locationView);
        if (!TextUtils.isEmpty(adCode)) {
            TextView adView = new TextView(this);
            adView.setText("Ad: " + adCode);
            layout.addView(adView);
        }
        setContentView(layout);
    }

    private String locationText() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return String.format(Locale.US, "Location: %.4f, %.4f", location.getLatitude(), location.getLongitude());
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return "Location: unknown";
    }
}
