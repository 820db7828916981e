package com.zaldaria.net;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

    private String key;
    private HttpListener listener;
    private HttpClient task;

    public TimeoutTask(HttpClient clientHttp, String url, HttpClient task,
                       HttpListener listener) {
        this.task = task;
        this.listener = listener;
        this.key = url;
    }

    public final void run() {
        if (task != null) {
            task.errorCode = -6;
            HttpClient.clearTimer(task, null);
            if (listener != null) {
                listener.onFailure(key, -6, null);
            }
            task.close();
        }
    }
}
