/*
 * Tracks the files in one directory as a least-recently-used set capped by file count: every file
 * counts as one, and the public constructor sets the cap to 7. The constructor scans the
 * directory, creating it if missing, to seed the running count and a map from each file to its
 * last-modified time. get and put stamp a file with the current time both on disk and in the map,
 * and put first evicts the oldest-stamped files until the new one fits. clear empties the map,
 * resets the count and deletes the directory's entries.
 */
package com.meituan.android.common.kitefly.utils;

import com.meituan.android.common.kitefly.KiteFly;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FileCountLimitedDiscCache {

    private final File cacheDir;
    private int cacheSize = 0;
    private int sizeLimit;
    /**
     * removeNext iterates this map while holding its monitor, as the views of a synchronizedMap
     * require; File keys compare by path, so stamping the same path again replaces its entry.
     */
    private final Map<File, Long> lastUsageDates = Collections.synchronizedMap(new HashMap<File, Long>());

    private FileCountLimitedDiscCache(File cacheDir, int sizeLimit) {
        this.cacheDir = cacheDir;
        this.sizeLimit = sizeLimit;
        this.calculateCacheSizeAndFillUsageMap();
    }

    public FileCountLimitedDiscCache(File cacheDir) {
        this(cacheDir, 7);
    }

    private void calculateCacheSizeAndFillUsageMap() {
        try {
            if (this.cacheDir == null || this.lastUsageDates == null) {
                return;
            }
            int size = 0;

            if (!this.cacheDir.exists()) {
                this.cacheDir.mkdirs();
            }

            File[] files = this.cacheDir.listFiles();
            if (files != null) {
                int index = 0;

                for (int length = files.length; index < length; ++index) {
                    File file = files[index];
                    size += this.getSize(file);
                    this.lastUsageDates.put(file, file.lastModified());
                }

                // Set only when listing succeeds; if listFiles returns null the count stays 0.
                this.cacheSize = size;
            }
        } catch (Throwable e) {
            if (KiteFly.isDebug) {
                e.printStackTrace();
            }
        }
    }

    // each file counts as one entry
    private int getSize(File file) {
        return 1;
    }

    public File get(String key) {
        // Returns the File for the key whether or not it exists, records it as just used, and
        // leaves cacheSize unchanged.
        File file = new File(this.cacheDir, key);
        Long now = System.currentTimeMillis();
        file.setLastModified(now);
        this.lastUsageDates.put(file, now);
        return file;
    }

    public void clear() {
        try {
            if (this.lastUsageDates == null) {
                return;
            }
            this.lastUsageDates.clear();
            this.cacheSize = 0;

            if (this.cacheDir == null) {
                return;
            }
            File[] files = this.cacheDir.listFiles();
            if (files != null) {
                int length = files.length;

                for (int index = 0; index < length; ++index) {
                    File file = files[index];
                    // Deletes only the directory's top-level entries; File.delete fails on a
                    // non-empty subdirectory, and any failure is ignored.
                    file.delete();
                }
            }
        } catch (Throwable e) {
            if (KiteFly.isDebug) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, File file) {
        try {
            int size = this.getSize(file);

            // Example at the cap of 7: cacheSize 7 plus 1 gives 8, so one removeNext returns 1 and
            // leaves 6, and adding the new file brings the count back to 7. If nothing is tracked,
            // removeNext returns 0 and the loop stops, so the count can pass the limit.
            while (this.cacheSize + size > this.sizeLimit) {
                int freedSize = this.removeNext();
                if (freedSize == 0) {
                    break;
                }
                this.cacheSize -= freedSize;
            }

            this.cacheSize += size;
            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            this.lastUsageDates.put(file, now);
        } catch (Throwable e) {
            if (KiteFly.isDebug) {
                e.printStackTrace();
            }
        }
    }

    // removes the least recently used file and returns its size
    private int removeNext() {
        int removedSize = 0;
        try {
            if (this.lastUsageDates.isEmpty()) {
                return 0;
            }
            Set<Map.Entry<File, Long>> entries = this.lastUsageDates.entrySet();
            File oldestFile = null;
            Long oldestUsage = null;
            synchronized (this.lastUsageDates) {
                Iterator<Map.Entry<File, Long>> iterator = entries.iterator();

                while (iterator.hasNext()) {
                    Map.Entry<File, Long> entry = iterator.next();

                    if (oldestFile == null) {
                        oldestFile = entry.getKey();
                        oldestUsage = entry.getValue();
                    } else {
                        Long usage = entry.getValue();

                        // The strict comparison keeps the first entry met among equal times, in
                        // the HashMap's iteration order.
                        if (usage < oldestUsage) {
                            oldestUsage = usage;
                            oldestFile = entry.getKey();
                        }
                    }
                }
            }
            removedSize = this.getSize(oldestFile);

            if (oldestFile != null && oldestFile.delete()) {
                this.lastUsageDates.remove(oldestFile);
            }

        } catch (Throwable e) {
            if (KiteFly.isDebug) {
                e.printStackTrace();
            }
            removedSize = 0;
        }
        return removedSize;
    }
}
