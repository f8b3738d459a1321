/*
 * Shows one page of a photo pager: an image view that fills the page, with the image for this
 * page's index. The index is stored in the fragment arguments by newInstance and read in onCreate.
 * The loader is taken from the host activity when the view is created and again when the load is
 * cancelled. Under any other host activity nothing is loaded.
 */
package com.calvabex.imagepager;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.PhotoViewerActivity;

/**
 * One full image of the photo pager, loaded by the host activity's PhotosWorker. The image view
 * does not take touches, so a tap reaches the pager's touch listener, which toggles the host's
 * header and footer.
 */
public class PhotoDetailFragment extends Fragment {
    private static final String IMAGE_NUM_EXTRA = "imageNum";
    private int mImageNum;
    private ImageView mImageView;

    /**
     * Keeps the index in the arguments, which the framework restores with the fragment, so a
     * recreated page shows the same image.
     */
    public static PhotoDetailFragment newInstance(int imageNum) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_NUM_EXTRA, imageNum);
        fragment.setArguments(args);
        return fragment;
    }

    public PhotoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the index is -1, which PhotosWorker.loadImage rejects, so the page
        // stays empty.
        mImageNum = (getArguments() != null) ? getArguments().getInt(IMAGE_NUM_EXTRA) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than inflated; FIT_CENTER shows the whole image inside the page
        // without cropping.
        mImageView = new ImageView(inflater.getContext());
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return mImageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null when the host is neither viewer activity, and then nothing is loaded.
        PhotosWorker worker = getImageWorker();
        if (worker != null) {
            worker.loadImage(mImageNum, mImageView);
        }
    }

    private PhotosWorker getImageWorker() {
        Activity host = getActivity();
        if (host instanceof MediaViewerActivity) {
            return ((MediaViewerActivity) host).getImageWorker();
        } else if (host instanceof PhotoViewerActivity) {
            return ((PhotoViewerActivity) host).getImageWorker();
        }
        return null;
    }

    /**
     * Stops the pending image load of this page.
     */
    public void cancelWork() {
        // Before onCreateView has run the image view is null, and nothing is cancelled.
        PhotosWorker worker = getImageWorker();
        if (worker != null && mImageView != null) {
            worker.cancelWork(mImageView);
        }
    }
}
