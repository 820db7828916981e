package com.zaldaria.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import com.zaldaria.AppConfig;
import com.zaldaria.LocalDataStore;
import com.zaldaria.ui.AppManager;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
{
    public int statusCode;
    public int errorCode;
    public String redirectUrl;
    private boolean aborted;
    private HttpConnection connection;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    private boolean busy;
    private boolean pending;
    private boolean sendHeaders;
    private static int activeCount;
    private static Object countLock;
    public static int connectionMode;
    private Timer timeoutTimer;
    private boolean timeoutEnabled;
    private int timeoutSeconds;
    
    public final void enableHeaders(boolean b) {
        sendHeaders = b;
    }
    
    public HttpClient() {
        errorCode = 0;
        pending = false;
        sendHeaders = false;
    }
    
    public HttpClient(int n) {
        errorCode = 0;
        pending = false;
        sendHeaders = false;
        timeoutEnabled = true;
        timeoutSeconds = 30;
    }
    
    public final byte[] request(final String waitRoom, final String url, final byte[] s, final String method, final boolean b, final HttpListener paramListener, Object obj) {
        aborted = false;
        byte[] bodyData = null;
        try {
            synchronized (HttpClient.countLock) {
                ++HttpClient.activeCount;
            }
            busy = true;
            errorCode = 0;
            long length = 0L;
            final String s2;
            if (url.startsWith(s2 = "file://")) {
                final String s4 = url.substring(s2.length());
                inputStream = new DataInputStream(this.getClass().getResourceAsStream(s4));
            }
            else {
                if (paramListener != null) {
                    paramListener.onRequestStart(waitRoom);
                }
                if (HttpClient.connectionMode == 1 || HttpClient.connectionMode == 0) {
                    // connect through the WAP gateway and pass the real host in a header
                    final String[] b2;
                    (connection = (HttpConnection)Connector.open("http://" + "10.0.0.172" + ":" + "80" + (b2 = NetworkFactory.splitUrl(url))[1], 3, true)).setRequestProperty("X-Online-Host", b2[0]);
                }
                else if (HttpClient.connectionMode == 2) {
                    connection = (HttpConnection)Connector.open(url, 3, true);
                }
                if ("GET".equals(method)) {
                    connection.setRequestProperty("Content-Type", "text/html");
                }
                else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                if (sendHeaders) {
                    connection.setRequestProperty("c_ver", "J30000");
                    connection.setRequestProperty("pid", AppConfig.productId);
                    connection.setRequestProperty("pcode", AppConfig.productCode);
                    connection.setRequestProperty("sid", LocalDataStore.INSTANCE.serverKey);
                    final StringBuffer sb;
                    (sb = new StringBuffer()).append(AppManager.getInstance().getWidth());
                    sb.append("*");
                    sb.append(AppManager.getInstance().getHeight());
                    connection.setRequestProperty("screen", sb.toString());
                }
                connection.setRequestMethod(method);
                if (paramListener != null) {
                    paramListener.onConnected(waitRoom, -1, -1);
                }
                if (s != null) {
                    outputStream = connection.openDataOutputStream();
                    final int n;
                    int n2;
                    if ((n = s.length) % 3072 == 0) {
                        n2 = n / 3072;
                    }
                    else {
                        n2 = n / 3072 + 1;
                    }
                    for (int i = 0; i < n2; ++i) {
                        if (n - 3072 * (i + 1) >= 0) {
                            outputStream.write(s, i * 3072, 3072);
                        }
                        else {
                            outputStream.write(s, i * 3072, n - i * 3072);
                        }
                    }
                }
                if (timeoutEnabled) {
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimeoutTask(this, waitRoom, this, paramListener), timeoutSeconds * 1000);
                }
                if (paramListener != null) {
                    paramListener.onSent(waitRoom, -1, -1);
                }
                statusCode = connection.getResponseCode();
                if (timeoutEnabled && timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (statusCode == 302 || statusCode == 301) {
                    redirectUrl = connection.getHeaderField("Location");
                    return null;
                }
                if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                    throw new Exception("\u8bbf\u95ee\u7684\u5730\u5740\u4e0d\u53ef\u7528, \u54cd\u5e94\u7801:" + connection.getResponseCode() + "!");
                }
                if (connection.getResponseCode() >= 500) {
                    throw new Exception("\u670d\u52a1\u5668\u7aef\u9519\u8bef, \u54cd\u5e94\u7801:" + connection.getResponseCode() + "!");
                }
                inputStream = connection.openDataInputStream();
                length = connection.getLength();
            }
            if (paramListener != null && paramListener.getTagListener() != null) {
                if ((connection != null) && ("gzip".equals(connection.getEncoding()))) {
                    final byte[] body = readBody(inputStream, paramListener, waitRoom, length);
                    if (pending) {
                        pending = false;
                    }
                    bodyData = NetworkFactory.decompress(body);
                    NetManager.forHandler(paramListener.getTagListener()).parse(bodyData, "UTF-8");
                }
                else {
                    NetManager.forHandler(paramListener.getTagListener()).parse(inputStream, "UTF-8");
                }
            }
            else {
                bodyData = readBody(inputStream, paramListener, waitRoom, length);
                if (connection != null && "gzip".equals(connection.getEncoding())) {
                    bodyData = NetworkFactory.decompress(bodyData);
                }
            }
            if (paramListener != null) {
                paramListener.onComplete(waitRoom, bodyData, obj);
            }
        }
        catch (ConnectionNotFoundException obj2) {
            if (paramListener != null) {
                paramListener.onFailure(waitRoom, -2, obj2);
            }
            errorCode = -2;
        }
        catch (IOException obj3) {
            if (paramListener != null) {
                paramListener.onFailure(waitRoom, -5, obj3);
            }
            errorCode = -5;
        }
        catch (SecurityException obj4) {
            if (paramListener != null) {
                paramListener.onFailure(waitRoom, -4, obj4);
            }
            errorCode = -4;
        }
        catch (Throwable t) {
            if (paramListener != null) {
                paramListener.onFailure(waitRoom, -1, t);
            }
            t.printStackTrace();
            errorCode = -1;
        }
        finally {
            decrementActive();
            busy = false;
            close();
        }
        if (b) {
            return bodyData;
        }
        return null;
    }
    
    private byte[] readBody(final DataInputStream dataInputStream, final HttpListener paramListener, final String waitRoom, final long n) throws IOException {
        byte[] a = new byte[15360];
        int index = 0;
        int n2 = 0;
        int n3 = 0;
        int b;
        while (!aborted && dataInputStream != null && (b = dataInputStream.read()) != -1) {
            if (paramListener != null) {
                if (n2 == 256) {
                    paramListener.onSent(waitRoom, (int)n, n3);
                    n2 = 0;
                }
                ++n3;
                ++n2;
            }
            if (index >= a.length) {
                a = NetworkFactory.expand(a, a.length + 1024);
            }
            a[index] = (byte)b;
            ++index;
        }
        if (paramListener != null) {
            paramListener.onSent(waitRoom, (int)n, n3);
        }


        byte[] dataBuffer = new byte[index];
        System.arraycopy(a, 0, dataBuffer, 0, dataBuffer.length);
        return dataBuffer;
    }
    
    public final boolean isBusy() {
        return busy;
    }
    
    public final void close() {
        aborted = true;
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }
        catch (IOException ex) {}
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        }
        catch (IOException ex2) {}
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        catch (IOException ex3) {}
    }
    
    private static void decrementActive() {
        synchronized (HttpClient.countLock) {
            if (--HttpClient.activeCount < 0) {
                HttpClient.activeCount = 0;
            }
        }
    }
    
    public final void clearPending(final boolean b) {
        pending = false;
    }
    
    static Timer clearTimer(final HttpClient httpClient, final Timer timeoutTimer) {
        return httpClient.timeoutTimer = null;
    }
    
    static {
        HttpClient.activeCount = 0;
        HttpClient.countLock = new Object();
        HttpClient.connectionMode = 1;
    }
}
