/*
 * Turns the result of a media download into one listener notification, posted to the loader's
 * handler. A download that the cache lookup then finds is reported as received; anything else is
 * reported as a failure.
 */
package jp.obnotia.vamp.player.broadcast;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.model.AdResponse;
import jp.obnotia.vamp.player.model.DownloadTask;

final class MediaDownloadListener implements DownloadTask.DownloadCallback {

    final VastAdLoader owner;
    final AdResponse response;

    MediaDownloadListener(VastAdLoader parent, AdResponse res) {
        this.owner = parent;
        this.response = res;
    }

    @Override
    public void onSuccess() {
        VampLog.debug("download of media finished...");
        // A finished download is not enough on its own. loadCachedMedia must also find the file
        // and set the media file path, or CACHE_SERVICE_ERROR is reported.
        boolean cached = VastAdLoader.loadCachedMedia(response);
        if (cached == true) {
            final VastAdLoader parent = this.owner;
            final AdResponse res = this.response;
            parent.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (parent.listener != null) {
                        parent.listener.onReceive(VAMPPlayerResultHelper.newResult(res));
                    }
                }
            });

        } else {
            final VastAdLoader parent = this.owner;
            final AdResponse res = this.response;
            parent.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (parent.listener != null) {
                        parent.listener.onFail(VAMPPlayerResultHelper.newResult(res),
                                VAMPPlayerError.CACHE_SERVICE_ERROR);
                    }
                }
            });
        }
    }

    @Override
    public void onError(VAMPPlayerError error) {
        VampLog.debug("download of media failed...");
        VAMPPlayerError code = error;
        // These five error kinds pass through unchanged; any other, for example UNSPECIFIED, is
        // reported as NETWORK_ERROR.
        if (error != VAMPPlayerError.HTTP_REQUEST_TIMEOUT && error != VAMPPlayerError.FILE_NOT_FOUND
                && error != VAMPPlayerError.EXCEED_FILE_SIZE && error != VAMPPlayerError.CACHE_SERVICE_ERROR
                && error != VAMPPlayerError.SERVER_ERROR) {
            code = VAMPPlayerError.NETWORK_ERROR;
        }

        // Copying into final locals lets the anonymous Runnable capture them. The listener is read
        // when the task runs, so one that has been cleared in the meantime gets nothing.
        final VastAdLoader parent = this.owner;
        final AdResponse res = this.response;
        final VAMPPlayerError mapped = code;
        parent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (parent.listener != null) {
                    parent.listener.onFail(VAMPPlayerResultHelper.newResult(res),
                            mapped);
                }
            }
        });
    }
}
