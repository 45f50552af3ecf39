/*
 * Pairs a DefaultHttpService with a fallback HttpBase. Each execute call wraps both services and
 * the request in a FailoverOnSubscribe, so the work runs only when the returned Observable is
 * subscribed.
 */
package com.dianping.nvnetwork.failover;

import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;

import com.dianping.nvnetwork.http.HttpBase;
import com.dianping.nvnetwork.http.impl.DefaultHttpService;

import rx.Observable;

public final class FailoverHttpService implements HttpBase {
	private DefaultHttpService impl;
	private HttpBase fallback;

	public FailoverHttpService(DefaultHttpService impl, HttpBase fallback) {
		this.impl = impl;
		this.fallback = fallback;
	}

	@Override
	public final Observable<NVResponse> execute(NVRequest request) {
		return Observable.create(new FailoverOnSubscribe(request, impl, fallback));
	}
}
