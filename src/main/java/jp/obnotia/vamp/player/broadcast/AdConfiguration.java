/*
 * Serializable bundle of an AdResponse, its AdSettings and an optional end card URL that
 * VAMPPlayerActivity reads from its intent; a null response makes the player fail with
 * FILE_NOT_FOUND, and a non-empty end card URL wins over a cached end card image.
 */
package jp.obnotia.vamp.player.broadcast;

import java.io.Serializable;

import jp.obnotia.vamp.player.model.AdResponse;

/**
 * プレイヤーに渡す広告の内容と設定
 */
public final class AdConfiguration implements Serializable {

    private final AdResponse response;
    private final AdSettings settings;
    private final String endCardUrl;

    public AdConfiguration(AdResponse response, AdSettings settings, String endCardUrl) {
        this.response = response;
        this.settings = settings;
        this.endCardUrl = endCardUrl;
    }

    public AdResponse getResponse() {
        return response;
    }

    public AdSettings getSettings() {
        return settings;
    }

    public String getEndCardUrl() {
        return endCardUrl;
    }
}
