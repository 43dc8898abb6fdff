/*
 * Failure kinds passed to AdCallback.onFail; the player activity reports FILE_NOT_FOUND and
 * UNSPECIFIED.
 */
package jp.obnotia.vamp.player;

/**
 * 動画広告のエラー種別
 */
public enum VAMPPlayerError {
    UNSPECIFIED,
    NO_AD,
    SERVER_ERROR,
    NETWORK_ERROR,
    HTTP_REQUEST_TIMEOUT,
    FILE_NOT_FOUND,
    EXCEED_FILE_SIZE,
    CACHE_SERVICE_ERROR
}
