/*
 * Turns an AdResponse into the listener's result by copying its media and click-through URLs; a
 * null response gives a result with both URLs null.
 */
package jp.obnotia.vamp.player;

import jp.obnotia.vamp.player.model.AdResponse;

/**
 * レスポンスからリスナ通知用の結果を作る
 */
public final class VAMPPlayerResultHelper {

    private VAMPPlayerResultHelper() {
    }

    public static VAMPPlayerResult newResult(AdResponse response) {
        if (response == null) {
            return new VAMPPlayerResult(null, null);
        }
        return new VAMPPlayerResult(response.getMediaUrl(), response.getClickThroughUrl());
    }
}
