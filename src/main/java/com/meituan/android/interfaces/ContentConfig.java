/*
 * Nested Details holder carries public name, path and version strings.
 */
package com.meituan.android.interfaces;

public interface ContentConfig {

    final class Details {

        public String name;

        public String path;

        public String version;

    }
}
