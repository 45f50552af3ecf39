package com.meituan.android.common.performance;

/**
 *  由LoadTimeAnalyser通过反射读取其公有字段，
 *  字段名中的 _ 换成 . 后作为key，字段值作为value
 */
public class LoadingMap {

}
