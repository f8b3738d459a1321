package com.calvabex.exoplayer;

/**
 * What a player plays: the media URL, its title, a thumbnail and a preroll ad tag.
 */
public class VideoInfo {
    final String url;
    final String title;
    String thumbnailUrl;
    /**
     * Kept with the video but not played: preroll ads need the IMA extension, which is not part
     * of this build.
     */
    String adTagUrl;

    public VideoInfo(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}
