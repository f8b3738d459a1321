package com.calvabex.imagepager;

import com.calvabex.activity.PhotoViewerActivity;

/**
 * Images of PhotoViewerActivity's pager, read from PhotoViewerActivity.mPhotoList so that both
 * have the same items in the same order.
 */
public class Photos {
    public final static PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            return PhotoViewerActivity.mPhotoList.get(num).getUri();
        }

        @Override
        public int getSize() {
            return PhotoViewerActivity.mPhotoList == null ? 0 : PhotoViewerActivity.mPhotoList.size();
        }
    };
}
