/*
 * Keeps two debug counters per process in SharedPreferences, one for logs seen and one for logs
 * reported, and derives a loss ratio from them, all only while ISNEED is set. happenLogic adds one
 * per log, and reportLogic adds the number of key matches found in a payload. calculateRatio reads
 * both saved values and publishes the ratio in LOSSRATIO. Each method lazily opens the preferences
 * and does its work under debugLock, and any throwable is swallowed.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.content.SharedPreferences;

import com.meituan.android.common.kitefly.utils.CommonUtils;
import com.meituan.android.common.kitefly.utils.Logw;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LostRatioStatistics {

    /**
     * Zero-length array used only as a monitor; it guards the preferences field and both counters.
     */
    private static final byte[] debugLock = new byte[0];
    static boolean ISNEED = false;
    /**
     * Stays -1 until a ratio is first computed.
     */
    static double LOSSRATIO = -1;
    private static SharedPreferences statistics;
    private static AtomicInteger reportCount, happenCount;

    /**
     * KEY_TAGS is compiled as a regular expression. For a payload with three matches of it and one
     * ratio-type marker the result is 2; a zero or negative result adds nothing in reportLogic.
     */
    private static int matchKey(String log, String KEY_TAGS) {
        Pattern pattern = Pattern.compile(KEY_TAGS);
        Matcher matcher = pattern.matcher(log);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        pattern = Pattern.compile("\"type\":\"KiteflyRatio\"");
        matcher = pattern.matcher(log);
        while (matcher.find()) {
            count--;
        }
        return count;
    }

    static void reportLogic(Context c, String log) {
        try {
            if (ISNEED) {
                synchronized (debugLock) {
                    if (statistics == null) {
                        statistics = c.getSharedPreferences("KITEFLY_DEBUG_" + CommonUtils.obtainProcessName(c), Context.MODE_PRIVATE);
                    }
                    int countSaved = statistics == null ? 0 : statistics.getInt("report", 0);
                    // The counter is seeded from the saved value only once per process. After that
                    // the in-memory value leads, and each call overwrites the saved value with
                    // commit, which writes synchronously.
                    if (reportCount == null) {
                        reportCount = new AtomicInteger(countSaved);
                    }
                    int count = matchKey(log, "tags");
                    while (count > 0) {
                        reportCount.incrementAndGet();
                        count--;
                    }
                    if (statistics != null) {
                        statistics.edit().putInt("report", reportCount.get()).commit();
                    }
                    Logw.i("FLY_DEBUG", "report count:" + reportCount.get());
                }
            }
        } catch (Throwable tt) {

        }
    }

    static void happenLogic(Context c) {
        try {
            if (ISNEED) {
                synchronized (debugLock) {
                    if (statistics == null) {
                        statistics = c.getSharedPreferences("KITEFLY_DEBUG_" + CommonUtils.obtainProcessName(c), Context.MODE_PRIVATE);
                    }
                    int countSaved = statistics == null ? 0 : statistics.getInt("happen", 0);
                    if (happenCount == null) {
                        happenCount = new AtomicInteger(countSaved);
                    }
                    happenCount.incrementAndGet();
                    if (statistics != null) {
                        statistics.edit().putInt("happen", happenCount.get()).commit();
                    }
                    Logw.i("FLY_DEBUG", "happen count:" + happenCount.get());
                }
            }
        } catch (Throwable tt) {

        }
    }

    static void calculateRatio(Context c) {
        try {
            if (!ISNEED) return;
            synchronized (debugLock) {
                if (statistics == null) {
                    statistics = c.getSharedPreferences("KITEFLY_DEBUG_" + CommonUtils.obtainProcessName(c), Context.MODE_PRIVATE);
                }
                double happenValue = 0;
                double reportValue = 0;
                if (statistics != null) {
                    happenValue = statistics.getInt("happen", 0);
                    reportValue = statistics.getInt("report", 0);
                }
                // Both counts are whole numbers, so these BigDecimal values are exact. For happen
                // 200 and report 190 the quotient is 0.95000 and the ratio about 0.05. A report
                // count above happen gives a negative ratio, which is clamped to 0. With happen 0
                // the division throws, the throwable is swallowed, and LOSSRATIO keeps its earlier
                // value.
                BigDecimal happenB = new BigDecimal(happenValue);
                BigDecimal reportB = new BigDecimal(reportValue);
                Logw.i("FLY_DEBUG", "loss ratio happenValue:" + happenValue);
                Logw.i("FLY_DEBUG", "loss ratio reportValue:" + reportValue);
                Logw.i("FLY_DEBUG", "loss ratio unti:" + reportB.divide(happenB, 5, BigDecimal.ROUND_HALF_UP).doubleValue());
                double ratio = 1 - reportB.divide(happenB, 5, BigDecimal.ROUND_HALF_UP).doubleValue();
                Logw.i("FLY_DEBUG", "loss ratio:" + (ratio < 0 ? 0 : ratio));
                LOSSRATIO = ratio < 0 ? 0 : ratio;
            }

        } catch (Throwable tt) {

        }
    }
}
