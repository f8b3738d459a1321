/*
 * Keeps one shared, lazily created list of alert items downloaded from the configured alert URL
 * and parsed from JSON. getAlerts returns the cached list while it is at most two minutes old and
 * otherwise downloads and parses it synchronously before returning. forceRefresh zeroes the
 * timestamp so the next non-recreate call downloads again.
 */
package com.calvabex.model;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

import java.util.ArrayList;
import java.util.Date;

public class AlertTableModel {
	private static AlertTableModel alertTableHelper = null;
	private static final int UPDATE_INTERVAL = 120000;// 2 min
	private boolean isDownloading = false;
	private long lastUpdated;
	private ArrayList<AlertTableItem> alertTableList;

	private AlertTableModel() {
	}

	public static AlertTableModel getInstance() {
		if (alertTableHelper == null)
			alertTableHelper = new AlertTableModel();
		return alertTableHelper;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * When isRecreate is true the cached list is returned whatever its age, and it can be null if
	 * no download has succeeded yet.
	 */
	public ArrayList<AlertTableItem> getAlerts(boolean isRecreate) {
		if (isRecreate)
			return alertTableList;

		if (lastUpdated != 0
				&& (new Date().getTime() - lastUpdated) <= UPDATE_INTERVAL)// if most recent update alert list
			return alertTableList;

		if (!isDownloading) { // Check if downloading thread is running
			downloadAlertTable(); // Download alerts data, list will be
									// updated
		}
		return alertTableList;
	}

	/**
	 * A null or empty parse result, or any exception, leaves alertTableList null and lastUpdated
	 * untouched, so the next call downloads again.
	 */
	private boolean downloadAlertTable() {
		try {
			String url = AppConfig.getAlertTableUrl();
			String jsonData = NetworkHelper.getDataAsString(url);
			alertTableList = JsonParserAlertTable.parseAlertTableData(jsonData);
			if (alertTableList != null && alertTableList.size() > 0) {
				lastUpdated = new Date().getTime();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		alertTableList = null;
		return false;
	}

	/**
	 * Returns this so a refresh can be chained, as in forceRefresh().getAlerts(false).
	 */
	public AlertTableModel forceRefresh() {
		lastUpdated = 0;
		return this;
	}
}
