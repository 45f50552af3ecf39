/*
 * Exposes static entry points for ten result kinds: boolean, byte, char, short, int, long, double,
 * float, Object and void. Each calls MTGuard.loadLibrary(null) and then passes its fifteen
 * arguments unchanged to the package-private native method with the same return type, returning
 * that method's result. The argument list is the same for every entry point: three strings, one
 * array per primitive type plus an Object array, an extra int array, an int and an Object. A
 * separate method, e4j, turns a Base64 string into text by decrypting it through MTGuard. No
 * method catches exceptions, so errors from loading or from native code reach the caller.
 */
package com.meituan.android.common.mtenhance;

import android.util.Base64;

import com.meituan.android.common.mtguard.MTGuard;

public class MTEnhance {

    /**
     * The native result comes back as a primitive boolean, so there is no null case; loadLibrary
     * runs on every call, not only on the first.
     */
    public static boolean z4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                            int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return z(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Returns the byte from native b as it is; none of the arrays are checked here, so null arrays
     * are passed straight through.
     */
    public static byte b4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                      int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return b(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Forwards to native c with every argument in the same position and returns its char.
     */
    public static char c4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                      int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return c(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Same forwarding for native s, returning a short.
     */
    public static short s4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                        int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return s(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Same forwarding for native i, returning an int.
     */
    public static int i4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                    int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return i(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Same forwarding for native j, returning a long.
     */
    public static long j4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                      int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return j(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Forwards to native d; the natives are declared below in a different order from the wrappers,
     * which has no effect on which method is called.
     */
    public static double d4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                          int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return d(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Same forwarding for native f, returning a float.
     */
    public static float f4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                        int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        MTGuard.loadLibrary(null);
        return f(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    // Reference类型

    public static Object l4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                          int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        // The result is returned as a plain Object, which may be null; callers cast it to the type
        // they expect.
        MTGuard.loadLibrary(null);
        return l(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    // VOID 类型

    public static void v4j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                      int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject) {
        // Nothing is returned, so the only sign of failure is an exception from loadLibrary or
        // from the native call.
        MTGuard.loadLibrary(null);
        v(owner, name, desc, booleans, bytes, chars, shorts, ints, longs, floats, doubles, objects, extraInts, extraInt, extraObject);
    }

    /**
     * Base64-decodes with the DEFAULT flag, then decrypts with MTGuard.decryptAES, passing the
     * literal's bytes as the key and "AES" as the algorithm argument, and returns the plain bytes
     * as a String; if decryptAES returns null, the result is null.
     */
    public static String e4j(String encoded) {
        MTGuard.loadLibrary(null);
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        byte[] cipherData = Base64.decode(encoded, 0);
        String clearStr = "enhanceKey";
        // getBytes and the new String below both use the platform default charset, which is UTF-8
        // on Android, so the key bytes and the output text use the same encoding.
        byte[] rawKey = clearStr.getBytes();
        byte[] plainData = MTGuard.decryptAES(null, cipherData, rawKey, "AES");
        return plainData != null ? new String(plainData) : null;
    }

    /**
     * Each native below takes the same fifteen parameters as its public wrapper; with package
     * access, code outside this package reaches it only through those wrappers, which call
     * MTGuard.loadLibrary(null) first.
     */
    static native byte b(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                         int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native char c(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                         int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native double d(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                             int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native float f(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                           int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native int i(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                       int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native long j(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                         int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native Object l(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                             int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native short s(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                           int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native void v(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[], int ints[],
                                         long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);

    static native boolean z(String owner, String name, String desc, boolean booleans[], byte bytes[], char chars[], short shorts[],
                                               int ints[], long longs[], float floats[], double doubles[], Object objects[], int extraInts[], int extraInt, Object extraObject);
}
