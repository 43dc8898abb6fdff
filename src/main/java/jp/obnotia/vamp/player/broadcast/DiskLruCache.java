/*
 * Keeps committed entries in an access-ordered map mirrored to the journal: open rebuilds the map,
 * edit grants one Editor per key at a time, commit renames the Editor's .tmp files into place, and
 * cleanUp evicts least recently used entries until the total fits maxSize. Callers edit, write and
 * close each value stream, then commit or abort; commit and cleanUp rewrite the journal through
 * flush.
 */
package jp.obnotia.vamp.player.broadcast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Least recently used file cache in one folder. The key "ns-name_ext" stores its value i at
 * "ns/name.i.ext" (DiskCache.getFilePath gives the same path), and the journal file lists the
 * committed keys with their sizes, least recently used first.
 */
final class DiskLruCache {

    private static final String JOURNAL = "journal";

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    /**
     * Enforced only by cleanUp; a commit may push the total above it.
     */
    private final long maxSize;
    /* キーとサイズ（アクセス順） */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /* 編集中のキー */
    private final Set<String> editing = new HashSet<String>();

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // A folder that is missing and cannot be created fails open with IOException.
        if (directory.isDirectory() == false && directory.mkdirs() == false) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        File journal = new File(directory, JOURNAL);
        if (journal.exists()) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(journal), StandardCharsets.UTF_8));
            try {
                String line = reader.readLine();
                // 別バージョンのジャーナルは読まない
                if (String.valueOf(appVersion).equals(line)) {
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split(" ");
                        // Lines that are not "key size", or whose value 0 file is gone, are
                        // dropped; a non-numeric size throws NumberFormatException.
                        if (parts.length == 2 && cache.valueFile(parts[0], 0).exists()) {
                            // Lines run least recent first, so inserting them in order rebuilds
                            // the access order.
                            cache.entries.put(parts[0], Long.valueOf(parts[1]));
                        }
                    }
                }
            } finally {
                reader.close();
            }
        }
        return cache;
    }

    final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * The caller must close this stream before commit; until then the old value file is
         * untouched.
         */
        OutputStream newOutputStream(int index) throws IOException {
            File tmp = tempFile(key, index);
            tmp.getParentFile().mkdirs();
            return new FileOutputStream(tmp);
        }

        void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                long size = 0;
                for (int i = 0; i < valueCount; i++) {
                    File tmp = tempFile(key, i);
                    File file = valueFile(key, i);
                    // A value without a .tmp keeps its old file, whose length still counts (0 if
                    // absent).
                    if (tmp.exists()) {
                        file.delete();
                        if (tmp.renameTo(file) == false) {
                            abort();
                            throw new IOException("cannot commit " + file);
                        }
                    }
                    size += file.length();
                }
                // Moves the key to the most recent end; values of 4000 and 1200 bytes record 5200.
                entries.put(key, size);
                editing.remove(key);
                flush();
            }
        }

        void abort() throws IOException {
            synchronized (DiskLruCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    tempFile(key, i).delete();
                }
                editing.remove(key);
            }
        }
    }

    /**
     * @return the file of value 0, or null when the key has no committed entry
     */
    synchronized File get(String key) {
        // A hit is also marked most recently used, which reaches disk only on the next flush.
        if (entries.get(key) == null) {
            return null;
        }
        File file = valueFile(key, 0);
        return file.exists() ? file : null;
    }

    /**
     * @return null while another edit of the same key is open
     */
    synchronized Editor edit(String key) {
        // A second edit of a key still being edited gets null.
        if (editing.add(key) == false) {
            return null;
        }
        return new Editor(key);
    }

    /* ジャーナルを書き出す */
    synchronized void flush() throws IOException {
        // The journal is replaced by rename only after the whole list is written.
        File tmp = new File(directory, JOURNAL + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
        try {
            writer.write(appVersion + "\n");
            for (Map.Entry<String, Long> e : entries.entrySet()) {
                writer.write(e.getKey() + " " + e.getValue() + "\n");
            }
        } finally {
            writer.close();
        }
        if (tmp.renameTo(new File(directory, JOURNAL)) == false) {
            throw new IOException("cannot write journal");
        }
    }

    /**
     * 合計サイズが上限に収まるまで、最も使われていないエントリから削除する
     */
    synchronized void cleanUp() throws IOException {
        long total = 0;
        for (long size : entries.values()) {
            total += size;
        }
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        // With maxSize 100 and A=60, B=50, C=30 from least recent, removing A drops 140 to 80 and
        // the loop stops.
        while (total > maxSize && it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            // Keys under edit are kept, and eviction moves on to the next key.
            if (editing.contains(e.getKey())) {
                continue;
            }
            for (int i = 0; i < valueCount; i++) {
                valueFile(e.getKey(), i).delete();
            }
            total -= e.getValue();
            it.remove();
        }
        flush();
    }

    File getDirectory() {
        return directory;
    }

    /**
     * For "video-abc_mp4" and index 0, text before the first '-' is the folder and text after the
     * last '_' the extension, giving "video/abc.0.mp4".
     */
    private File valueFile(String key, int index) {
        String dir = "";
        int i = key.indexOf('-');
        if (i != -1) {
            dir = key.substring(0, i) + File.separator;
        }
        int j = key.lastIndexOf('_');
        // An '_' counts only after the '-': "abc" gives "abc.0" and "a_b-c" gives "a_b/c.0".
        String ext = j > i ? "." + key.substring(j + 1) : "";
        String name = key.substring(i + 1, j > i ? j : key.length());
        return new File(directory, dir + name + "." + index + ext);
    }

    private File tempFile(String key, int index) {
        File file = valueFile(key, index);
        return new File(file.getPath() + ".tmp");
    }
}
