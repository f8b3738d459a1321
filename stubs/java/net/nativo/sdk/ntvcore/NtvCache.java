// Stand-in for the Nativo SDK's cache (not served): the sponsored ads the SDK has put on screen, by section
// URL, then by campaign id and container hash.
package net.nativo.sdk.ntvcore;

import java.util.HashMap;
import java.util.Map;

public final class NtvCache {
    private static final NtvCache INSTANCE = new NtvCache();
    private final Map<String, Section> sections = new HashMap<>();

    private NtvCache() {
    }

    public static NtvCache getInstance() {
        return INSTANCE;
    }

    /** Null when nothing was cached for this URL. */
    public synchronized Section getSectionForUrl(String url) {
        return sections.get(url);
    }

    public synchronized void putAd(String sectionUrl, int adId, Integer containerHash, String articleUrl) {
        Section section = sections.get(sectionUrl);
        if (section == null) {
            section = new Section();
            sections.put(sectionUrl, section);
        }
        section.ads.put(adId + "/" + containerHash, new SponsoredAd(articleUrl));
    }

    public static final class Section {
        private final Map<String, SponsoredAd> ads = new HashMap<>();

        /** Null when this section holds no such ad. */
        public SponsoredAd getAdByAdid(int adId, Integer containerHash) {
            return ads.get(adId + "/" + containerHash);
        }
    }

    public static final class SponsoredAd {
        private final String sponsoredArticleUrl;

        SponsoredAd(String sponsoredArticleUrl) {
            this.sponsoredArticleUrl = sponsoredArticleUrl;
        }

        public String getSponsoredArticleURL() {
            return sponsoredArticleUrl;
        }
    }
}
