/*
 * Posted when the media is already cached. If a listener is set, it reports onReceive with the
 * loader's response as it stands when the task runs.
 */
package jp.obnotia.vamp.player.broadcast;

import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class ReceiveNotifier implements Runnable {

    private VastAdLoader owner;

    ReceiveNotifier(VastAdLoader parent) {
        this.owner = parent;
    }

    @Override
    public void run() {
        if (this.owner.listener != null) {
            this.owner.listener.onReceive(VAMPPlayerResultHelper.newResult(owner.response));
        }
    }
}
