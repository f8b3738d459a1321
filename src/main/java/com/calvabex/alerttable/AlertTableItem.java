/*
 * Holds one alert's texts, colours and action as seven mutable strings that callers fill through
 * the setters, and gives the alert value equality, so two separately built items with the same
 * content compare equal and hash alike.
 */
package com.calvabex.alerttable;

import java.util.Objects;

/**
 * One alert of the alert table feed. The colours are Color.parseColor strings.
 */
public class AlertTableItem {

    /**
     * Every field starts null and stays null until its setter runs; nothing here checks or parses
     * a value, so an unset or malformed colour only shows up where it is used.
     */
    private String action;
    private String alertBgColor;
    private String alertTitle;
    private String alertTitleColor;
    private String alertDescriptionText;
    private String alertTableBgColor;
    private String textColor;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAlertBgColor() {
        return alertBgColor;
    }

    public void setAlertBgColor(String alertBgColor) {
        this.alertBgColor = alertBgColor;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getAlertTitleColor() {
        return alertTitleColor;
    }

    public void setAlertTitleColor(String alertTitleColor) {
        this.alertTitleColor = alertTitleColor;
    }

    public String getAlertDescriptionText() {
        return alertDescriptionText;
    }

    public void setAlertDescriptionText(String alertDescriptionText) {
        this.alertDescriptionText = alertDescriptionText;
    }

    public String getAlertTableBgColor() {
        return alertTableBgColor;
    }

    public void setAlertTableBgColor(String alertTableBgColor) {
        this.alertTableBgColor = alertTableBgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    // two alerts are the same when everything shown and done is the same
    @Override
    public boolean equals(Object o) {
        // Uses instanceof rather than a class comparison, so a subclass instance can equal an
        // AlertTableItem; a null argument fails the check and gives false.
        if (this == o) return true;
        if (!(o instanceof AlertTableItem)) return false;
        AlertTableItem item = (AlertTableItem) o;
        // Objects.equals makes each comparison null-safe, so two fresh items with every field null
        // are equal.
        return Objects.equals(action, item.action)
                && Objects.equals(alertBgColor, item.alertBgColor)
                && Objects.equals(alertTitle, item.alertTitle)
                && Objects.equals(alertTitleColor, item.alertTitleColor)
                && Objects.equals(alertDescriptionText, item.alertDescriptionText)
                && Objects.equals(alertTableBgColor, item.alertTableBgColor)
                && Objects.equals(textColor, item.textColor);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items get equal hashes; the
        // fields are mutable, so changing one after the item is stored in a hash-based set or map
        // leaves it filed under its old hash.
        return Objects.hash(action, alertBgColor, alertTitle, alertTitleColor, alertDescriptionText,
                alertTableBgColor, textColor);
    }
}
