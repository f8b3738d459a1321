/*
 * Builds the complete HTML page for one story shown in StoryViewActivity, and collects the story's
 * media for a viewer. The constructor loads the story row from ContentTable. buildStoryHtml then
 * joins header, title, byline, body and footer pieces, each made by a private helper, into
 * storyHtml, and prepareMediaDetails fills imgUrl, mediaCount, hasVideo and mediaList. The body
 * goes through a fixed chain of string rewrites: entity decoding, width adjustment of embedded
 * elements, optional replacement of YouTube iframes, inline ad insertion and a login or subscribe
 * stub. The public fields are filled as a side effect of construction, and exceptions are printed
 * and swallowed, so a failed step leaves its fields at their earlier values.
 */
package com.calvabex.activity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results are read from public fields after construction; createMediaList is the only public
 * method and can refill mediaList on its own.
 */
public class StoryHtmlBuilder {
    /**
     * The section the story was opened from. Its type 4 selects the saved-story lookup, its id and
     * label feed the CCPA script constants, and a null mUrl forces time zone conversion of the
     * dates.
     */
    private final SectionHandler.NewsSection storySection;
    /**
     * Stays null when the story row is not found or when building throws before the final
     * assignment.
     */
    public String storyHtml = null;
    public String storyTitle = null;
    public String imgUrl = null;
    /**
     * Equals the length of the media JSON array, counting null entries, or 1 when only the icon
     * image is used.
     */
    public int mediaCount = 0;
    /**
     * Set true when any media entry has type video or audio; nothing here resets it to false.
     */
    public boolean hasVideo = false;
    /**
     * Stays null when the story has neither a parsable media array nor an icon path.
     */
    public ArrayList<MediaViewerActivity.Media> mediaList = null;
    /**
     * True whenever the full content is shown (status 2), which includes the case where the pay
     * meter is disabled.
     */
    public boolean isSubscribed = false;
    private StoryViewActivity storyViewActivity;

    /**
     * ctx must be a StoryViewActivity, or the cast throws ClassCastException. All database reads
     * and HTML building run synchronously inside this constructor.
     */
    public StoryHtmlBuilder(Context ctx, SectionHandler.NewsSection section, String guid) {
        storyViewActivity = (StoryViewActivity) ctx;
        storySection = section;
        buildStoryHtml(guid);
    }


    /**
     * Serialises the user's account details into a JavaScript string variable str, plus the story
     * URI as refLink, and surrounds them with three external scripts whose URLs come from string
     * resources. The variables are declared before the two cookie scripts, so they already exist
     * when those scripts load.
     */
    private String getPixelTrackingScript(ContentTable.ContentItem storyItem) {

        UserPrefs userPrefs = new UserPrefs(storyViewActivity);
        String accountInfoStr = userPrefs.getGigyaAccountInfoJson();
        // check whether user logged in via piano/auth0/whiz
        try {
            // Starts from the stored account JSON, or a fresh object when none is stored.
            // Malformed stored JSON throws into the catch, and the raw stored text is then
            // embedded as it is.
            JSONObject gigyaJSON = TextUtils.isEmpty(accountInfoStr)?new JSONObject():new JSONObject(accountInfoStr);
            // UID is always overwritten with the getPianoUid value, whatever the stored account
            // held.
            gigyaJSON.put ("UID", userPrefs.getPianoUid());

            JSONObject dataJSON = new JSONObject();

            // activePaidUser is the string "true" or "false", chosen by a case-insensitive match
            // on one of three login types. Any other or empty login type leaves dataJSON empty,
            // but it still replaces any existing data key.
            if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                String isActivePaidUser = !(userPrefs.getAuthorisation()) ? "false" : "true";
                dataJSON.put("activePaidUser", isActivePaidUser);
            }else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                String isActivePaidUser = (!userPrefs.isAuth0LoggedIn()) ? "false" : "true";
                dataJSON.put("activePaidUser", isActivePaidUser);
            }else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                String isActivePaidUser = !(userPrefs.isLoggedIn()) ? "false" : "true";
                dataJSON.put("activePaidUser", isActivePaidUser);
            }
            gigyaJSON.put("data", dataJSON);


            gigyaJSON.put ("PushToken", storyViewActivity.getFirebaseInstanceId ());
            String appChannelId = new UserPrefs(storyViewActivity).getUAChannelID();
            // A null channel id becomes an empty string, so the key is always present.
            gigyaJSON.put ("PushChannel", (appChannelId == null) ? "" : appChannelId);
            // Combines the OS release and the display build string, giving the form "Android
            // <release> (<build>)".
            gigyaJSON.put ("OSVersion", "Android "+ Build.VERSION.RELEASE +" ("+ Build.DISPLAY+")");

            // Only a fully successful run replaces accountInfoStr with the enriched JSON; on any
            // exception the original stored string is used below.
            accountInfoStr =  gigyaJSON.toString ();
        } catch (Exception e) {
            e.printStackTrace ();
        }

        // JSONObject.quote turns the JSON text and the URI into JavaScript string literals, so
        // quotes inside them cannot end the script statement early.
        String html = "<script src='" + storyViewActivity.getString(R.string.pixel_tracker_md5_js_url) + "' ></script>" +
                "<script>var str=" + JSONObject.quote(accountInfoStr) +
                ";var refLink=" + JSONObject.quote(storyItem.getUri()) + ";</script>" +
                "<script src='" + storyViewActivity.getString(R.string.pixel_tracker_cookies_js_url) +
                "'> </script>" +
                "<script src='" + storyViewActivity.getString(R.string.pixel_tracker_cookies_js_url_new) +
                "'> </script>";
        return html;
    }

    private String getHtmlCopyrightText(String copyrightText, ContentTable.ContentItem storyItem) {
        StringBuilder htmlSection = new StringBuilder(getPixelTrackingScript(storyItem));
        htmlSection.append("<HR/>");
        htmlSection.append("<P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>");

        if (TextUtils.isEmpty(copyrightText) || copyrightText.equalsIgnoreCase("null")) {
            copyrightText = "&copy; Copyright " + storyViewActivity.getString(R.string.appName) + ", All Rights Reserved";
        }
        htmlSection.append(copyrightText);
        htmlSection.append("</FONT></B></P>");
        htmlSection.append("<P>&nbsp;</P>");
        htmlSection.append("</BODY></HTML>");

        return htmlSection.toString();
    }

    /**
     * Section type 4 reads the saved copy of the story (second argument 0); other types read it by
     * guid within the section id. A null row leaves every result field untouched.
     */
    private void buildStoryHtml(String guid) {
        try {
            ContentTable.ContentItem storyItem;
            if (storySection.mSectionType == 4) {
                storyItem = new ContentTable().getSavedStoryContent(guid, 0);
            } else {
                // First get the current story details
                storyItem = new ContentTable().getStoryContent(guid, storySection.mSectionId);
            }

            if (storyItem != null) {
                String ccpaPrefs = "";
                // The CCPA script is added only when settings exist. whizRdp is false exactly when
                // rdpValue is 0. The category id is written as a bare number; the URI, guid and
                // label are written as quoted JavaScript strings.
                CCPAHelper.Settings settings = CCPAHelper.getSettings();
                if (settings != null) {
                    StringBuilder ccpaPrefsBuilder = new StringBuilder("");
                    ccpaPrefsBuilder.append("<script>")
                            .append("const whizRdp=")
                            .append(settings.rdpValue == 0 ? "false" : "true")
                            .append("; ")
                            .append("const whizIab='")
                            .append(settings.iabValue)
                            .append("'; ")
                            .append("const whizArticleUrl=")
                            .append(JSONObject.quote(storyItem.getUri()))
                            .append("; ")
                            .append("const whizArticleGuid=")
                            .append(JSONObject.quote(guid))
                            .append("; ")
                            .append("const whizCategoryId=")
                            .append(storySection.mSectionId)
                            .append("; ")
                            .append("const whizCategoryName=")
                            .append(JSONObject.quote(storySection.mLabel))
                            .append(";")
                            .append("</script>");
                    ccpaPrefs = ccpaPrefsBuilder.toString();
                }

                String html;
                int sectionId;
                int subscriptionStatus;

                // With the pay meter disabled, the story is treated as status 2 and shown in full
                // without asking Subscription.
                if (!PayMeterFragment.isPayMeterEnabled(storyViewActivity)) {
                    subscriptionStatus = 2;

                } else {
                    subscriptionStatus = Subscription.getStatus(storyViewActivity, storyItem);
                }

                // Full content for status 2, otherwise only the description
                if (subscriptionStatus == 2) {
                    html = storyItem.getContent();
                    isSubscribed=true;
                } else {
                    html = storyItem.getDescription();
                }

                Timestamp timeStampPub = storyItem.getPubDate();
                Timestamp timeStampMod = storyItem.getModifiedPubDate();
                boolean useTimeStampOffset = storyItem.getUseOffset();
                String author = storyItem.getAuthor();
                // The author is trimmed both before and after tag stripping, because removed tags
                // can leave surrounding whitespace. The second null check guards the value
                // stripHTMLTags returns.
                if (author != null) {
                    author = Utils.stripHTMLTags(author.trim());
                    if (author != null) {
                        author = author.trim();
                    }
                }

                // storyTitle keeps the tag-free title for the activity's own use; the same text
                // becomes the H2 heading.
                String title = Utils.stripHTMLTags(storyItem.getTitle());
                storyTitle = title;
                String img = storyItem.getIconPath();
                String imgCaption = storyItem.getCaption();
                // An empty caption or the literal text "null" is normalised to null.
                if (imgCaption != null && (imgCaption.length() == 0 || imgCaption.equalsIgnoreCase("null"))) {
                    imgCaption = null;
                }
                String mediaList = storyItem.getMediaList();

                int inlineAdFrequency = 0;
                sectionId = (int) storyItem.getSectionID();
                // The search, breaking news and push-story sections skip the section lookup,
                // so they never get inline ads.
                if (sectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID &&
                        sectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID &&
                        sectionId != SectionHandler.NewsSection.PUSH_STORY_SECTION_ID) {
                    // The section's mInlineAdFrequency sets how many paragraphs fall between ads,
                    // and 0 disables them. If getSection returns null, the field access throws,
                    // and the outer catch leaves storyHtml null.
                    SectionHandler.NewsSection ns = SectionHandler.getSection(sectionId);
                    inlineAdFrequency = ns.mInlineAdFrequency;
                }
                // Order matters: getHtmlHeader opens HTML, HEAD and BODY, and only
                // getHtmlCopyrightText closes BODY and HTML.
                StringBuilder content = new StringBuilder("");
                content.append(getHtmlHeader(ccpaPrefs));
                content.append(getHtmlTitle(title));
                content.append(getAuthorAndDate(author, timeStampPub, timeStampMod, useTimeStampOffset));
                content.append(getHtmlStory(html, inlineAdFrequency, subscriptionStatus));
                content.append(getHtmlCopyrightText(storyViewActivity.htmlCopyrightText, storyItem));

                storyHtml = content.toString();

                // Runs after storyHtml is assigned, so a media parsing failure never discards the
                // built page.
                prepareMediaDetails(guid, mediaList, img, imgCaption);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The two 'play' listeners use the capture phase (third argument true), because media play
     * events do not bubble. When any video or audio starts, every other element of the same kind
     * is paused, so at most one of each plays at a time.
     */
    private String getHtmlHeader(String ccpaScript) {
        int sideMargin;
        String html = "<HTML><HEAD>";
        html += "<meta name='viewport' content='width=device-width' />";
        html += "<script type='text/javascript'>" +
                "  document.addEventListener('play', function(e){" +
                "    var videos = document.getElementsByTagName('video');" +
                "    for(var i = 0, len = videos.length; i < len;i++){" +
                "        if(videos[i] != e.target){" +
                "            videos[i].pause();" +
                "        }" +
                "    }" +
                "  }, true);" +
                "</script>";
        html += "<script type='text/javascript'>" +
                "  document.addEventListener('play', function(e){" +
                "    var audios = document.getElementsByTagName('audio');" +
                "    for(var i = 0, len = audios.length; i < len;i++){" +
                "        if(audios[i] != e.target){" +
                "            audios[i].pause();" +
                "        }" +
                "    }" +
                "  }, true);" +
                "</script>";
        // Caps iframe and image width, loads jQuery from its public CDN, and places the CCPA
        // script, an empty string when there are no settings, last inside HEAD.
        html += "<style type='text/css'> iframe {max-width: 100%;} img {max-width: 100%;}</style> "+
                "<script type='text/javascript' src='https://code.jquery.com/jquery-3.2.1.min.js'></script>" +
                ccpaScript +
                " </HEAD>";


        // Body side margins are 8px on phones and 12px on other devices.
        if (MFApp.isPhone()) {
            sideMargin = 8;
        } else {
            sideMargin = 12;
        }

        html += "<BODY style= 'margin-left:" + sideMargin + "px; margin-right:" + sideMargin + "px; word-wrap: break-word; background: white; display:block;' id='bodyId'>";
        return html;
    }

    /**
     * The title is inserted as it is, so any markup left in it is rendered.
     */
    private String getHtmlTitle(String title) {
        String html = "<H2 style='margin-top:5px; margin-bottom:4px;'>" + title + "</H2>";
        return html;
    }

    /**
     * Returns null when dateTime is null or formatting throws. The time is converted to the
     * activity's time zone only when the offset flag is set or the section has no URL, and only if
     * that zone string is non-empty. The colour comes from the converted time. With heading
     * "Published" the result reads "Published <stamp>" inside a FONT tag.
     */
    private String getHtmlTimestamp(Timestamp dateTime, String heading, boolean useTimeStampOffset) {
        String htmlSection = null;
        try {
            if (dateTime != null) {
                if (useTimeStampOffset || storySection.mUrl == null) {
                    if (storyViewActivity.timeZone != null && storyViewActivity.timeZone.length() > 0) {
                        dateTime = ArticleTimeStamp.convertToLocalTime(dateTime, storyViewActivity.timeZone);
                    }
                }
                String timeStamp = ArticleTimeStamp.getTimeStamp(storyViewActivity, dateTime, true);
                htmlSection = "<FONT color='" + ArticleTimeStamp.getTimeStampColor(storyViewActivity, dateTime) + "' size='2'>" + heading + " " + timeStamp + "</FONT>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return htmlSection;
    }

    /**
     * When the published time exists, it gets a Published line, and an Updated line is added only
     * when the modified time is strictly later. For example, a publish time of 10:00 with a
     * modified time of 11:00 gives two lines, while 10:00 or 09:00 gives one. When only the
     * modified time exists, it is labelled Published.
     */
    private String getAuthorAndDate(String author, Timestamp timeStampPub, Timestamp timeStampMod, boolean useTimeStampOffset) {
        String htmlSection = "<P style='margin-top:4px; margin-bottom:4px;'><B>";
        String authorSection = "";
        String publishedLine;
        String modifiedLine;

        // An empty author leaves the bold paragraph holding only the date lines, each preceded by
        // a line break.
        if (!TextUtils.isEmpty(author)) {
            htmlSection += "<FONT color='GREY' size='2'>";
            htmlSection += author;
            htmlSection += "</FONT>";
        }

        publishedLine = getHtmlTimestamp(timeStampPub, "Published", useTimeStampOffset);
        // publishedLine is non-null only when timeStampPub is non-null, so the equals call below cannot
        // hit a null.
        if (publishedLine != null) {
            authorSection += "<BR/>";
            authorSection += publishedLine;
            if (timeStampMod != null && !timeStampPub.equals(timeStampMod)) {
                if (timeStampMod.after(timeStampPub)) {
                    modifiedLine = getHtmlTimestamp(timeStampMod, "Updated", useTimeStampOffset);
                    if (modifiedLine != null) {
                        authorSection += "<BR/>";
                        authorSection += modifiedLine;
                    }
                }
            }
        } else {
            if (timeStampMod != null) {
                modifiedLine = getHtmlTimestamp(timeStampMod, "Published", useTimeStampOffset);
                if (modifiedLine != null) {
                    authorSection += "<BR/>";
                    authorSection += modifiedLine;
                }
            }
        }

        htmlSection += authorSection;
        htmlSection += "</B></P>";
        return htmlSection;
    }

    /**
     * Reloads the story the same way buildStoryHtml does and rebuilds only mediaList from its
     * media array. Unlike prepareMediaDetails, it adds no thumbnail fallback for photos and leaves
     * mediaCount, hasVideo and imgUrl unchanged.
     */
    public void createMediaList(SectionHandler.NewsSection section, String guid) {
        ArrayList<MediaViewerActivity.Media> list = new ArrayList<MediaViewerActivity.Media>(0);
        ContentTable.ContentItem storyItem;

        if (section.mSectionType == 4) {
            storyItem = new ContentTable().getSavedStoryContent(guid, 0);
        } else {
            storyItem = new ContentTable().getStoryContent(guid, section.mSectionId);
        }

        try {
            // A null story row or unparsable JSON (including the literal text "null") throws here,
            // and the catch leaves mediaList as it was.
            String str = storyItem.getMediaList();
            if (str != null && str.length() > 0) {
                JSONArray arr = new JSONArray(str);
                int len = arr.length();
                MediaViewerActivity.Media media;
                JSONObject json;
                for (int idx = 0; idx < len; ++idx) {
                    if (arr.isNull(idx)) continue;
                    media = new MediaViewerActivity.Media();
                    json = arr.getJSONObject(idx);
                    media.url = json.optString("media");
                    media.thumbnail = json.optString("thumbnail");
                    media.type = json.optString("type");
                    media.caption = json.optString("caption");
                    list.add(media);
                }
            }

            // An array with only null entries gives an empty list, which is stored as null.
            if (list.size() > 0) {
                mediaList = list;
            } else {
                mediaList = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first media entry decides the cover image: the thumbnail for video or audio, otherwise
     * the media URL. Without a usable first entry, the icon path becomes the single media item.
     * For example, [{type:'photo', media:'a.jpg'}] gives imgUrl 'a.jpg', mediaCount 1 and one item
     * whose thumbnail is also 'a.jpg'. imgCaption is not read.
     */
    private void prepareMediaDetails(String guid, final String mediaList, String img, String imgCaption) {
        try {
            // Only mediaCount is reset; hasVideo keeps any earlier true value.
            mediaCount = 0;

            JSONArray arr = null;
            if (mediaList != null && mediaList.length() > 0 && !mediaList.equalsIgnoreCase("null")) {
                arr = new JSONArray(mediaList);
                // Adding to the reset zero makes mediaCount equal the array length, null entries
                // included, and the loop below uses it as its bound.
                mediaCount += arr.length();
            }

            // A null first entry sends control to the icon fallback even when later entries exist.
            if (arr != null && arr.length() > 0 && !arr.isNull(0)) {
                JSONObject json = arr.getJSONObject(0);
                String type = json.optString("type");
                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                    hasVideo = true;
                    img = json.optString("thumbnail");
                } else {
                    img = json.optString("media");
                }

                // An empty chosen URL is stored as null, so callers test imgUrl for null rather
                // than for emptiness.
                if (TextUtils.isEmpty(img)) {
                    img = null;
                }
                imgUrl = img;
                this.mediaList = new ArrayList<MediaViewerActivity.Media>();
                MediaViewerActivity.Media media;
                for (int idx = 0; idx < mediaCount; ++idx) {
                    if (arr.isNull(idx)) continue;
                    json = arr.getJSONObject(idx);
                    media = new MediaViewerActivity.Media();
                    media.type = json.optString("type");
                    if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                        hasVideo = true;
                    }

                    media.url = json.optString("media");
                    media.thumbnail = json.optString("thumbnail");
                    // A photo without a thumbnail uses its own media URL as the thumbnail.
                    if (TextUtils.isEmpty(media.thumbnail) && media.type.equalsIgnoreCase("photo")) {
                        media.thumbnail = media.url;
                    }
                    media.caption = json.optString("caption");
                    this.mediaList.add(media);
                }
            } else if (!TextUtils.isEmpty(img)) {
                // The fallback item has an empty type and caption, and uses the icon path for both
                // its URL and its thumbnail.
                imgUrl = img;
                mediaCount = 1;
                MediaViewerActivity.Media media = new MediaViewerActivity.Media();
                media.type = "";
                media.url = img;
                media.thumbnail = img;
                media.caption = "";
                this.mediaList = new ArrayList<MediaViewerActivity.Media>(mediaCount);
                this.mediaList.add(media);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // read the html string, look for iframe
    private String processIFrameTags(final String content) {
        // Splits on "<iframe". Piece 0 is the text before the first iframe, and each later piece
        // starts with that tag's attributes. YouTube iframes become a tappable thumbnail, and
        // other pieces are re-prefixed and kept. Content without iframes, an exception or an empty
        // result returns the input unchanged.
        String data, contentData = content;
        try {
            if (contentData.contains("<iframe")) {
                String[] iframeList;
                StringBuilder str = new StringBuilder(0);
                iframeList = contentData.split("<iframe");
                str.append(iframeList[0]);
                for (int j = 1; j < iframeList.length; j++) {
                    String iframe = iframeList[j];
                    // idxEnd marks the first '>' of the piece, the end of the opening tag; the
                    // iframe string is cut down to the attribute text before it.
                    int idxEnd = iframe.indexOf('>');
                    iframe = iframe.substring(0, idxEnd);
                    if (iframe.contains("youtube.com")) {
                        // iframeTag keeps the full attribute text with double quotes turned into
                        // single quotes, for reading the complete src URL later.
                        String iframeTag = iframe.replaceAll("\"", "'");
                        iframe = iframe.replaceAll("\"", "'");
                        int idx = iframe.indexOf("src='");
                        iframe = iframe.substring(idx + 5);
                        idx = iframe.indexOf('\'');
                        iframe = iframe.substring(0, idx);
                        idx = iframe.lastIndexOf("?");
                        if (idx >= 0) {
                            idx = iframe.lastIndexOf("/");
                            iframe = iframe.substring(idx + 1, iframe.lastIndexOf("?"));
                        } else {
                            iframe = iframe.substring(iframe.lastIndexOf("/") + 1);
                        }

                        str.append("<div style='position:relative; padding: 10px 0; text-align:center;'>");
                        // IF YouTube app is installed, then go directly to video inside the YouTube application
                        if (storyViewActivity.isYouTubeAppInstalled) {
                            str.append("<a href='vnd.youtube:" + iframe);
                        } else {
                            // IF not installed, put a special tag to parse video link
                            int startIdx = iframeTag.indexOf("src='") + 5;
                            str.append("<a href='whiz://iframe-" + iframeTag.substring(startIdx, iframeTag.indexOf("'", startIdx + 1)));
                        }
                        str.append("'>");
                        // append the thumbnail image
                        str.append("<img width='99%' src='https://img.youtube.com/vi/");
                        str.append(iframe);
                        str.append("/0.jpg' style='margin-bottom:10px;'>");
                        // append the youtube icon on the top of middle of the thumbnail image
                        str.append("<img src='" + storyViewActivity.getString(R.string.youtubeIcon) + "' style='" +
                                "position: absolute;" +
                                "top: 45%;" +
                                "left: 45%; width: 48px; height:48px;" +
                                "'></a></div");
                        // Drops the first closing iframe tag, then appends the piece from idxEnd
                        // onward. That text starts with the opening tag's '>', which completes the
                        // "</div" written just above.
                        iframeList[j] = iframeList[j].replaceFirst("</iframe>", "");
                        str.append(iframeList[j].substring(idxEnd));
                    } else {
                        str.append("<iframe");
                        str.append(iframeList[j]);
                    }
                }
                data = str.toString();
            } else {
                data = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            data = null;
        }

        if (data == null || data.length() == 0) {
            data = contentData;
        }

        return data;
    }


    /**
     * Splits on the tag, here given as a literal like "<img", and rewrites each piece after the
     * first. Double quotes become single quotes, pixel widths become 100%, and pixel heights and
     * width or height attributes are removed. The whole piece up to the next same tag is
     * rewritten, not just the tag. For example, <img src="a.jpg" width="640" height="480"> becomes
     * <img  src='a.jpg' width='100%' >.
     */
    private String adjustElementWidth(final String content, String tag, boolean bMakeLink) {
        String data, contentData = content;
        try {
            if (contentData.contains(tag)) {
                String[] elementsList = contentData.split(tag);
                StringBuilder str = new StringBuilder(0);
                str.append(elementsList[0]);
                for (int idx = 1; idx < elementsList.length; ++idx) {
                    String item = elementsList[idx];
                    item = item.replaceAll("\"", "'");
                    item = item.replaceAll("width:\\d+px", "width:100%");
                    item = item.replaceAll("height:\\d+px", "");
                    // Runs after the quote replacement above, so these patterns meet only
                    // single-quoted attribute values.
                    item = item.replaceAll("width=['\"][^'\"]+['\"]", "width='100%'");
                    item = item.replaceAll("height=['\"][^'\"]+['\"]", "");

                    str.append(tag + " " + item);
                }
                if (str.length() > 0) {
                    data = str.toString();
                } else {
                    data = null;
                }
            } else {
                data = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            data = null;
        }

        if (data == null || data.length() == 0) {
            data = contentData;
        }

        return data;
    }

    /**
     * Applies the body rewrites in a fixed order and wraps the result in the contentWrap div. An
     * exception partway through still returns the wrapper around whatever html had become by then.
     */
    private String getHtmlStory(String html, int inlineAdFrequency, int subscriptionStatus) {
        try {
            if (TextUtils.isEmpty(html) || html.equalsIgnoreCase("null")) {
                html = "";
            }

            //Some story data may have unneeded leading space that disturbs the widget placement,
            //so instead of going for universal trim, let us remove only spaces of tabs and carriage returns
            html = html.replaceAll("^[\t \n\r]+", "");

            // Escaped markup is decoded first, so the tag searches below also see tags that
            // arrived as &lt; and &gt;.
            html = html.replaceAll("\\&lt;", "<");
            html = html.replaceAll("\\&gt;", ">");
            // A body that does not open with a paragraph gets a leading line break, separating it
            // from the byline.
            if (!html.startsWith("<p") && !html.startsWith("<P")) {
                html = "<br/>" + html;
            }

            //if image's width is more than 100% width, then make sure the width adjusted
            html = adjustElementWidth(html, "<img", false);
            html = adjustElementWidth(html, "<embed", false);
            html = adjustElementWidth(html, "<object", false);
            html = adjustElementWidth(html, "<video", false);
            // Also rewrites inline pixel widths anywhere in the body, allowing one optional space
            // after the colon; for example "width: 300px" becomes "width:100%".
            html = html.replaceAll("width: ?\\d+px", "width:100%");

            // When the inlineYouTube resource flag is false, YouTube iframes are replaced by
            // thumbnail links.
            if (!storyViewActivity.getResources().getBoolean(R.bool.inlineYouTube)) {
                html = processIFrameTags(html);
            }

            if (inlineAdFrequency > 0) {
                html = insertInlineAds(html, inlineAdFrequency);
            }

            // A stub is appended only when the activity has a login URL. With in-app purchase, any
            // status other than 2 gets android_login_stub from the IAP config JSON, with the
            // restore message text cut out when the restore-subscription preference is off. A
            // missing key throws, and the catch then skips the stub but keeps the earlier
            // rewrites. Without in-app purchase, status 0 uses loginHtml, status 1 uses
            // subscribeHtml, and any other status adds nothing.
            if (storyViewActivity.loginUrl != null && storyViewActivity.loginUrl.length() > 0) {
                String loginOrSubscribe = null;

                if (IABConfig.useIAP(storyViewActivity)) {
                    if (subscriptionStatus != 2) {
                        String iap_config = AppConfig.getIAPconfig();
                        JSONObject obj = new JSONObject(iap_config);
                        loginOrSubscribe = obj.getString("android_login_stub");
                        if (!new UserPrefs(storyViewActivity).isRestoreSubscription()) {
                            String restoreMsg = obj.getString("android_login_stub_restore_msg");
                            loginOrSubscribe = loginOrSubscribe.replace(restoreMsg, "");
                        }
                    }
                } else if (subscriptionStatus == 0) {
                    loginOrSubscribe = storyViewActivity.loginHtml;
                } else if (subscriptionStatus == 1) {
                    loginOrSubscribe = storyViewActivity.subscribeHtml;
                }

                if (loginOrSubscribe != null && !loginOrSubscribe.equalsIgnoreCase("null")) {
                    html += loginOrSubscribe;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The contentWrap style forces every image and iframe in the body to full width.
        return "<style>#contentWrap img, #contentWrap iframe {width:100%;}</style><div id='contentWrap' style='width:100%;'>" + html + "</div></P>";
    }

    /**
     * Insert the banner ad script after every inlineAdFrequency paragraphs.
     */
    private String insertInlineAds(String html, int inlineAdFrequency) {
        if (inlineAdFrequency > 0) {
            try {
                int seq;

                // An empty banner script or the literal text "null" sets seq to the frequency, so
                // neither insertion below fires and the html is returned unchanged.
                if (TextUtils.isEmpty (storyViewActivity.bannerAdScript)
                            || storyViewActivity.bannerAdScript.equalsIgnoreCase("null")) {
                    seq = inlineAdFrequency;
                } else {
                    seq = 0;
                    // The split drops the closing tags, so each piece is re-closed with a
                    // lowercase </p>, including the text after the last paragraph. With frequency
                    // 3 and 7 pieces, ads follow pieces 3 and 6.
                    String paragraphs[] = html.split("</[pP]>");
                    StringBuilder inlineAdsHtml = new StringBuilder();

                    while (seq < paragraphs.length) {
                        inlineAdsHtml.append(paragraphs[seq] + "</p>");
                        ++seq;

                        if ((seq % inlineAdFrequency) == 0) {
                            inlineAdsHtml.append("<p align='center'><div style='width:90%;'>"
                                    + storyViewActivity.bannerAdScript + "</div></p>");
                        }
                    }
                    html = inlineAdsHtml.toString();
                }


                // A body with fewer pieces than the frequency gets a single ad at the end. For
                // example, 2 pieces with frequency 3 leave seq at 2, so one ad is appended.
                if (seq < inlineAdFrequency) {
                    html = html + "<p align='center'><div style='width:90%;'>"
                            + storyViewActivity.bannerAdScript + "</div></p>";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return html;
    }
}
