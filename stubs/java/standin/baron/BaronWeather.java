// Stand-in for the Baron weather SDK (its start-up, permission hand-off and its forecast, alerts and map
// screens), which is not rebuilt. Each screen is a plain BaronWeatherActivity page.
package standin.baron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Each launch call opens BaronWeatherActivity with a title and an optional ad code, adding the
 * new-task flag when the context is not an activity; permission results are only logged.
 */
public final class BaronWeather {
    private static final String TAG = "BaronWeather";
    private static Context appContext;

    private BaronWeather() {
    }

    public static void beginStartup(Activity activity) {
        initialize(activity);
    }

    // Ready once it has the application context.
    public static boolean initialize(Context context) {
        appContext = context.getApplicationContext();
        return appContext != null;
    }

    public static void launchForecast(Context context, String adCode) {
        launch(context, "Forecast", adCode);
    }

    public static void launchAlerts(Context context) {
        launch(context, "Alerts", null);
    }

    public static void launchMap(Context context, String adCode) {
        launch(context, "Map", adCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Log.d(TAG, permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
        }
    }

    private static void launch(Context context, String title, String adCode) {
        Intent intent = new Intent(context, BaronWeatherActivity.class);
        intent.putExtra(BaronWeatherActivity.EXTRA_TITLE, title);
        intent.putExtra(BaronWeatherActivity.EXTRA_AD_CODE, adCode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
