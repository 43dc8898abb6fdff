/*
 * Runs one GET on an AsyncTask worker: doInBackground returns either the body text or the
 * Exception, and onPostExecute on the main thread passes it to onResponse or onError. The header
 * map is filled on the worker and read in onPostExecute.
 */
package jp.obnotia.vamp.player.broadcast;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.obnotia.vamp.VampLog;

/**
 * VASTをGETで取得し、2xxの応答ならヘッダと本文を、それ以外はエラーを通知する。
 * キャンセル後は何も通知しない
 */
final class UrlRequest extends AsyncTask<String, Void, Object> {

    interface UrlRequestCallback {
        void onResponse(Map header, String response);

        void onError(Exception e);
    }

    private final URL url;
    private final UrlRequestCallback callback;
    /* ヘッダ名は大文字小文字を区別しない */
    private final Map<String, List<String>> header = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    UrlRequest(URL url, UrlRequestCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(30 * 1000);
            int code = connection.getResponseCode();
            // Only 200 to 299 succeed: 204 passes with an empty body, while 304 or 404 becomes an
            // error naming the code.
            if (code < 200 || code >= 300) {
                return new Exception("HTTP response code: " + code);
            }
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which this
                // case-insensitive map would reject, so it is skipped.
                if (e.getKey() != null) {
                    header.put(e.getKey(), e.getValue());
                }
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                VampLog.copyStream(in, body);
            } finally {
                in.close();
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (Exception err) {
            // Any failure, including the 5 s connect or 30 s read timeout, is returned rather than
            // thrown so it reaches onError.
            return err;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof String) {
            callback.onResponse(header, (String) result);
        } else {
            callback.onError((Exception) result);
        }
    }
}
