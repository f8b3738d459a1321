package com.calvabex.alerttable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *      This class parses the alert table feed.
 */
public class JsonParserAlertTable {

    /**
     * Returns the list of {@link AlertTableItem} parsed from the given
     * feed contents, which must be a JSON array. Returns null if the array is
     * empty or cannot be parsed.
     *
     * */
    public static ArrayList<AlertTableItem> parseAlertTableData(String feedContents) {
        // Malformed JSON or text that is not an array raises JSONException and gives null. An
        // empty array also gives null, so callers treat null as "nothing to show".
        try {
            JSONArray alertTableJsonArray = new JSONArray(feedContents);
            if (alertTableJsonArray.length() > 0) {

                ArrayList<AlertTableItem> alertTableItems = new ArrayList<>();

                for (int i = 0; i < alertTableJsonArray.length(); i++) {
                    // An element that is not an object throws, and the whole feed then yields
                    // null.
                    JSONObject jsonObject = alertTableJsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        alertTableItems.add(parseAlertTableItem(jsonObject));
                    }
                }

                return alertTableItems;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns {@link AlertTableItem} corresponding to the given alert table
     * item object of type {@link JSONObject}.
     *
     */
    private static AlertTableItem parseAlertTableItem(JSONObject alertTableItemJsonObject) {

        AlertTableItem item = new AlertTableItem();
        // optString returns "" for a missing key, so no setter receives null. The feed keys "text"
        // and "textBgColor" map to the description and the table background.
        item.setAction(alertTableItemJsonObject.optString("action"));
        item.setAlertBgColor(alertTableItemJsonObject.optString("alertBgColor"));
        item.setAlertTitle(alertTableItemJsonObject.optString("alertTitle"));
        item.setAlertTitleColor(alertTableItemJsonObject.optString("alertTitleColor"));
        item.setAlertDescriptionText(alertTableItemJsonObject.optString("text"));
        item.setAlertTableBgColor(alertTableItemJsonObject.optString("textBgColor"));
        item.setTextColor(alertTableItemJsonObject.optString("textColor"));

        return item;
    }
}
