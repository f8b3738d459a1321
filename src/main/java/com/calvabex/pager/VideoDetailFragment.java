/*
 * Shows a single video story page with its feature image, title, description and a play button,
 * reading the item from StoryViewActivity's content list at the index given to newInstance.
 * Tapping play checks the pay meter, then either shows the locked-content dialog or starts
 * VideoPlayerActivity with the item and its section. The static isPush flag sets the open mode for
 * every instance.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;

public class VideoDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * The fragment argument representing the story index for a fragment.
     */
    private static final String STORY_DATA_EXTRA = "resId";

    /**
     * Index into the activity's content list, read from the arguments, or 0 when there are none.
     */
    private int mStoryNum;
    /**
     * Static, so a single value is shared by all instances and read at click time; whatever was
     * set last decides the open mode.
     */
    public static boolean isPush = false;

    /**
     * Returns a new instance of this fragment for the given story
     * index.
     */
    public static VideoDetailFragment newInstance(int storyNum) {
        VideoDetailFragment fragment = new VideoDetailFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, storyNum);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the argument index is read, so reading it before super.onCreate does not depend on
        // the framework state.
        mStoryNum = (getArguments() != null) ? this.getArguments().getInt(STORY_DATA_EXTRA) : 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_detail_fragment, container, false);

        ImageView videoImage = rootView.findViewById(R.id.videoImage);
        ImageView videoPlay = rootView.findViewById(R.id.playVideo);
        videoPlay.setOnClickListener(this);

        List<ContentTable.ContentItem> contentList = ((StoryViewActivity)getActivity()).getContentList();
        // Bounds check: index 3 needs at least 4 items. When it fails, the image, title and
        // description keep their layout defaults.
        if (contentList != null && contentList.size() >= mStoryNum + 1) {
            ContentTable.ContentItem contentItem = contentList.get(mStoryNum);
            loadFeatureImage(videoImage, contentItem.getIconPath());
            TextView videoTitle = rootView.findViewById(R.id.title);
            videoTitle.setText(contentItem.getTitle());
            
            TextView videoDesc = rootView.findViewById(R.id.description);
            String strDesc = Utils.stripHTMLTags(contentItem.getDescription());
            // A description that is empty after its tags are stripped leaves the layout's text
            // unchanged.
            if (!TextUtils.isEmpty(strDesc)) {
                videoDesc.setText(strDesc);
            }
        }
        // The image is always 40% of the logical screen height, for example 800 px on a 2000 px
        // screen; the cast requires a FrameLayout parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoImage.getLayoutParams();
        params.height = (int) (UIUtils.getLogicalScreenHeight(getActivity()) * 0.4);
        videoImage.setLayoutParams(params);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.playVideo) {
            // The content list is read again at click time and uses the same bounds check, so an
            // out-of-range index makes the tap do nothing.
            List<ContentTable.ContentItem> contentList = ((StoryViewActivity)getActivity()).getContentList();
            if (contentList != null && contentList.size() >= mStoryNum + 1) {
                ContentTable.ContentItem contentItem = contentList.get(mStoryNum);
                // status 2 means the content is accessible
                int subsStatus = PayMeterFragment.isPayMeterEnabled(getActivity())
                        ? Subscription.getStatus(getActivity(), contentItem)
                        : 2;
                // Any status other than 2 shows the dialog, whose Login button opens the in-app
                // login page.
                if(subsStatus != 2) {
                    Runnable onLogin = () -> ((StoryViewActivity) getActivity()).showLoginPage(false);
                    Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, onLogin, null);
                } else {
                    try {
                        SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                        // open mode: 3 when launched from a push, 0 otherwise
                        int openMode = 0;
                        if (isPush)
                            openMode = 3;
                        // A failure in the section lookup or the launch is only printed, and no
                        // message is shown to the user.
                        VideoPlayerActivity.startActivity(getActivity(), openMode, contentItem, section);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Exceptions thrown while starting the Glide load are printed instead of reaching the caller.
     */
    public void loadFeatureImage(final ImageView imgView, final String imgUrl) {
        try {
            Glide.with(imgView)
                    .load(imgUrl)
                    .into(imgView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
