/*
 * Downloads one video URL over HTTP and stores the body in a disk cache under a namespace, then
 * reports the outcome through a callback. execute passes the URL as the first parameter.
 * doInBackground runs the download off the UI thread and records any failure in the error field.
 * onPostExecute or onCancelled then hands the result to notifyResult on the UI thread. The error
 * field is the only state shared between the background step and the notification.
 */
package jp.obnotia.vamp.player.model;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.log.ErrorLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.broadcast.DiskCache;

public final class DownloadTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DownloadCallback {
		void onSuccess();
		void onError(VAMPPlayerError error);
	}
	
	/**
	 * Passed to the disk cache along with the URL, so the same URL can be cached separately per
	 * namespace.
	 */
	private final String cacheNamespace;
	private VAMPPlayerError error;
	private final DownloadCallback callback;

	/**
	 * コンストラクタ
	 */
	public DownloadTask(String cacheNamespace, DownloadCallback callback) {
        this.cacheNamespace = cacheNamespace;
		this.callback = callback;
	}

    /**
     * バックグラウンド処理
     *
     * @return true:成功
     */
    private Boolean download(String... params) {
        boolean result = false;

        // 起動時パラメータ
        if (params == null || params[0] == null || params[0].length() <= 0) {
            error = VAMPPlayerError.UNSPECIFIED;
            return result;
        }

        String videoUrl = params[0];
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(videoUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connecting may take up to 5 seconds, but reads may stall up to 300 seconds since the
            // body can be large.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(300 * 1000);
            connection.connect();

            final int responseCode = connection.getResponseCode();
            VampLog.debug("HTTP response code:" + responseCode);

            // Only 200 and 304 count as success. A 403 is reported as file not found and any other
            // status as a server error.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                this.error = null;
            } else {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    this.error = VAMPPlayerError.FILE_NOT_FOUND;
                } else {
                    this.error = VAMPPlayerError.SERVER_ERROR;
                }
            }

            if (this.error != null) {
                VampLog.error("Failed response.");
                return result;
            }

            if (connection.getContent() == null) {
                this.error = VAMPPlayerError.FILE_NOT_FOUND;
                VampLog.error("Obtained null response from video url.");
                return result;
            }

            // コンテンツサイズのチェック
            if (connection.getContentLength() > (25 * 1024 * 1024)) {
                error = VAMPPlayerError.EXCEED_FILE_SIZE;
                VampLog.error("Video exceeded max download size");
                return result;
            }

            stream = connection.getInputStream();

            // キャッシュに保存
            if (DiskCache.putStream(videoUrl, this.cacheNamespace, stream)) {
                result = true;
            } else {
                error = VAMPPlayerError.CACHE_SERVICE_ERROR;
            }

        } catch (SocketTimeoutException e) {
            ErrorLog.log(VAMPPlayerError.HTTP_REQUEST_TIMEOUT.toString(), e);
            error = VAMPPlayerError.HTTP_REQUEST_TIMEOUT;
        } catch (Exception e) {
            VampLog.debug("Failed to download media: " + e.getMessage());
            this.error = VAMPPlayerError.NETWORK_ERROR;
        } finally {
            // The stream and connection are released on every path, including the early returns
            // above.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ErrorLog.log(VAMPPlayerError.UNSPECIFIED.toString(), e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

	/**
	 * 結果を通知
	 * 
	 * @param result true:成功
	 */
	private void notifyResult(Boolean result) {
		if (callback != null) {
			// On failure, the error set by download or onCancelled is logged and passed on.
			if (result) {
				callback.onSuccess();
			} else {
				VampLog.error(error.toString());
				callback.onError(error);
			}
		}
	}
	
	@Override
	protected final Boolean doInBackground(String... params) {
		return download(params);
	}
	
	@Override
	protected final void onPostExecute(Boolean result) {
		notifyResult(result);
	}

    @Override
    protected final void onCancelled() {
        // Cancellation skips onPostExecute, so the failure is reported here instead.
        this.error = VAMPPlayerError.UNSPECIFIED;
        notifyResult(Boolean.FALSE);
    }
}
