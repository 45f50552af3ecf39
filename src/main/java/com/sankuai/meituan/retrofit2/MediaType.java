/*
 * Keeps only the charset parameter of a content type; the type/subtype part is checked for
 * presence but not stored.
 */
package com.sankuai.meituan.retrofit2;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A content type such as "text/html; charset=GBK".
 */
public final class MediaType {
    private final String charset;

    private MediaType(String charset) {
        this.charset = charset;
    }

    /**
     * Returns null when the string has no type/subtype.
     */
    public static MediaType parse(String string) {
        // A null string throws NullPointerException here.
        String[] parts = string.split(";");
        // indexOf <= 0 rejects both a missing slash and a leading one, such as "/html".
        if (parts[0].indexOf('/') <= 0) {
            return null;
        }
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String parameter = parts[i].trim();
            int eq = parameter.indexOf('=');
            // Parameter names match case-insensitively. When there are several charset parameters
            // the last one wins, and double quotes are stripped from the value.
            if (eq > 0 && parameter.substring(0, eq).trim().toLowerCase(Locale.US).equals("charset")) {
                charset = parameter.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return new MediaType(charset);
    }

    /**
     * Null when the type names no charset; an unknown charset throws.
     */
    public Charset charset() {
        return charset == null ? null : Charset.forName(charset);
    }
}
