package com.calvabex.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The inline banner settings of a banner ad JSON (section or app "banner_ads"): how many rows lie
 * between two banners ("section_inline_freq") and the row before the first one
 * ("section_inline_start_row"). Missing values and bad JSON read as "".
 */
public class AdProperties {

    private String sectionInlineFreq = "";
    private String sectionInlineStartRow = "";

    public AdProperties(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                sectionInlineFreq = jsonObject.optString("section_inline_freq");
                sectionInlineStartRow = jsonObject.optString("section_inline_start_row");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSectionInlineFreq() {
        return sectionInlineFreq;
    }

    public String getSectionInlineStartRow() {
        return sectionInlineStartRow;
    }
}
