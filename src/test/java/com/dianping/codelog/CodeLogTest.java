/*
 * Tests CodeLog's error upload and FileAppender's file rotation, using reflection to read the
 * appender's private static log folder and its executor. A BrokerServer on port 80 captures the
 * upload, and the test then looks for the same JSON entry in the log files. Methods run in name
 * order and share one static folder, so files left by one test are still there in the next. Writes
 * are asynchronous, so the tests poll or wait for the executor to go idle before they read any
 * file.
 */
package com.dianping.codelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dianping.codelog.Appender.FileAppender;
import com.dianping.standin.BrokerServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeLogTest {

    /**
     * Reads a declared, possibly private field; pass null as owner for a static field.
     */
    private static Object field(Class<?> cls, Object owner, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // FileAppender's folder is fixed when the class loads, from the first context CodeLog got.
    private static File logDir() throws Exception {
        return (File) field(FileAppender.class, null, "logDir");
    }

    private static void awaitIdle(FileAppender appender) throws Exception {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field(FileAppender.class, appender, "executor");
        // Polls every 50 ms and exits only after two checks in a row find no active task and an
        // empty queue. For example, busy, idle, idle ends on the third check; one idle check could
        // fall between two tasks.
        for (int quiet = 0; quiet < 2; Thread.sleep(50)) {
            quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    private static String readAll(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        // Joins every file in the folder in listing order, so a match can come from any of them.
        for (File f : dir.listFiles()) {
            text.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void errorLineGoesToTheFileAndIsUploaded() throws Exception {
        BrokerServer server = BrokerServer.http(80);
        try {
            CodeLog.init(RuntimeEnvironment.getApplication());
            CodeLog.logError(CodeLogTest.class, "boom");
            // The body is a JSON array whose first element is the logged entry.
            BrokerServer.Request request = server.await("/broker-service/codelog");
            assertNotNull(request);
            JSONObject uploaded = new JSONArray(new String(request.body, "UTF-8")).getJSONObject(0);
            assertEquals("error", uploaded.getString("level"));
            assertEquals(CodeLogTest.class.getName(), uploaded.getString("category"));
            assertEquals("boom", uploaded.getString("msg"));

            boolean written = false;
            // Up to 50 tries 100 ms apart, about five seconds; each file line is the entry's JSON
            // followed by a comma and a newline.
            for (int i = 0; i < 50 && !written; i++, Thread.sleep(100)) {
                written = readAll(logDir()).contains(uploaded.toString() + ",\n");
            }
            assertTrue(written);
        } finally {
            server.stop();
        }
    }

    @Test
    public void filesRotateAt204800CharsAndTheTwoNewestAreKept() throws Exception {
        CodeLog.init(RuntimeEnvironment.getApplication());
        FileAppender appender = new FileAppender();
        // Lets the new appender's startup work settle before the folder is listed.
        awaitIdle(appender);
        File first = null;
        for (File f : logDir().listFiles()) {
            // Keeps the file with the greatest name, compared as strings; that is the one in use
            // before the writes below.
            first = first == null || f.getName().compareTo(first.getName()) > 0 ? f : first;
        }
        char[] chars = new char[49999];
        // 4 lines of 50000 chars fill a file (200000 < 204800); the 5th goes to a new file.
        for (int i = 0; i < 13; i++) {
            Arrays.fill(chars, (char) ('a' + i));
            appender.writeLine(i % 10 + new String(chars));
            awaitIdle(appender);
        }

        // Thirteen lines at four per file fill files for 0–3, 4–7 and 8–11 and start one for 12;
        // only the last two survive, and the file picked earlier is gone.
        File[] files = logDir().listFiles();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertFalse(first.exists());
        assertEquals(4 * 50001, files[0].length());
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).startsWith("8iii"));
        assertEquals(50001, files[1].length());
        assertTrue(new String(Files.readAllBytes(files[1].toPath())).startsWith("2mmm"));
    }

    @Test
    public void linesLoggedTogetherStayInOrderAcrossOneRotation() throws Exception {
        CodeLog.init(RuntimeEnvironment.getApplication());
        FileAppender appender = new FileAppender();
        Thread.sleep(5); // files are named by the millisecond
        char[] chars = new char[49999];
        Arrays.fill(chars, 'x');
        for (int i = 0; i < 6; i++) {
            // No waits between writes, so all six are queued together and the rotation happens
            // partway through the batch.
            appender.writeLine(i + new String(chars));
        }
        awaitIdle(appender);
        File[] files = logDir().listFiles();
        Arrays.sort(files);
        // Takes each line's first character, its index digit, with '|' between files; sorted names
        // put files in creation order.
        StringBuilder firsts = new StringBuilder();
        for (File f : files) {
            for (String line : new String(Files.readAllBytes(f.toPath())).split("\n")) {
                firsts.append(line.charAt(0));
            }
            firsts.append('|');
        }
        // Four lines fill the file the appender opened; the fifth and sixth go to the next one.
        assertEquals("0123|45|", firsts.toString());
    }
}
