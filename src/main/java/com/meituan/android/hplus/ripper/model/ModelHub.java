/*
 * Central hub that wires data models, block groups and observers together. register attaches a
 * DataModel to the shared container, and dispatchRequest looks it up by key and asks it for data.
 * The model's notifyData then goes through the container, which stores the value, marks the key
 * changed in every block group and dispatches it to the per-key subjects handed out by observe.
 * observe also tags the given block under the key, which LinearLayoutBinder.updateAll reads to
 * choose which blocks to refresh.
 */
package com.meituan.android.hplus.ripper.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.meituan.android.hplus.ripper.block.Block;
import com.meituan.android.hplus.ripper.block.BlockManager;
import com.meituan.android.hplus.ripper.debug.DebugConfig;
import com.meituan.android.hplus.ripper.debug.DebugLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * 数据中心，整个ripper的所有数据通过这里流动
 */
public class ModelHub {

    /**
     * Every block group here gets each changed key; the list starts empty.
     */
    List<BlockManager> blockGroups;
    //stored values
    DataStore dataStore;
    //dispatch response actions
    ActionDispatcher actions;
    private SimpleStore simpleStore;
    //data container, drive data flow
    private DataContainer container;

    // 构造函数
    public ModelHub() {
        actions = new ActionDispatcher();
        dataStore = new DataStore();
        simpleStore = new SimpleStore();
        container = new DataContainer(this);
        blockGroups = new ArrayList<>();
        //默认的keys
        actions.addDefault("create_view");
        actions.addDefault("update_view");
    }

    public final void releaseCreateView() {
        actions.release("create_view");
    }

    public final <T> Observable<T> observe(String key) {
        // No block is tagged, so changes to this key alone add no block to the updateAll
        // selection.
        return observe(key, null);
    }

    // 将 block 和 key 关联起来，key 对应的数据更新时据此更新 block 的 View
    public final <T> Observable<T> observe(String key, Block block) {
        // 获取订阅该key的block集合，如果还没有则创建，并把block加入其中
        if (block != null) {
            for (BlockManager blockGroup : blockGroups) {
                // A block in several groups is tagged in each, and the Set keeps repeated observe
                // calls from tagging it twice per key.
                if (blockGroup.blocks.contains(block)) {
                    Map<String, Set<Block>> tagBlocks = blockGroup.blocksByTag;
                    if (tagBlocks.get(key) == null) {
                        Set<Block> concernedBlocks = new HashSet<>();
                        tagBlocks.put(key, concernedBlocks);
                    }
                    tagBlocks.get(key).add(block);
                }
            }
        }
        //添加观察
        if (actions.subjects.get(key) == null) {
            // One PublishSubject per key, shared by all observers of that key; late subscribers
            // get no earlier values.
            actions.subjects.put(key, PublishSubject.create());
        }
        Observable<T> o = actions.subjects.get(key).asObservable();
        if (DebugConfig.isEnabled()) {
            // The location is captured once, when observe is called, not on each emission.
            final String callerLocation = getCallerLocation();
            Action1<T> logReceive = new Action1<T>() {
                @Override
                public void call(T t) {
                    DebugLogger.log(String.format("[flow]  <--- receive key @%s", callerLocation));
                }
            };
            return o.doOnNext(logReceive);
        }
        return o;
    }

    /**
     * Starts at frame 2 to pass this method and observe, skips ModelHub and configured trace
     * classes, and formats the first remaining frame as method(File:line).
     */
    private static String getCallerLocation() {
        StackTraceElement[] traces = new Throwable().fillInStackTrace().getStackTrace();
        for (int i = 2; i < traces.length; i++) {
            if (isNotTracedClass(traces[i].getClassName())) {
                return String.format("%s(%s:%s)", traces[i].getMethodName(), traces[i].getFileName(), traces[i].getLineNumber());
            }
        }
        return "<unknown>";
    }

    private static boolean isNotTracedClass(String name) {
        if (TextUtils.equals(name, ModelHub.class.getName())) {
            return false;
        }
        List<Class<?>> traceClasses = DebugConfig.getTraceClasses();
        if (traceClasses != null) {
            for (Class<?> tracedClass : traceClasses) {
                if (TextUtils.equals(name, tracedClass.getName())) {
                    return false;
                }
            }
        }
        return true;
    }


    // 将 DataModel 注册到数据容器中
    public final void register(DataModel model) {
        model.container = container;
        // A second model for the same key replaces the first.
        container.models.put(model.key, model);
    }

    // 请求 key 对应的数据
    public final void dispatchRequest(String key, Bundle data) {
        // Throws NullPointerException when no model is registered under the key.
        container.models.get(key).requestData(data);
    }


}
