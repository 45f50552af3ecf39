package com.meituan.controlbox.sdk;

/**
 * 可运营组件SDK的父类型
 */
public interface Sdk {
}
