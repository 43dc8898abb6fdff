/*
 * Holds what was parsed from one VAST ad: media files, companions, impression, error, click and
 * event tracking URLs, the chosen end card and media URL, and the local paths of cached copies.
 * Collection fields are final and their getters return the same live objects, while the other
 * fields change through setters. release() returns the object to the empty state of a new
 * instance.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * パースしたVASTの内容。プレイヤーへIntentで渡すためSerializable
 */
public final class AdResponse implements Serializable {

    /**
     * Every ad shares this folder of the disk cache, so a later load finds the same file again by
     * its URL; it holds neither '-' nor '_', which separate the parts of a cache key.
     */
    private static final String CACHE_NAMESPACE = "vast";

    /**
     * One timed tracking entry, with the offset kept as the raw string next to the URL to call.
     * The fields are package-private and final, so only code in this package reads them and
     * neither changes after construction.
     */
    public static final class TrackingEvent implements Serializable {
        final String offset;
        final URL url;

        public TrackingEvent(String offset, URL url) {
            this.offset = offset;
            this.url = url;
        }
    }

    private final ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    private final ArrayList<VastCompanion> companions = new ArrayList<VastCompanion>();
    private final ArrayList<URL> impressionUrls = new ArrayList<URL>();
    private final ArrayList<URL> errorUrls = new ArrayList<URL>();
    private final ArrayList<URL> clickTrackingUrls = new ArrayList<URL>();
    /**
     * Maps an event name to its URLs, one list per name, so several URLs for the same event share
     * a key; a name that was never added has no list at all, not an empty one.
     */
    private final HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();
    private final ArrayList<TrackingEvent> progressEvents = new ArrayList<TrackingEvent>();

    private VastCompanion endCard;
    private String mediaUrl;
    private String mediaFilePath;
    /**
     * Can still be null after the load has been reported: the player tests wait for it to become
     * non-null before opening the player.
     */
    private String endCardFilePath;
    private String clickThroughUrl;
    private String linkText;

    public String getCacheNamespace() {
        return CACHE_NAMESPACE;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this response.
     */
    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public ArrayList<VastCompanion> getCompanions() {
        return companions;
    }

    public ArrayList<URL> getImpressionUrls() {
        return impressionUrls;
    }

    public ArrayList<URL> getErrorUrls() {
        return errorUrls;
    }

    public ArrayList<URL> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }

    public ArrayList<TrackingEvent> getProgressEvents() {
        return progressEvents;
    }

    public VastCompanion getEndCard() {
        return endCard;
    }

    public void setEndCard(VastCompanion endCard) {
        this.endCard = endCard;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public void setMediaFilePath(String mediaFilePath) {
        this.mediaFilePath = mediaFilePath;
    }

    public String getEndCardFilePath() {
        return endCardFilePath;
    }

    public void setEndCardFilePath(String endCardFilePath) {
        this.endCardFilePath = endCardFilePath;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    /**
     * 保持している内容を破棄する
     */
    public void release() {
        // The lists are final, so they are emptied in place; any list a caller got earlier from a
        // getter is emptied too.
        mediaFiles.clear();
        companions.clear();
        impressionUrls.clear();
        errorUrls.clear();
        clickTrackingUrls.clear();
        trackingEvents.clear();
        progressEvents.clear();
        endCard = null;
        mediaUrl = null;
        mediaFilePath = null;
        endCardFilePath = null;
        clickThroughUrl = null;
        linkText = null;
    }
}
