/*
 * Renders one gallery page inside StoryViewActivity, using the item at index mStoryNum of the
 * activity's content list. The page shows the first media entry's image, the gallery title, its
 * caption and its photo count. newInstance stores the index in the fragment arguments, and
 * onCreate reads it back. Tapping the thumbnail either opens PhotoViewerActivity or, when the pay
 * meter reports a locked status, offers the login page instead.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the item index that onCreate reads.
     */
    private static final String STORY_DATA_EXTRA = "resId";
    private int mStoryNum = 0;

    public GalleryDetailFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Missing arguments leave the index at 0, so the first item of the list is shown.
        Bundle args = getArguments();
        if (args != null) {
            mStoryNum = args.getInt(STORY_DATA_EXTRA);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.gallery_detail_fragment, container, false);

        ImageView thumbImageView = rootView.findViewById(R.id.thumb);
        thumbImageView.setOnClickListener(this);

        TextView moreMediaLabelTextView = rootView.findViewById(R.id.moreMediaLabel);

        // The host activity must be a StoryViewActivity, because both this method and onClick cast
        // it to read the shared content list.
        List<ContentTable.ContentItem> contentList = ((StoryViewActivity) getActivity()).getContentList();
        // The bounds check means index 3 needs at least 4 items. Otherwise the inflated layout is
        // returned with no data filled in.
        if (contentList != null && contentList.size() >= mStoryNum + 1) {
            ContentTable.ContentItem item = contentList.get(mStoryNum);
            moreMediaLabelTextView.setText("Tap to browse the gallery (" + getPhotoCount(item) + ")");

            // imageUrl stays empty, and photoCaption stays null, if the media list is missing,
            // empty or unparsable.
            String imageUrl = "";
            String photoCaption = null;
            String mediaList = item.getMediaList();
            try {
                JSONArray mediaArray = new JSONArray(mediaList);
                if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
                    JSONObject media = mediaArray.getJSONObject(0);
                    String type = media.optString("type");
                    // This uses the same choice as OfflineManager.downloadThumbnail: a video or
                    // audio first entry shows its preview thumbnail, and anything else shows the
                    // full image.
                    if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                        imageUrl = media.optString("thumbnail");
                    }
                    else {
                        imageUrl = media.optString("media");
                    }
                    photoCaption = media.optString("caption");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            Glide.with(thumbImageView).load(imageUrl).into(thumbImageView);

            TextView titleTextView = rootView.findViewById(R.id.title);
            titleTextView.setText(item.getTitle());
            TextView captionTextView = rootView.findViewById(R.id.photoCaption);
            photoCaption = Utils.stripHTMLTags(photoCaption);
            // The caption view is hidden when the caption is null or empty after HTML is stripped.
            if (TextUtils.isEmpty(photoCaption)) {
                captionTextView.setVisibility(View.GONE);
            }
            else {
                captionTextView.setText(photoCaption);
            }
        }

        return rootView;
    }

    /**
     * Fragment arguments are restored when the system recreates the fragment, so the index
     * survives that recreation. The section ID is stored under the "SECTION-ID" key.
     */
    public static GalleryDetailFragment newInstance(int storyNum, long sectionID) {
        final GalleryDetailFragment f = new GalleryDetailFragment();

        final Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, storyNum);
        args.putLong("SECTION-ID", sectionID);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.thumb) {
            try {
                List<ContentTable.ContentItem> contentList = ((StoryViewActivity) getActivity()).getContentList();
                if (contentList != null && contentList.size() >= mStoryNum + 1) {
                    ContentTable.ContentItem item = contentList.get(mStoryNum);

                    // With the pay meter disabled, status is forced to 2 and the gallery always
                    // opens. Otherwise Subscription decides the status for this item.
                    int status = PayMeterFragment.isPayMeterEnabled(getActivity())?Subscription.getStatus(getActivity(), item):2;
                    // Any status other than 2 shows a locked-content dialog whose login button
                    // opens the host's login page. Cancel does nothing, and the gallery is not
                    // opened.
                    if (status != 2) {
                        Runnable gotoLoginPage = () -> ((StoryViewActivity) getActivity()).showLoginPage(false);
                        Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, gotoLoginPage, null);
                        return;
                    }

                    PhotoViewerActivity.openPhotoGallery(getContext(), item.getSectionID(), item);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Counts every entry, null ones included; for example, a list with two photos and one null
     * entry gives 3. A null, empty or unparsable list gives 0.
     */
    private int getPhotoCount(ContentTable.ContentItem gallery) {
        try {
            String mediaList = gallery.getMediaList();
            if (mediaList != null && mediaList.length() > 0) {
                JSONArray mediaArray = new JSONArray(mediaList);
                return mediaArray.length();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }
}
