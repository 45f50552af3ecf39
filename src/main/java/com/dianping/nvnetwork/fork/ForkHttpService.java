/*
 * Chooses, per request, between plain HTTP through DefaultHttpService and a failover service that
 * pairs it with a Tunnel. The three transports are static and shared, created once by the
 * singleton's constructor. The tunnel and failover service exist only in the main process or in
 * verbose mode. execute routes the request using a bypass header, the host filter, a debug
 * network-type override and the configured tunnel type, then turns any exception into an error
 * Observable.
 */
package com.dianping.nvnetwork.fork;

import android.content.Context;

import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;
import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.failover.FailoverHttpService;
import com.dianping.nvnetwork.http.HttpBase;
import com.dianping.nvnetwork.http.impl.DefaultHttpService;
import com.dianping.nvnetwork.tunnel2.Tunnel;
import com.dianping.nvnetwork.util.NetLogger;
import com.dianping.nvnetwork.util.UrlUtil;
import com.dianping.networklog.ProcessUtils;

import java.net.URL;
import java.util.List;

import rx.Observable;

public class ForkHttpService implements HttpBase {

	private static DefaultHttpService httpImpl;
	private static Tunnel tunnel;

	private static FailoverHttpService failoverHttp;

	/**
	 * The field is volatile so the double-checked locking in getInstance publishes a fully
	 * constructed instance to other threads.
	 */
	public static volatile ForkHttpService instance = null;

	public static ForkHttpService getInstance(Context context) {
		if (instance == null) {
			synchronized (ForkHttpService.class) {
				if (instance == null) {
					instance = new ForkHttpService(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Outside the main process, and without verbose mode, tunnel and failoverHttp stay null, so
	 * both selection methods fall back to httpImpl.
	 */
	private ForkHttpService(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (httpImpl == null) {
			httpImpl = new DefaultHttpService();
		}
		boolean isMain = ProcessUtils.isMainProcess(applicationContext);
		if (tunnel == null && (isMain || NVGlobal.isVerbose())) {
			tunnel = new Tunnel(applicationContext);
		}
		if (failoverHttp == null && (isMain || NVGlobal.isVerbose())) {
			failoverHttp = new FailoverHttpService(httpImpl, tunnel);
		}
	}

	/**
	 * The result is -10000 when fork is disabled, no tunnel exists, or the tunnel has no
	 * connection; otherwise it is the connection's tunnelType.
	 */
	public static int getTunnelType() {
		int type = -10000;
		if (!NetworkConfig.getInstance().disableFork && tunnel != null) {
			Tunnel current = tunnel;
			if (!NetworkConfig.getInstance().disableFork && current.connection != null) {
				type = current.connection.tunnelType;
			}
		}
		return type;
	}

	@Override
	public final Observable<NVResponse> execute(NVRequest request) {
		try {
			HttpBase impl;
			// A request with a body that carries the marker header goes straight to httpImpl. The
			// header is removed first so it is not sent.
			if (request.body != null && request.headers != null
					&& request.headers.containsKey("post_tunnel_black")) {
				request.headers.remove("post_tunnel_black");
				impl = httpImpl;
			} else {
				String url = request.url;
				// A malformed url throws here, and the catch below returns the exception as an
				// error Observable.
				URL parsed = new URL(request.url);
				String host = parsed.getHost();
				String path = parsed.getPath();
				NetworkConfig config = NetworkConfig.getInstance();
				String hostPath = host + path;

				// host白名单
				if (!config.disableHostFilter && !contains(host, config.allowedHosts)) {
					impl = httpImpl;
				} else if (NVGlobal.isDebugMode() && NVGlobal.getNetworkType() != -1) {
					StringBuilder builder = new StringBuilder("force select nioTunnel :");
					String typeName;
					switch (NVGlobal.getNetworkType()) {
						case 2:
							typeName = "cip";
							break;
						case 3:
							typeName = "http";
							break;
						case 4:
							typeName = "wns";
							break;
						default:
							typeName = "?";
							break;
					}
					NetLogger.log(builder.append(typeName).toString());
					impl = UrlUtil.isSpecialUrl(url) ? selectByHost(hostPath) : selectByType(NVGlobal.getNetworkType());
				} else {
					impl = UrlUtil.isSpecialUrl(url) ? selectByHost(hostPath) : selectByType(config.getTunnelType());
				}
			}
			return impl.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			return Observable.error(e);
		}
	}

	/**
	 * The match is exact and case-sensitive. A null list or null entries never match.
	 */
	private static boolean contains(String host, List<String> allowed) {
		if (allowed != null) {
			for (String s : allowed) {
				if (s != null && host.equals(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns failoverHttp only if preferredHosts is non-empty, failover is not disabled, and the
	 * effective type is 2. hostPath must be listed, or the list must be exactly ["*"]. NIO must be
	 * enabled, fallback not disabled, and failoverHttp built; otherwise httpImpl is returned.
	 */
	private static HttpBase selectByHost(String hostPath) {
		NetworkConfig config = NetworkConfig.getInstance();
		List<String> whiteList = config.preferredHosts;
		int tunnelType = config.getTunnelType();
		if (NVGlobal.isDebugMode() && NVGlobal.getNetworkType() != -1) {
			tunnelType = NVGlobal.getNetworkType();
		}

		if (whiteList == null || whiteList.isEmpty() || tunnelType == 4) {

			return httpImpl;
		}
		if (config.disableFailover) {
			return httpImpl;
		}

		// hostPath is the host joined directly to the path, with no scheme or query.
		boolean inWhiteList = whiteList.contains(hostPath) || (whiteList.size() == 1 && whiteList.contains("*"));

		if (inWhiteList && tunnelType == 2 && config.nioEnabled && !config.disableFallback && failoverHttp != null) {
			return failoverHttp;
		}

		return httpImpl;
	}

	/**
	 * Type 2 yields failoverHttp when it exists and failover is not disabled; type 3 and every
	 * other value use httpImpl.
	 */
	public static HttpBase selectByType(int target) {
		HttpBase impl;
		switch (target) {
			case 2:
				impl = failoverHttp != null && !NetworkConfig.getInstance().disableFailover ? failoverHttp : httpImpl;
				break;
			case 3:
			default:
				impl = httpImpl;
		}
		return impl;
	}

}
