/*
 * Checks how MTGuard and MTEnhance behave when the native library does not load. Native-backed
 * calls return empty or null, a direct native method throws UnsatisfiedLinkError, and the Java AES
 * encrypt and decrypt still round-trip.
 */
package com.meituan.android.common.mtguard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.meituan.android.common.mtenhance.MTEnhance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MTGuardTest {

    @Test
    public void withoutLibmtguardTheNativePathsGiveNothingAndAesStillWorks() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(MTGuard.loadLibrary(app));
        // init must not fail even though loading returned false.
        MTGuard.init(app);
        assertEquals("", MTGuard.getSIID(app));
        assertNull(MTGuard.userIdentification(app));
        // A 16-byte ASCII key, the length AES-128 takes.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "siua".getBytes(StandardCharsets.US_ASCII);
        assertNull(MTGuard.encryptAES(app, plain, key, "AES"));
        assertNull(MTEnhance.e4j("AAAAAAAAAAAAAAAAAAAAAA=="));
        try {
            MTEnhance.i4j("o", "n", "()I", null, null, null, null, null, null, null, null, null, null, 0, null);
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }

        byte[] cypher = MTGuard.encrypt(plain, key, "AES");
        // Decoding with ISO-8859-1 maps each byte to one char, so the check would find the
        // plaintext bytes if they had been copied into the output.
        assertFalse(new String(cypher, StandardCharsets.ISO_8859_1).contains("siua"));
        assertArrayEquals(plain, MTGuard.decrypt(cypher, key, "AES"));
        // Decrypting with a different key yields null instead of throwing.
        assertNull(MTGuard.decrypt(cypher, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII), "AES"));
    }
}
