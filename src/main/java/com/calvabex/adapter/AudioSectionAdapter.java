/*
 * Adapts a list of audio content items into section-front rows, one to three cells per row, each
 * drawn either as a single audio entry or as a title with a vertical list of segments, depending
 * on a resource flag. Taps start playback through the shared AudioPlayerFragment or start or
 * cancel a DownloadManager download, after a subscription check. The pair selectedAudioIndex and
 * selectedSegmentIndex marks what is playing: the constructor restores it from the player's URL,
 * playSegmentAudio changes it, rendering reads it for icons and onPlaybackComplete uses it to
 * advance. Names from generateFileName tie together files on disk, download-queue entries in
 * UserPrefs and local player URLs.
 */
package com.calvabex.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AudioPlayerFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DownloadUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own player listener and as the click listener for single-row cells, thumbnails and
 * download icons; segment views use lambdas instead.
 */
public class AudioSectionAdapter extends SectionFrontBaseAdapter implements AudioPlayerFragment.AudioPlayerEventListener, View.OnClickListener {

    /**
     * Shared with the hosting screen; the constructor registers this adapter on it, so
     * playback-complete events arrive here.
     */
    private final AudioPlayerFragment audioPlayerFragment;
    /**
     * Read once at construction; only together with bgIsDark does it switch titles, icons and the
     * mic placeholder to white.
     */
    private final boolean mUseBGimage;
    private final boolean bgIsDark;

    /**
     * Picks the row layout from useSegmentsUIForPodCasts before anything is drawn, then rebuilds
     * the playing selection so icons survive recreation of the adapter. Assignments to the
     * selection fields here are kept, because Java runs field initializers before the rest of the
     * constructor body.
     */
    public AudioSectionAdapter(Context context, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList, ListView listView,AudioPlayerFragment fragment) {
        super(context, section, contentList, listView, -1, -1);
        if (mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
            super.setRowLayoutResource(R.layout.section_front_audio_segment_row);
        } else {
            super.setRowLayoutResource(R.layout.section_front_audio_row);
        }
        audioPlayerFragment = fragment;
        // From here on the fragment calls back into this adapter.
        audioPlayerFragment.setPlayerEventListener(this);

        String currentPlayerUri = audioPlayerFragment.getAudioUrl();
        boolean isDownloadUrl = false;
        if (!TextUtils.isEmpty(currentPlayerUri)) {
            // A player URL starting with "file:" means a downloaded copy is loaded, so matching is
            // done by generated file name instead of remote URL.
            isDownloadUrl = currentPlayerUri.startsWith("file:");
            if (isDownloadUrl) {
                try {
                    // playSegmentAudio builds local URLs with File.toURI, which percent-encodes
                    // characters such as spaces; decoding turns "Morning%20news" back into
                    // "Morning news" so the contains check below can find the generated name.
                    currentPlayerUri = URLDecoder.decode(currentPlayerUri, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Restore the selection for the audio currently loaded in the player
        if (!TextUtils.isEmpty(currentPlayerUri)) {
            for (int index = 0; index < contentList.size(); index++) {
                ContentTable.ContentItem item = contentList.get(index);

                // If the segments UI is used for podcasts, match against each segment
                if (mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
                    try {
                        // Each item's media list is a JSON array of objects with "media",
                        // "caption" and "duration" keys; a malformed list is logged and that item
                        // is skipped.
                        JSONArray mediaList = new JSONArray(item.getMediaList());

                        for (int segmentIndex = 0; segmentIndex < mediaList.length(); segmentIndex++) {
                            JSONObject mediaObject = mediaList.getJSONObject(segmentIndex);

                            if (mediaObject != null) {
                                String audioUrl = mediaObject.optString("media");
                                if (isDownloadUrl) {
                                    String caption = mediaObject.optString("caption");
                                    // Caption plus media URL gives the same name playSegmentAudio
                                    // used when it built the local URL, so a match here means that
                                    // segment is the one loaded.
                                    String downloadedFileName = generateFileName(caption, audioUrl);
                                    boolean fileExist = isFileDownloaded(mContext, downloadedFileName);
                                    if (fileExist) {
                                        // The player URL is a full path, so the generated name is
                                        // tested as a substring rather than for equality.
                                        if (currentPlayerUri.contains(downloadedFileName)) {
                                            selectedAudioIndex = index;
                                            selectedSegmentIndex = segmentIndex;
                                            break;
                                        }
                                    }
                                } else {
                                    if (currentPlayerUri.equals(audioUrl)) {
                                        selectedAudioIndex = index;
                                        selectedSegmentIndex = segmentIndex;
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (isDownloadUrl) {
                        // Non-segment items are named from title and item URI, matching the
                        // title-based name playSegmentAudio uses when caption is null.
                        String downloadedFileName = generateFileName(item.getTitle(), item.getUri());
                        boolean fileExist = isFileDownloaded(mContext, downloadedFileName);
                        if (fileExist) {
                            if (currentPlayerUri.contains(downloadedFileName)) {
                                selectedAudioIndex = index;
                                break;
                            }
                        }
                    }
                    else {
                        // Streaming URLs are compared exactly, with no decoding.
                        if (currentPlayerUri.equals(item.getUri())) {
                            selectedAudioIndex = index;
                            break;
                        }
                    }
                }
            }
        }
        mUseBGimage = mContext.getResources().getBoolean(R.bool.use_section_front_background_image);
        bgIsDark = mContext.getResources().getBoolean(R.bool.section_front_background_image_is_dark);
    }

    /**
     * Fills one cell of a grid row; returns false when the cell has no content, which getView uses
     * to drop a trailing empty single-column row.
     */
    private boolean createCell(int row, int col, View cell, ViewHolder holder) {
        int colCount = super.getListColumnCount();
        // Row-major mapping: with 2 columns, row 3 and column 1 give index 3 * 2 + 1 = 7.
        int contentIndex = row * colCount + col;
        if (contentIndex >= mContentList.size()) {
            // In multi-column rows an empty cell stays INVISIBLE so the weighted siblings keep
            // their widths; in a single column it is removed with GONE.
            cell.setVisibility(colCount == 1 ? View.GONE : View.INVISIBLE);
            return false;
        }
        cell.setVisibility(View.VISIBLE);
        // onClick reads this tag back as the content position.
        cell.setTag(contentIndex);


        if (mContext.getResources().getBoolean(R.bool.useSegmentsUIForPodCasts)) {
            createAudioSegmentsCell(cell, holder, contentIndex);
        } else {
            createAudioCell(cell, holder, contentIndex);
        }
        return true;
    }

    /**
     * Rebuilds the whole segment list on each bind. The holder's segment fields are reassigned per
     * segment, so after the loop they point at the last segment's views; every listener therefore
     * reads its segment index from the clicked view's tag, not from the holder.
     */
    private void createAudioSegmentsCell(View cell, ViewHolder holder, final int contentIndex ) {
        holder.contentType = cell.findViewById(R.id.thumbnail2);
        ContentTable.ContentItem item = mContentList.get(contentIndex);
        holder.title = cell.findViewById(R.id.title);
        // A recycled title may still carry a listener from an earlier bind; this clears it.
        holder.title.setOnClickListener(null);
        holder.pubDate = cell.findViewById(R.id.pubDate);
        holder.desc = cell.findViewById(R.id.txtDuration);
        SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());

        if (item.getTitle() != null) {
            String titleToSet = item.getTitle();
            // Paid items in sections that allow it get a lock image in front of the title.
            if (super.canShowLockIcon(section) && item.isPaid()) {
                ImageSpan imageSpan;
                // The centre-aligned ImageSpan constructor exists only from API 29 (Q); older
                // devices use the default bottom alignment.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    imageSpan = new ImageSpan(mContext, R.drawable.paid_content, android.text.style.DynamicDrawableSpan.ALIGN_CENTER);
                } else {
                    imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
                }
                // Two leading spaces: the span replaces the first character with the lock image
                // and the second stays as a gap before the title.
                SpannableString spannable = new SpannableString("  " + titleToSet);
                spannable.setSpan(imageSpan, 0, 1, 0);
                holder.title.setText(spannable);
            } else {
                holder.title.setText(titleToSet);
            }
        }

        holder.linearLayout = cell.findViewById(R.id.audio_segments_layout);
        holder.linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Recycled cells still hold the previous item's segment views, which would otherwise be
        // added to.
        if (holder.linearLayout.getChildCount() > 0) {
            holder.linearLayout.removeAllViews();
        }

        // The loop runs getMediaCount times and indexes the parsed array with the same index; any
        // exception from one segment is logged, and the loop goes on to the next segment.
        int count = item.getMediaCount();
        for (int segmentIndex = 0; segmentIndex < count; segmentIndex++) {
            holder.view = LayoutInflater.from(mContext).inflate(R.layout.audio_segment_item, holder.linearLayout, false);
            holder.segmentTitle = holder.view.findViewById(R.id.content_title);
            // The tag carries the segment index into the shared click lambda below.
            holder.segmentTitle.setTag(segmentIndex);
            holder.segmentTitle.setOnClickListener(v -> {
                if (isSubscribed(contentIndex, mContext)) {
                    playSegmentAudio( contentIndex, (int) v.getTag());
                }
            });

            try {
                JSONArray mediaList = new JSONArray(item.getMediaList());

                // Caption lookup is skipped when the array is empty or its first entry is JSON
                // null.
                if (mediaList.length() > 0 && !mediaList.isNull(0)) {
                    JSONObject mediaObject = mediaList.getJSONObject(segmentIndex);
                    String audioCaption = mediaObject.optString("caption");
                    holder.segmentTitle.setText(audioCaption);
                }

                // Hide the divider after the last segment
                if (count != 0 && segmentIndex == count - 1) {
                    // The last segment has no divider beneath it; for count 3 only segment index 2
                    // hides it.
                    holder.view.findViewById(R.id.divider).setVisibility(View.GONE);
                } else {
                    holder.view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                // Added at its own index, so segments appear in media-list order.
                holder.linearLayout.addView(holder.view,segmentIndex);

                //---Play Icon ---
                holder.playSegmentIcon = holder.view.findViewById(R.id.play_icon);
                holder.playSegmentIcon.setVisibility(View.VISIBLE);
                holder.playSegmentIcon.setTag(segmentIndex);

                // The play icon marks the segment currently loaded in the player; every other
                // segment shows the mic.
                if (selectedAudioIndex == contentIndex && selectedSegmentIndex == segmentIndex) {
                    holder.playSegmentIcon.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    holder.playSegmentIcon.setImageResource(R.drawable.mic);
                }

                holder.playSegmentIcon.setOnClickListener(v -> {
                    if (isSubscribed(contentIndex, mContext)) {
                        playSegmentAudio(contentIndex, (int) v.getTag());
                    }
                });

                //---Download Icon ---
                holder.downloadIcon = holder.view.findViewById(R.id.download_icon);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.downloadIcon.setTag(segmentIndex);

                // Defaults of "" keep generateFileName working when the media list is empty,
                // giving a name with an empty caption.
                String audioCaption = "";
                String audioUrl  = "";
                if (mediaList.length() > 0 && !mediaList.isNull(0)) {
                    JSONObject mediaObject = mediaList.getJSONObject(segmentIndex);
                    audioCaption = mediaObject.optString("caption");
                    audioUrl = mediaObject.optString("media");
                }

                // Icon state comes from three checks in order: file present shows a check mark,
                // name in the stored queue shows cancel, otherwise download.
                final String downloadedFileName = generateFileName(audioCaption, audioUrl);
                boolean fileExist = isFileDownloaded(mContext, downloadedFileName);
                if (!fileExist) {
                    if (checkIfDownloadInProgress(downloadedFileName)) {
                        holder.downloadIcon.setImageResource(R.drawable.ic_action_cancel_download);
                    } else {
                        holder.downloadIcon.setImageResource(R.drawable.ic_action_download);
                    }
                } else {
                    holder.downloadIcon.setImageResource(R.drawable.ic_action_check);
                }
                // The click handler re-reads the media list at click time rather than using values
                // captured at bind.
                holder.downloadIcon.setOnClickListener(v -> {
                    // The tag was set to a segment index, so -1 never occurs here, though it is
                    // tested.
                    int childPos = (Integer) v.getTag();
                    if (childPos != -1) {
                        ContentTable.ContentItem audioItem = mContentList.get(contentIndex);
                        try {
                            JSONArray audioMediaList = new JSONArray(audioItem.getMediaList());


                            if (audioMediaList.length() > 0 && !audioMediaList.isNull(0)) {

                                JSONObject mediaObject = audioMediaList.getJSONObject(childPos);

                                String audioLink = mediaObject.optString("media");
                                String audioDescription = mediaObject.optString("caption");
                                final String downloadFileName = generateFileName(audioDescription, audioLink);

                                // Nothing happens for a file already on disk; a queued file is
                                // cancelled; otherwise a download starts if the network check
                                // passes and the link is non-empty.
                                if (isSubscribed(contentIndex, mContext)) {
                                    boolean isDownloadedFile = isFileDownloaded(mContext, downloadFileName);
                                    if (!isDownloadedFile) {
                                        if (checkIfDownloadInProgress(downloadFileName)) {
                                            cancelDownload(audioLink, downloadFileName);
                                            ((ImageView) v).setImageResource(R.drawable.ic_action_download);
                                        } else {
                                            if (NetworkHelper.isNetworkConnected(mContext, true)) {
                                                if (!TextUtils.isEmpty(audioLink)) {
                                                    // The notification title joins caption and item
                                                    // title, such as "Part 2 from Weekly Review". The
                                                    // icon switches to cancel only when a download was
                                                    // actually started.
                                                    boolean started = downloadAudioSegment(audioLink, downloadFileName, audioDescription + " from " + audioItem.getTitle());
                                                    if (started) {
                                                        ((ImageView) v).setImageResource(R.drawable.ic_action_cancel_download);
                                                    }
                                                } else {
                                                    Toast.makeText(mContext, R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Binds a single-row audio cell, whose taps all route to onClick through this adapter. The
     * cell and the download icon both carry the content index as tag, and onClick tells them apart
     * by view id.
     */
    private void createAudioCell(View cell, ViewHolder holder, final int contentIndex ) {
        cell.setOnClickListener(this);
        cell.setTag(contentIndex);

        holder.title = cell.findViewById(R.id.title);
        holder.pubDate = cell.findViewById(R.id.pubDate);
        holder.desc = cell.findViewById(R.id.txtDuration);

        holder.contentType = cell.findViewById(R.id.thumbnail2);

        holder.downloadIcon = cell.findViewById(R.id.downloadIcon);
        // On a dark background image, title and download icon are tinted white for contrast.
        if (mUseBGimage && bgIsDark) {
            holder.title.setTextColor(Color.WHITE);
            holder.downloadIcon.setColorFilter(Color.WHITE);
        }

        ContentTable.ContentItem item = mContentList.get(contentIndex);
        // The play glyph marks the playing item; others show a mic placeholder coloured for the
        // background.
        if (selectedAudioIndex == contentIndex) {
            holder.contentType.setImageResource(android.R.drawable.ic_media_play);
        } else {
            if (mUseBGimage && bgIsDark) {
                holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_white);
            } else {
                holder.contentType.setImageResource(R.drawable.audio_thumb_placeholder_mic_black);
            }
        }
        holder.contentType.setTag(contentIndex);
        holder.contentType.setOnClickListener(this);

        // Title and URI form the file name, the same pairing onClick uses to start or cancel the
        // download.
        final String downloadedFileName = generateFileName(item.getTitle(), item.getUri());
        boolean fileExist = isFileDownloaded(mContext, downloadedFileName);
        if (!fileExist) {
            if (checkIfDownloadInProgress(downloadedFileName)) {
                holder.downloadIcon.setImageResource(R.drawable.ic_action_cancel_download);
            } else {
                holder.downloadIcon.setImageResource(R.drawable.ic_action_download);
            }
        } else {
            holder.downloadIcon.setImageResource(R.drawable.ic_action_check);
        }
        holder.downloadIcon.setTag(contentIndex);
        holder.downloadIcon.setOnClickListener(this);

        SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());

        if (item.getTitle() != null) {
            String titleToSet = item.getTitle();
            if (super.canShowLockIcon(section) && item.isPaid()) {
                ImageSpan imageSpan;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    imageSpan = new ImageSpan(mContext, R.drawable.paid_content, android.text.style.DynamicDrawableSpan.ALIGN_CENTER);
                } else {
                    imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
                }
                SpannableString spannable = new SpannableString("  " + titleToSet);
                spannable.setSpan(imageSpan, 0, 1, 0);
                holder.title.setText(spannable);
            } else {
                holder.title.setText(titleToSet);
            }
        }
        // Shows the first media entry's duration, or hides the view when there is none.
        setDuration(item.getMediaList(), holder.desc);

        // A modified publish date takes precedence over the original one.
        Timestamp pubdate = item.getModifiedPubDate();
        if (pubdate == null) {
            pubdate = item.getPubDate();
        }

        if (pubdate != null) {
            Timestamp localTime;
            final String timeZone = super.getTimeZone();
            // Time zone conversion applies only to sections without a URL and only when a
            // non-empty zone is set; otherwise the stored timestamp is shown as is.
            if (section.mUrl == null && timeZone != null && timeZone.length() > 0) {
                localTime = ArticleTimeStamp.convertToLocalTime(pubdate, timeZone);
            } else {
                localTime = pubdate;
            }
            String timeStamp = ArticleTimeStamp.getTimeStamp(mContext, localTime, false);
            holder.pubDate.setText(timeStamp);
        }
    }

    /**
     * -1 means nothing selected. In single-row mode the segment index stays -1, because onClick
     * passes -1.
     */
    private int selectedAudioIndex = -1;
    private int selectedSegmentIndex = -1;

    /**
     * Loads one item or segment into the player and redraws the list. Segment mode reads URL,
     * caption and duration from the media array; single-row mode uses the item URI with no caption
     * or duration. A local file is preferred over streaming.
     */
    private void playSegmentAudio( int contentIndex, int segmentIndex) {
        // Re-tapping what is already playing does nothing, so playback is not restarted.
        if (selectedAudioIndex == contentIndex && selectedSegmentIndex == segmentIndex) {
            return;
        }

        ContentTable.ContentItem item = mContentList.get(contentIndex);
        String title = null;
        String caption = null;
        String media = null;
        String duration = null;
        // Reads the flag from the application context rather than mContext; the result is the same
        // resource.
        boolean useSegments = MFApp.getContext().getResources().getBoolean(R.bool.useSegmentsUIForPodCasts);

        if(useSegments){

            try {
                JSONArray mediaList = new JSONArray(item.getMediaList());

                if (mediaList.length() > 0 && !mediaList.isNull(0)) {
                    JSONObject mediaObject = mediaList.getJSONObject(segmentIndex);

                    if (mediaObject != null) {
                        String audioCaption = mediaObject.optString("caption");
                        // Keeps caption non-null for the player and for the file-name choice
                        // below.
                        if (TextUtils.isEmpty(audioCaption)) {
                            audioCaption = "";
                        }
                        title = item.getTitle();
                        caption = audioCaption;
                        media = mediaObject.optString("media");
                        duration = mediaObject.optString("duration");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            title = item.getTitle();
            caption = null;
            media = item.getUri();
            duration = null;
        }


        // Passes false, unlike the download paths, which pass true to NetworkHelper.
        boolean networkAvail = NetworkHelper.isNetworkConnected(getContext(),false);

        String playerUrl = media;
        // Caption names the file when present, otherwise the title, matching how each layout
        // generated names when downloading.
        final String downloadedFileName = generateFileName(TextUtils.isEmpty(caption) ? title : caption, media);

        boolean fileExist = isFileDownloaded(mContext, downloadedFileName);
        if (fileExist) {
            // Looks in the app's internal files directory, the same one isFileDownloaded scans.
            File file = new File(MFApp.getContext().getFilesDir().getAbsolutePath() + File.separator, downloadedFileName);
            playerUrl = file.toURI().toString();
        }

        // Offline with no local copy shows a snackbar and leaves the selection unchanged.
        if (!networkAvail && !fileExist) {
            Snackbar.make(getParentView(), getContext().getString(R.string.errOffline),
                    Snackbar.LENGTH_LONG).show();
        } else {
            // Selection is updated before the player gets its data, so the redraw below shows the
            // new play icon.
            selectedAudioIndex = contentIndex;
            selectedSegmentIndex = segmentIndex;
            audioPlayerFragment.setData(playerUrl, title, caption, duration);
        }
        // Runs in both branches so icons are refreshed either way.
        notifyDataSetChanged();
    }

    /**
     * Removes the matching entry from DownloadManager and from the stored queue, then writes back
     * the queue. downloadLink is not used in the lookup; matching is by file name only.
     */
    private void cancelDownload(final String downloadLink, String downloadedFileName) {

        ArrayList<DownloadUtils> downloadUtils = getDownloadsList();
        for (int i = 0; i < downloadUtils.size(); i++) {
            if (downloadUtils.get(i).getFileName().equals(downloadedFileName)) {
                long downloadId = downloadUtils.get(i).getDownloadId();
                // An entry with id 0 is not removed from DownloadManager and stays in the list,
                // and the search continues.
                if (downloadId != 0) {
                    DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.remove(downloadId);
                    // Removing inside the loop is fine here because the loop breaks at once.
                    downloadUtils.remove(i);
                    break;
                }
            }
        }
        // The stored queue is rewritten, empty when the cancelled entry was the last one.
        UserPrefs userPrefs = new UserPrefs(mContext);

        // Entries are serialized back to JSON strings; a HashSet collapses identical entries.
        HashSet<String> queueList = new HashSet<>();
        for (int i = 0; i < downloadUtils.size(); i++) {
            queueList.add(downloadUtils.get(i).toJSON());
        }
        userPrefs.setDownloadQueue(queueList);
    }

    /**
     * Returns a fresh list on each call, parsed from the stored set, so callers may change it
     * before writing it back. A parse error stops at that entry and returns the entries read
     * before it, in set iteration order.
     */
    private ArrayList<DownloadUtils> getDownloadsList() {
        UserPrefs userPrefs = new UserPrefs(mContext);
        ArrayList<DownloadUtils> downloadUtils = new ArrayList<>();
        Set<String> downloadQueue = userPrefs.getDownloadQueue();
        if (downloadQueue != null) {
            try {
                for (String download : downloadQueue) {
                    JSONObject downloadObj = new JSONObject(download);
                    // Each stored string must hold "fileName" and "downloadId"; a missing key
                    // throws and ends parsing.
                    String fileName = downloadObj.getString("fileName");
                    long downloadId = downloadObj.getLong("downloadId");
                    DownloadUtils downloadUtil = new DownloadUtils();
                    downloadUtil.setDownloadId(downloadId);
                    downloadUtil.setFileName(fileName);
                    downloadUtils.add(downloadUtil);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return downloadUtils;
    }

    /**
     * True when any stored queue entry has exactly this file name; DownloadManager itself is not
     * queried.
     */
    private boolean checkIfDownloadInProgress(String filename) {
        ArrayList<DownloadUtils> downloadUtils = getDownloadsList();
        boolean fileExist = false;
        for (int index = 0; index < downloadUtils.size(); index++) {
            if (downloadUtils.get(index).getFileName().equals(filename)) {
                fileExist = true;
                break;
            }
        }
        return fileExist;
    }

    /**
     * Returns true when the user may play or download the item. With the pay meter off, the status
     * is forced to 2, so access is granted.
     */
    private boolean isSubscribed(int contentIndex, Context context) {
        // Any status other than 2 denies access.
        final int status = !PayMeterFragment.isPayMeterEnabled(context) ? 2 : Subscription.getStatus(context, mContentList.get(contentIndex));
        if (status != 2) {
            // The context must be an MFFragmentActivity here, and the login path below needs a
            // SectionFrontActivity; other contexts fail the cast. The dialog is shown only when
            // the pay meter shows no overlay of its own.
            if (!PayMeterFragment.showOverlayIfRequired((MFFragmentActivity) context,mContentList.get(contentIndex))) {
                // The OK button of the locked-content dialog opens the login dialog.
                final Runnable okAction = () -> {
                    final LoginDialogFragment dlg = new LoginDialogFragment();
                    dlg.show(((SectionFrontActivity)context).getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
                };
                Utils.showDialog((Activity) context, R.string.locked_content,
                        R.string.locked_content_msg, R.string.login, android.R.string.cancel, okAction, null);            }
            return false;
        }
        return true;
    }

    /**
     * Starts a download of one file into the app's external Downloads directory and returns
     * whether it was started. Without write permission it only asks for it and returns false, so
     * the user must tap again after granting.
     */
    public boolean downloadAudioSegment(final String downloadLink, final String fileName, final String title) {

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((SectionFrontActivity) mContext,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                    , 110);
            return false;
        }

        // Value is in megabytes, so the threshold is 200 MB free on the data partition.
        long availableMemory = getAvailableInternalMemorySize();
        if (availableMemory > 200) {
            // The request is enqueued off the main thread, so this method returns true before the
            // queue entry is saved; a redraw in between still shows the download icon.
            new Thread("downloadAudioSegment") {

                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(downloadLink);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        String subTitle = "[" + mContext.getString(R.string.launcher_app_label) + "] " + title;
                        request.setTitle(subTitle);
                        request.setDescription(Utils.getAppName(mContext));
                        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
                        request.setVisibleInDownloadsUi(true);
                        DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        // DownloadManager's id is what cancelDownload later needs to remove the
                        // download.
                        long downloadId = downloadManager.enqueue(request);

                        // Runs on the download thread, not the main thread.
                        saveDownloadQueue(downloadId, fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            Toast.makeText(mContext, R.string.download_started_text, Toast.LENGTH_LONG).show();
            return true;
        } else {
            // Low space gives an informational dialog with only an OK button, and the method
            // returns false.
            Utils.showDialog((Activity) mContext, mContext.getString(R.string.low_memory_title), mContext.getString(R.string.low_memory_text),
                    null, mContext.getString(android.R.string.ok), null, null);
        }
        return false;
    }


    /**
     * Free space on the data partition in whole megabytes, rounded down.
     */
    private long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Block size times available blocks gives bytes; for example, 4096 bytes times 262144
        // blocks is 1073741824 bytes.
        long availableMemory = blockSize * availableBlocks;
        Utils.log("Available Memory=" + availableMemory);
        final long mb = 1048576;
        // Dividing by 1048576 turns bytes into MB; the 1073741824-byte example gives 1024.
        return availableMemory / mb;
    }


    /**
     * Appends one entry to the stored queue, as a read, modify and full rewrite of the preference
     * set.
     */
    private void saveDownloadQueue(long downloadId, String fileName) {

        UserPrefs userPrefs = new UserPrefs(mContext);
        ArrayList<DownloadUtils> downloadUtils = getDownloadsList();

        DownloadUtils downloadUtil = new DownloadUtils();
        downloadUtil.setDownloadId(downloadId);
        downloadUtil.setFileName(fileName);
        downloadUtils.add(downloadUtil);

        HashSet<String> queueList = new HashSet<>();
        for (int i = 0; i < downloadUtils.size(); i++) {
            queueList.add(downloadUtils.get(i).toJSON());
        }
        userPrefs.setDownloadQueue(queueList);
    }

    /**
     * Scans the internal files directory for an exact name match; listFiles gives null when the
     * directory cannot be read, which counts as not downloaded.
     */
    private boolean isFileDownloaded(Context context, String downloadedFileName) {
        boolean fileDownloaded = false;
        try {
            // Scans getFilesDir, not the external directory used by downloadAudioSegment's
            // request.
            File fileDir = new File(context.getFilesDir() + File.separator);
            File[] allFiles = fileDir.listFiles();
            if (allFiles != null) {
                for (File file : allFiles) {
                    Utils.log("++" + file.getName());
                    if (file.getName().equals(downloadedFileName)) {
                        fileDownloaded = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileDownloaded;
    }


    /**
     * Shows the duration of the first media entry; a null, empty or malformed list hides the view.
     */
    private void setDuration(String strMediaList, TextView tvDuration) {
        String strDuration = "";
        if (strMediaList != null) {
            try {
                JSONArray mediaArr = new JSONArray(strMediaList);
                // optJSONObject gives null for an empty array or a non-object first entry, leaving
                // the duration empty.
                JSONObject media = mediaArr.optJSONObject(0);
                if (media != null) {
                    strDuration = media.optString("duration");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(strDuration)) {
            tvDuration.setVisibility(View.GONE);
        } else {
            // An "hh:mm:ss" value with zero hours drops them: "00:12:34" becomes "12:34";
            // "01:12:34" is shown unchanged.
            if (strDuration.length() == 8 && strDuration.startsWith("00:")) {
                strDuration = strDuration.substring(3);
            }
            tvDuration.setVisibility(View.VISIBLE);
            tvDuration.setText(strDuration);
        }
    }

    /**
     * Lets the base adapter inflate the row and its holder, then fills up to three column cells by
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) v.getTag();
        try {
            // The row is assumed to be a LinearLayout; weightSum equal to the column count gives
            // each cell an equal share.
            final int colCount = super.getListColumnCount();
            ((LinearLayout) v).setWeightSum(colCount);
            if (colCount == 1) {
                v.findViewById(R.id.col2).setVisibility(View.GONE);
                v.findViewById(R.id.col3).setVisibility(View.GONE);
            } else if (colCount == 2) {
                v.findViewById(R.id.col3).setVisibility(View.GONE);
            }
            for (int i = 0; i < colCount; i++) {
                // Column views are looked up by fixed ids, so at most three columns are supported.
                final View cell = i == 0 ? v.findViewById(R.id.col1) : i == 1 ? v.findViewById(R.id.col2) : i == 2 ? v.findViewById(R.id.col3) : null;
                // A single-column row with no content is replaced by a blank View; in multi-column
                // rows empty cells stay as invisible placeholders.
                if (!createCell(position, i, cell, holder) && colCount == 1) {
                    v = null;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception during binding is logged and the partly bound row is still returned.
        if (v == null) {
            v = new View(mContext);
        }
        return v;
    }

    /**
     * Advances to the next segment when one finishes. In single-row mode the segment index is -1,
     * so nothing follows. With segments 0 to 2 loaded, completion of 1 plays 2; completion of 2
     * stops, since index 3 is not below length 3.
     */
    @Override
    public void onPlaybackComplete(String audioUrl) {
        // Play the next segment
        int nextSegmentIndex = selectedSegmentIndex;
        if (nextSegmentIndex != -1) {
            nextSegmentIndex = nextSegmentIndex + 1;

            try {
                JSONArray mediaList = new JSONArray(mContentList.get(selectedAudioIndex).getMediaList());
                if (mediaList.length() > 0 && !mediaList.isNull(0)) {
                    if (mediaList.length() > nextSegmentIndex) {
                        JSONObject mediaObject = mediaList.getJSONObject(nextSegmentIndex);
                        if (mediaObject != null) {
                            // playSegmentAudio updates the selection and redraws, so the next
                            // completion continues from there.
                            playSegmentAudio(selectedAudioIndex, nextSegmentIndex);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles single-row taps: download-icon taps start or cancel a download, and any other tagged
     * view starts playback of that item. The tag must be an Integer position; anything else throws
     * and is logged.
     */
    @Override
    public void onClick(View v) {
        try {
            final int position = (Integer) v.getTag();
            // A negative tag is ignored.
            if (position < 0) {
                return;
            }
            if (v.getId() == R.id.downloadIcon) {
                ContentTable.ContentItem item = mContentList.get(position);
                String title = item.getTitle();
                String downloadLink = item.getUri();

                // Title and URI form the file name, as in createAudioCell, so the icon state and
                // this action agree.
                final String downloadedFileName = generateFileName(title, downloadLink);
                if (isSubscribed(position, mContext)) {

                    boolean isDownloadedFile = isFileDownloaded(mContext, downloadedFileName);
                    if (!isDownloadedFile) {
                        // Same order as the segment handler: a downloaded file is left as is, a
                        // queued one is cancelled, otherwise a new download starts.
                        if (checkIfDownloadInProgress(downloadedFileName)) {
                            cancelDownload(downloadLink, downloadedFileName);
                            ((ImageView) v).setImageResource(R.drawable.ic_action_download);
                        } else {
                            if (NetworkHelper.isNetworkConnected(mContext, true)) {
                                if (!TextUtils.isEmpty(downloadLink)) {
                                    boolean started = downloadAudioSegment(downloadLink, downloadedFileName, title);
                                    if (started) {
                                        ((ImageView) v).setImageResource(R.drawable.ic_action_cancel_download);
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            } else {
                if (isSubscribed(position, mContext)) {
                    // -1 marks the single-row case, so a later completion never looks for a next
                    // segment.
                    playSegmentAudio(position, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the download file name from the current section, the caption (cut to 25 characters)
     * and the last path segment of the URL, limited to 125 characters.
     */
    private String generateFileName(String audioCaption, String audioUrl) {
        // Caption is cut to its first 25 characters; for example, a 40-character caption keeps
        // characters 0 to 24.
        if (!TextUtils.isEmpty(audioCaption) && audioCaption.length() > 25) {
            audioCaption = audioCaption.substring(0, 25);
        }
        // Only the URL's last path segment is kept, so a URL whose path ends in ep12.mp3 gives
        // ep12.mp3.
        String audioFileName = Uri.parse(audioUrl).getLastPathSegment();
        // "::" separates the parts, so the same file from different sections or captions gets
        // different names.
        String downloadedFileName = SectionHandler.getCurrentSection() + "::" + audioCaption + "::" + audioFileName;


        // The total is capped at 125 characters, which can cut into the URL's file name; the same
        // inputs always give the same name.
        if (downloadedFileName.length() > 125) {
            downloadedFileName = downloadedFileName.substring(0, 125);
        }

        // Logs the length and the generated name each time it is called.
        Log.d("MF","audio-download: " + downloadedFileName.length() + ", " + downloadedFileName);
        return downloadedFileName;
    }
}
