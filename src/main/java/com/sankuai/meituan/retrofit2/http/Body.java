package com.sankuai.meituan.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * The request body: a RequestBody, or an object a converter turns into one.
 */
@Documented
@Target(PARAMETER)
@Retention(RUNTIME)
public @interface Body {
}
