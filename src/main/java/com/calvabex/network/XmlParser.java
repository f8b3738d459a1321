/*
 * Walks an RSS feed with a namespace-aware pull parser and turns each item element into a
 * ContentItem, in feed order. parseContent finds item start tags, readItem consumes one item up to
 * its end tag, and readMedia and skip consume nested elements the same way, so each helper must
 * leave the parser on the end tag of the element it started on. Any exception, such as a
 * non-numeric id or a malformed document, abandons the whole feed.
 */
package com.calvabex.network;

import android.util.Xml;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an RSS 2.0 story feed into content items, filling what JsonParser fills from the JSON
 * feed. Standard elements: title, link (uri), description, guid (asset id), pubDate, author,
 * comments (comments url), content:encoded (story HTML), media:thumbnail (icon) and media:content
 * (media list: url, medium, duration, with media:thumbnail, media:description as caption,
 * media:subTitle as dfxp). Other fields are simple elements in any namespace: id, type (default
 * "story"), subtype, paid, sticky, priority, caption, shareUrl, dfxp, daiAssetKey, daiApiKey,
 * parentId, subCategoryId.
 */
public class XmlParser {
    /**
     * Media RSS namespace: elements in it get a "media:" prefix before matching, while elements of
     * any other namespace match by local name alone.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    /**
     * Returns null if the stream is not a readable feed. Items take the section's id.
     */
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream inputStream, SectionHandler.NewsSection section) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives local names, so content:encoded arrives as encoded
            // and dc:creator as creator.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration or the stream
            // itself.
            parser.setInput(inputStream, null);
            ArrayList<ContentTable.ContentItem> items = new ArrayList<>(0);
            // Counts items from 0 in feed order, so sortOrder keeps the feed's ordering.
            int sortOrder = 0;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    ContentTable.ContentItem item = readItem(parser);
                    item.setSectionId(section.mSectionId);
                    item.setSortOrder(sortOrder++);
                    items.add(item);
                }
            }
            // A feed with no item elements gives an empty list, not null.
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The stream is closed on every path; a failure to close is ignored.
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    private ContentTable.ContentItem readItem(XmlPullParser parser) throws Exception {
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        // pubDate carries its own zone, so unlike the JSON feed's local times it needs no offset.
        item.setType("story");
        JSONArray media = null;
        // The loop stops at the first end tag at the item's own depth, which is the item's closing
        // tag; end tags of its children are deeper.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // A thumbnail nested in media:content is consumed by readMedia, so this case sees only
            // item-level thumbnails.
            String name = (MEDIA_NS.equals(parser.getNamespace()) ? "media:" : "") + parser.getName();
            switch (name) {
                case "media:thumbnail":
                    item.setIconPath(parser.getAttributeValue(null, "url"));
                    skip(parser);
                    break;
                case "media:content":
                    if (media == null) {
                        media = new JSONArray();
                    }
                    // The entry is read even when the list is full, so the parser still moves past
                    // the whole element.
                    JSONObject entry = readMedia(parser);
                    if (media.length() < NetworkHelper.MAX_MEDIA_ITEMS) {
                        media.put(entry);
                    }
                    break;
                case "id":
                    // A non-numeric id throws, which makes parseContent return null for the whole
                    // feed; the readInt fields behave the same.
                    item.setContentId(Long.parseLong(parser.nextText().trim()));
                    break;
                case "title":
                    item.setTitle(parser.nextText());
                    break;
                case "link":
                    item.setUrl(parser.nextText().trim());
                    break;
                case "description":
                    item.setDescription(parser.nextText());
                    break;
                case "guid":
                    item.setAssetId(parser.nextText().trim());
                    break;
                case "pubDate":
                    // readDate returns null when neither date form parses, so the pub date is then
                    // set to null.
                    item.setPubDate(readDate(parser.nextText().trim()));
                    break;
                case "author":
                case "creator":
                    item.setAuthor(parser.nextText());
                    break;
                case "comments":
                    item.setCommentsUrl(parser.nextText().trim());
                    break;
                case "encoded":
                    item.setContent(parser.nextText());
                    break;
                case "type":
                    item.setType(parser.nextText().trim());
                    break;
                case "subtype":
                    item.setSubType(parser.nextText().trim());
                    break;
                case "paid":
                    item.setIsPaid(readInt(parser) > 0);
                    break;
                case "sticky":
                    item.setIsSticky(readInt(parser) > 0);
                    break;
                case "priority":
                    item.setPriority(readInt(parser));
                    break;
                case "caption":
                    item.setCaption(parser.nextText());
                    break;
                case "shareUrl":
                    item.setShareUrl(parser.nextText().trim());
                    break;
                case "dfxp":
                    item.setDfxpUrl(parser.nextText().trim());
                    break;
                case "daiAssetKey":
                    item.setDaiAssetKey(parser.nextText().trim());
                    break;
                case "daiApiKey":
                    item.setDaiApiKey(parser.nextText().trim());
                    break;
                case "parentId":
                    item.setParentId(readInt(parser));
                    break;
                case "subCategoryId":
                    item.setSubSectionId(readInt(parser));
                    break;
                default:
                    // Unknown elements are consumed with all their children, so a title nested
                    // inside one is not taken as the item's title.
                    skip(parser);
                    break;
            }
        }
        // Set last, so that an explicit media:thumbnail stays the icon.
        if (media != null) {
            // Stored as a JSON array string of at most NetworkHelper.MAX_MEDIA_ITEMS entries; an
            // item without media:content gets no media list.
            item.setMediaList(media.toString());
        }
        return item;
    }

    /**
     * One media:content element as a media JSON object with the keys JsonParser keeps.
     */
    private JSONObject readMedia(XmlPullParser parser) throws Exception {
        JSONObject entry = new JSONObject();
        // medium wins; otherwise the MIME type's major part is used, e.g. "video/mp4" gives
        // "video".
        String type = parser.getAttributeValue(null, "medium");
        String mime = parser.getAttributeValue(null, "type");
        if (type == null && mime != null) {
            type = mime.split("/")[0];
        }
        String url = parser.getAttributeValue(null, "url");
        String duration = parser.getAttributeValue(null, "duration");
        // Attributes are read before the loop because they belong to the start tag and cannot be
        // read once the parser moves on.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "thumbnail":
                    entry.put("thumbnail", parser.getAttributeValue(null, "url"));
                    skip(parser);
                    break;
                case "description":
                case "title":
                    // Whichever of description or title comes last sets the caption.
                    entry.put("caption", parser.nextText());
                    break;
                case "subTitle":
                    entry.put("dfxp", parser.getAttributeValue(null, "href"));
                    skip(parser);
                    break;
                case "shareUrl":
                    entry.put("share_url", parser.nextText().trim());
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // Media RSS gives seconds; the JSON feed gives hh:mm:ss.
        if (duration != null && duration.matches("\\d+")) {
            int sec = Integer.parseInt(duration);
            duration = String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
        }
        // putOpt leaves out null values, so a missing attribute produces no key rather than a null
        // one.
        entry.putOpt("duration", duration);
        entry.putOpt("media", url);
        // An "image" medium is stored as "photo"; every other type passes unchanged.
        entry.putOpt("type", "image".equals(type) ? "photo" : type);
        return entry;
    }

    private int readInt(XmlPullParser parser) throws Exception {
        // nextText leaves the parser on the element's end tag; surrounding whitespace is trimmed
        // before parsing.
        return Integer.parseInt(parser.nextText().trim());
    }

    /**
     * RFC 822 dates as RSS gives them, else the yyyy-mm-dd hh:mm:ss form; null if neither.
     */
    private Timestamp readDate(String text) {
        try {
            // English day and month names are required whatever the device locale, and the zone in
            // the text fixes the instant.
            return new Timestamp(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(text).getTime());
        } catch (Exception e) {
            try {
                // Timestamp.valueOf takes yyyy-mm-dd hh:mm:ss with optional fractional seconds,
                // read in the device's zone.
                return Timestamp.valueOf(text);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    private void skip(XmlPullParser parser) throws Exception {
        // Called on a start tag, whose depth equals that of its matching end tag, so the loop ends
        // there, past all children.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
        }
    }
}
