/*
 * Mutable carrier for one secure tunnel frame; all fields are public and are filled in stages by
 * the sender, SecureTools or the reader.
 */
package com.dianping.nvnetwork.tunnel.Encrypt;

/**
 * One secure frame. Outgoing: flag, isSecure, id, securePayload (JSON) and source (body) are set by
 * the sender and SecureTools.createProtocolData fills payload, array and the lengths. Incoming:
 * read fills flag, isSecure, payload, array and the lengths.
 */
public class SecureProtocolData {
    public int flag;
    public int encryptFlag;
    public int totalLength;
    public int noSecureLength;
    public boolean isSecure;
    public byte[] source;
    public byte[] array;
    public String securePayload;
    public String payload;
    public String id;

    @Override
    public String toString() {
        // Prints only the flag, the secure bit and the length; payloads and byte arrays are left
        // out.
        return "SecureProtocolData{flag=" + flag + ", secure=" + isSecure + ", length=" + totalLength + "}";
    }
}
