/*
 * Caches the raw HTTP call factory taken from the RoboGuice injector binding named "default", so
 * every caller shares one factory after the first lookup.
 */
package com.sankuai.rigger.library.common.retrofit;

import android.content.Context;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.sankuai.meituan.retrofit2.raw.RawCall;

public final class RawCallFactoryProvider {
    private static RawCall.Factory factory;

    private RawCallFactoryProvider() {
    }

    public synchronized static RawCall.Factory getCallFactory(Context context) {
        if (factory == null) {
            // Uses the application context so the injector lookup does not depend on the activity
            // that called.
            context = context.getApplicationContext();

            factory = roboguice.RoboGuice.getInjector(context)
                    .getInstance(Key.get(RawCall.Factory.class, Names.named("default")));
        }
        return factory;
    }
}
