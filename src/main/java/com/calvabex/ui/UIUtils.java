/*
 * Static Android view helpers that tint widgets and build state-based drawables from the color
 * returned by AppConfig.getAppColorScheme(), read screen metrics and orientation, wire a
 * clear-on-tap behaviour into text fields, and open the section front screen. The color is fetched
 * again on every call rather than cached, so views styled at different times can differ if the
 * configured color changes. Several helpers wrap their work in try/catch and only print the stack
 * trace, so a failure leaves the view unchanged instead of crashing. getSelectorDrawable and
 * setStroke pair up: setStroke expects a background shaped like the one getSelectorDrawable
 * builds.
 */
package com.calvabex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

public class UIUtils {
    /**
     * The step divides the range evenly, giving six sizes: 80, 100, 120, 140, 160 and 180.
     */
    public static final int MIN_FONT_SIZE = 80;
    public static final int MAX_FONT_SIZE = 180;
    public static final int FONT_SIZE_STEP = 20;

    /**
     * Paint banner for various elements of the app.
     *
     * @param imageView takes a pointer to the imageview element
     * @param header    takes a pointer to the view containing the banner
     *                  image (imageview element)
     */
    public static void paintBanner(ImageView imageView, View header) {
        // Any exception, including a null view, is printed and swallowed, so the banner may simply
        // stay unpainted.
        try {
            imageView.setImageResource(R.drawable.pub_logo);
            header.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateImageButton(ImageView imageView, int resId, boolean isEnabled) {
        try {
            imageView.setImageResource(resId);

            // Enabled buttons get dark grey and disabled ones light grey; SRC_ATOP recolours only
            // the opaque pixels of the image, keeping its shape.
            if (isEnabled) {
                imageView.setColorFilter(0xff444444, PorterDuff.Mode.SRC_ATOP);
            } else {
                imageView.setColorFilter(0xffaaaaaa, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setWebViewTextSize(WebSettings settings, int textSize) {
        try {
            // setTextZoom takes a percentage where 100 is the normal size, so a value of 120
            // renders text at 1.2 times the default.
            settings.setTextZoom(textSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the system dimension is not found, which selects the
        // measured fallback below.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            Rect rectangle = new Rect();
            // The fallback casts the context to Activity, so callers reaching this branch must
            // pass an Activity; the top of the visible frame is where the status bar ends.
            Window window = ((Activity) context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        }
        return result;
    }

    public static void setEditTextClearButtonListener(final EditText editText) {
        try {
            editText.setOnTouchListener((v, event) -> {
                final EditText et = (EditText) v;
                final Drawable drawables[] = et.getCompoundDrawables();
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand drawable used as the clear icon.
                final Drawable rightDrawable = drawables[2];

                // A touch counts as hitting the icon when it lies inside the icon's strip at the
                // right edge; e.g. width 400, right padding 16 and icon width 48 mean any x above
                // 336 clears the field.
                if (rightDrawable != null && event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - rightDrawable.getIntrinsicWidth()) {
                    et.setText("");
                    try {
                        // The tag is cast to String, so a non-string tag throws into the inner
                        // catch after the text has already been cleared.
                        String tag = (String) editText.getTag();
                        UserPrefs userPrefs = new UserPrefs(MFApp.getContext());

                        // Matching is case-insensitive, and only the name, phone and email tags
                        // also wipe the stored preference; any other tag just clears the visible
                        // text.
                        if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("name")) {
                            userPrefs.setUserName("");
                        } else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("phone")) {
                            userPrefs.setUserPhone("");
                        } else if (!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase("email")) {
                            userPrefs.setUserEmail("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the touch so the field does not also move the
                    // cursor; false lets normal editing touches through.
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getLogicalScreenHeight(Activity activityContext) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activityContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static boolean isKindleFire() {
        // Matches the device manufacturer string case-insensitively.
        return (Build.MANUFACTURER.equalsIgnoreCase("Amazon"));
    }

    public static boolean isLandscape() {
        // Reads the orientation from the application context's current configuration rather than
        // from a specific activity.
        return MFApp.getContext().getResources().
                getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void launchSectionFront(Activity activity) {
        Log.d("", "launchSectionFront()");
        Intent intent = new Intent(activity, SectionFrontActivity.class);
        // With CLEAR_TOP, an existing section front on the back stack is brought forward and the
        // activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void setAppColor(View view) {
        // Branch order matters because SwitchCompat is a Button, Button is a TextView and SeekBar
        // is a ProgressBar; checking the parent class first would catch the subclass in the wrong
        // branch.
        int appColorScheme = AppConfig.getAppColorScheme();

        if (view instanceof SwitchCompat) {
            // A negative attribute means the state is absent, so the first row matches unchecked
            // switches (light grey) and the second checked ones (app color).
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
            };
            int[] thumbColors = new int[]{
                    Color.LTGRAY,
                    appColorScheme
            };

            int[] trackColors = new int[]{
                    Color.LTGRAY,
                    appColorScheme
            };
            ColorStateList colorStateList = new ColorStateList(states, thumbColors);
            ColorStateList trackStateList = new ColorStateList(states, trackColors);

            ((SwitchCompat) view).setThumbTintList(colorStateList);
            ((SwitchCompat) view).setTrackTintList(trackStateList);
        } else if (view instanceof Button) {
            view.setBackgroundColor(appColorScheme);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(appColorScheme);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(appColorScheme);
        } else if (view instanceof SeekBar) {
            // A zero color leaves the seek bar's own colours untouched, whereas the progress bar
            // branch below falls back to the default app color resource.
            if (appColorScheme != 0) {
                ((SeekBar) view).getProgressDrawable().setColorFilter(appColorScheme, PorterDuff.Mode.SRC_ATOP);
                ((SeekBar) view).getThumb().setColorFilter(appColorScheme, PorterDuff.Mode.SRC_ATOP);
            }
        } else if (view instanceof ProgressBar) {
            if (appColorScheme == 0) {
                ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(MFApp.getContext(), R.color.app_default_color)));
            } else {
                ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(appColorScheme));
            }
        }
    }

    public static void setAppColorStateList(View view) {
        // Alpha 170 of 255 makes the tint about 67% opaque.
        int appColorScheme = ColorUtils.setAlphaComponent(AppConfig.getAppColorScheme(), 170); // 67% (170/255)

        if (view instanceof TextView) {
            ColorStateList colorStateList = ColorStateList.valueOf(appColorScheme);
            // Text views, buttons included, get one flat tint for every state.
            view.setBackgroundTintList(colorStateList);
        } else if (view instanceof ImageView || view instanceof LinearLayout) {
            // Image views and linear layouts show light grey normally and the translucent app
            // color while pressed.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_pressed}
            };
            int[] colors = new int[]{
                    Color.LTGRAY,
                    appColorScheme
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            view.setBackgroundTintList(colorStateList);
        }
    }

    public static void setAppColor(Context context, MediaRouteButton mediaRouteButton, boolean isTintRequired) {
        // The drawable comes from the MediaRouter theme and is then tinted either with the app
        // color or with white.
        Drawable buttonDrawable = getMediaRouteButtonDrawable(context);

        if (isTintRequired) {
            DrawableCompat.setTint(buttonDrawable, AppConfig.getAppColorScheme());
        } else {
            DrawableCompat.setTint(buttonDrawable, ContextCompat.getColor(context, android.R.color.white));
        }

        mediaRouteButton.setRemoteIndicatorDrawable(buttonDrawable);
    }

    public static Drawable getMediaRouteButtonDrawable(Context context) {
        // Wrapping the context in the MediaRouter theme lets the styled-attribute lookup resolve
        // mediaRouteButtonStyle and its drawable.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Theme_MediaRouter);
        TypedArray array = themedContext.obtainStyledAttributes(null,
                R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = array.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The TypedArray is recycled after reading; the drawable already obtained stays usable.
        array.recycle();
        return drawable;
    }

    public static boolean isColorDark(int color) {
        // Uses luma weights 0.299, 0.587 and 0.114; pure red gives 1 - 0.299 = 0.701 (dark), while
        // grey 128 gives 1 - 128/255 ≈ 0.498 (not dark).
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Instance method: only the pressed state has a drawable, so nothing is drawn otherwise, and
     * alpha 100 of 255 keeps the pressed colour translucent.
     */
    public StateListDrawable getDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setAlpha(100);
        ColorDrawable colorDrawable = new ColorDrawable(AppConfig.getAppColorScheme());
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
        return stateListDrawable;
    }

    public static StateListDrawable getSelectorDrawable(Context context) {

        // The pressed look is a dark grey fill with a 1-pixel white outline; the normal look below
        // uses the app color with a dark grey outline.
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.OVAL);
        pressedDrawable.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
        pressedDrawable.setColor(Color.DKGRAY);
        pressedDrawable.setStroke(1, Color.WHITE);


        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.OVAL);
        normalDrawable.setCornerRadii(new float[]{8, 8, 8, 8, 0, 0, 0, 0});
        normalDrawable.setColor(AppConfig.getAppColorScheme());
        normalDrawable.setStroke(1, Color.DKGRAY);


        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        // StateListDrawable picks the first matching entry, and WILD_CARD matches every state, so
        // the pressed entry must be added before it.
        stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);
        return stateListDrawable;
    }

    public static void setStroke(ImageButton button) {
        // Requires a StateListDrawable background whose first two children are GradientDrawables,
        // such as the one built by getSelectorDrawable; any other background throws a
        // ClassCastException.
        StateListDrawable drawable = (StateListDrawable) button.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        Drawable[] children = drawableContainerState.getChildren();
        // Each non-null child triggers the same 2-pixel app-color stroke on children 0 and 1, so
        // the result is that both get the stroke.
        for (Drawable child : children) {
            if (child != null) {
                ((GradientDrawable) children[0]).setStroke(2, AppConfig.getAppColorScheme());
                ((GradientDrawable) children[1]).setStroke(2, AppConfig.getAppColorScheme());
            }
        }
    }

    public static boolean canShowWeatherWidgetOnSectionFront(Context context) {
        // Non-phone devices always show the widget; phones show it only at densities other than
        // low, medium and high, e.g. 320 dpi qualifies and 240 dpi does not.
        if (!MFApp.isPhone()) return true;

        int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        return screenDensity != DisplayMetrics.DENSITY_MEDIUM &&
                screenDensity != DisplayMetrics.DENSITY_HIGH &&
                screenDensity != DisplayMetrics.DENSITY_LOW;
    }

    public static void showSnackbarWithDismissAction(View view, String title) {
        // LENGTH_INDEFINITE keeps the snackbar visible until the dismiss action is tapped or it is
        // dismissed some other way.
        Snackbar snackbar = Snackbar.make(view,
                title, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("dismiss", v -> {
                    snackbar.dismiss();
                }
        ).show();
    }
}
