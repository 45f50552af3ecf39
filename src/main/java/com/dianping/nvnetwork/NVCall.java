/*
 * Adds a getter for the call's NVResponse to the HttpBase contract.
 */
package com.dianping.nvnetwork;

import com.dianping.nvnetwork.http.HttpBase;

public interface NVCall extends HttpBase {
    NVResponse getResponse();
}
