/*
 * Contract for sinks that take normal and error log lines through separate calls.
 */
package com.dianping.codelog.Appender;

public interface LogAppender {
    void appendNormal(String level, String category, String msg);

    void appendError(String level, String category, String msg);
}
