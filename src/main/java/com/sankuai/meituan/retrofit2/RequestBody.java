/*
 * Body to send. contentLength returns -1 by default, for a length not known in advance.
 */
package com.sankuai.meituan.retrofit2;

import java.io.IOException;
import java.io.OutputStream;

public abstract class RequestBody {

    public abstract String contentType();

    public long contentLength() {
        return -1;
    }

    public abstract void writeTo(OutputStream out) throws IOException;
}
