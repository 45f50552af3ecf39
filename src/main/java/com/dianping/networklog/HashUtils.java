/*
 * Hashes a byte array with MessageDigest and returns the digest as lowercase hex, two characters
 * per byte.
 */
package com.dianping.networklog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
    private static ByteArrayPool bufferPool = new ByteArrayPool(5000);

    /**
     * Returns null for null input, and also when no digest exists for the requested algorithm
     * name.
     */
    public static String digestHex(byte[] bytes) {
        String hex = null;
        if (bytes != null) {
            StringBuffer hexBuffer = new StringBuffer("");
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return hex;
            }
            messageDigest.update(bytes);
            byte[] digestBytes = messageDigest.digest();
            for (int i = 0; i < digestBytes.length; i++) {
                // Bytes are signed, so adding 256 maps -1 to 255 ("ff"); values under 16 get a
                // leading zero, so 10 becomes "0a".
                int value = digestBytes[i];
                if ((value < 0)) {
                    value += 256;
                }
                if ((value < 16)) {
                    hexBuffer.append("0");
                }
                hexBuffer.append(Integer.toHexString(value));
            }
            hex = hexBuffer.toString();
        }
        return hex;
    }
}
