/*
 * Immutable pair of media URL and click-through URL given to AdCallback methods; only this package
 * can construct one, and either URL may be null.
 */
package jp.obnotia.vamp.player;

/**
 * 広告の結果としてリスナに渡す情報
 */
public final class VAMPPlayerResult {

    private final String mediaUrl;
    private final String clickThroughUrl;

    VAMPPlayerResult(String mediaUrl, String clickThroughUrl) {
        this.mediaUrl = mediaUrl;
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }
}
