/*
 * Keeps one process-wide disk LRU cache for downloaded ad files and works out where each cached
 * file sits, keyed by a hash of the URL plus an optional namespace prefix. initCache must succeed
 * before contains, the put methods or getFilePath can do anything; until then they report false or
 * null. Instances also act as the callback of a VAST UrlRequest: a response is posted back to the
 * owning VastAdLoader's handler, and a failure is reported straight away.
 */
package jp.obnotia.vamp.player.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.log.ErrorLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

/**
 * The static cache is shared by every instance and every loader in the process. initCache sets it
 * once and nothing here resets it, so later calls reuse the first directory and size.
 */
public class DiskCache implements UrlRequest.UrlRequestCallback {

    /* ディスクキャッシュ */
    private static DiskLruCache cache = null;

    /* VastAd 親 */
    final VastAdLoader owner;

    DiskCache(VastAdLoader parent) {
        this.owner = parent;
    }

    /* DiskLruCacheの初期化 */
    public static boolean initCache(Context context) {
        if (context != null) {
            if (cache == null) {
                File external = null;
                String state = Environment.getExternalStorageState();
                // External cache storage is used only when it is mounted and getExternalCacheDir
                // returns a directory; otherwise files go under the internal cache directory, in a
                // vampplayer subfolder.
                if (state.equals(Environment.MEDIA_MOUNTED) == true) {
                    external = context.getExternalCacheDir(); // (外部)
                }

                File internal = context.getCacheDir(); // (内部)
                String cachePath = external == null ? internal.getPath() : external
                        .getPath();
                File file = new File(cachePath + File.separator + "vampplayer");
                if (file.exists() == false) {
                    file.mkdir();
                }

                long cacheSize = VampLog.calculateCacheSize(file);
                try {
                    cache = DiskLruCache.open(file, 1, 1, cacheSize);
                } catch (IOException err) {
                    ErrorLog.error(VAMPPlayerError.CACHE_SERVICE_ERROR.toString(), err);
                    return false;
                }
            }

            // Cleanup runs at most once an hour, across launches, using a time kept in private
            // preferences. Example: a stored value 30 minutes old is newer than now minus
            // 3,600,000 ms, so nothing runs; one 61 minutes old, or the default -1, triggers it.
            if (cache != null && context != null) {
                SharedPreferences prefs = context.getSharedPreferences(
                        "VAMPPlayerSharedPreferences", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                if (prefs != null) {
                    long lastCleanup = prefs.getLong("cleanup", -1);
                    if (lastCleanup == -1 || lastCleanup <= now - 60 * 60 * 1000) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The timestamp is committed before cleanUp runs, so a cleanup that throws
                        // still waits a full hour before the next try, and initCache still returns
                        // true.
                        editor.putLong("cleanup", now);
                        editor.commit();
                        try {
                            cache.cleanUp();
                        } catch (IOException err) {
                        }
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Any exception thrown by the lookup is swallowed and counts as a miss, the same as a cache
     * that is not open yet.
     */
    public static boolean contains(final String url, String name) {
        boolean ret = false;
        if (cache != null) {
            try {
                if (cache.get(buildKey(url, name)) != null) {
                    ret = true;
                }
            } catch (Exception err) {
            }
        }
        return ret;
    }

    /**
     * Writes the bitmap as JPEG at quality 82 under the same key that contains and getFilePath
     * use. A null editor returns false without writing. On any exception the stream is closed and
     * the edit aborted, so no partial entry is committed.
     */
    public static boolean putBitmap(final String url, final String name, final Bitmap bitmap) {
        boolean ret = false;
        if (cache != null && bitmap != null) {
            OutputStream o = null;
            DiskLruCache.Editor e = null;
            try {
                e = cache.edit(buildKey(url, name));
                if (e != null) {
                    o = new BufferedOutputStream(e.newOutputStream(0));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, o);
                    o.flush();
                    o.close();
                    // The stream is closed and the cache flushed before commit, so the bytes are
                    // complete when the entry becomes visible.
                    cache.flush();
                    e.commit();
                    ret = true;
                }
            } catch (Exception err) {
                ErrorLog.warn("Unable to put to DiskLruCache", err);
                if (o != null) {
                    try {
                        o.close();
                    } catch (IOException err2) {
                    }
                }
                if (e != null) {
                    try {
                        e.abort();
                    } catch (IOException err2) {
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Same write sequence as putBitmap but copies raw bytes; nothing here closes the input stream,
     * so it stays with the caller.
     */
    public static boolean putStream(String url, String name, InputStream stream) {
        boolean ret = false;
        if (cache != null) {
            OutputStream o = null;
            DiskLruCache.Editor e = null;
            try {
                e = cache.edit(buildKey(url, name));
                if (e != null) {
                    o = new BufferedOutputStream(e.newOutputStream(0));
                    VampLog.copyStream(stream, o);
                    o.flush();
                    o.close();
                    cache.flush();
                    e.commit();
                    ret = true;
                }
            } catch (Exception err) {
                ErrorLog.warn("Unable to put to DiskLruCache", err);
                if (o != null) {
                    try {
                        o.close();
                    } catch (IOException err2) {
                    }
                }
                if (e != null) {
                    try {
                        e.abort();
                    } catch (IOException err2) {
                    }
                }
            }
        }
        return ret;
    }

    /* キャッシュファイルのパスを取得する */
    public static String getFilePath(String url, String name) {
        // Builds the path from the key instead of asking the cache. Example: key "ns-H_mp4" gives
        // dir "ns/", file "H" and ext ".mp4", so the result is <cache dir>/ns/H.0.mp4. A key with
        // no '-' and no '_' is used whole as the file name.
        String ret;
        if (cache == null) {
            ret = null;
        } else {
            String key = buildKey(url, name);
            String dir = "", file = "", ext = "";
            if (key != null && key.length() > 0) {
                int i = key.indexOf("-");
                if (i != -1) {
                    dir = key.substring(0, i) + File.separator;
                    i += 1;
                } else {
                    i = 0;
                }
                int j = key.lastIndexOf("_");
                if (j != -1) {
                    ext = "." + key.substring(j + 1, key.length());
                } else {
                    j = key.length();
                }
                file = key.substring(i, j);
            }
            ret = cache.getDirectory() + File.separator + dir + file + ".0" + ext;
        }
        return ret;
    }

    /**
     * Needs a non-null context; returns true only when there is an active network that reports
     * itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String buildKey(String url, String name) {
        String n = "";
        String s = "";
        if (name != null && name.length() > 0) {
            n = name + "-";
        }
        if (url != null && url.length() > 0) {
            int j = url.lastIndexOf(".");
            if (j != -1 && url.length() - j <= 5) {
                s = "_" + url.substring(j + 1);
            }
        }
        return n + KeyHasher.hash(url) + s;
    }

    /**
     * Runs on whatever thread UrlRequest reports from, without posting to the handler, and reports
     * SERVER_ERROR for any exception.
     */
    @Override
    public final void onError(Exception e) {
        if (this.owner.listener != null) {
            this.owner.listener.onFail(VAMPPlayerResultHelper.newResult(this.owner.response), VAMPPlayerError.SERVER_ERROR);
        }
    }

    @Override
    public final void onResponse(final Map header, final String response) {
        // Posts to the loader's handler, so handleResponse, which may notify the listener, runs on
        // the thread that created the loader.
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                owner.handleResponse(header, response);
            }
        });
    }
}
