/*
 * Writes each log as a serialized Java object into one file per day under the cache directory's
 * kitefly_pickup folder, and never forwards it to mNext. process hands the log to
 * justcachingLogsFile, which names the file after the current date and opens it through getOOS. If
 * the day file was just created, it is also registered with the shared count-limited cache. getOOS
 * appends to an existing file with a stream that writes no second header, so a day file holds one
 * header and then every object written that day. Any failure, including on close, goes to the
 * inherited reportSelf, and the result is then false.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;

import com.meituan.android.common.kitefly.utils.FileCountLimitedDiscCache;
import com.meituan.android.common.kitefly.utils.Logw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LogPickupProcessor extends LogProcessor {
    /**
     * Shared by every instance; only a constructor that finds it null creates it, so later
     * instances reuse the same cache.
     */
    static FileCountLimitedDiscCache limitFileCaches;

    LogPickupProcessor(Context context, LogCacher cacher,
                       LogUploader uploader) {
        super(context, cacher, uploader);

        if (limitFileCaches == null) {
            File cacheDir = new File(context.getCacheDir()
                    + "/kitefly_pickup");
            limitFileCaches = new FileCountLimitedDiscCache(cacheDir);
        }
    }

    @Override
    boolean process(Log log) {
        return justcachingLogsFile(log);
    }

    private boolean justcachingLogsFile(Log log) {
        boolean isSuccess = false;
        ObjectOutputStream oos = null;

        try {
            Format formatter = new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA);
            String date = formatter.format(new Date());

            Logw.i("FLY_DEBUG", "current time " + date);

            File file = new File(mContext.getCacheDir() + "/kitefly_pickup", date + ".txt");
            // Read before getOOS creates the file, so only the first write of a day registers that
            // file with limitFileCaches.
            boolean isExist = file.exists();

            oos = getOOS(file);
            oos.writeObject(log);
            oos.flush();

            if (limitFileCaches != null && isExist == false) {
                limitFileCaches.put(date, file);
            }

            isSuccess = true;

        } catch (Throwable e) {
            reportSelf(e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Throwable e) {
                    reportSelf(e);
                }
            }
        }
        return isSuccess;
    }

    private ObjectOutputStream getOOS(File file) throws IOException {
        ObjectOutputStream oos = null;

        if (file.exists()) {
            oos = new AppendingObjectOutputStream(new FileOutputStream(file, true));
        } else {
            File temp = file.getParentFile();
            if (!temp.exists()) {
                temp.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            oos = new ObjectOutputStream(new FileOutputStream(file));
        }
        return oos;
    }

    // Appends to an existing object stream without writing a second header.
    private static class AppendingObjectOutputStream extends ObjectOutputStream {
        AppendingObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        @Override
        protected void writeStreamHeader() throws IOException {
            // Writes a reset marker where the magic and version header would go, which an
            // ObjectInputStream reading from the file's start accepts between objects.
            reset();
        }
    }
}
