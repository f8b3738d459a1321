package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewerActivity;

import java.util.ArrayList;

/**
 * Images of MediaViewerActivity's pager, read from MediaViewerActivity.getMediaList() so that
 * both have the same items in the same order. Video and audio entries show their thumbnail.
 */
public class MediaPhotos {
    public final static PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new PhotosWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            MediaViewerActivity.Media media = MediaViewerActivity.getMediaList().get(num);
            if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                return media.thumbnail;
            }
            return media.url;
        }

        @Override
        public int getSize() {
            ArrayList<MediaViewerActivity.Media> mediaList = MediaViewerActivity.getMediaList();
            return mediaList == null ? 0 : mediaList.size();
        }
    };
}
