// Stand-in for com.sankuai.model.CollectionUtils (Meituan's model SDK, not served by any registry):
// only the null-or-empty check that lisper and shutter call.
package com.sankuai.model;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
