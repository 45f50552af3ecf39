/*
 * A built Headers wraps a list. newBuilder copies that list into a fresh Builder, and build copies
 * the builder's list, so edits made to a builder after build do not reach instances already built.
 */
package com.sankuai.meituan.retrofit2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of headers; names match case-insensitively.
 */
public final class Headers {
    private final List<Header> headers;

    private Headers(List<Header> headers) {
        this.headers = headers;
    }

    public static Headers of(List<Header> headers) {
        // The given list is kept, not copied, so later changes by the caller show through get().
        return new Headers(headers == null ? Collections.<Header>emptyList() : headers);
    }

    public List<Header> get() {
        return headers;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.headers.addAll(headers);
        return builder;
    }

    public static final class Builder {
        private final List<Header> headers = new ArrayList<>();

        public Builder add(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        /**
         * Replaces every header of this name by one with the given value.
         */
        public Builder set(String name, String value) {
            removeAll(name);
            return add(name, value);
        }

        public Builder removeAll(String name) {
            for (Iterator<Header> it = headers.iterator(); it.hasNext(); ) {
                // Removing through the iterator avoids ConcurrentModificationException. A header
                // added with a null name makes this comparison throw NullPointerException.
                if (it.next().getName().equalsIgnoreCase(name)) {
                    it.remove();
                }
            }
            return this;
        }

        public Headers build() {
            return new Headers(new ArrayList<>(headers));
        }
    }
}
