/*
 * Supplies response converters. The lookup resolves a Gson TypeAdapter for the requested type
 * once, and every convert decodes a body's stream through that adapter. Only the response
 * direction is overridden here.
 */
package com.sankuai.meituan.retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.MediaType;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.Retrofit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * Reads response bodies as JSON with Gson, in the body's charset or UTF-8.
 */
public final class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create() {
        return new GsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Looked up once when the converter is built, then reused for every body that converter
        // reads.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                // A content type of application/json; charset=ISO-8859-1 decodes as Latin-1. With
                // no content type, or no charset parameter, the body is read as UTF-8.
                MediaType mediaType = value.contentType() == null ? null : MediaType.parse(value.contentType());
                Charset charset = mediaType == null || mediaType.charset() == null
                        ? Charset.forName("UTF-8") : mediaType.charset();
                InputStreamReader reader = new InputStreamReader(value.source(), charset);
                try {
                    return adapter.read(gson.newJsonReader(reader));
                } catch (RuntimeException e) {
                    throw new IOException(e);
                } finally {
                    // Closing the reader also closes the body's source stream, even after a
                    // failure.
                    reader.close();
                }
            }
        };
    }
}
