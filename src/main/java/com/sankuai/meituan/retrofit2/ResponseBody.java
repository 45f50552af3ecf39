/*
 * Defines a readable HTTP response body: subclasses supply content type, length and an
 * InputStream, and close() defaults to doing nothing. string() drains source() into memory and
 * decodes it. create() copies a stream into an okio Buffer up front. The inner Builder makes a
 * body whose values are read from the builder's fields whenever they are asked for, starting from
 * an existing body via newBuilder().
 */
package com.sankuai.meituan.retrofit2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okio.Buffer;

public abstract class ResponseBody implements Closeable {

    public abstract String contentType();

    public abstract long contentLength();

    public abstract InputStream source();


    public void close() {

    }

    /**
     * Reads the whole body as text in the content type's charset, or UTF-8; returns null on failure.
     */
    public String string(){
        InputStream in = null;
        String s = null;
        // Any failure, including an unknown charset name or a read error, is swallowed and leaves
        // s null, so a null result always means the read failed.
        try{
            // The charset comes from the content type when it parses and names one; for example
            // text/plain; charset=ISO-8859-1 decodes as ISO-8859-1, while plain text/plain or a
            // missing type falls back to UTF-8.
            MediaType contentType = null;
            if (contentType() != null) {
                contentType = MediaType.parse(contentType());
            }
            String charset;
            if (contentType != null && contentType.charset() != null) {
                charset = contentType.charset().name();
            } else {
                charset = null;
            }

            charset = charset == null ? "UTF-8" : charset;
            in = source();

            Buffer buffer = new Buffer();
            buffer.readFrom(in);
            s = new String(buffer.readByteArray(),charset);
        }catch (Throwable e){
        }finally {
            // The stream from source() is closed even after a failure, so string() consumes the
            // body; errors from close() are ignored too.
            try{
                if(null != in)
                    in.close();
            }catch (Throwable e){
            }
        }
        return s;
    }


    @Deprecated
    public static ResponseBody create(final String contentType, final long contentLength,
                                      final InputStream in) throws IOException {
        // The whole stream is read now, so the body holds all bytes in memory and a null stream
        // gives an empty body; contentLength is stored as given, not checked against the bytes
        // read.
        final Buffer buffer = new Buffer();
        if (in != null) {
            buffer.readFrom(in);
        }
        return new ResponseBody() {
            public final String contentType() {
                return contentType;
            }

            public final long contentLength() {
                return contentLength;
            }

            public final InputStream source() {
                // Each call wraps the same buffer, and reading consumes its bytes, so the content
                // can be read only once across all calls.
                return buffer.inputStream();
            }

            public final void close() {
                buffer.close();
            }
        };
    }

    /**
     * Declared without static, so a Builder needs an enclosing ResponseBody instance, which
     * newBuilder() supplies.
     */
    public final class Builder {

        private long contentLength;

        private InputStream inputStream;

        private ResponseBody body;

        private String contentType;

        public Builder() {

        }

        /**
         * Only content type and length are taken from the body. source() of the built body returns
         * whatever source(InputStream) set, or null.
         */
        Builder(ResponseBody body) {
            this.body = body;
            this.contentType = body.contentType();
            this.contentLength = body.contentLength();
        }

        public final Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public final Builder contentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public final Builder source(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        public final ResponseBody build() {
            // The returned body reads the builder's fields on each call, so changing the builder
            // after build() changes what the body reports.
            return new ResponseBody() {
                @Override
                public String contentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    return contentLength;
                }

                @Override
                public InputStream source() {
                    return inputStream;
                }

                // Closing the built body also closes its stream and the body this builder was
                // created from, if there were any.
                @Override
                public void close() {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (body != null) {
                        body.close();
                    }
                    super.close();
                }
            };
        }
    }

    public Builder newBuilder() {
        return new Builder(this);
    }
}
