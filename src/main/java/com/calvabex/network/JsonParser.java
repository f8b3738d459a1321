/*
 * Turns server JSON into section and content records. Sections go through parseSections, which
 * reads the whole stream into a string, parses it into a JSONObject and hands the "config" object
 * to AppConfig. It then turns each entry of "categories" into a Section with readSectionJson,
 * dropping entries that fail. Content goes through parseContent instead, which streams with
 * JsonReader: parseContentList walks response.content, and parseContentItem or parseFirstImage
 * builds each item, with parseMedia re-serializing nested media arrays to JSON text. Caught read
 * or parse errors are printed, and the affected result comes back as null or is left out of the
 * list.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
    /**
     * Keys that must all be present before readSectionJson reads anything; only presence is
     * tested, and several of these keys are not read afterwards.
     */
    private static String[] requiredCategoryFields =
            {"id", "orderflag", "parent_id", "my_mf", "use_feature_story", "prod_code", "name", "label",
                "ipad_label", "banner_ad_code", "banner_ad_width", "banner_ad_height", "atype", "parser_type",
                "uri", "device", "ipad_catorder", "ipadtemplate", "inline_ad_frequency", "icon_uri"};

    /**
     * Builds one Section from a category object, or returns null when a required key is missing or
     * a value cannot be converted, so every caller must check for null. For example,
     * "parent_id":"12" and "parent_id":12 both give 12, and "my_mf":"0" gives a non-favorite while
     * "my_mf":"2" gives a favorite.
     */
    public static SectionTable.Section readSectionJson(JSONObject obj)
    {
        SectionTable.Section section = new SectionTable.Section();
        try
        {
            // Checking every key up front means a section is never half-filled and returned; one
            // missing key rejects the whole object.
            for (String requiredCategoryField : requiredCategoryFields)
            {
                if (!obj.has(requiredCategoryField))
                {
                    throw new JSONException("Missing category field: " + requiredCategoryField);
                }
            }

            // getInt throws JSONException when the value cannot be read as an int, which is caught
            // below and rejects the section the same way as a missing key.
            section.setSectionId(obj.getInt("id"));
            // getString also returns the text of a numeric JSON value, so these fields may arrive
            // as numbers or strings. A non-numeric string makes parseInt throw
            // NumberFormatException, which is caught below and rejects the section.
            section.setParentId(Integer.parseInt(obj.getString("parent_id")));
            // Any nonzero number counts as true, so "1" and "5" both mark the section as a
            // favorite.
            section.setFavorite(Integer.parseInt(obj.getString("my_mf")) != 0);
            section.setUseFeatureStory(Integer.parseInt(obj.getString("use_feature_story")) != 0);
            section.setProductCode(obj.getString("prod_code"));
            section.setSectionName(obj.getString("name"));
            section.setSectionLabel(Utils.stripHTMLTags(obj.getString("label")));
            section.setSectionAType(obj.getString("atype"));
            section.setParserType(obj.getString("parser_type"));
            section.setSourceUri(obj.getString("uri"));
            section.setIconUrl(obj.getString("icon_uri"));
            section.setDevice(obj.getString("device"));
            // optString gives an empty string for an absent key, so these two optional fields
            // never reject a section.
            section.setVideoChatInfo(obj.optString("video_chat"));
            section.setExtraInfo(obj.optString("extra"));
            section.setInlineAdFrequency(Integer.parseInt(obj.getString("inline_ad_frequency")));

            // The phone banner is stored first; on non-phone devices a non-null ipad banner
            // overwrites it, so tablets fall back to the phone banner only when theirs is null.
            // isNull is also true for an absent key, so missing ad keys are simply skipped.
            if (!obj.isNull("phone_dfp_banner"))
            {
                section.setDfpBannerAd(obj.getString("phone_dfp_banner"));
            }
            // The device kind decides which set of ad keys is read; keys for the other device are
            // ignored.
            if (!MFApp.isPhone())
            {
                if (!obj.isNull("ipad_dfp_banner"))
                {
                    section.setDfpBannerAd(obj.getString("ipad_dfp_banner"));
                }
                if (!obj.isNull("ipad_dfp_fullpage_landscape"))
                {
                    section.setDfpFullPageAdLandscape(obj.getString("ipad_dfp_fullpage_landscape"));
                }
                if (!obj.isNull("ipad_dfp_fullpage_portrait"))
                {
                    section.setDfpFullPageAdPortrait(obj.getString("ipad_dfp_fullpage_portrait"));
                }
                if (!obj.isNull("ipad_dfp_article_landscape"))
                {
                    section.setDfpArticleAdLandscape(obj.getString("ipad_dfp_article_landscape"));
                }
                if (!obj.isNull("ipad_dfp_article_portrait"))
                {
                    section.setDfpArticleAdPortrait(obj.getString("ipad_dfp_article_portrait"));
                }

                if (!obj.isNull("preroll_url_ipad"))
                {
                    section.setPrerollAdUrl(obj.getString("preroll_url_ipad"));
                }
            }
            else
            {
                // Phones have a single full-page ad value, which is copied into both orientations
                // so later code can read either one.
                if (!obj.isNull("phone_dfp_fullpage"))
                {
                    section.setDfpFullPageAdPortrait(obj.getString("phone_dfp_fullpage"));
                    section.setDfpFullPageAdLandscape(obj.getString("phone_dfp_fullpage"));
                }
                if (!obj.isNull("preroll_url_phone"))
                {
                    section.setPrerollAdUrl(obj.getString("preroll_url_phone"));
                }
            }

            // Absent or null banner_ads and interstitial_ads become empty strings instead of
            // staying unset, giving callers a non-null value.
            if (!obj.isNull("banner_ads"))
            {
                section.setBannerAds(obj.getString("banner_ads"));
            }
            else
            {
                section.setBannerAds("");
            }

            if (!obj.isNull("interstitial_ads"))
            {
                section.setInterstitialAds(obj.getString("interstitial_ads"));
            }
            else
            {
                section.setInterstitialAds("");
            }

            return section;
        }
        catch (JSONException | NumberFormatException je)
        {
            je.printStackTrace();
        }
        // Reached only after an exception; a null here tells parseSectionList to drop this entry.
        return null;
    }

    /**
     * Reads the entire stream as UTF-8 text and closes the stream on every path; returns null if
     * reading fails.
     */
    private String parseString(InputStream inputStream)
    {
        BufferedReader reader;
        String json;
        try
        {
            reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);

            //parse the json string using a buffer reader
            StringBuilder sb = new StringBuilder();

            String line = null;
            // readLine strips line terminators, so lines are joined directly; JSON cannot hold raw
            // newlines inside strings, so only whitespace between tokens is lost and the parsed
            // result is unchanged.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            json = sb.toString();
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
            return null;
        }
        finally
        {
            // The stream is closed whether reading succeeded or not; a failure while closing is
            // only printed and does not change the returned text.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * Returns null both when the stream cannot be read and when the text is not a JSON object, so
     * callers cannot tell the two cases apart.
     */
    private JSONObject parseJSON(InputStream inputStream)
    {
        String json = parseString(inputStream);
        if (json != null)
        {
            try
            {
                return new JSONObject(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Keeps array order but leaves out entries that are not objects or that readSectionJson
     * rejects, so the result can be shorter than the array; an empty array gives an empty list.
     */
    private ArrayList<SectionTable.Section> parseSectionList(JSONArray sectionsJsonArray)
    {
        ArrayList<SectionTable.Section> sections = new ArrayList<>(0);
        for (int i = 0; i < sectionsJsonArray.length(); i++)
        {
            try
            {
                JSONObject jsObj = sectionsJsonArray.getJSONObject(i);
                SectionTable.Section section = readSectionJson(jsObj);
                if (section != null)
                {
                    sections.add(section);
                }
            }
            catch (JSONException je)
            {
                je.printStackTrace();
            }
        }
        return sections;
    }

    /**
     * Expects {"response":{"config":{...},"categories":[...]}}. Config is applied to AppConfig
     * before the categories are read, so if "categories" is missing the config has already been
     * stored even though null is returned.
     */
    public ArrayList<SectionTable.Section> parseSections(InputStream inputStream)
    {
        JSONObject obj = parseJSON(inputStream);
        if (obj != null)
        {
            try
            {
                JSONObject response = obj.getJSONObject("response");
                JSONObject config = response.getJSONObject("config");
                AppConfig.readFromJson(config);
                JSONArray sectionsArray = response.getJSONArray("categories");
                // A list is returned even when every category was rejected; null only means the
                // stream or the outer structure failed.
                return parseSectionList(sectionsArray);

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Consumes one media array from the reader and returns it as JSON array text. Only the listed
     * keys are copied, as strings; null values and unknown keys are skipped so the reader stays
     * aligned on the next name.
     */
    private String parseMedia(JsonReader jReader) throws IOException, JSONException
    {
        JSONArray mediaListJSONArray = new JSONArray();
        jReader.beginArray();
        while (jReader.hasNext())
        {
            jReader.beginObject();
            JSONObject mediaJSONObject = new JSONObject();
            while (jReader.hasNext())
            {
                String name = jReader.nextName();
                // A null value must still be consumed with skipValue, otherwise the next nextName
                // call would find a value instead of a name.
                if (jReader.peek() == JsonToken.NULL)
                {
                    jReader.skipValue();
                    continue;
                }

                switch (name)
                {
                    case "share_url":
                        String shareUrl = jReader.nextString();
                        mediaJSONObject.put(name, shareUrl);
                        break;
                    case "caption":
                        // A caption that cannot be read as a string is stored as an empty string
                        // instead of aborting the whole content parse.
                        try
                        {
                            mediaJSONObject.put(name, jReader.nextString());
                        }
                        catch (Exception e)
                        {
                            mediaJSONObject.put("caption", "");
                            e.printStackTrace();
                        }
                        break;
                    case "thumbnail":
                        if (jReader.peek() == JsonToken.NULL)
                        {
                            jReader.skipValue();
                            break;
                        }
                        String mediaUrl = jReader.nextString();
                        mediaJSONObject.put(name, mediaUrl);
                        break;
                    case "duration":
                        if (jReader.peek() == JsonToken.NULL)
                        {
                            jReader.skipValue();
                            break;
                        }
                        String duration = jReader.nextString();
                        mediaJSONObject.put(name, duration);
                        break;
                    case "media":
                        String url = jReader.nextString();
                        mediaJSONObject.put(name, url);
                        break;
                    case "type":
                        String type = jReader.nextString();
                        mediaJSONObject.put(name, type);
                        break;
                    case "dfxp":
                        String dfxp = jReader.nextString();
                        mediaJSONObject.put(name, dfxp);
                        break;
                    default:
                        jReader.skipValue();
                        break;
                }
            }
            // Every object is still read so the reader advances, but only the first
            // MAX_MEDIA_ITEMS are kept; if the limit were 3 and the array had 5 objects, the last
            // 2 would be dropped.
            if (mediaListJSONArray.length() < NetworkHelper.MAX_MEDIA_ITEMS)
            {
                mediaListJSONArray.put(mediaJSONObject);
            }
            jReader.endObject();
        }
        jReader.endArray();

        return mediaListJSONArray.toString();
    }

    /**
     * Consumes one content object while keeping only its icon_uri, so first-image mode does not
     * build the rest of the fields.
     */
    private ContentTable.ContentItem parseFirstImage(JsonReader jReader, boolean isGallery) throws IOException
    {
        jReader.beginObject();
        ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
        contentItem.setUseOffset(true);

        while (jReader.hasNext())
        {
            String name = jReader.nextName();
            if (jReader.peek() == JsonToken.NULL)
            {
                jReader.skipValue();
                continue;
            }
            switch (name)
            {
                case "icon_uri":
                    String iconPath = jReader.nextString();
                    contentItem.setIconPath(iconPath);
                    break;
                default:
                    jReader.skipValue();
                    break;
            }
        }
        jReader.endObject();
        return contentItem;
    }

    /**
     * Reads one content object into a ContentItem, mapping each known key to its setter and
     * skipping the rest. Null values leave fields at their defaults, except category_id,
     * sub_category_id and paid, which are set to 0, 0 and false.
     */
    private ContentTable.ContentItem parseContentItem(JsonReader jReader, boolean isGallery) throws IOException, JSONException
    {
        jReader.beginObject();
        ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
        contentItem.setUseOffset(true);
        while (jReader.hasNext())
        {
            String name = jReader.nextName();
            // The null is consumed before the switch so the reader is positioned on the next name.
            if (jReader.peek() == JsonToken.NULL)
            {
                jReader.skipValue();
                switch (name)
                {
                    case "category_id":
                        contentItem.setSectionId(0L);
                        break;
                    case "sub_category_id":
                        contentItem.setSubSectionId(0L);
                        break;
                    case "paid":
                        contentItem.setIsPaid(false);
                        break;
                    default:
                        break;
                }
                continue;
            }
            switch (name)
            {
                case "id":
                    contentItem.setContentId(jReader.nextInt());
                    break;
                case "category_id":
                    if (isGallery)
                    {
                        // galleries ignore the section id, but the value still has to be consumed
                        jReader.skipValue();
                        contentItem.setSectionId(0L);
                    }
                    else
                    {
                        contentItem.setSectionId(jReader.nextInt());
                    }
                    break;
                case "priority":
                    contentItem.setPriority(jReader.nextInt());
                    break;
                case "author":
                    contentItem.setAuthor(jReader.nextString());
                    break;
                case "title":
                    contentItem.setTitle(jReader.nextString());
                    break;
                case "description":
                    contentItem.setDescription(jReader.nextString());
                    break;
                case "media":
                    // The nested media array is consumed here and stored as JSON text, not as
                    // separate records.
                    contentItem.setMediaList(parseMedia(jReader));
                    break;
                case "sticky":
                    // Any positive number marks the item sticky; 0 or negatives do not.
                    contentItem.setIsSticky(jReader.nextInt() > 0);
                    break;
                case "uri":
                    String url = jReader.nextString();
                    contentItem.setUrl(url);
                    break;
                case "icon_uri":
                    contentItem.setIconPath(jReader.nextString());
                    break;
                case "pub_date":
                    // Timestamp.valueOf only accepts the "yyyy-mm-dd hh:mm:ss[.fffffffff]" form;
                    // any other text throws, which is caught so the item is kept without a publish
                    // date.
                    try
                    {
                        contentItem.setPubDate(Timestamp.valueOf(jReader.nextString()));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case "paid":
                    // Same rule as sticky: 1 means paid, 0 means free.
                    contentItem.setIsPaid(jReader.nextInt() > 0);
                    break;
                case "assetid":
                    contentItem.setAssetId(jReader.nextString());
                    break;
                case "comments_url":
                    contentItem.setCommentsUrl(jReader.nextString());
                    break;
                case "share_url":
                    contentItem.setShareUrl(jReader.nextString());
                    break;
                case "content":
                    contentItem.setContent(jReader.nextString());
                    break;
                case "dfxp":
                    contentItem.setDfxpUrl(jReader.nextString());
                    break;
                case "sub_category_id":
                    contentItem.setSubSectionId(jReader.nextInt());
                    break;
                case "parent_id":
                    contentItem.setParentId(jReader.nextInt());
                    break;
                case "caption":
                    try
                    {
                        contentItem.setCaption(jReader.nextString());
                    }
                    catch (Exception e)
                    {
                        contentItem.setCaption("");
                        e.printStackTrace();
                    }
                    break;
                case "type":
                    contentItem.setType(jReader.nextString());
                    break;
                case "subtype":
                    contentItem.setSubType(jReader.nextString());
                    break;
                case "daiAssetKey":
                    contentItem.setDaiAssetKey(jReader.nextString());
                    break;
                case "daiApiKey":
                    contentItem.setDaiApiKey(jReader.nextString());
                    break;
                default:
                    jReader.skipValue();
                    break;
            }
        }
        jReader.endObject();
        return contentItem;
    }

    /**
     * Expects "response" as the first top-level key and "content" as the first key inside it; any
     * other order gives an empty list. For example, {"status":1,"response":{...}} skips the status
     * entry and then the remaining "response" value, returning nothing.
     */
    private ArrayList<ContentTable.ContentItem> parseContentList(JsonReader jReader, boolean isGallery, boolean parseFirstImageOnly)
            throws IOException, JSONException
    {
        // Items are numbered in array order, so the first gets 0, the second 1, and so on.
        int sortOrder = 0;
        ArrayList<ContentTable.ContentItem> contentItemList = new ArrayList<>(0);

        jReader.beginObject();
        if (jReader.hasNext())
        {
            String name = jReader.nextName();

            if (name.equals("response"))
            {
                jReader.beginObject();
                if (jReader.hasNext())
                {
                    name = jReader.nextName();

                    if (name.equals("content"))
                    {
                        jReader.beginArray();

                        while (jReader.hasNext())
                        {
                            // In first-image mode, items without an icon are consumed and dropped,
                            // and the scan stops at the first item that has one; if none has an
                            // icon, the list ends up empty.
                            if (parseFirstImageOnly)
                            {
                                ContentTable.ContentItem firstContentItem = parseFirstImage(jReader, isGallery);
                                if (!TextUtils.isEmpty(firstContentItem.getIconPath()))
                                {
                                    contentItemList.add(firstContentItem);
                                    // Closing here skips consuming the rest of the document;
                                    // parseContent closes the reader again in its finally block.
                                    jReader.close();
                                    return contentItemList;
                                }
                            }
                            else
                            {
                                ContentTable.ContentItem contentItem = parseContentItem(jReader, isGallery);
                                contentItem.setSortOrder(sortOrder++);
                                contentItemList.add(contentItem);
                            }
                        }

                        jReader.endArray();
                    }
                    else
                    {
                        // Any first key other than "content" is skipped, so that case ends with an
                        // empty list.
                        jReader.skipValue();
                    }
                }
                // Keys after the first one are skipped, so endObject finds the object's end.
                while (jReader.hasNext())
                {
                    jReader.nextName();
                    jReader.skipValue();
                }
                jReader.endObject();
            }
            else
            {
                jReader.skipValue();
            }
        }
        while (jReader.hasNext())
        {
            jReader.nextName();
            jReader.skipValue();
        }
        jReader.endObject();
        return contentItemList;
    }

    /**
     * Streams the response with JsonReader instead of building one large string. Returns null
     * after an IOException or JSONException and otherwise a list that may be empty. Other
     * exceptions from the reader, such as a wrong token type, are not caught here and reach the
     * caller.
     */
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream inputStream, boolean isGallery, boolean parseFirstImageOnly)
    {
        Utils.log(NetworkHelper.class.getSimpleName(), "parseContent");

        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        ArrayList<ContentTable.ContentItem> contentItems = null;
        try
        {
            contentItems = parseContentList(reader, isGallery, parseFirstImageOnly);
        }
        catch (IOException | JSONException e)
        {
            Utils.log(NetworkHelper.class.getSimpleName(), "Error in parseContentList");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Both the reader and the stream are closed after every outcome, including the
                // early return in first-image mode.
                reader.close();
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return contentItems;
    }
}
