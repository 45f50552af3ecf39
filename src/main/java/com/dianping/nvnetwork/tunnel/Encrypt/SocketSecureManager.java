/*
 * Holds process-wide key state shared by every registered cell. A key request goes out on the
 * first connected cell that accepts the frame. The requesting flag then blocks further requests
 * until a key response arrives, a key error comes in, or the last cell is removed.
 */
package com.dianping.nvnetwork.tunnel.Encrypt;

import android.util.Base64;

import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;
import com.dianping.nvnetwork.util.NetLogger;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

/**
 * Holds the tunnel's DES key. init() asks the server for a key (SECURE_KEY_REQUEST); the server
 * answers SECURE_KEY_RESPONSE with {"t": key id, "k": base64 key}. Encrypted frames carry
 * {"t": key id, "b": sign} in clear; sign is the MD5 of id + key when signB2key is on, else "0".
 * A key error from the server drops the key and asks again.
 */
public final class SocketSecureManager {
    /**
     * Set lazily by newInstance, which returns this same object on every call.
     */
    private static SocketSecureManager instance;

    /**
     * Copy-on-write, so init can iterate while cells are added or removed on other threads.
     */
    private final List<SocketSecureCell> cells = new CopyOnWriteArrayList<SocketSecureCell>();
    private volatile boolean signB2key;
    private volatile String keyId;
    private volatile String key;
    /**
     * True while a key request is outstanding; it stops init from sending another.
     */
    private volatile boolean requesting;

    public static synchronized SocketSecureManager newInstance() {
        if (instance == null) {
            instance = new SocketSecureManager();
        }
        return instance;
    }

    public void enableSignB2key(boolean enable) {
        signB2key = enable;
    }

    public void addSocketSecureHandler(SocketSecureCell cell) {
        // Adds the cell only if it is not already present.
        if (!cells.contains(cell)) {
            cells.add(cell);
        }
    }

    public void removeSocketSecureHandler(SocketSecureCell cell) {
        cells.remove(cell);
        // With no cells left nothing can answer, so the flag is cleared and the next init may ask
        // again.
        if (cells.isEmpty()) {
            requesting = false;
        }
    }

    public boolean isEncrypted() {
        return key != null;
    }

    public synchronized void init() {
        // Does nothing while a key is held or a request is pending.
        if (isEncrypted() || requesting) {
            return;
        }
        // Tries cells in registration order and stops at the first write that succeeds; if none
        // succeeds, requesting stays false and a later init tries again.
        for (SocketSecureCell cell : cells) {
            if (cell.isSocketConnected()) {
                SecureProtocolData data = new SecureProtocolData();
                data.flag = SecureProtocol.DataPacketType.SECURE_KEY_REQUEST.getType();
                // The request body is an empty JSON object.
                data.securePayload = "{}";
                if (cell.writeSecure(data)) {
                    requesting = true;
                    return;
                }
            }
        }
    }

    public void handlerSecureProtocol(SocketSecureCell cell, SecureProtocolData data) {
        // Dispatches on encryptFlag, not flag.
        if (data.encryptFlag == SecureProtocol.DataPacketType.SECURE_KEY_RESPONSE.getType()) {
            SecureTools.ParseData parsed = SecureTools.parseData(data.array);
            try {
                // A malformed response, or one missing t or k, is only logged; key, keyId and
                // requesting keep their values.
                JSONObject json = new JSONObject(parsed.secureLoad);
                // Id, key and flag change together under the same lock that init holds.
                synchronized (this) {
                    keyId = json.getString("t");
                    key = json.getString("k");
                    requesting = false;
                }
            } catch (Exception e) {
                NetLogger.log("bad secure key response: " + e);
            }
        } else if (SecureProtocol.DataPacketType.isSecureException(data.encryptFlag)) {
            synchronized (this) {
                key = null;
                keyId = null;
                requesting = false;
            }
            // Asks for a new key at once, over the first connected cell.
            init();
        }
    }

    /**
     * The key for a frame's key id "t" and sign "b", or null when it is not the current key.
     */
    public String getB2keyByB2(String frameKeyId, String frameSign) {
        // Reads key once into a local, so the sign check uses the same value that is returned.
        String k = key;
        // frameKeyId must not be null, or equals throws.
        if (k == null || !frameKeyId.equals(keyId)) {
            return null;
        }
        // With signing off, frameSign is ignored.
        if (signB2key && !sign(frameKeyId, k).equals(frameSign)) {
            return null;
        }
        return k;
    }

    /**
     * The clear header of an encrypted frame, or null without a key.
     */
    public String securePayload() {
        // Returns null unless both id and key are set.
        String id = keyId;
        String k = key;
        if (id == null || k == null) {
            return null;
        }
        try {
            // A key id of "7" with signing off gives {"t":"7","b":"0"}.
            return new JSONObject().put("t", id).put("b", signB2key ? sign(id, k) : "0").toString();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encryptData(byte[] data, String b2key) throws Exception {
        return des(Cipher.ENCRYPT_MODE, data, b2key);
    }

    public byte[] decryptData(byte[] data, String b2key) throws Exception {
        return des(Cipher.DECRYPT_MODE, data, b2key);
    }

    public String currentKey() {
        return key;
    }

    private static byte[] des(int mode, byte[] data, String b2key) throws Exception {
        // ECB with PKCS5 padding rounds the output up to the next multiple of 8: 13 bytes encrypt
        // to 16, and exactly 16 to 24.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The key string is base64 with no line wraps; DESKeySpec needs at least 8 decoded bytes
        // and uses the first 8.
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(Base64.decode(b2key, Base64.NO_WRAP))));
        return cipher.doFinal(data);
    }

    private static String sign(String id, String k) {
        try {
            // The hash input is the id followed by the key, encoded as UTF-8.
            byte[] md5 = MessageDigest.getInstance("MD5").digest((id + k).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : md5) {
                // Lower-case hex, two digits per byte, for 32 characters in all.
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives an empty sign, so a frame whose sign is not empty is rejected.
            return "";
        }
    }
}
