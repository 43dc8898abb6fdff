/*
 * Tests the disk cache at two levels. DiskCache's static calls and a DownloadTask run through
 * TaskExecutor against a local server are tested first, then DiskLruCache directly in a temporary
 * folder. Together they fix the file layout a key maps to, how HTTP statuses become errors, and
 * that eviction follows least recent use and survives reopening.
 */
package jp.obnotia.vamp.player.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.vamp.TestServer;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.model.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storesStreamsAndBitmapsAtTheirKeyPaths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DiskCache.initCache(context));
        assertTrue(DiskCache.isNetworkAvailable(context));

        // nanoTime makes the URL new on every run, so contains() starts false even if files from
        // an earlier run remain.
        String url = "http://127.0.0.1:1/" + System.nanoTime() + "/clip.mp4";
        assertFalse(DiskCache.contains(url, "ns"));
        assertTrue(DiskCache.putStream(url, "ns", new ByteArrayInputStream(new byte[]{1, 2, 3})));
        assertTrue(DiskCache.contains(url, "ns"));
        // The namespace is part of the key, so the same URL under another namespace is not found.
        assertFalse(DiskCache.contains(url, "other"));
        String path = DiskCache.getFilePath(url, "ns");
        // The layout is vampplayer, then the namespace, then the URL's hash followed by .0 for
        // value index 0 and the URL's extension.
        assertTrue(path, path.endsWith(File.separator + "vampplayer" + File.separator + "ns"
                + File.separator + KeyHasher.hash(url) + ".0.mp4"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(path)));

        String image = url + ".png";
        assertTrue(DiskCache.putBitmap(image, "ns", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        // Reading the width back as 4 shows that a decodable image file was written.
        assertEquals(4, BitmapFactory.decodeFile(DiskCache.getFilePath(image, "ns")).getWidth());
    }

    @Test
    public void downloadTaskCachesAnswerOrMapsHttpErrors() throws Exception {
        DiskCache.initCache(RuntimeEnvironment.getApplication());
        TestServer server = new TestServer();
        server.serve("/ok.mp4", 200, new byte[]{7, 8});
        server.serve("/forbidden.mp4", 403, new byte[0]);
        server.serve("/broken.mp4", 500, new byte[0]);
        List<Object> results = new ArrayList<Object>();
        for (String path : new String[]{"/ok.mp4", "/forbidden.mp4", "/broken.mp4"}) {
            DownloadTask task = new DownloadTask("dl", new DownloadTask.DownloadCallback() {
                @Override
                public void onSuccess() {
                    results.add("success");
                }

                @Override
                public void onError(VAMPPlayerError error) {
                    results.add(error);
                }
            });
            TaskExecutor.execute(task, server.url(path));
            // Each task is awaited before the next one starts, so results keep the order of the
            // paths; expected is fixed before waiting because the lambda needs a final value.
            int expected = results.size() + 1;
            TestServer.idleUntil(() -> results.size() == expected);
        }
        server.stop();
        assertEquals("success", results.get(0));
        // 403 maps to FILE_NOT_FOUND and 500 maps to SERVER_ERROR.
        assertEquals(VAMPPlayerError.FILE_NOT_FOUND, results.get(1));
        assertEquals(VAMPPlayerError.SERVER_ERROR, results.get(2));
        assertArrayEquals(new byte[]{7, 8},
                Files.readAllBytes(Paths.get(DiskCache.getFilePath(server.url("/ok.mp4"), "dl"))));
    }

    @Test
    public void cleanUpDropsLeastRecentlyUsedAndJournalSurvivesReopen() throws Exception {
        File dir = folder.newFolder();
        // The last argument acts as the byte limit: three 4-byte entries make 12, which is above
        // 10, so cleanUp must drop one.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 10);
        for (String key : new String[]{"ns-a_mp4", "ns-b_mp4", "ns-c_mp4"}) {
            DiskLruCache.Editor editor = cache.edit(key);
            try (OutputStream out = editor.newOutputStream(0)) {
                out.write(new byte[4]);
            }
            editor.commit();
        }
        assertTrue(new File(dir, "ns/a.0.mp4").isFile());
        // Reading a makes it the most recently used, which leaves b, written second, as the
        // oldest.
        assertNotNull(cache.get("ns-a_mp4"));
        // Dropping b leaves 8 bytes, within the limit of 10, so a and c stay.
        cache.cleanUp();
        assertNull(cache.get("ns-b_mp4"));
        assertFalse(new File(dir, "ns/b.0.mp4").exists());

        // A new instance on the same folder rebuilds its state from the journal and keeps the
        // removal of b.
        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 10);
        assertNotNull(reopened.get("ns-a_mp4"));
        assertNotNull(reopened.get("ns-c_mp4"));
        assertNull(reopened.get("ns-b_mp4"));
    }
}
