/*
 * Handles the result of the end-card image download. On success it repeats the cache lookup so the
 * response gets the cached file path; a failure is only logged and does not affect the media
 * download.
 */
package jp.obnotia.vamp.player.broadcast;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.model.AdResponse;
import jp.obnotia.vamp.player.model.DownloadTask;

final class EndCardDownloadListener implements DownloadTask.DownloadCallback {

    private VastAdLoader owner;
    private AdResponse adResponse;

    EndCardDownloadListener(VastAdLoader owner, AdResponse adResponse) {
        this.owner = owner;
        this.adResponse = adResponse;
    }

    @Override
    public void onSuccess() {
        VampLog.debug("download of endcard finished...");

        VastAdLoader.loadCachedEndCard(adResponse);
    }

    @Override
    public void onError(VAMPPlayerError error) {
        VampLog.debug("download of endcard failed...");
    }
}
