/*
 * Stand-in for MTGuard's native cipher (libmtguard, not to be had): the same work done with
 * javax.crypto. algo names the cipher ("AES" is AES/ECB/PKCS5Padding) and key is its raw key.
 */
package com.meituan.android.common.encryption;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptProcessor {
    public static byte[] encrypt(byte[] plain, byte[] key, String algo) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, plain, key, algo);
    }

    public static byte[] decrypt(byte[] cypher, byte[] key, String algo) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, cypher, key, algo);
    }

    public static byte[] encryptAES(Context context, byte[] plain, byte[] key, String algo) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, plain, key, algo);
    }

    public static byte[] decryptAES(Context context, byte[] cypher, byte[] key, String algo) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, cypher, key, algo);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key, String algo) throws Exception {
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(mode, new SecretKeySpec(key, algo.split("/")[0]));
        return cipher.doFinal(data);
    }
}
