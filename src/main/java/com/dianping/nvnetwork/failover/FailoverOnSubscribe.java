/*
 * Wraps the downstream subscriber so that either one tunnel response or one HTTP retry reaches it,
 * never both. A private delivered flag records which path was taken.
 */
package com.dianping.nvnetwork.failover;

import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;
import com.dianping.nvnetwork.http.HttpBase;
import com.dianping.nvnetwork.http.impl.DefaultHttpService;
import com.dianping.nvnetwork.util.NetLogger;

import rx.Observable;
import rx.Subscriber;

/**
 * Runs the request over the tunnel first; when the tunnel fails (an error, or a response that no
 * server gave, statusCode <= 0) the same request goes out again over plain HTTP.
 */
final class FailoverOnSubscribe implements Observable.OnSubscribe<NVResponse> {
    private final NVRequest request;
    private final DefaultHttpService http;
    private final HttpBase tunnel;

    FailoverOnSubscribe(NVRequest request, DefaultHttpService http, HttpBase tunnel) {
        this.request = request;
        this.http = http;
        this.tunnel = tunnel;
    }

    @Override
    public void call(final Subscriber<? super NVResponse> subscriber) {
        // With no tunnel, goes straight to HTTP and logs no failover.
        if (tunnel == null) {
            http.execute(request).subscribe(subscriber);
            return;
        }
        // take(1) ignores any further tunnel emissions after the first.
        tunnel.execute(request).take(1).subscribe(new Subscriber<NVResponse>() {
            // Set once a response is forwarded or failover starts, so at most one of these happens
            // per subscription.
            private boolean delivered;

            @Override
            public void onNext(NVResponse response) {
                if (response.statusCode > 0) {
                    delivered = true;
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } else {
                    failover("tunnel status " + response.statusCode);
                }
            }

            @Override
            public void onError(Throwable e) {
                failover("tunnel error " + e);
            }

            @Override
            public void onCompleted() {
            }

            private void failover(String why) {
                // Stops a tunnel error that arrives after a response, or a second failover, from
                // starting another HTTP call.
                if (delivered) {
                    return;
                }
                delivered = true;
                NetLogger.log("failover to http: " + why);
                // The HTTP Observable's next, error and completion events go straight to the
                // downstream subscriber.
                http.execute(request).subscribe(subscriber);
            }
        });
    }
}
