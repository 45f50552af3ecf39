/*
 * Tests that NetworkLogger, EncryptedLogWriter and HashUtils produce no output in their current
 * configuration, and that both ProcessUtils copies agree that the test process is the main
 * process.
 */
package com.dianping.networklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkLoggerTest {

    // EncryptedLogWriter's IV is a blank hidden literal: Cipher.init refuses it, the writer stays
    // uninitialized and no chunk is ever framed, so the day's log file stays empty.
    @Test
    public void networkLogWritesNoChunkWhileTheIvIsBlank() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkLogger.init(context, "0123456789abcdef");
        char[] line = new char[1000];
        // Logs 1000-char lines until twice the flush threshold is passed, so a flush is due at
        // least once.
        for (int i = 0; i * 1000 < 2 * NetworkLogger.flushThreshold; i++) {
            NetworkLogger.log(new String(line), 4);
        }
        NetworkLogger.write("last", 3);
        Field executor = NetworkLogger.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();

        File[] files = new File(context.getFilesDir(), "networklog").listFiles();
        assertEquals(1, files.length);
        assertEquals(0, files[0].length());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Calling the writer directly frames nothing either.
        EncryptedLogWriter.getInstance("0123456789abcdef").writeChunk(true, out, "x".getBytes());
        assertEquals(0, out.size());
        // HashUtils' algorithm name is blank too: no digest.
        assertNull(HashUtils.digestHex("x".getBytes()));
    }

    @Test
    public void mainProcessIsRecognizedByBothCopies() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ProcessUtils.isMainProcess(context));
        assertTrue(com.dianping.logreportswitcher.utils.ProcessUtils.isMainProcess(context));
    }
}
