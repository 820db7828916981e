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
    /**
     * 0 after success, otherwise -2, -5, -4 or -1 according to which exception request caught.
     */
    public int errorCode;
    /**
     * Written only for 301 or 302 responses; any other outcome leaves the previous value in place.
     */
    public String redirectUrl;
    /**
     * readBody checks this before each byte; request clears it and close sets it, so closing ends
     * the read loop.
     */
    private boolean aborted;
    private HttpConnection connection;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    private boolean busy;
    private boolean pending;
    private boolean sendHeaders;
    /**
     * Guarded by countLock; raised at the start of request and lowered in its finally block.
     */
    private static int activeCount;
    private static Object countLock;
    /**
     * Values 0 and 1 route through the fixed address with an X-Online-Host header, 2 opens the URL
     * directly; the static block makes 1 the default.
     */
    public static int connectionMode;
    private Timer timeoutTimer;
    private boolean timeoutEnabled;
    private int timeoutSeconds;
    
    /**
     * When on, request adds the c_ver, pid, pcode, sid and screen headers to network requests.
     */
    public final void enableHeaders(boolean b) {
        sendHeaders = b;
    }
    
    public HttpClient() {
        errorCode = 0;
        pending = false;
        sendHeaders = false;
    }
    
    /**
     * This form arms a 30-second response timer in request; the no-argument form leaves the timer
     * off.
     */
    public HttpClient(int n) {
        errorCode = 0;
        pending = false;
        sendHeaders = false;
        timeoutEnabled = true;
        timeoutSeconds = 30;
    }
    
    /**
     * Returns the body only when returnBody is true and the body was buffered; a redirect, a
     * failure or a streamed parse gives null. Failures are reported through listener.onFailure and
     * errorCode rather than thrown.
     */
    public final byte[] request(final String key, final String url, final byte[] body, final String method, final boolean returnBody, final HttpListener listener, Object attachment) {
        aborted = false;
        byte[] bodyData = null;
        try {
            synchronized (HttpClient.countLock) {
                ++HttpClient.activeCount;
            }
            busy = true;
            errorCode = 0;
            long length = 0L;
            // The resource is read through the class, so no connection is opened, no headers are
            // sent and onRequestStart is not called.
            if (url.startsWith("file://")) {
                inputStream = new DataInputStream(this.getClass().getResourceAsStream(url.substring("file://".length())));
            }
            else {
                if (listener != null) {
                    listener.onRequestStart(key);
                }
                if (HttpClient.connectionMode == 1 || HttpClient.connectionMode == 0) {
                    // connect through the WAP gateway and pass the real host in a header
                    final String[] parts = NetworkFactory.splitUrl(url);
                    connection = (HttpConnection)Connector.open("http://" + "10.0.0.172" + ":" + "80" + parts[1], Connector.READ_WRITE, true);
                    connection.setRequestProperty("X-Online-Host", parts[0]);
                }
                else if (HttpClient.connectionMode == 2) {
                    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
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
                    final StringBuffer sb = new StringBuffer();
                    sb.append(AppManager.getInstance().getWidth());
                    sb.append("*");
                    sb.append(AppManager.getInstance().getHeight());
                    connection.setRequestProperty("screen", sb.toString());
                }
                connection.setRequestMethod(method);
                if (listener != null) {
                    listener.onConnected(key, -1, -1);
                }
                // The body is written in 3072-byte slices: for 7000 bytes, 7000 % 3072 is 856, so
                // chunks is 3 and the writes are 3072, 3072 and 856 bytes.
                if (body != null) {
                    outputStream = connection.openDataOutputStream();
                    final int n = body.length;
                    int chunks;
                    if (n % 3072 == 0) {
                        chunks = n / 3072;
                    }
                    else {
                        chunks = n / 3072 + 1;
                    }
                    for (int i = 0; i < chunks; ++i) {
                        if (n - 3072 * (i + 1) >= 0) {
                            outputStream.write(body, i * 3072, 3072);
                        }
                        else {
                            outputStream.write(body, i * 3072, n - i * 3072);
                        }
                    }
                }
                // Armed only after the body is written, so the timeout covers just the wait for
                // the response code.
                if (timeoutEnabled) {
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimeoutTask(key, this, listener), timeoutSeconds * 1000);
                }
                if (listener != null) {
                    listener.onSent(key, -1, -1);
                }
                // Blocks until the server answers; the timer is cancelled right after so it cannot
                // fire during the body read.
                statusCode = connection.getResponseCode();
                if (timeoutEnabled && timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                // Returns before any body is read; the finally block still runs, and the caller
                // can follow redirectUrl.
                if (statusCode == HttpConnection.HTTP_MOVED_TEMP || statusCode == HttpConnection.HTTP_MOVED_PERM) {
                    redirectUrl = connection.getHeaderField("Location");
                    return null;
                }
                // These exceptions land in the Throwable handler, so 4xx and 5xx responses end
                // with errorCode -1.
                if (connection.getResponseCode() >= 400 && connection.getResponseCode() < 500) {
                    throw new Exception("\u8bbf\u95ee\u7684\u5730\u5740\u4e0d\u53ef\u7528, \u54cd\u5e94\u7801:" + connection.getResponseCode() + "!");
                }
                if (connection.getResponseCode() >= 500) {
                    throw new Exception("\u670d\u52a1\u5668\u7aef\u9519\u8bef, \u54cd\u5e94\u7801:" + connection.getResponseCode() + "!");
                }
                inputStream = connection.openDataInputStream();
                length = connection.getLength();
            }
            // With a TagListener the response goes to the parser: gzip bodies must be read whole
            // and inflated first, while plain bodies are parsed straight from the stream, which
            // leaves bodyData null for onComplete.
            if (listener != null && listener.getTagListener() != null) {
                if ((connection != null) && ("gzip".equals(connection.getEncoding()))) {
                    final byte[] gzipped = readBody(inputStream, listener, key, length);
                    if (pending) {
                        pending = false;
                    }
                    bodyData = NetworkFactory.decompress(gzipped);
                    NetManager.forHandler(listener.getTagListener()).parse(bodyData, "UTF-8");
                }
                else {
                    NetManager.forHandler(listener.getTagListener()).parse(inputStream, "UTF-8");
                }
            }
            else {
                bodyData = readBody(inputStream, listener, key, length);
                if (connection != null && "gzip".equals(connection.getEncoding())) {
                    bodyData = NetworkFactory.decompress(bodyData);
                }
            }
            if (listener != null) {
                listener.onComplete(key, bodyData, attachment);
            }
        }
        catch (ConnectionNotFoundException e) {
            if (listener != null) {
                listener.onFailure(key, -2, e);
            }
            errorCode = -2;
        }
        catch (IOException e) {
            if (listener != null) {
                listener.onFailure(key, -5, e);
            }
            errorCode = -5;
        }
        catch (SecurityException e) {
            if (listener != null) {
                listener.onFailure(key, -4, e);
            }
            errorCode = -4;
        }
        catch (Throwable t) {
            if (listener != null) {
                listener.onFailure(key, -1, t);
            }
            t.printStackTrace();
            errorCode = -1;
        }
        finally {
            decrementActive();
            busy = false;
            close();
        }
        if (returnBody) {
            return bodyData;
        }
        return null;
    }
    
    private byte[] readBody(final DataInputStream dataInputStream, final HttpListener listener, final String key, final long length) throws IOException {
        byte[] buffer = new byte[15360];
        int index = 0;
        int sinceReport = 0;
        int done = 0;
        int b;
        while (!aborted && dataInputStream != null && (b = dataInputStream.read()) != -1) {
            if (listener != null) {
                if (sinceReport == 256) {
                    listener.onSent(key, (int)length, done);
                    sinceReport = 0;
                }
                ++done;
                ++sinceReport;
            }
            if (index >= buffer.length) {
                buffer = NetworkFactory.expand(buffer, buffer.length + 1024);
            }
            buffer[index] = (byte)b;
            ++index;
        }
        if (listener != null) {
            listener.onSent(key, (int)length, done);
        }


        byte[] dataBuffer = new byte[index];
        System.arraycopy(buffer, 0, dataBuffer, 0, dataBuffer.length);
        return dataBuffer;
    }
    
    /**
     * True only while a request call is between its start and its finally block.
     */
    public final boolean isBusy() {
        return busy;
    }
    
    /**
     * Sets aborted first so a running readBody stops at its next byte, then closes input, output
     * and connection in that order. Each close swallows its IOException so one failure does not
     * skip the rest, and each field is nulled so a second call does nothing more.
     */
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
            // Clamped at zero so an extra decrement cannot leave the count negative.
            if (--HttpClient.activeCount < 0) {
                HttpClient.activeCount = 0;
            }
        }
    }
    
    /**
     * Resets pending whatever the argument is.
     */
    public final void clearPending(final boolean b) {
        pending = false;
    }
    
    /**
     * Drops the timer reference without cancelling it, so the cancel step in request then skips
     * it.
     */
    static void clearTimer(final HttpClient httpClient) {
        httpClient.timeoutTimer = null;
    }
    
    static {
        HttpClient.activeCount = 0;
        HttpClient.countLock = new Object();
        HttpClient.connectionMode = 1;
    }
}
