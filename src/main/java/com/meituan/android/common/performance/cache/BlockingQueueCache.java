/*
 * Unbounded, queue-backed cache. addData enqueues an item and calls the notifier whenever the
 * queue holds more items than a positive limit. getAllData drains every item into the caller's
 * collection, which leaves the queue empty.
 */
package com.meituan.android.common.performance.cache;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 内部使用BlockingQueue存储原始数据
 * 线程安全的
 *
 */
class BlockingQueueCache<E> extends AbstractCache<E> {

    //用来缓存业务方产生的数据的队列
    private BlockingQueue<E> mDataQueue;

    BlockingQueueCache(ILimitNotify notify) {
        super(notify);
        mDataQueue = new LinkedBlockingQueue<>();
    }

    /**
     * 提交数据到缓存队列中
     */
    public boolean addData(E e) {
        boolean result = mDataQueue.offer(e);
        // With mLimitSize 10, the notifier fires on the 11th item and on every later add until the
        // queue is drained; a limit of 0 or -1 never fires.
        if (result && mDataQueue.size() > mLimitSize && mLimitSize > 0) {
            limitNotify();
        }
        return result;
    }

    /**
     * 获取队列中的所有数据
     */
    @Override
    public void getAllData(Collection<? super E> container) {
        mDataQueue.drainTo(container);
    }

    /**
     * 获取数据数量
     */
    public int size() {
        return mDataQueue.size();
    }

    /**
     * 清除数据
     */
    public void removeData() {
        mDataQueue.clear();
    }
}
