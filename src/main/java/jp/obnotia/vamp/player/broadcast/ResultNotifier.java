/*
 * Posted at the end of parseInline, so the cache check and downloads in onCacheChecked start on
 * the handler's thread.
 */
package jp.obnotia.vamp.player.broadcast;

final class ResultNotifier implements Runnable {

    private VastAdLoader owner;

    ResultNotifier(VastAdLoader parent) {
        this.owner = parent;
    }

    @Override
    public void run() {
        VastAdLoader.onCacheChecked(owner, owner.response);
    }
}
