/*
 * Failure callback for log uploads that only records a debug message under the given appender's
 * tag.
 */
package com.dianping.codelog.Appender;

import com.dianping.codelog.Utils.DebugLog;
import com.dianping.codelog.Utils.LogFailCallback;

public final class PostLogFailCallback implements LogFailCallback {
    final FileAppender appender;

    public PostLogFailCallback(FileAppender appender) {
        this.appender = appender;
    }

    @Override
    public final void onFail() {
        DebugLog.log(appender.tag, "post log fail xxx.");
    }
}
