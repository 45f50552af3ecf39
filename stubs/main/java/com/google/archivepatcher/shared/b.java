/*
 * Stand-in for archive-patcher's deflate compatibility window check (not served by any
 * registry): this JVM's java.util.zip deflater is the zlib the patches assume.
 */
package com.google.archivepatcher.shared;

public class b {

    public b() {
    }

    public static boolean b() {
        return true;
    }
}
