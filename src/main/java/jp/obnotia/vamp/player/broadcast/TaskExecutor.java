/*
 * Uses the shared thread pool instead of AsyncTask's default serial executor, so tasks can
 * overlap.
 */
package jp.obnotia.vamp.player.broadcast;

import android.os.AsyncTask;

/**
 * AsyncTaskをスレッドプールで並列に実行する
 */
final class TaskExecutor {

    private TaskExecutor() {
    }

    @SafeVarargs
    static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
