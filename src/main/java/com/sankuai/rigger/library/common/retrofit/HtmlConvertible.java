package com.sankuai.rigger.library.common.retrofit;

/**
 * Response type built from a parsed HTML document; implementations declare a
 * convert method taking the document, which is called by reflection.
 */
public interface HtmlConvertible<T> {
    T convert(org.jsoup.nodes.Document document) throws java.io.IOException;
}
