/*
 * Stand-in for com.sankuai.model.CollectionUtils (Meituan's model library, not served by any
 * registry): only the emptiness check the list screens call.
 */
package com.sankuai.model;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection c) {
        return c == null || c.isEmpty();
    }
}
