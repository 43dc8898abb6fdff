/*
 * Passes events from the player's broadcast receiver on to the loader's AdCallback, posting each
 * one to the loader's handler. Each posted task reads the listener and response when it runs, not
 * when the event arrives. onPlay is forwarded as the listener's onEnd.
 */
package jp.obnotia.vamp.player.broadcast;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class PlayerListener implements AdBroadcastReceiver.Listener {

    final VastAdLoader owner;

    PlayerListener(VastAdLoader parent) {
        this.owner = parent;
    }

    // 広告再生が行われた場合のアクション
    @Override
    public void onPlay() {
        final VastAdLoader parent = this.owner;
        parent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (parent.listener != null) {
                    parent.listener.onEnd(VAMPPlayerResultHelper.newResult(parent.response));
                }
            }
        });
    }

    // 広告再生が中断された場合のアクション
    @Override
    public void onFailed(final VAMPPlayerError error) {
        // The error from the player is forwarded unchanged.
        final VastAdLoader parent = this.owner;
        parent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (parent.listener != null) {
                    parent.listener.onFail(VAMPPlayerResultHelper.newResult(parent.response), error);
                }
            }
        });
    }

    // 広告再生が終了した場合のアクション
    @Override
    public void onClose(final boolean userCancel) {
        final VastAdLoader parent = this.owner;
        parent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (parent.listener != null) {
                    parent.listener.onClose(VAMPPlayerResultHelper.newResult(parent.response),
                            userCancel);
                }
            }
        });

        // Unregisters the receiver right after posting the close notice, so no further player
        // events reach this listener until play registers a new receiver.
        this.owner.stopPlayer();
    }

    @Override
    public void onCompleted() {
        final VastAdLoader parent = this.owner;
        parent.handler.post(new Runnable() {
            @Override
            public void run() {
                if (parent.listener != null) {
                    parent.listener.onCompleted(VAMPPlayerResultHelper.newResult(parent.response));
                }
            }
        });
    }
}
