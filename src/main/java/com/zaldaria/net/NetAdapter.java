/*
 * Runs a callback off the calling thread: start and startDelayed each spawn a new thread running
 * run, which sleeps if a delay was set and then hands the stored argument to onSuccess, or to
 * onError with the caught throwable.
 */
package com.zaldaria.net;

import com.zaldaria.Callback;

public final class NetAdapter implements Runnable {

    private Callback target = null;
    private Object argument = null;
    /**
     * Zero unless startDelayed sets it, and never reset, so a start call after startDelayed sleeps
     * again.
     */
    private int delayMillis = 0;

    /**
     * 构造方法
     * @param target 回调接口
     * @param argument 用户参数
     */
    public NetAdapter(Callback target, Object argument) {
        this.target = target;
        this.argument = argument;
    }

    /**
     * 开始线程
     */
    public final void start() {
        new Thread(this).start();
    }

    /**
     * 开始线程,启动前延时delayMillis毫秒
     */
    public final void startDelayed(int delayMillis) {
        this.delayMillis = delayMillis;
        new Thread(this).start();
    }

    /**
     * 此方法不能主动调用,需由start()或startDelayed()启动
     */
    public final void run() {
        try {
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            target.onSuccess(argument);
        } catch (Throwable e) {
            target.onError(argument, e);
            return;
        }
        try {
            target.onError(argument, null);
        } catch (Throwable e2) {
        }
    }
}
