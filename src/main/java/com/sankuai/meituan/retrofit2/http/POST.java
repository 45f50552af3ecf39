/*
 * Declares a method annotation, kept at runtime, whose value holds the POST path.
 */
package com.sankuai.meituan.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * A POST to the given path, relative to the base URL unless absolute.
 */
@Documented
@Target(METHOD)
@Retention(RUNTIME)
public @interface POST {
    String value() default "";
}
