/*
 * Assembles a URL string from parts without parsing, encoding or validating them. toString returns
 * exactly the joined string.
 */
package com.sankuai.meituan.retrofit2;

public final class HttpUrl {
    private final String url;

    private HttpUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }

    public static final class Builder {
        private String scheme;
        private String host;
        /**
         * Defaults to "/" so that a URL with only a scheme and host still ends in a path.
         */
        private String encodedPath = "/";
        private String query;

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder encodedPath(String encodedPath) {
            this.encodedPath = encodedPath;
            return this;
        }

        /**
         * The query is taken as already encoded; null means none.
         */
        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public HttpUrl build() {
            if (scheme == null) {
                throw new IllegalStateException("scheme == null");
            }
            if (host == null) {
                throw new IllegalStateException("host == null");
            }
            return new HttpUrl(scheme + "://" + host + encodedPath + (query == null ? "" : "?" + query));
        }
    }
}
