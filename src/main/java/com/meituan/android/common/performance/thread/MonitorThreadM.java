/*
 * Runs monitor listeners on a background thread about once a second until none remain. Callers add
 * listeners, then call judgeStart. Each pass calls onExecute on every listener and drops those
 * whose needExecuteNext is false. judgeStop then clears mIsRunning once the queue is empty, which
 * ends the loop.
 */
package com.meituan.android.common.performance.thread;

import com.meituan.android.common.performance.utils.LogUtil;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class MonitorThreadM extends IRunnable{
    public static final String TAG = "MonitorThread";
    /**
     * Concurrent deque, so its iterator tolerates add and remove calls from other threads while a
     * pass is iterating.
     */
    private BlockingQueue<MonitorListener> mMonitorListeners = new LinkedBlockingDeque<>();
    private static volatile MonitorThreadM mInstance;
    private Thread mThread;
    public static MonitorThreadM getInstance(){
        if(mInstance==null) {
            synchronized (MonitorThreadM.class) {
                if(mInstance==null) {
                    mInstance = new MonitorThreadM();
                }
            }
        }
        return mInstance;
    }

    /**
     * A finished Thread cannot be started again, so a new one is built when none exists or the
     * loop is not running; the isAlive check prevents starting the same thread twice.
     */
    public void judgeStart(){
        if (mThread == null || !isRunning()){
            mThread = new Thread(this);
        }
        if (!mThread.isAlive()){
            mThread.start();
        }
    }

    public void add(MonitorListener listener){
        if (!mMonitorListeners.contains(listener)){
            mMonitorListeners.add(listener);
        }
    }

    public void remove(MonitorListener listener){
        mMonitorListeners.remove(listener);
    }

    public void judgeStop() {
        if (mMonitorListeners == null || mMonitorListeners.size() == 0){
            mIsRunning = false;
        }
    }

    @Override
    public void run() {
        super.run();

        while (mIsRunning) {
            try {
                long t = System.currentTimeMillis();

                /* 遍历执行所有监测操作 */
                Iterator<MonitorListener> iterator = mMonitorListeners.iterator();
                MonitorListener monitorListener;
                while (iterator.hasNext()){
                    monitorListener = iterator.next();
                    monitorListener.onExecute();
                    if (!monitorListener.needExecuteNext()){
                        iterator.remove();
                    }
                }

                /* 判断是否停止 */
                judgeStop();

                // Sleeps for the rest of a 1000 ms period, so a pass that took 150 ms sleeps 850
                // ms.
                Thread.sleep(1000 - (System.currentTimeMillis() - t));
            } catch (Throwable e) {
                LogUtil.e(TAG, "MonitorThread - run : " + e.getMessage(), e);
            }
        }
        mIsRunning = false;
    }

    /**
     * 监测监听器
     */
    public interface MonitorListener {
        boolean onExecute(); // 执行一项监测操作
        boolean needExecuteNext();//需要下次继续执行吗
    }
}
