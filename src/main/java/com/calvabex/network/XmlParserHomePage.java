/*
 * Runs the full RSS parse and keeps only the first item, in feed order, with a non-empty icon
 * path; a feed without one gives an empty list, and a failed parse still returns null.
 */
package com.calvabex.network;

import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The section-icon variant of XmlParser: only the first item that has an icon is returned.
 */
public class XmlParserHomePage extends XmlParser {

    @Override
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream inputStream, SectionHandler.NewsSection section) {
        ArrayList<ContentTable.ContentItem> items = super.parseContent(inputStream, section);
        if (items == null) {
            return null;
        }
        ArrayList<ContentTable.ContentItem> first = new ArrayList<>(0);
        for (ContentTable.ContentItem item : items) {
            if (!TextUtils.isEmpty(item.getIconPath())) {
                first.add(item);
                break;
            }
        }
        return first;
    }
}
