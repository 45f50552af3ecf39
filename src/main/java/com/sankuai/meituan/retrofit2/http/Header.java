/*
 * Declares a parameter annotation, kept at runtime, that names one request header.
 */
package com.sankuai.meituan.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * A header of the given name; a null value sends none.
 */
@Documented
@Target(PARAMETER)
@Retention(RUNTIME)
public @interface Header {
    /**
     * There is no default, so every use must give a header name.
     */
    String value();
}
