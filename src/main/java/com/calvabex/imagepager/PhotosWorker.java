package com.calvabex.imagepager;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads the images of a photo pager with Glide. The adapter says how many images there are and
 * where each one comes from.
 */
public class PhotosWorker {
    private final Context mContext;
    private ImageWorkerAdapter mAdapter;

    public PhotosWorker(Activity activity) {
        mContext = activity;
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        mAdapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Loads image number num of the adapter into imageView.
     */
    public void loadImage(int num, ImageView imageView) {
        if (mAdapter != null && num >= 0 && num < mAdapter.getSize()) {
            Glide.with(mContext).load(mAdapter.getItem(num)).into(imageView);
        }
    }

    /**
     * Stops a pending load into imageView.
     */
    public void cancelWork(ImageView imageView) {
        Glide.with(mContext).clear(imageView);
    }

    /**
     * The source of the pager's images: their count and, for each position, what Glide loads.
     */
    public static abstract class ImageWorkerAdapter {
        public abstract Object getItem(int num);

        public abstract int getSize();
    }
}
