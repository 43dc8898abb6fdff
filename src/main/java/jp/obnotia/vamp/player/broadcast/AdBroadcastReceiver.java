/*
 * Carries ad player events as local broadcasts inside the app process and routes them to a per-ad
 * listener. Senders call sendAction or sendFailure with a numeric identifier. Each receiver
 * instance holds one identifier and drops intents whose identifier differs, so several ads can
 * share the same actions without crossing. A receiver hears nothing until it is registered with a
 * context, and unregister releases it. The action filter is built once and shared by all
 * instances.
 */
package jp.obnotia.vamp.player.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import jp.obnotia.vamp.log.ErrorLog;
import jp.obnotia.vamp.player.VAMPPlayerError;

public final class AdBroadcastReceiver extends BroadcastReceiver {

    /**
     * Wraps the action in an intent tagged with the identifier. The manager's result is returned,
     * and it is false when no registered receiver matched the action.
     */
    public static boolean sendAction(Context context, long identifier, String action) {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context.getApplicationContext());

        Intent intent = new Intent(action);
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", identifier);

        return localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Failures always use the failed action and add the error as a serializable extra, which
     * onReceive reads back under the same key.
     */
    public static boolean sendFailure(Context context, long identifier, VAMPPlayerError error) {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context.getApplicationContext());

        Intent intent = new Intent("jp.obnotia.vamp.player.action.failed");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", identifier);
        intent.putExtra("jp.obnotia.vamp.player.err", error);

        return localBroadcastManager.sendBroadcast(intent);
    }

    public interface Listener {
        void onPlay();

        void onCompleted();

        void onClose(boolean userCancel);

        void onFailed(VAMPPlayerError error);

    }

    private Context context;

    private Listener listener;

    private final long adIdentifier;

    /**
     * The shared filter is built on first construction only; later instances reuse it, so register
     * always has a non-null filter.
     */
    public AdBroadcastReceiver(long identifier, Listener listener) {
        this.adIdentifier = identifier;
        this.listener = listener;
        if (actionFilter == null) {
            actionFilter = new IntentFilter();

            actionFilter.addAction("jp.obnotia.vamp.player.action.play");
            actionFilter.addAction("jp.obnotia.vamp.player.action.completed");
            actionFilter.addAction("jp.obnotia.vamp.player.action.close");
            actionFilter.addAction("jp.obnotia.vamp.player.action.cancel");
            actionFilter.addAction("jp.obnotia.vamp.player.action.failed");
            actionFilter.addAction("jp.obnotia.vamp.player.action.resume");

        }
    }

    /**
     * Static so the six actions are declared once across all receivers.
     */
    private static IntentFilter actionFilter;

    /**
     * Does nothing when not registered. Clearing the context lets register be called again and
     * makes a second unregister a no-op.
     */
    public final void unregister() {
        if (this.context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } catch (Exception e) {
                // 例外は無視する
            }
            this.context = null;
        }
    }

    public final void register(Context context) {
        // The application context is kept rather than the caller's, so holding it here does not
        // pin a shorter-lived context.
        this.context = context.getApplicationContext();
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, actionFilter);
        } catch (Exception e) {
            ErrorLog.log(VAMPPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents without the extra read as -1, so they reach only a receiver built with
        // identifier -1.
        long identifier = intent.getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", -1);

        // 受け取ったIDと一致しない場合は無視
        if (adIdentifier != identifier) return;

        // アクションを取得
        String action = intent.getAction();

        // リスナー通知
        if ("jp.obnotia.vamp.player.action.play".equals(action)) {
            if (listener != null) listener.onPlay();

        } else if ("jp.obnotia.vamp.player.action.completed".equals(action)) {
            if (listener != null) listener.onCompleted();

        } else if ("jp.obnotia.vamp.player.action.close".equals(action)) {
            // The close action reports a normal close and the cancel action a user cancel, both
            // through onClose.
            if (listener != null) listener.onClose(false);

        } else if ("jp.obnotia.vamp.player.action.cancel".equals(action)) {
            if (listener != null) listener.onClose(true);

        } else if ("jp.obnotia.vamp.player.action.failed".equals(action)) {
            // Read before the listener check; a missing extra gives a null error.
            VAMPPlayerError error =
                    (VAMPPlayerError) intent.getSerializableExtra("jp.obnotia.vamp.player.err");
            if (listener != null) listener.onFailed(error);

        } else if ("jp.obnotia.vamp.player.action.resume".equals(action)) {
            // 再開時は何もしない
        }

    }

}
