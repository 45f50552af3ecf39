/*
 * Writes and reads the secure frame over raw streams, and leaves logging to subclasses through
 * loggable and log. write takes lengths the caller has already worked out, as
 * SecureTools.createProtocolData does, and trusts them to match payload and array. read checks
 * both lengths before allocating, so a negative or inverted pair fails as an IOException. End of
 * stream before a frame begins is returned as data rather than thrown, while a stream that ends
 * inside a frame becomes an IOException.
 */
package com.dianping.nvnetwork.tunnel.protocol;

import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Secure tunnel framing: flag (1 byte), secure (1 byte, 1 = array is encrypted), total length
 * (4 bytes, big endian), clear length (4 bytes), the clear JSON payload (UTF-8), then the array
 * (total - clear bytes).
 */
public abstract class SecureProtocol {

    /**
     * Frame flags; getType is the value written as the flag byte, for example 66 for
     * SECURE_KEY_RESPONSE.
     */
    public enum DataPacketType {
        HEARTBEAT(0),
        DISTRIBUTION_REQUEST(1),
        HTTP_REQUEST(102),
        SECURE_KEY_REQUEST(65),
        SECURE_KEY_RESPONSE(66),
        KEY_EXPIRED_RESPONSE(61),
        TID_NOEXIST_RESPONSE(62),
        KEY_NOEXIST_RESPONSE(63),
        KEY_TIMEOUT_RESPONSE(64);

        private final int type;

        DataPacketType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Frames handled by the secure manager: the key response and the key errors.
         */
        public static boolean isSecureProtocol(int flag) {
            return flag == SECURE_KEY_RESPONSE.type || isSecureException(flag);
        }

        /**
         * Key errors: the client's key is no longer usable and must be exchanged again.
         */
        public static boolean isSecureException(int flag) {
            return flag == KEY_EXPIRED_RESPONSE.type || flag == TID_NOEXIST_RESPONSE.type
                    || flag == KEY_NOEXIST_RESPONSE.type || flag == KEY_TIMEOUT_RESPONSE.type;
        }
    }

    public abstract boolean loggable();

    public abstract void log(String msg);

    public void write(OutputStream out, int flag, String payload, byte[] array, boolean isSecure,
                      int totalLength, int noSecureLength) throws IOException {
        byte[] clear = payload == null ? new byte[0] : payload.getBytes("UTF-8");
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(flag);
        dos.writeByte(isSecure ? 1 : 0);
        dos.writeInt(totalLength);
        dos.writeInt(noSecureLength);
        dos.write(clear, 0, noSecureLength);
        if (array != null) {
            dos.write(array, 0, totalLength - noSecureLength);
        }
        // flush reaches the caller's stream, so a buffered socket stream sends the whole frame now
        // instead of holding part of it.
        dos.flush();
        if (loggable()) {
            log("out flag=" + flag + " secure=" + isSecure + " length=" + totalLength);
        }
    }

    /**
     * Reads one frame; at the end of the stream the returned data has flag -1.
     */
    public SecureProtocolData read(InputStream in) throws IOException {
        SecureProtocolData data = new SecureProtocolData();
        DataInputStream dis = new DataInputStream(in);
        // read() returns -1 at a clean end of stream where readByte would throw. This keeps a
        // normal close apart from a truncated frame.
        int flag = dis.read();
        if (flag < 0) {
            data.flag = -1;
            return data;
        }
        try {
            data.isSecure = dis.readByte() == 1;
            data.totalLength = dis.readInt();
            data.noSecureLength = dis.readInt();
            // For example, total 8 with clear 10 would ask for a negative array size, so it is
            // refused here rather than failing later in the allocation.
            if (data.noSecureLength < 0 || data.totalLength < data.noSecureLength) {
                throw new IOException("bad frame lengths");
            }
            byte[] clear = new byte[data.noSecureLength];
            dis.readFully(clear);
            byte[] array = new byte[data.totalLength - data.noSecureLength];
            dis.readFully(array);
            // Empty parts come back as null, so callers test payload and array for null instead of
            // for length 0.
            data.payload = clear.length == 0 ? null : new String(clear, "UTF-8");
            data.array = array.length == 0 ? null : array;
        } catch (EOFException e) {
            throw new IOException("truncated frame", e);
        }
        data.flag = flag;
        if (loggable()) {
            log("in flag=" + flag + " secure=" + data.isSecure + " length=" + data.totalLength);
        }
        return data;
    }
}
