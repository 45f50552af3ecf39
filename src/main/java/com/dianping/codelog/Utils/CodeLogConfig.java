/*
 * Lazily built CodeLogConfig singleton, created when the nested Holder class is first loaded.
 */
package com.dianping.codelog.Utils;

public final class CodeLogConfig {
    public static final class Holder {
        public static final CodeLogConfig INSTANCE = new CodeLogConfig();
    }
}
