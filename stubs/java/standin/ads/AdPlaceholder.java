// Shared by the ad network stand-ins (Google Mobile Ads, Facebook Audience Network): the plain views they
// show instead of real ads, and the main-thread delivery of their callbacks (the real SDKs call back later,
// on the main thread, never from inside the load call).
package standin.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdPlaceholder {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdPlaceholder() {
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    /** Why a Google ad unit id cannot fill, or null: it must be an Ad Manager path ("/network/unit...")
     *  or an AdMob id ("ca-app-pub-N/N"). */
    public static String adUnitError(String unit) {
        if (unit == null || unit.isEmpty()) {
            return "No ad unit id";
        }
        return unit.matches("/\\d+/.+|ca-app-pub-\\d+/\\d+") ? null : "Invalid ad unit id " + unit;
    }

    /** A banner-sized box with the word "Ad"; a negative width fills the parent. Sizes are in dp. */
    public static TextView banner(Context context, int widthDp, int heightDp) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.parseColor("#333333"));
        view.setBackgroundColor(Color.parseColor("#DDDDDD"));
        int width = widthDp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(context, widthDp);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, dp(context, heightDp), Gravity.CENTER));
        return view;
    }

    /**
     * A full-screen dialog with the word "Ad" (tapping it calls onClick) and a "Close" button. Dismissing it
     * in any way calls onDismiss once.
     */
    public static Dialog fullScreen(Activity activity, Runnable onClick, Runnable onDismiss) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.parseColor("#222222"));
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> onClick.run());
        root.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> onDismiss.run());
        return dialog;
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
