/*
 * Fetches the Google Play Services advertising ID and limit-ad-tracking flag into static fields,
 * and lets callers wait briefly for that fetch. fetchAdvertisingId returns at once when the
 * library class is absent, the OS is older than Honeycomb or Play Services is unavailable;
 * otherwise a background thread queries the ID. Every path sets processDone. waitForProcessDone
 * polls that flag on the handler's thread before calling its listener, and the getters then read
 * whatever the fetch stored.
 */
package jp.obnotia.vamp.player.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.EventListener;

public final class AdIdUtils {

    public interface FinishListener extends EventListener {
        void finishProcess();
    }

    /**
     * Volatile because the fetch thread writes these fields while other threads read them. Until a
     * fetch succeeds they keep these initial values.
     */
    private static volatile boolean limitAdTracking = true;
    private static volatile String advertisingId = "";
    private static volatile boolean processDone = false;
    /**
     * Created at class load, so it posts to the looper of whichever thread first loads this class.
     */
    private static Handler handler = new Handler();

    public static void fetchAdvertisingId(final Context context) {
        try {
            // play-servicesが組み込まれていない場合ここで終了
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            processDone = true;
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            processDone = true;
            return;
        }

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // 別スレッドで実行
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(context);
                        // An empty ID leaves the previous value in place, while the tracking flag
                        // is still updated.
                        if (adInfo.getId().length() > 0) {
                            advertisingId = adInfo.getId();
                        }
                        limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    } catch (NoClassDefFoundError e) {
                        logError(e);
                    } catch (IOException e) {
                        logError(e);
                    } catch (GooglePlayServicesRepairableException e) {
                        logError(e);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        logError(e);
                    } catch (SecurityException e) {
                        logError(e);
                    } catch (NullPointerException e) {
                        logError(e);
                    } finally {
                        // Set in finally so waiters stop polling even when the fetch fails.
                        processDone = true;
                    }
                }
            }).start();
        } else {
            processDone = true;
        }
    }

    // エラー内容を出力する
    public static void logError(Throwable e) {
        Log.d("AdIDUtils", Log.getStackTraceString(e));
    }

    // 取得処理の完了を待ってからリスナーに通知する（最大10回、10msずつ待機）
    public static void waitForProcessDone(final FinishListener listener) {
        // ハンドラのスレッドで実行
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (i < 10) {
                        if (processDone) {
                            break;
                        }
                        Thread.sleep(10);
                        i++;
                    }
                } catch (InterruptedException e) {
                    logError(e);
                } finally {
                    listener.finishProcess();
                }
            }
        });
    }

    /**
     * Returns the completion flag, which is true once any fetch path has finished.
     */
    public static boolean isUnavailable() {
        return processDone;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
