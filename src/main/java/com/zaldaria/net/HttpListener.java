/*
 * Request callbacks keyed by request; onSent also carries read progress, and a non-null
 * getTagListener switches responses to parsing.
 */
package com.zaldaria.net;

public interface HttpListener {
    void onRequestStart(String key);
    
    void onConnected(String key, int code, int action);
    
    void onSent(String key, int total, int done);
    
    void onComplete(String key, byte[] data, Object attachment);
    
    void onFailure(String key, int code, Throwable cause);
    
    TagListener getTagListener();
}
