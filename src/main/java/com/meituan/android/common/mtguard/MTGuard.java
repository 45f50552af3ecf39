/*
 * Loads the native guard library and exposes identity collection, encryption and decryption entry
 * points that each require that library. The library is loaded from the APK's bundled libraries
 * when possible, otherwise extracted from the APK into the app's files directory and loaded from
 * there; the isLoaded flag caches success across all calls. init then sets up a persistent install
 * ID, starts root and emulator detection, and at most once per 24 hours collects and reports
 * device data on a background thread. Small values such as the install ID, last report time, last
 * battery level and user name live in the private "mtguard" SharedPreferences file.
 */
package com.meituan.android.common.mtguard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.meituan.android.common.datacollection.DataProcessor;
import com.meituan.android.common.emulatordetection.EmulatorDetectionProcessor;
import com.meituan.android.common.encryption.EncryptProcessor;
import com.meituan.android.common.rootdetection.RootDetectionProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 客户端提供的对外接口包括用户身份识别，以及加/解密功能
 */

public class MTGuard {

    private static String VERSION="MTGuard 2.1.0-SNAPSHOT";

    private static String TAG="mtguardApp";

    private static String PREF_NAME="mtguard";
    private static String REPORT_TIME_KEY="report_time";
    private static String SIID_KEY="siid";
    private static String USER_KEY="user";


    /**
     * Reaches the running Application through the static ActivityThread.currentApplication method
     * by reflection, so callers without a Context can still get one; any failure, including a null
     * Application, is printed and yields null.
     */
    private static Context getApplicationContext() {
        Context context = null;
        try {
            Application application = null;
            Class atClass = Class.forName("android.app.ActivityThread");
            Method method = atClass.getDeclaredMethod("currentApplication");
            application = (Application) method.invoke(null);
            context = application.getApplicationContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return context;
    }

    /**
     * Returns true once the library is in the process; only success is cached, so after a failure
     * each later call tries both load paths again.
     */
    public static boolean loadLibrary(Context context) {
        if (isLoaded) {
            return isLoaded;
        }

        try {
            // First attempt uses the library the installer unpacked; the fallback below runs only
            // if this throws.
            System.loadLibrary("mtguard");
            isLoaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
            ZipInputStream zis = null;
            FileOutputStream fos = null;
            try {
                // A null context falls back to the reflected Application context; if that also
                // fails the method gives up with false.
                if (context == null) {
                    context = getApplicationContext();
                }

                if (context == null)
                    return false;

                // An existing file at this path is loaded as is; extraction happens only when it
                // is absent.
                String libraryPath = context.getFilesDir().getPath() + "/libmtguard.so";
                File mtguardSo = new File(libraryPath);
                // 私有目录中没有so时，从apk中解压出来
                if(!mtguardSo.exists()){
                    String apkFilePath = context.getPackageResourcePath();
                    zis = new ZipInputStream(new FileInputStream(new File(apkFilePath)));
                    ZipEntry ze = zis.getNextEntry();
                    while( ze != null){
                        String fileName = ze.getName();
                        // Only this exact entry is extracted; if the APK has no such entry the
                        // loop ends without creating the file, so System.load below throws and the
                        // method returns false.
                        if(fileName.equals("lib/armeabi/libmtguard.so")){
                            // Opened with append false, so a partial file left by an earlier
                            // failed run is truncated, not extended.
                            fos = new FileOutputStream(libraryPath, false);
                            byte[] buffer = new byte[1024];
                            int count = 0;
                            // ZipInputStream.read stops at the end of the current entry, so only
                            // this entry's bytes are copied.
                            while( (count = zis.read(buffer)) > 0){
                                fos.write(buffer, 0, count);
                            }
                            fos.flush();
                            fos.close();
                            break;
                        }
                        ze = zis.getNextEntry();
                    }
                    zis.close();
                }
                // Throws if the file is missing or not loadable; the catch leaves isLoaded false.
                System.load(libraryPath);
                isLoaded = true;
            } catch (Throwable e2) {
                e2.printStackTrace();
            } finally {
                // Closed again here for the error paths; a second close does nothing.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Throwable e3) {
                }
                try {
                    if (zis != null) {
                        zis.close();
                    }
                } catch (Throwable e3) {
                }
            }
            return isLoaded;
        }
        return isLoaded;
    }

    /**
     * Does nothing at all if the library cannot be loaded; otherwise the SIID is set up before
     * detection and reporting run.
     */
    public static void init(Context context) {
        if (!loadLibrary(context)) {
            return;
        }

        generateSIID(context);

        RootDetectionProcessor.startDetection();
        EmulatorDetectionProcessor.startDetection();
        // A missing timestamp reads as 0, so the very first init always reports.
        long last = getLastReportTime(context);
        final long current = System.currentTimeMillis();
        // 每24小时最多上报一次
        if (current - last >= 24 * 3600 * 1000){
            Thread th = new Thread() {
                @Override
                public final void run() {
                    try{
                        byte[] data = DataProcessor.collectData(context);
                        DataProcessor.reportData(context, data);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };

            th.start();
            // The time is stored as soon as the thread starts, not when the report finishes, so a
            // report that fails inside the thread still blocks the next one for 24 hours.
            saveCurrentTime(context, current);
        }
    }

    /**
     * Returns the collected data, or null if the library is not loaded or collection throws.
     */
    public static byte[] userIdentification(Context context){
        byte[] ret = null;
        if (!loadLibrary(context)) {
            return ret;
        }
        try {
            ret = DataProcessor.collectData(context);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null for null or empty input or when the processor throws; it does not call
     * loadLibrary first.
     */
    @Deprecated
    public static byte[] encrypt(byte[] plain, byte[] key, String algo) {
        byte[] ret = null;
        if (plain == null || plain.length == 0) {
            return ret;
        }
        try {
            ret = EncryptProcessor.encrypt(plain, key, algo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The library check comes before the input check, so even empty input triggers a load attempt;
     * any failure returns null.
     */
    public static byte[] encryptAES(Context context, byte[] plain, byte[] key, String algo) {
        byte[] ret = null;
        if (!loadLibrary(context)) {
            return ret;
        }
        if (plain == null || plain.length == 0) {
            return ret;
        }
        try {
            ret = EncryptProcessor.encryptAES(context, plain, key, algo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same null contract as encrypt: null or empty input, or an exception, gives null.
     */
    @Deprecated
    public static byte[] decrypt(byte[] cypher, byte[] key, String algo) {
        byte[] ret = null;
        if (cypher == null || cypher.length == 0) {
            return ret;
        }
        try {
            ret = EncryptProcessor.decrypt(cypher, key, algo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Mirrors encryptAES: null when the library is unavailable, the input is null or empty, or
     * decryption throws.
     */
    public static byte[] decryptAES(Context context, byte[] cypher, byte[] key, String algo) {
        byte[] ret = null;
        if (!loadLibrary(context)) {
            return ret;
        }
        if (cypher == null || cypher.length == 0) {
            return ret;
        }
        try {
            ret = EncryptProcessor.decryptAES(context, cypher, key, algo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Set only to true and never reset, so one successful load short-circuits every later
     * loadLibrary call.
     */
    private static boolean isLoaded = false;

    /**
     * apply writes asynchronously; the in-memory preferences reflect the new time at once.
     */
    private static void saveCurrentTime(Context context, long time){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong(REPORT_TIME_KEY, time);
        editor.apply();
    }

    private static long getLastReportTime(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getLong(REPORT_TIME_KEY, 0);
    }

    /**
     * Resolves the install ID in order: local preferences, then the system settings table, then a
     * fresh random UUID.
     */
    private static void generateSIID(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        String localId = sharedpreferences.getString(SIID_KEY, "");
        //每次都在此做检查
        try {
            // A non-empty stored ID ends the work, so the system settings are only read while the
            // local copy is missing.
            if (localId.isEmpty()){
                String id = Settings.System.getString(context.getContentResolver(), SIID_KEY);
                if (id == null || id.isEmpty()){
                    //创建新的ID
                    String uuid = UUID.randomUUID().toString();
                    editor.putString(SIID_KEY, uuid);
                    editor.apply();
                    // The UUID is already applied to preferences before this write, so if writing
                    // system settings throws the local ID still persists and the catch just
                    // prints.
                    Settings.System.putString(context.getContentResolver(), SIID_KEY, uuid);
                } else {
                    editor.putString(SIID_KEY, id);
                    editor.apply();
                }
            }
        }catch (Throwable te){
            te.printStackTrace();
        }
    }

    /**
     * Returns "" until generateSIID has stored an ID.
     */
    public static String getSIID(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getString(SIID_KEY, "");
    }

    /**
     * Returns the relative change from the stored value and stores level for the next call.
     * Example: stored 80, level 60 gives (60 - 80) / 80 = -0.25. The first call, or a stored 0,
     * returns 1.0.
     */
    public static double getBatteryChange(Context context, int level){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int lastLevel = sharedpreferences.getInt("battery", 0);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The new level is stored before the ratio is computed, so each call compares against the
        // previous call's level.
        editor.putInt("battery", level);
        editor.apply();
        if (lastLevel != 0) {
            return (double)(level - lastLevel) / lastLevel;
        } else {
            return 1.0;
        }
    }

    public static void setUser(Context context, String user){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(USER_KEY, user);
        editor.apply();
    }

    /**
     * Returns "-" when setUser has never been called.
     */
    public static String getUser(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.getString(USER_KEY, "-");
    }

}
