/*
 * Turns an HTTP response body into a jsoup Document, then returns either that Document or an
 * object built from it. The raw type of the declared type decides: HtmlConvertible types get a new
 * instance whose convert method is called by reflection with the Document, and Document types get
 * the Document itself. Any other type fails with an IOException.
 */
package com.sankuai.rigger.library.common.retrofit;

import com.google.gson.internal.$Gson$Types;
import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.ResponseBody;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public final class HtmlResponseConverter<T> implements Converter {

    private final Type type;

    public HtmlResponseConverter(Type type) {
        this.type = type;
    }

    @Override
    public T convert(Object value) throws IOException
    {
        return parseBody((ResponseBody) value);
    }

    private T parseBody(ResponseBody value) throws IOException {
        String html = value.string();
        T result;
        Parser parser = Parser.htmlParser();
        Document document = parser.parseInput(new StringReader(html), "");
        Class<?> rawType = $Gson$Types.getRawType(type);

        if (HtmlConvertible.class.isAssignableFrom(rawType)) {
            Method convertMethod;
            try {
                // Reflection needs convert(Document) declared on the class itself and a reachable
                // no-argument constructor; an inherited method or a missing constructor fails
                // here, and the failure is wrapped in an IOException.
                convertMethod = rawType.getDeclaredMethod("convert", Document.class);
                result = (T) convertMethod.invoke(rawType.newInstance(), document);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else if (Document.class.isAssignableFrom(rawType)) {
            result = (T) document;
        } else {
            throw new IOException(
                    "A Java bean's type must either be org.jsoup.nodes.Document or subclass of ConvertHtml");
        }
        return result;
    }
}
