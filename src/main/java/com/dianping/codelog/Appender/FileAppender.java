/*
 * Writes log entries as JSON lines to rotating text files under the app's files directory and
 * forwards each entry to the network logger. appendNormal and appendError build the JSON, pass it
 * to sendToNetworkLog and queue the line through writeLine; errors are also uploaded. writeLine
 * hands each line to a single-thread executor, which keeps a running character count for the
 * current file and calls rotateFile once the count reaches maxFileSize. rotateFile closes the
 * writer, opens a new file named after the current time in milliseconds, resets the count and
 * prunes older files.
 */
package com.dianping.codelog.Appender;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dianping.codelog.CodeLog;
import com.dianping.codelog.Utils.CodeLogConfig;
import com.dianping.codelog.Utils.DebugLog;
import com.dianping.codelog.Utils.LogFailCallback;
import com.dianping.codelog.Utils.LogUtils;
import com.dianping.networklog.NetworkLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class FileAppender implements LogAppender {
    /**
     * Resolved once, when this class is first initialized, from CodeLog's context; CodeLog.init
     * sets that context before it constructs this class, so that order matters.
     */
    private static final File logDir = new File(CodeLog.getAppContext() == null ? null : CodeLog.getAppContext().getFilesDir(), "codelog_dir");
    private static final int maxFileCount;
    /**
     * Limit on characters counted per file, not encoded bytes, and not counting the newline each
     * line adds.
     */
    private static final long maxFileSize;
    private String fileName;
    /**
     * Writer for the current file; null after a rotation that could not open a file, and writes
     * then fail with a caught NullPointerException.
     */
    private BufferedWriter writer = null;
    /**
     * writeLine only queues work; lines are written in order on the one pool thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    String tag = FileAppender.class.getSimpleName();
    /**
     * Characters counted into the current file; reset to 0 by each successful rotation.
     */
    private AtomicLong writtenBytes;

    static {
        // Reading the config holder initializes it; the limits themselves are fixed values
        CodeLogConfig config = CodeLogConfig.Holder.INSTANCE;
        maxFileSize = 204800L;
        CodeLogConfig configAgain = CodeLogConfig.Holder.INSTANCE;
        maxFileCount = 1;
    }

    /**
     * Orders files oldest first by modification time, using the sign of the long difference rather
     * than casting it to int, which could overflow.
     */
    static final class FileAgeComparator implements Comparator<File> {
        @Override
        public final int compare(File file, File other) {
            long lastModified = file.lastModified() - other.lastModified();
            if (lastModified > 0) {
                return 1;
            }
            if (lastModified == 0) {
                return 0;
            }
            return -1;
        }
    }

    public FileAppender() {
        if (logDir == null) {
            Log.e(this.tag, "LOG_DIR_PATH is not init.");
            return;
        }
        if (!logDir.exists()) {
            // A failed mkdirs is only logged and construction continues.
            Log.e(this.tag, logDir + (logDir.mkdirs() ? "create success." : "create fail."));
        }
        deleteLegacyDir();
        // Must exist before rotateFile, which resets it to 0.
        this.writtenBytes = new AtomicLong();
        rotateFile();
    }

    @Override
    public final void appendNormal(String level, String category, String msg) {
        JSONObject logObject = LogUtils.buildLogJson(level, System.currentTimeMillis(), category, LogUtils.formatMessage(msg));
        // Each line is the JSON text plus a trailing comma; a null JSON object gives an empty
        // string, which writeLine ignores.
        String line = logObject == null ? "" : logObject.toString() + ",";
        sendToNetworkLog(logObject);
        writeLine(line);
    }

    @Override
    public final void appendError(String level, String category, String msg) {
        JSONObject logObject = LogUtils.buildLogJson(level, System.currentTimeMillis(), category, LogUtils.formatMessage(msg));
        String line = logObject == null ? "" : logObject.toString() + ",";
        sendToNetworkLog(logObject);
        writeLine(line);
        // The first argument is true only when the level equals "error", ignoring case; a failed
        // upload is only logged.
        LogUtils.uploadLog("error".equalsIgnoreCase(level), logObject, new LogFailCallback() {
            @Override
            public final void onFail() {
                DebugLog.log(FileAppender.this.tag, "post log fail xxx.");
            }
        });
    }

    /**
     * Wraps the entry's full JSON text with its level, time and category fields. A null entry is
     * ignored, and a missing field throws JSONException, which is caught, so nothing is sent.
     */
    public static void sendToNetworkLog(JSONObject logObject) {
        if (logObject != null) {
            String logText = logObject.toString();
            JSONObject entry = new JSONObject();
            try {
                entry.put("log", logText);
                entry.put("level", logObject.getString("level"));
                entry.put("timestamp", logObject.getString("time"));
                entry.put("category", logObject.getString("category"));
                NetworkLogger.write(entry.toString(), 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when no new file can be opened. The old writer is then already closed and
     * replaced by null, while the count and file name keep their values, so the next queued line
     * tries to rotate again.
     */
    private synchronized boolean rotateFile() {
        boolean rotated = false;
        synchronized (this) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(System.currentTimeMillis()).append(".txt");
            String newFileName = stringBuilder.toString();
            if (this.writer != null) {
                try {
                    // Closed first, so its buffered text reaches the old file before the writer is
                    // replaced.
                    this.writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.writer = openWriter(newFileName);
            if (this.writer != null) {
                // Pruning runs after the new file exists, so the new file is among those kept.
                deleteOldFiles();
                this.writtenBytes.set(0);
                this.fileName = newFileName;
                rotated = true;
            } else {
                DebugLog.log(this.tag, "new log file fail.");
            }
        }
        return rotated;
    }

    /**
     * Only the hand-off to the executor happens under the lock; null or empty lines are dropped.
     */
    public final synchronized void writeLine(final String line) {
        if (!TextUtils.isEmpty(line)) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The count grows before the check, so a line that reaches the limit goes to a
                    // new file instead. At 204700 a 150-character line gives 204850, which
                    // rotates; the count resets to 0 and the line, run again, counts 150.
                    FileAppender.this.writtenBytes.addAndGet(line.length());
                    if (FileAppender.this.writtenBytes.get() < FileAppender.maxFileSize) {
                        try {
                            FileAppender.this.writer.write(line + "\n");
                            FileAppender.this.writer.flush();
                        } catch (NullPointerException | IOException e) {
                            DebugLog.log(FileAppender.this.tag, "write interupt " + e);
                            e.printStackTrace();
                        }
                    } else if (FileAppender.this.rotateFile()) {
                        // Writes the same line to the new file within this same task.
                        run();
                    } else {
                        // When rotation fails, the line is dropped.
                        DebugLog.log(FileAppender.this.tag, "reset fail...");
                    }
                }
            });
        }
    }

    // Files are listed newest first; all but the first entries are deleted
    private boolean deleteOldFiles() {
        // Blocks the calling thread for 800 ms on every rotation, the first one in the constructor
        // included; later ones run on the executor thread, where queued lines wait behind it.
        SystemClock.sleep(800);
        ArrayList files = new ArrayList();
        File[] listFiles = logDir == null ? null : logDir.listFiles();
        if (listFiles != null) {
            Arrays.sort(listFiles, new FileAgeComparator());
            // Walking the ascending array backwards builds the list newest first; hidden files and
            // directories are skipped.
            for (int length = listFiles.length - 1; length >= 0; length--) {
                File file = listFiles[length];
                if (file != null && file.isFile() && !file.isHidden() && !file.isDirectory()) {
                    files.add(file);
                }
            }
        }
        if (!files.isEmpty()) {
            for (int i = 0; i < files.size(); i++) {
                // Indices 0 and 1 are kept because the test is greater than maxFileCount; with
                // five files, the three oldest, at indices 2 to 4, are deleted.
                if (i > maxFileCount) {
                    File oldFile = (File) files.get(i);
                    if (oldFile != null) {
                        if (oldFile.delete()) {
                            DebugLog.log(this.tag, "delete " + oldFile.getName() + " true");
                        } else {
                            DebugLog.log(this.tag, "delete " + oldFile.getName() + " false");
                        }
                    }
                }
            }
        }
        return true;
    }

    private BufferedWriter openWriter(String name) {
        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(logDir, name);
            if (!file.exists()) {
                file.createNewFile();
            }
            if (file.exists()) {
                // Append mode keeps any content already in a file with the same millisecond name.
                FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                // UTF-8 encoding with a 1024-character buffer; writeLine flushes after each line.
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"), 1024);
                DebugLog.log(this.tag, "create new file or get latest file: " + name);
            } else {
                DebugLog.log(this.tag, "file doesn't exists: " + name);
                bufferedWriter = null;
            }
        } catch (Exception e) {
            // Any exception, a failed createNewFile included, yields null.
            e.printStackTrace();
        }
        return bufferedWriter;
    }

    /**
     * Removes plain files from the novalogbase directory and then the directory itself; the
     * directory delete returns false if subdirectories remain. Returns true when there is no
     * context or the directory cannot be listed.
     */
    private static boolean deleteLegacyDir() {
        boolean deleted = true;
        Context appContext = CodeLog.getAppContext();
        if (appContext != null) {
            try {
                File file = new File(appContext.getFilesDir(), "novalogbase");
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        if (child.isFile()) {
                            child.delete();
                        }
                    }
                    deleted = file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }
}
