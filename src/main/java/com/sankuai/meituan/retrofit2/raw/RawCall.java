/*
 * Forms the transport seam: a factory turns each Request into a RawCall that performs it.
 */
package com.sankuai.meituan.retrofit2.raw;

import com.sankuai.meituan.retrofit2.Request;

import java.io.IOException;

/**
 * One request on the transport.
 */
public interface RawCall {
    /**
     * Transport failures surface as IOException.
     */
    RawResponse execute() throws IOException;

    interface Factory {
        RawCall get(Request request);
    }
}
