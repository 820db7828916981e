package com.zaldaria.net;

public interface HttpListener {
    void onRequestStart(final String p0);
    
    void onConnected(final String p0, final int p1, final int p2);
    
    void onSent(final String p0, final int p1, final int p2);
    
    void onComplete(final String p0, final byte[] p1, final Object p2);
    
    void onFailure(final String p0, final int p1, final Throwable p2);
    
    TagListener getTagListener();
}
