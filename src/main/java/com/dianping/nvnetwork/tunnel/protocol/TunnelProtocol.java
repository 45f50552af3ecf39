/*
 * Writes and reads the plain tunnel packet over raw streams, and leaves logging to subclasses.
 * Each read builds a fresh Packet whose two buffers hold the raw header and body bytes. Its type
 * stays -1 when the stream ended before a packet began, so callers can loop until isEndOfStream. A
 * stream that ends mid-packet, or a negative length, turns into an IOException.
 */
package com.dianping.nvnetwork.tunnel.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain tunnel framing: type (1 byte), header length (4 bytes, big endian), JSON header (UTF-8),
 * body length (4 bytes), body.
 */
public abstract class TunnelProtocol {

    public abstract boolean isLogEnabled();

    public abstract void log(String msg);

    public static final class Packet {
        public int type = -1;
        public final ByteArrayOutputStream header = new ByteArrayOutputStream();
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();

        /**
         * A Packet starts at -1, and read sets type only after both parts are copied, so a packet
         * returned at end of stream reports true here.
         */
        public boolean isEndOfStream() {
            return type == -1;
        }

        @Override
        public String toString() {
            return "Packet{type=" + type + ", header=" + header + ", body=" + body.size() + "B}";
        }
    }

    public void write(OutputStream out, int type, String json, byte[] data, int dataLen) throws IOException {
        byte[] header = json == null ? new byte[0] : json.getBytes("UTF-8");
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(type);
        dos.writeInt(header.length);
        dos.write(header);
        // The body length sent is 0 whenever data is null, whatever dataLen says, so the length
        // field always matches the bytes that follow.
        dos.writeInt(data == null ? 0 : dataLen);
        if (data != null) {
            dos.write(data, 0, dataLen);
        }
        dos.flush();
        if (isLogEnabled()) {
            log("out type=" + type + " header=" + json + " body=" + dataLen + "B");
        }
    }

    /**
     * Reads one packet; at the end of the stream the packet has type -1.
     */
    public Packet read(InputStream in) throws IOException {
        Packet pkt = new Packet();
        DataInputStream dis = new DataInputStream(in);
        int type = dis.read();
        if (type < 0) {
            return pkt;
        }
        try {
            // Header first, then body; each is a 4-byte length followed by that many bytes.
            // readInt throws EOFException if the stream ends inside a length.
            copy(dis, pkt.header, dis.readInt());
            copy(dis, pkt.body, dis.readInt());
        } catch (EOFException e) {
            throw new IOException("truncated packet", e);
        }
        pkt.type = type;
        if (isLogEnabled()) {
            log("in " + pkt);
        }
        return pkt;
    }

    private static void copy(DataInputStream in, ByteArrayOutputStream out, int len) throws IOException {
        if (len < 0) {
            throw new IOException("bad length " + len);
        }
        byte[] buf = new byte[len];
        // readFully waits until all len bytes arrive or throws EOFException, which read turns into
        // the truncated-packet error.
        in.readFully(buf);
        out.write(buf);
    }
}
