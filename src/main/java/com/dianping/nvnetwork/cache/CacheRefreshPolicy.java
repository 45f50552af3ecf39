package com.dianping.nvnetwork.cache;

/**
 * Declaration order fixes each value's ordinal(), so reordering changes ordinal-based results.
 */
public enum CacheRefreshPolicy {

    // 关闭缓存
    DISABLED,

    // 正常业务
    NORMAL,

	// 小时级
    HOURLY,

    // 日级
    DAILY,

    SERVICE,

    CRITICAL
}
