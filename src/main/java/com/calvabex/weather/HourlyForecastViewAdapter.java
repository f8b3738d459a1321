/*
 * Binds a list of hourly weather entries to RecyclerView rows. onCreateViewHolder inflates a row,
 * attaches the shared click listener and caches the row's four views in a ViewHolder, and
 * onBindViewHolder fills those views from the entry at the row's position. The list is held by
 * reference and its size is read on each getItemCount call, so a caller that changes it must
 * notify the adapter.
 */
package com.calvabex.weather;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

/**
 * The hourly row of the My Home weather cell, one hourly_forecast_layout per hour. A tap on an
 * hour goes to the given listener (the weather cell's own click handling).
 */
public class HourlyForecastViewAdapter extends RecyclerView.Adapter<HourlyForecastViewAdapter.ViewHolder> {
    private final ArrayList<Weather.HourWeather> hourlyForecast;
    private final View.OnClickListener onClickListener;

    public HourlyForecastViewAdapter(ArrayList<Weather.HourWeather> data, View.OnClickListener onClickListener) {
        this.hourlyForecast = data;
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hourly_forecast_layout, parent, false);
        // One listener serves every row; it receives the tapped row's view, not the hour's
        // position.
        view.setOnClickListener(onClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Weather.HourWeather hour = hourlyForecast.get(position);
            if (!TextUtils.isEmpty(hour.date)) {
                holder.timeTextView.setText(hour.date);
            }
            if (!TextUtils.isEmpty(hour.temp)) {
                // Appends the degree sign, so "21" shows as "21°".
                holder.tempTextView.setText(hour.temp + (char) 0x00B0);
            }
            if (!TextUtils.isEmpty(hour.precipMM)) {
                // The value gets a percent suffix, so "30" shows as "30 %"; when the value is
                // empty the view is set to GONE and takes no space in the row.
                holder.precipTextView.setText(hour.precipMM + " %");
                holder.precipTextView.setVisibility(View.VISIBLE);
            } else {
                holder.precipTextView.setVisibility(View.GONE);
            }
            // Glide loads the icon asynchronously and ties the request to this view, so binding
            // the view again for another hour replaces the earlier request.
            Glide.with(holder.weatherIcon).load(hour.weatherIconUrl).into(holder.weatherIcon);
        } catch (Exception e) {
            // Any failure while binding, such as a position outside the list, is only printed, and
            // the row keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return hourlyForecast.size();
    }

    /**
     * Looks up the row's views once, so binding does not search the hierarchy on every scroll.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeTextView;
        private final TextView tempTextView;
        private final ImageView weatherIcon;
        private final TextView precipTextView;

        ViewHolder(View itemView) {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.time);
            tempTextView = itemView.findViewById(R.id.degree);
            weatherIcon = itemView.findViewById(R.id.icon);
            precipTextView = itemView.findViewById(R.id.precipchance);
        }
    }
}
