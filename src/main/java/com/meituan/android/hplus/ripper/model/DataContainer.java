/*
 * Stores each incoming value in the hub's data store, marks its key as changed in every block
 * group, and hands it to the hub's action dispatcher. tryAcquire and release keep the set of keys
 * that have a request in flight, which DataModel checks before starting a request. Both of them
 * are synchronized on the container, but setValue is not.
 */
package com.meituan.android.hplus.ripper.model;

import android.util.Log;
import android.util.Pair;

import com.meituan.android.hplus.ripper.block.BlockManager;
import com.meituan.android.hplus.ripper.debug.DebugConfig;
import com.meituan.android.hplus.ripper.debug.DebugLogger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>Ripper 的数据层核心模块</p>
 * <ul>
 * <li>{@link DataModel} 负责数据获取，数据变化时触发更新</li>
 * <li>{@link DataEntry} 传递数据，简单的组装类</li>
 * </ul>
 */
final class DataContainer {

    protected Set<String> pendingKeys;
    Map<String, DataModel> models = new HashMap<>();
    ModelHub hub;

    DataContainer(ModelHub modelHub) {
        hub = modelHub;
    }

    //存储了所有当前正在pending的key，如果已经存在则返回false
    final synchronized boolean tryAcquire(String key) {
        // The set is created on the first acquire, so a release before any acquire does nothing.
        if (pendingKeys == null) {
            pendingKeys = new LinkedHashSet<>();
        }
        if (pendingKeys.contains(key)) {
            return false;
        }
        pendingKeys.add(key);
        return true;
    }

    final synchronized boolean release(String key) {
        if (pendingKeys != null) {
            pendingKeys.remove(key);
        }
        // Returns true whether or not the key was pending.
        return true;
    }

    // 核心逻辑：将数据和key对应，存入一张表中
    // 然后把 key 记录到每个 blockGroup 中，供更新 View 时使用
    // 然后触发action的派发
    final <T> void setValue(String key, T value) {
        // 将数据加入 map中
        hub.dataStore.values.put(key, value);
        for (BlockManager blockGroup : hub.blockGroups) {
            // 记录发生变化的 key
            blockGroup.updatedKeys.add(key);
        }
        // 触发派发
        dispatchActions(hub, key, value);
    }



    private <T> void dispatchActions(ModelHub c, String k, T v) {
        ActionDispatcher dispatcher = c.actions;
        DebugLogger.begin();
        DebugLogger.log(k, v);

        // A value for a default key is rejected only while debugging is enabled, and by then
        // setValue has already stored it and marked it changed; otherwise it is dispatched
        // normally.
        if (dispatcher.defaultKeys.contains(k)) {
            if (DebugConfig.isEnabled()) {
                String message = k + " is default";
                if (DebugConfig.isEnabled()) {
                    Log.e("ripper", message);
                }
                dispatcher.clear();
                // 清空所有 action 后抛出异常，不再派发
                throw new IllegalArgumentException("key has been occupied by default action");
            }
        }

        DataEntry entry = new DataEntry();
        entry.pair = new Pair<>(k, v);
        // Each value is queued as a single-pair entry, and flush runs right after.
        dispatcher.entries.add(entry);

        dispatcher.flush();

        DebugLogger.end();
        // update_view is released after every dispatch, whichever key was set.
        dispatcher.release("update_view");
    }

}
