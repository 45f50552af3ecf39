package com.sankuai.rigger.library.common.retrofit;

import android.app.Activity;
import android.content.Context;

import com.google.inject.j;
import com.sankuai.meituan.retrofit2.raw.RawCall;

public final class RawCallFactoryProvider {
    private static RawCall.Factory factory;

    private RawCallFactoryProvider() {
    }

    /**
     * The factory is looked up once and cached for the process. Later calls ignore their context.
     */
    public synchronized static RawCall.Factory getCallFactory(Context context) {
        if (factory == null) {
            context = context.getApplicationContext();

            String scopeName = null;
            if (context instanceof Activity) {
                scopeName = context.getClass().getCanonicalName();
            }

            factory = roboguice.a.a.a(scopeName)
                    .a(j.a(RawCall.Factory.class, com.google.inject.name.b.a("default")));
        }
        return factory;
    }
}
