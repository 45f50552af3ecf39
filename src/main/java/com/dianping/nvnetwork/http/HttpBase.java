/*
 * Common interface that lets failover code treat the tunnel and plain HTTP alike.
 */
package com.dianping.nvnetwork.http;

import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;

import rx.Observable;

/**
 * One way of carrying an NVRequest: the returned Observable emits its NVResponse.
 */
public interface HttpBase {
    Observable<NVResponse> execute(NVRequest request);
}
