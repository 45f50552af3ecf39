/*
 * Runs the server configuration fetch once and switches sampling features off according to the
 * result. start() creates a Handler with no Looper argument, so it must run on a thread that has a
 * Looper, and messages are handled on that thread. It queues a 90-second timeout message (what 2)
 * and installs a listener on Configuration that posts a result message (what 1) when the fetch
 * ends. It then starts crash reporting and the fetch. If the fetch succeeds and sampling hits,
 * each feature whose switch is off is released, crash config is applied, the session is reported
 * and registered callbacks run. A sampling miss, a failure, or a timeout with no recorded success
 * releases all sampling.
 */
package com.meituan.android.common.performance.common;

import android.os.Handler;
import android.os.Message;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.serialize.Environment;
import com.meituan.android.common.performance.serialize.SessionManager;
import com.meituan.android.common.performance.statistics.LoadingTime.AppStartupTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.crash.CrashStatisticsManager;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;
import com.meituan.android.common.performance.statistics.traffic.TrafficStatisticsManager;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class ConfigurationManager {

    /**
     * Written by the listener on the fetch thread just before the result message is sent, and read
     * on the handler thread.
     */
    private static volatile boolean mIsSuccess;
    /**
     * Set once and never cleared, not even by release, so the body of start runs at most once per
     * process.
     */
    private static volatile boolean mStarted;
    /**
     * Callbacks run only on a successful fetch that hit sampling. A callback registered after that
     * result is handled is not run for it.
     */
    private static List<ConfigCallback> configCallbacks = new LinkedList<>();
    private static Handler mHandler;

    public static void start(Environment environment) {
        if (!mStarted) {
            mStarted = true;
            mHandler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 1: 配置拉取结束，2: 配置拉取超时
                    if (msg.what == 1) {
                        // 取消超时 message
                        if (mHandler != null) {
                            // Cancelling the timeout once a result arrives keeps a failure from
                            // releasing sampling twice, and keeps a late timeout from acting after
                            // a success.
                            mHandler.removeMessages(2);
                        }
                        //如果拉取配置成功，根据是否命中采样进行关闭操作，失败则关闭采样服务
                        if (mIsSuccess) {
                            LogUtil.d("PerformanceManager", "拉取配置成功");
                            // Example: the fetch succeeds but sampleHit is false, so everything is
                            // released and the per-feature switches below are never checked.
                            if (!Configuration.getInstance().isSampleHit()) {
                                LogUtil.d("PerformanceManager", "isSampleHit==false 关闭所有采样服务");
                                PerformanceManager.sampleRelease();
                            } else {
                                if (!Configuration.getInstance().getConfig().isFps()) {
                                    LogUtil.d("PerformanceManager", "isFps==false 关闭fps服务");
                                    FpsStatisticsManager.release();
                                }
                                if (!Configuration.getInstance().getConfig().isLoadTime()) {
                                    LogUtil.d("PerformanceManager", "isLoadTime==false 关闭loadTime服务");
                                    LoadingTimeStatisticsManager.release();
                                }
                                if (!Configuration.getInstance().getConfig().isAppTime()) {
                                    LogUtil.d("PerformanceManager", "isAppTime==false 关闭appTime服务");
                                    AppStartupTimeStatisticsManager.release();
                                }
                                if (!Configuration.getInstance().getConfig().isTraffic()) {
                                    TrafficStatisticsManager.release();
                                }
                                CrashStatisticsManager.getInstance().stopWithConfig();
                                //上报session
                                SessionManager.getInstance().reportSession();
                                //执行自定义监听
                                if (configCallbacks != null) {
                                    // Each callback runs on the handler thread; null entries are
                                    // skipped.
                                    for (ConfigCallback configCallback : configCallbacks) {
                                        if (configCallback != null) {
                                            configCallback.onConfigBack();
                                        }
                                    }
                                }
                            }
                        } else {
                            LogUtil.d("PerformanceManager", "拉取配置失败，关闭所有采样服务");
                            PerformanceManager.sampleRelease();
                        }
                    } else if (msg.what == 2) {
                        // Matters when no result was handled within 90 s. If a success was already
                        // recorded but its message is still queued, sampling stays on.
                        if (!Configuration.getInstance().getIsGetServerConfig()) {
                            LogUtil.d("PerformanceManager", "拉取配置超时，关闭所有采样服务");
                            PerformanceManager.sampleRelease();
                        }
                    }
                }
            };
            // Queued before the fetch starts, so the 90 s covers the whole request.
            Message message2 = new Message();
            message2.what = 2;
            if (mHandler != null) {
                mHandler.sendMessageDelayed(message2, 90000L);
            }
            //拉取配置
            Configuration configuration = Configuration.getInstance();
            configuration.setToken(environment.getToken());
            // A null uuid is sent as an empty string.
            configuration.setUUID(environment.getUuid() == null ? "" : environment.getUuid());

            // The listener is installed only if none is set. release clears it, but because
            // mStarted stays true, start never installs it again.
            if (configuration.getConfigCallbackListener() == null) {
                configuration.setConfigCallbackListener(new Configuration.ConfigCallbackListener() {
                    @Override
                    public final void onCall(boolean isServerConfig) {
                        // After release, mHandler is null, so a fetch that ends later posts no
                        // result.
                        if (mHandler != null) {
                            mIsSuccess = isServerConfig;
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
            //启动crash上报
            CacheManagerFactory.getInstance().startCrashReport();
            configuration.start();
        }
    }

    public static void registConfigCallback(ConfigCallback callback) {
        if (configCallbacks != null) {
            configCallbacks.add(callback);
        }
    }

    /**
     * Clears the fetch listener, the callbacks and the handler, so a fetch still in progress
     * delivers no result.
     */
    public static void release() {
        Configuration.getInstance().setConfigCallbackListener(null);
        configCallbacks.clear();
        mHandler = null;
    }
}
