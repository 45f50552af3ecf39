/*
 * subjects maps each key to its PublishSubject, entries holds queued key-value pairs, and
 * defaultKeys lists the keys that release fires with null. On flush, entries whose key has no
 * subject are dropped. release does nothing for a key without a subject.
 */
package com.meituan.android.hplus.ripper.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import rx.subjects.PublishSubject;

/**
 * One subject per key. Values queue up as entries until flush; default keys carry no value and
 * are fired with null by release.
 */
final class ActionDispatcher {

    Map<String, PublishSubject> subjects = new HashMap<>();
    Set<String> defaultKeys = new HashSet<>();
    Collection<DataEntry> entries = new LinkedList<>();

    void addDefault(String key) {
        defaultKeys.add(key);
    }

    // 默认 key 发出 null，订阅者据此创建或更新全部 view
    void release(String key) {
        PublishSubject subject = subjects.get(key);
        if (defaultKeys.contains(key) && subject != null) {
            subject.onNext(null);
        }
    }

    void clear() {
        entries.clear();
    }

    // 按入队顺序把每个 value 发给其 key 的订阅者，然后清空队列
    void flush() {
        // Copying and clearing first means values queued by subscribers during emission wait for
        // the next flush instead of altering the list being walked.
        DataEntry[] pending = entries.toArray(new DataEntry[entries.size()]);
        entries.clear();
        for (DataEntry entry : pending) {
            PublishSubject subject = subjects.get(entry.pair.first);
            if (subject != null) {
                subject.onNext(entry.pair.second);
            }
        }
    }
}
