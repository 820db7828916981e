/*
 * Fires when an HTTP request times out: marks the client with error code -6, clears its timer,
 * tells the listener (if any) under the stored key, then closes the client.
 */
package com.zaldaria.net;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

    private String key;
    private HttpListener listener;
    private HttpClient task;

    public TimeoutTask(String key, HttpClient task, HttpListener listener) {
        this.task = task;
        this.listener = listener;
        this.key = key;
    }

    public final void run() {
        if (task != null) {
            task.errorCode = -6;
            HttpClient.clearTimer(task);
            if (listener != null) {
                listener.onFailure(key, -6, null);
            }
            task.close();
        }
    }
}
