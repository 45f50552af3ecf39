package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.FieldMap;
import com.sankuai.meituan.retrofit2.http.FormUrlEncoded;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.HeaderMap;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.meituan.retrofit2.http.QueryMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What one service method's annotations say: how its arguments become a Request, and how the
 * response becomes its return type.
 */
final class ServiceMethod {
    private static final String FORM_TYPE = "application/x-www-form-urlencoded";

    final CallAdapter<Object, Object> callAdapter;
    final Converter<ResponseBody, Object> responseConverter;
    private final Retrofit retrofit;
    private final String httpMethod;
    private final String relativeUrl;
    private final boolean isFormEncoded;
    private final List<Header> fixedHeaders = new ArrayList<>();
    private final Annotation[] parameterAnnotations;
    private final Converter<Object, RequestBody>[] bodyConverters;

    @SuppressWarnings("unchecked")
    ServiceMethod(Retrofit retrofit, Method method) {
        this.retrofit = retrofit;
        String httpMethod = null;
        String relativeUrl = null;
        boolean isFormEncoded = false;
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation instanceof GET) {
                httpMethod = "GET";
                relativeUrl = ((GET) annotation).value();
            } else if (annotation instanceof POST) {
                httpMethod = "POST";
                relativeUrl = ((POST) annotation).value();
            } else if (annotation instanceof FormUrlEncoded) {
                isFormEncoded = true;
            } else if (annotation instanceof Headers) {
                for (String header : ((Headers) annotation).value()) {
                    int colon = header.indexOf(':');
                    if (colon <= 0) {
                        throw new IllegalArgumentException("@Headers value must be in the form \"Name: Value\". Found: " + header);
                    }
                    fixedHeaders.add(new Header(header.substring(0, colon).trim(), header.substring(colon + 1).trim()));
                }
            }
        }
        if (httpMethod == null) {
            throw new IllegalArgumentException("HTTP method annotation is required (e.g., @GET, @POST) on " + method);
        }
        this.httpMethod = httpMethod;
        this.relativeUrl = relativeUrl;
        this.isFormEncoded = isFormEncoded;

        Type[] parameterTypes = method.getGenericParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        parameterAnnotations = new Annotation[parameterTypes.length];
        bodyConverters = new Converter[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof com.sankuai.meituan.retrofit2.http.Header || annotation instanceof HeaderMap
                        || annotation instanceof QueryMap || annotation instanceof FieldMap || annotation instanceof Body) {
                    parameterAnnotations[i] = annotation;
                }
            }
            if (parameterAnnotations[i] == null) {
                throw new IllegalArgumentException("No Retrofit annotation found on parameter " + (i + 1) + " of " + method);
            }
            if (parameterAnnotations[i] instanceof Body && parameterTypes[i] != RequestBody.class) {
                bodyConverters[i] = retrofit.requestBodyConverter(parameterTypes[i], annotations[i], method.getAnnotations());
            }
        }

        callAdapter = retrofit.callAdapter(method.getGenericReturnType(), method.getAnnotations());
        Type responseType = callAdapter.responseType();
        responseConverter = retrofit.responseBodyConverter(responseType, method.getAnnotations());
    }

    Retrofit retrofit() {
        return retrofit;
    }

    Request toRequest(Object[] args) throws IOException {
        StringBuilder query = new StringBuilder();
        StringBuilder form = isFormEncoded ? new StringBuilder() : null;
        List<Header> headers = new ArrayList<>(fixedHeaders);
        RequestBody body = null;
        for (int i = 0; i < parameterAnnotations.length; i++) {
            Annotation annotation = parameterAnnotations[i];
            Object value = args[i];
            if (annotation instanceof com.sankuai.meituan.retrofit2.http.Header) {
                if (value != null) {
                    headers.add(new Header(((com.sankuai.meituan.retrofit2.http.Header) annotation).value(), value.toString()));
                }
            } else if (annotation instanceof HeaderMap) {
                if (value != null) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                        if (entry.getValue() != null) {
                            headers.add(new Header(entry.getKey().toString(), entry.getValue().toString()));
                        }
                    }
                }
            } else if (annotation instanceof QueryMap) {
                appendEncoded(query, (Map<?, ?>) value, true);
            } else if (annotation instanceof FieldMap) {
                if (form == null) {
                    throw new IllegalArgumentException("@FieldMap parameters can only be used with form encoding.");
                }
                appendEncoded(form, (Map<?, ?>) value, false);
            } else if (annotation instanceof Body) {
                if (value == null) {
                    throw new IllegalArgumentException("Body parameter value must not be null.");
                }
                body = bodyConverters[i] == null ? (RequestBody) value : bodyConverters[i].convert(value);
            }
        }
        if (form != null) {
            body = RequestBodyBuilder.build(form.toString().getBytes("UTF-8"), FORM_TYPE);
        }
        String url = URI.create(retrofit.baseUrl()).resolve(relativeUrl).toString();
        if (query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return new Request(url, httpMethod, headers, body, false, false, new CacheOrigin.Builder().build());
    }

    Response<Object> toResponse(com.sankuai.meituan.retrofit2.raw.RawResponse rawResponse) throws IOException {
        ResponseBody rawBody = rawResponse.body();
        int code = rawResponse.code();
        if (!Utils.isSuccessfulHttp(code)) {
            // The error body is read whole, so the connection can be let go.
            ResponseBody errorBody;
            if (rawBody == null) {
                errorBody = ResponseBody.create(null, 0, null);
            } else {
                try {
                    errorBody = ResponseBody.create(rawBody.contentType(), rawBody.contentLength(), rawBody.source());
                } finally {
                    rawBody.close();
                }
            }
            return Response.error(errorBody, rawResponse);
        }
        if (code == 204 || code == 205 || rawBody == null) {
            if (rawBody != null) {
                rawBody.close();
            }
            return Response.success(null, rawResponse);
        }
        Object body = responseConverter.convert(rawBody);
        if (body != rawBody) {
            rawBody.close();
        }
        return Response.success(body, rawResponse);
    }

    /**
     * Null maps and null values add nothing. Keys and values are URL-encoded as UTF-8.
     */
    private static void appendEncoded(StringBuilder out, Map<?, ?> map, boolean inQuery) throws UnsupportedEncodingException {
        if (map == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(encode(entry.getKey().toString(), inQuery)).append('=')
                    .append(encode(entry.getValue().toString(), inQuery));
        }
    }

    private static String encode(String s, boolean inQuery) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(s, "UTF-8");
        return inQuery ? encoded.replace("+", "%20") : encoded;
    }
}
