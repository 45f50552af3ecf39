/*
 * Compresses log chunks with GZIP, encrypts the compressed stream with AES in CBC mode, and writes
 * the result to a caller's stream as framed blocks. Written bytes pass through gzipStream, then
 * cipherStream, then the in-memory buffer. A block is cut when the caller marks the last log or
 * when enough uncompressed bytes have built up. One shared instance holds the cipher, set up on
 * the first getInstance call, and writeChunk does nothing until that setup has succeeded.
 */
package com.dianping.networklog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedLogWriter {
    private static EncryptedLogWriter instance;
    private Cipher cipher;
    ByteArrayOutputStream buffer;
    private int bufferLimit = 32768;
    private CipherOutputStream cipherStream;
    private boolean initialized;
    private String key;
    /**
     * Head of the stream chain; createStreams only ever assigns it a GZIPOutputStream.
     */
    DeflaterOutputStream gzipStream;

    /**
     * Uncompressed bytes written since the last block was emitted, compared against
     * NetworkLogger.flushThreshold.
     */
    int pendingBytes;

    private EncryptedLogWriter() {
    }

    /**
     * Setup runs only while no instance exists; afterwards calls return the same instance, and
     * their key is not used. If cipher setup throws, initialized stays false.
     */
    public static synchronized EncryptedLogWriter getInstance(String key) {
        if (instance == null) {
            synchronized (EncryptedLogWriter.class) {
                if (instance == null) {
                    instance = new EncryptedLogWriter();
                }
                instance.key = key;
                EncryptedLogWriter instance = EncryptedLogWriter.instance;
                if (!instance.initialized) {
                    synchronized (EncryptedLogWriter.class) {
                        // The key string's default-charset bytes form the AES key; a length AES
                        // does not accept surfaces as InvalidKeyException.
                        SecretKeySpec keySpec = new SecretKeySpec(instance.key.getBytes(), "AES");
                        try {
                            instance.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            instance.cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec("".getBytes()));
                            instance.initialized = true;
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Builds the chain over the current buffer; GZIPOutputStream writes its header on
     * construction, so header bytes reach the cipher first.
     */
    private void createStreams() {
        this.cipherStream = new CipherOutputStream(this.buffer, this.cipher);
        try {
            this.gzipStream = new GZIPOutputStream(this.cipherStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeChunk(boolean isLastLog, OutputStream outputStream, byte[] chunk) {
        if (this.initialized) {
            // Created lazily, so the first write after a successful setup builds the chain.
            if (this.buffer == null) {
                this.buffer = new ByteArrayOutputStream();
            }
            if (this.gzipStream == null) {
                createStreams();
            }
            if (this.gzipStream != null) {
                if (chunk != null && chunk.length > 0) {
                    try {
                        gzipStream.write(chunk);
                        gzipStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Counted before compression, so the threshold applies to input size, not
                    // block size.
                    pendingBytes += chunk.length;
                }
                try {
                    // An empty chunk with isLastLog still flushes pending data, while nothing
                    // pending means no empty block is written.
                    if ((isLastLog && pendingBytes > 0) || pendingBytes >= NetworkLogger.flushThreshold) {
                        // Closing the GZIP stream also closes the cipher stream, which finalizes
                        // the cipher and appends the padded last block, so the buffer then holds
                        // the complete ciphertext.
                        gzipStream.finish();
                        gzipStream.close();
                        byte[] encryptedBuf = this.buffer.toByteArray();
                        this.cipherStream.close();
                        this.buffer.close();
                        // A fresh buffer and chain make the next block a new GZIP stream; after
                        // doFinal, the cipher returns to its initialized state and is reused.
                        this.buffer = new ByteArrayOutputStream();
                        createStreams();

                        // block: type marker, 4-byte big-endian length, payload, terminator
                        int len = encryptedBuf.length;
                        // Frame is marker 3, length big-endian, payload, then 0: a 300-byte
                        // payload gives length bytes 0, 0, 1, 44.
                        outputStream.write(3);
                        outputStream.write((byte) (len >>> 24));
                        outputStream.write((byte) (len >>> 16));
                        outputStream.write((byte) (len >>> 8));
                        outputStream.write((byte) (len));
                        outputStream.write(encryptedBuf);
                        outputStream.write(0);
                        outputStream.flush();
                        pendingBytes = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
