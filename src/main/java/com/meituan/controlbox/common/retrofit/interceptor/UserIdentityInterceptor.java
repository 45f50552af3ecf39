/*
 * Adds a siua header to each request, carrying a user identifier that is fetched from MTGuard on
 * every call and then stripped of certain characters.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.mtguard.MTGuard;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

// 添加用户唯一ID
public final class UserIdentityInterceptor implements Interceptor {

    /**
     * Holds the application context, not the context the caller passed in.
     */
    private Context appContext;

    public UserIdentityInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        // When this returns null, the identifier stays empty and the header is still sent, with an
        // empty value.
        byte[] bytes = MTGuard.userIdentification(appContext);
        String userIdentification = "";
        if(bytes != null) {
            // The bytes are decoded with the platform default charset.
            userIdentification =  new String(bytes);
            if (!TextUtils.isEmpty(userIdentification)) {
                // The character class removes '(' and ')' plus the CJK ideographs from U+4E00 to
                // U+9FA5, so "(ab中)" becomes "ab".
                userIdentification = userIdentification.replaceAll("[(\\u4e00-\\u9fa5)]", "");
            }
        }

        Request.Builder builder = request.newBuilder();
        // addHeader appends, so a siua header already on the request stays alongside this one.
        return chain.proceed(builder.addHeader("siua", userIdentification).build());
    }
}
