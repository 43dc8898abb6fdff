/*
 * Listener set on VastAdLoader; every method gets a VAMPPlayerResult carrying the media and
 * click-through URLs, and onFail also gets the error kind.
 */
package jp.obnotia.vamp.player.broadcast;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResult;

/**
 * 動画広告の結果を受け取るリスナ。SDKを組み込むアプリが実装する
 */
public interface AdCallback {

    /* 動画のダウンロード開始 */
    void onStart(VAMPPlayerResult result);

    /* 動画の再生準備完了 */
    void onReceive(VAMPPlayerResult result);

    void onFail(VAMPPlayerResult result, VAMPPlayerError error);

    /* 動画の再生開始 */
    void onEnd(VAMPPlayerResult result);

    void onCompleted(VAMPPlayerResult result);

    /**
     * @param userCancel 動画の終了前にユーザーが閉じた場合はtrue
     */
    void onClose(VAMPPlayerResult result, boolean userCancel);
}
