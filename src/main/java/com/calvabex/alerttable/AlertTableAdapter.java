/*
 * Renders each alert as one text view; when a title is present it sits bold and larger on the
 * alert colour ahead of the description. A side strip at each end of the row is painted from the
 * same colours. Colours arrive as strings on the item and are parsed on every getView, so an
 * unparsable value throws there. Recycled rows are reused, and their text and backgrounds are set
 * again on each call.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.DrawableUtils;

import java.util.ArrayList;

/**
 * Rows of the alert table: the title on the alert colour, then the text on the table colour, as
 * the "My Home" list shows alerts.
 */
public class AlertTableAdapter extends ArrayAdapter<AlertTableItem> {

    public AlertTableAdapter(Activity activity, int resource, ArrayList<AlertTableItem> items) {
        super(activity, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.alert_table_item, parent, false);
        AlertTableItem item = getItem(position);
        TextView tvAlertText = row.findViewById(R.id.tvAlertText);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        int alertBgColor = Color.parseColor(item.getAlertBgColor());
        int alertTitleColor = Color.parseColor(item.getAlertTitleColor());
        int alertTextColor = Color.parseColor(item.getTextColor());
        int alertTableBgColor = Color.parseColor(item.getAlertTableBgColor());

        String alertTitle = item.getAlertTitle();
        String text = item.getAlertDescriptionText();
        if (!TextUtils.isEmpty(alertTitle)) {
            // "  title  " is bold, 4 px larger and on the alert colour; the text follows
            int titleLength = alertTitle.length() + 4;
            SpannableString spannable = new SpannableString("  " + alertTitle + "    " + text);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, titleLength, 0);
            // The size is in pixels (dip false), matching getTextSize, which returns pixels.
            spannable.setSpan(new AbsoluteSizeSpan((int) tvAlertText.getTextSize() + 4, false), 0, titleLength, 0);
            spannable.setSpan(new BackgroundColorSpan(alertBgColor), 0, titleLength, 0);
            spannable.setSpan(new ForegroundColorSpan(alertTitleColor), 0, titleLength, 0);
            // The text colour starts one character later, at 10 in the example, so the last gap
            // space keeps the view's colour; the description itself starts at 11.
            spannable.setSpan(new ForegroundColorSpan(alertTextColor), titleLength + 1, spannable.length(), 0);
            tvAlertText.setText(spannable);
        } else {
            tvAlertText.setText(text);
            tvAlertText.setTextColor(alertTextColor);
        }
        // The table colour fills the whole text view, and the title span paints its own background
        // on top of it.
        tvAlertText.setBackgroundColor(alertTableBgColor);

        int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.sidePadding);
        // The left strip takes the alert colour and the right strip the table colour, each with
        // corners the size of the side padding.
        row.findViewById(R.id.leftView).setBackground(new DrawableUtils.RectDrawable(alertBgColor).setCorners(sidePadding, 0, 0, sidePadding));
        row.findViewById(R.id.rightView).setBackground(new DrawableUtils.RectDrawable(alertTableBgColor).setCorners(0, sidePadding, sidePadding, 0));
        return row;
    }
}
