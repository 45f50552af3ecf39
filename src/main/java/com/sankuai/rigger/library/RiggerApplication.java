/*
 * Runs once per process before any activity, so every registration here is in place before the
 * first screen starts. The order matters. Activity tracking is registered first, then the injector
 * is built with a module holding the named call-factory binding, and the two SDK inits come last.
 */
package com.sankuai.rigger.library;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.meituan.android.common.babel.Babel;
import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.serialize.Environment;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.rigger.library.common.utils.ActivityTracker;

import roboguice.RoboGuice;

/**
 * The app's start: tracks the top activity for SnackbarUtils, binds the HTTP call factory that
 * RawCallFactoryProvider looks up, and starts the SDKs the screens call into.
 */
public class RiggerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before anything else, so every activity created afterwards passes through the
        // tracker.
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance().tracker);
        // No annotation database is generated for this build; Guice reflects instead.
        RoboGuice.setUseAnnotationDatabases(false);
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AbstractModule() {
                    @Override
                    protected void configure() {
                        // Only the key named "default" is bound, so an unqualified RawCall.Factory
                        // injection finds nothing in this module. A single instance with 10-second
                        // timeouts is shared by everything that injects it.
                        bind(RawCall.Factory.class).annotatedWith(Names.named("default"))
                                .toInstance(UrlConnectionCallFactory.create());
                    }
                });
        Environment environment = new Environment();
        // setAppnm receives the package name before init is handed the environment.
        environment.setAppnm(getPackageName());
        PerformanceManager.init(this, environment);
        Babel.init(this);
    }
}
