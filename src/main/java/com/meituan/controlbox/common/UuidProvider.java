/*
 * Single-method interface that a caller implements to supply the uuid string.
 */
package com.meituan.controlbox.common;

/**
 * Supplies the uuid that UuidInterceptor adds to each request.
 */
public interface UuidProvider {
    String getUuid();
}
