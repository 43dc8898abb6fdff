/*
 * Logs a message with the throwable's stack trace under the VAMP tag at debug, error or warning
 * level; a null message prints as "null".
 */
package jp.obnotia.vamp.log;

import android.util.Log;

/**
 * 例外付きのログ出力
 */
public final class ErrorLog {

    private static final String TAG = "VAMP";

    private ErrorLog() {
    }

    public static void log(String message, Throwable err) {
        Log.d(TAG, String.valueOf(message), err);
    }

    public static void error(String message, Throwable err) {
        Log.e(TAG, String.valueOf(message), err);
    }

    public static void warn(String message, Throwable err) {
        Log.w(TAG, String.valueOf(message), err);
    }
}
