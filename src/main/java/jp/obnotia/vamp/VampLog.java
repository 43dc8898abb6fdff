/*
 * Static helpers that log under the VAMP tag, size the disk cache from free space, copy streams
 * and append the advertising ID and tracking flag to request URLs.
 */
package jp.obnotia.vamp;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.obnotia.vamp.player.broadcast.AdIdUtils;

/**
 * ログ出力と共通ユーティリティ
 */
public final class VampLog {

    private static final String TAG = "VAMP";

    /* キャッシュサイズの下限と上限 */
    private static final long MIN_CACHE_SIZE = 30L * 1024 * 1024;
    private static final long MAX_CACHE_SIZE = 250L * 1024 * 1024;

    private VampLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Two percent of the usable space of the folder, kept between MIN_CACHE_SIZE and
     * MAX_CACHE_SIZE.
     */
    public static long calculateCacheSize(File dir) {
        // Two percent of free space: 5 GiB gives 102.4 MiB, kept as is; 500 MiB gives 10 MiB,
        // raised to 30 MiB; 20 GiB gives 409.6 MiB, capped at 250 MiB.
        long size = dir.getUsableSpace() / 50;
        return Math.max(Math.min(size, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8 KiB chunks until end of stream; neither stream is closed here.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * 広告リクエストURLに広告IDとトラッキング制限フラグを付与する
     */
    public static URL buildRequestUrl(Context context, URL url) throws MalformedURLException {
        String lat = AdIdUtils.isLimitAdTrackingEnabled() ? "1" : "0";
        // Existing query parameters stay; adid and lat are appended after them, encoded by
        // Uri.Builder.
        Uri uri = Uri.parse(url.toString()).buildUpon()
                .appendQueryParameter("adid", AdIdUtils.getAdvertisingId())
                .appendQueryParameter("lat", lat)
                .build();
        return new URL(uri.toString());
    }
}
