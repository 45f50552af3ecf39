/*
 * Sits between callers and LogProcessor as a bounded queue of at most 500 logs, guarded by one
 * fair lock with notEmpty and notFull conditions. reportThrottle posts each log to the producer
 * OperateThread, whose task runs throttleInner: it counts the log for the loss statistics, drops
 * it if its tag is blacklisted, and otherwise waits for room and enqueues it. A long-running task
 * on the consumer OperateThread takes logs one at a time and hands them to LogProcessor.process.
 * Whenever the producer finds the queue full it calls judgeIsRefuse, which blacklists tags that
 * both fill half the queue and arrived within a 20 ms span.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.utils.Logw;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 日志节流，队列满时将高频tag加入黑名单
 */
class Throttler {

    private final Context mContext;
    private final ReentrantLock lock;
    private final Condition notEmpty;
    private final Condition notFull;
    /**
     * Capacity of logQueues; the producer blocks at this size, and half of it marks a dominant
     * tag.
     */
    private static final int QUEUE_SIZE = 500;
    /**
     * Unbounded by itself; the 500 limit is kept only by the size check under the lock.
     */
    private final ConcurrentLinkedQueue<Log> logQueues;
    private OperateThread producer;//异步的生产者线程
    private OperateThread mConsumer;
    /**
     * Static, so a blacklisted tag is dropped by every Throttler in the process; nothing shown
     * removes entries.
     */
    private static final Set<String> blackList = Collections.synchronizedSet(new HashSet<String>());
    private LogProcessor mLogProcessor;
    /**
     * Span in milliseconds below which a tag's queued logs count as a burst.
     */
    private static final long smallGap = 20;

    Throttler(Context context, LogProcessor logProcessor) {
        this.logQueues = new ConcurrentLinkedQueue<Log>();
        this.mContext = context;
        // A fair lock grants itself to the longest-waiting thread, so neither producer nor
        // consumer can hold it repeatedly while the other waits.
        lock = new ReentrantLock(true);
        notEmpty = lock.newCondition();
        notFull = lock.newCondition();
        if (producer == null) {
            producer = new OperateThread("productor", logProcessor);
            producer.start();
            producer.prepareHandler();
        }
        if (mConsumer == null) {
            mConsumer = new OperateThread("consumer", logProcessor);
            mConsumer.start();
            mConsumer.prepareHandler();
            // The consumer loops for as long as its thread runs. A log whose processing throws is
            // logged, reported and counted as failed; any other throwable ends the loop after it
            // is logged and reported.
            mConsumer.postTask(
                    new Runnable() {

                        //debug
                        int count = 0;
                        int successCount = 0;
                        int failedCount = 0;

                        @Override
                        public void run() {
                            try {
                                while (true) {
                                    long start = -1;
                                    // start stays -1 outside debug mode, where the duration is
                                    // never logged.
                                    if (KiteFly.isDebug) {
                                        start = System.currentTimeMillis();
                                    }
                                    try {
                                        lock.lockInterruptibly();
                                    } catch (InterruptedException e) {
                                    }
                                    Log log = null;
                                    try {
                                        // A loop rather than an if, so a wakeup that finds the
                                        // queue still empty waits again.
                                        while (logQueues.size() == 0) {
                                            notEmpty.await();
                                        }
                                        log = logQueues.poll();
                                        // Taking one log frees one slot, which wakes a producer
                                        // blocked on a full queue.
                                        notFull.signal();
                                    } finally {
                                        lock.unlock();
                                    }
                                    // Processing runs after the lock is released, so a slow
                                    // process call does not keep producers from enqueuing.
                                    if (log != null && logProcessor != null) {
                                        boolean result = false;
                                        try {
                                            // If process throws, result stays false and the log
                                            // counts as failed in the debug totals.
                                            result = logProcessor.process(log);
                                        } catch (Throwable t) {
                                            Logw.e("FLY_DEBUG", "Throttler mConsumer", t);
                                            if (mLogProcessor != null) {
                                                mLogProcessor.reportSelf(t);
                                            }
                                        }
                                        //debug
                                        if (KiteFly.isDebug) {
                                            if (result) {
                                                successCount++;
                                            } else {
                                                failedCount++;
                                            }
                                            Logw.i("FLY_DEBUG", "log tag:" + log.tag);
                                            Logw.i("FLY_DEBUG", "log info:" + log.log);
                                            count++;
                                            Logw.i("FLY_DEBUG", "log count:" + count);
                                            Logw.i("FLY_DEBUG", "log success count:" + successCount);
                                            Logw.i("FLY_DEBUG", "log fail count:" + failedCount);
                                            Logw.i("FLY_DEBUG", "log duration:" + (System.currentTimeMillis() - start));
                                            Logw.i("FLY_DEBUG", "log end:" + System.currentTimeMillis());
                                            Logw.i("FLY_DEBUG", "log env:" + Thread.currentThread().getName());
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                Logw.e("FLY_DEBUG", "Throttler mConsumer", t);
                                if (mLogProcessor != null) {
                                    mLogProcessor.reportSelf(t);
                                }
                            }
                        }
                    }
            );
        }
        mLogProcessor = logProcessor;
    }

    private void throttleInner(Log l) {
        try {
            if (l != null) {
                // Status 2 logs are not counted as happened; every other log is counted, even when
                // its tag is blacklisted below.
                if (l.status != 2) {
                    // 发生日志，记录数量
                    LostRatioStatistics.happenLogic(mContext);
                }
                // Blacklisting only stops new logs; entries of that tag already queued are still
                // consumed.
                if (!blackList.contains(l.tag)) {
                    try {
                        lock.lockInterruptibly();
                    } catch (InterruptedException e) {
                    }
                    try {
                        Logw.i("FLY_DEBUG", "logQueues's length" + logQueues.size());
                        // While the queue holds 500 logs, each wakeup first recomputes the
                        // blacklist and then waits again. The log being offered is enqueued even
                        // if its own tag was just blacklisted.
                        while (QUEUE_SIZE == logQueues.size()) {
                            judgeIsRefuse();
                            notFull.await();
                        }
                        logQueues.offer(l);
                        notEmpty.signal();
                    } finally {
                        lock.unlock();
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable, including an interrupted wait, is logged and reported to the
            // processor, and the log is not enqueued.
            Logw.e("FLY_DEBUG", "Throttler productor", t);
            if (mLogProcessor != null) {
                mLogProcessor.reportSelf(t);
            }
        }
    }

    /**
     * Counting, the blacklist check and any wait for room all happen inside the posted task.
     */
    void reportThrottle(final Log l) {
        producer.postTask(
                new Runnable() {
                    @Override
                    public void run() {
                        throttleInner(l);
                    }
                });
    }

    /**
     * 计算每个tag最早与最晚上报时间的间隔，间隔很短的tag归为一类
     */
    private Set<String> calSameTypeGap(Queue<Log> logQueue) {
        Set<String> refuseTags = new HashSet<String>();
        if (logQueue != null) {
            Iterator<Log> iterator = logQueue.iterator();
            //记录最早的上报时间
            Map<String, Long> gapMin = new HashMap<String, Long>();
            //记录最晚的上报时间
            Map<String, Long> gapMax = new HashMap<String, Long>();
            while (iterator.hasNext()) {
                Log log = iterator.next();
                String tag = log.tag;
                long ts = log.ts;
                // A missing timestamp is set to now and written back into the queued log, so later
                // passes see the same value.
                if (ts <= 0) {
                    ts = System.currentTimeMillis();
                    log.ts = ts;
                }
                //找到最小值
                Long minValue = gapMin.get(tag);
                if (minValue == null) {
                    gapMin.put(tag, ts);
                } else if (ts < minValue) {
                    gapMin.put(tag, ts);
                }
                //找到最大值
                Long maxValue = gapMax.get(tag);
                if (maxValue == null) {
                    gapMax.put(tag, ts);
                } else if (ts > maxValue) {
                    gapMax.put(tag, ts);
                }
            }
            //计算最大值和最小值的gap,gap小于一定的值就ref
            Iterator<Map.Entry<String, Long>> mins = gapMin.entrySet().iterator();
            while (mins.hasNext()) {
                Map.Entry<String, Long> en = mins.next();
                String tag = en.getKey();
                Long min = en.getValue();
                Long max = gapMax.get(tag);
                if (max != null && min != null) {
                    // For a tag seen at 1000, 1005 and 1012 ms the span is 12, below 20, so the
                    // tag is refused; a single log gives span 0 and is refused too.
                    long g = max - min;
                    if (g < smallGap) {
                        refuseTags.add(tag);
                    }
                    Logw.i("FLY_DEBUG", "calSameTypeGap::" + tag + ":" + g);
                }
            }
        }
        return refuseTags;
    }

    private Set<String> calDiffTypeCounts(Queue<Log> logQueue) {
        Set<String> refuseTags = new HashSet<String>();
        if (logQueue != null) {
            Map<String, Integer> counts = new HashMap<String, Integer>();
            Iterator<Log> it = logQueue.iterator();
            while (it.hasNext()) {
                Log l = it.next();
                String tag = l.tag;
                // Empty or null tags are not counted, so they can never reach the blacklist,
                // whatever their span.
                if (!TextUtils.isEmpty(tag)) {
                    Integer counta = counts.get(tag);
                    if (counta == null) {
                        counts.put(tag, 1);
                    } else {
                        counts.put(tag, ++counta);
                    }
                }
            }
            //不少于队列容量一半的tag属于同一类
            Iterator<Map.Entry<String, Integer>> iterator = counts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                // QUEUE_SIZE / 2 is 250 in integer division, so a tag needs at least 250 of the
                // 500 queued logs.
                if (entry.getValue() >= QUEUE_SIZE / 2) {
                    refuseTags.add(entry.getKey());
                }
                Logw.i("FLY_DEBUG", "calDiffTypeCounts::" + entry.getKey() + ":" + entry.getValue());
            }
        }
        return refuseTags;
    }

    /**
     * 去除冲突集合，黑名单中添加相应的标签
     */
    private void judgeIsRefuse() {
        // Both scans run while the producer holds the lock, and the consumer polls only under that
        // lock, so both see the same queue contents.
        Set<String> counts = calDiffTypeCounts(logQueues);
        Set<String> mores = calSameTypeGap(logQueues);
        Set<String> link = new HashSet<String>();
        link.addAll(counts);
        // Only tags in both sets are added: those with at least 250 queued entries and a
        // first-to-last span under 20 ms. With 500 slots, at most two tags can qualify on a given
        // call.
        link.retainAll(mores);
        blackList.addAll(link);
        //***************************************** just for debug ********************************************************//
        if (!blackList.isEmpty()) {
            Logw.i("FLY_DEBUG", "backlist is not empty~" + blackList.toString());
        }
        //***************************************** just for debug ********************************************************//
    }
}
