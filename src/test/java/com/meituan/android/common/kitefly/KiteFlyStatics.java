/*
 * Helpers shared by the SDK tests. reset() writes default values into the SDKs' static fields by
 * reflection. The other methods let tests read the flush threshold, count cached log rows and poll
 * for conditions that background threads set.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test support: the SDKs keep their state in statics, and each Robolectric test has a new
 * Application, so tests start from a clean process state.
 */
public final class KiteFlyStatics {

    /**
     * Each singleton is nulled so the next init builds a new one for the current Application. The
     * LogProcessor defaults of gap 5 and threshold 10 are what the cache-and-flush tests count
     * against.
     */
    public static void reset() throws Exception {
        set("com.meituan.android.common.babel.Babel", "isInit", false);
        set("com.meituan.android.common.babel.Babel", "self", null);
        set("com.meituan.android.common.kitefly.KiteFly", "sInstance", null);
        set("com.meituan.android.common.horn.Horn", "sContext", null);
        set("com.meituan.android.common.horn.HornFetcher", "sInstance", null);
        set("com.meituan.android.common.horn.HornAlarmManager", "mHornAlarmManager", null);
        LogProcessor.REQUEST_GAP = 5;
        LogProcessor.REQUEST_THRESHOLD = 10;
        LogProcessor.CALCULATE_INDEX = false;
        set("com.meituan.android.common.kitefly.LogProcessor", "isFirst", false);
        set("com.meituan.android.common.kitefly.LogProcessor", "isApplicationRegister", false);
        LogPickupProcessor.limitFileCaches = null;
        LostRatioStatistics.ISNEED = false;
        LostRatioStatistics.LOSSRATIO = -1;
        set("com.meituan.android.common.kitefly.LostRatioStatistics", "statistics", null);
        set("com.meituan.android.common.kitefly.LostRatioStatistics", "reportCount", null);
        set("com.meituan.android.common.kitefly.LostRatioStatistics", "happenCount", null);
    }

    /**
     * Exposes the threshold so tests can wait for a Horn config to change it.
     */
    public static int threshold() {
        return LogProcessor.REQUEST_THRESHOLD;
    }

    /** Rows in the log cache database. */
    public static long cachedRows(Context context) {
        // Opened read-only on each call and closed afterwards; a read-only open fails if the
        // database file has not been created yet.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("kitefly.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "kitefly_log");
        } finally {
            db.close();
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 15 s. A condition that is already true returns at once, and
        // a timeout fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static void set(String cls, String name, Object value) throws Exception {
        // Looks up a declared, possibly private, static field by class name. The null target works
        // because the field is static; a static final field would make set throw.
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
