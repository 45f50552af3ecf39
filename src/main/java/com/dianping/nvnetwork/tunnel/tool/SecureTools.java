/*
 * Builds the array part of outgoing secure frames and splits incoming ones. createProtocolData
 * packs JSON and body with pack, asks the SocketSecureManager singleton for its header and current
 * key, encrypts when it can, and then sets the two lengths that SecureProtocol.write expects.
 * parseData undoes pack on an array that is already in clear. It returns null fields instead of
 * throwing when the length prefix does not fit.
 */
package com.dianping.nvnetwork.tunnel.tool;

import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;

import java.io.UnsupportedEncodingException;

/**
 * Packs a frame's JSON and body into one array: JSON length (2 bytes, big endian), JSON (UTF-8),
 * body.
 */
public final class SecureTools {

    /**
     * Result of parseData: the JSON text and the bytes that follow it.
     */
    public static final class ParseData {
        public String secureLoad;
        public byte[] rsp;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(byte[] b) {
        return b == null || b.length == 0;
    }

    public static byte[] pack(String secureLoad, byte[] body) {
        byte[] json;
        try {
            // UTF-8 is always available, so the catch only satisfies the checked exception. A null
            // secureLoad throws NullPointerException here.
            json = secureLoad.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        int bodyLen = body == null ? 0 : body.length;
        byte[] out = new byte[2 + json.length + bodyLen];
        // High byte, then low byte. For example, 300 bytes of JSON give 0x01 and 0x2C, and
        // parseData reads back (1 << 8) | 44 = 300. Only lengths up to 65535 round-trip through
        // these two bytes.
        out[0] = (byte) (json.length >> 8);
        out[1] = (byte) json.length;
        System.arraycopy(json, 0, out, 2, json.length);
        if (body != null) {
            // A null body leaves just the prefix and the JSON, and parseData then returns an empty
            // rsp.
            System.arraycopy(body, 0, out, 2 + json.length, bodyLen);
        }
        return out;
    }

    /**
     * Splits a packed array; a malformed one gives a ParseData with null fields.
     */
    public static ParseData parseData(byte[] array) {
        ParseData data = new ParseData();
        if (array == null || array.length < 2) {
            return data;
        }
        // The & 0xff undoes sign extension. Without it, a first byte of 0x80 would produce a
        // negative length.
        int len = ((array[0] & 0xff) << 8) | (array[1] & 0xff);
        // For example, a 10-byte array with prefix 9 needs 11 bytes, so it is rejected instead of
        // reading past the end.
        if (2 + len > array.length) {
            return data;
        }
        try {
            data.secureLoad = new String(array, 2, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Once the JSON fits, rsp is never null, though it may be empty.
        data.rsp = new byte[array.length - 2 - len];
        System.arraycopy(array, 2 + len, data.rsp, 0, data.rsp.length);
        return data;
    }

    /**
     * Fills payload, array and the lengths of an outgoing frame. The array is the packed
     * securePayload and source (or the bare source without a securePayload), DES-encrypted when
     * isSecure is asked and a key is in place; isSecure is cleared when it is not encrypted.
     */
    public static void createProtocolData(SecureProtocolData data) {
        // With a securePayload, the JSON travels inside the array; without one, source goes alone
        // and may be null.
        byte[] clear = data.securePayload != null ? pack(data.securePayload, data.source) : data.source;
        // Start from the unencrypted case: no clear payload, and the array holds the packed bytes
        // as they are.
        data.payload = null;
        data.array = clear;
        SocketSecureManager manager = SocketSecureManager.newInstance();
        String header = manager.securePayload();
        String key = manager.currentKey();
        boolean encrypted = false;
        // Encryption needs all four: isSecure asked, something to encrypt, a header and a key. If
        // any one is missing, the array goes out in clear.
        if (data.isSecure && clear != null && header != null && key != null) {
            try {
                data.array = manager.encryptData(clear, key);
                data.payload = header;
                encrypted = true;
            } catch (Exception e) {
                // payload is assigned only after encryptData returns, so on failure it is still
                // null and the frame falls back to a clear array with no header.
                data.array = clear;
            }
        }
        // isSecure now records what actually happened, and SecureProtocol.write copies it into the
        // secure byte.
        data.isSecure = encrypted;
        int clearLen;
        try {
            clearLen = data.payload == null ? 0 : data.payload.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        data.noSecureLength = clearLen;
        data.totalLength = clearLen + (data.array == null ? 0 : data.array.length);
    }
}
