package com.obrinor.fixgenius.wifitests.ping;

import android.util.Log;

import java.net.InetAddress;

/**
 * Wraps one native ping to a fixed address. A nonzero handle counts as open; close() destroys the
 * native ping and clears it, so open() can start a new one.
 */
public class SimplePing {
    static {
        System.loadLibrary("native-lib");
    }

    private static void log(String message) {
        Log.v("SimplePing", message);
    }

    private final InetAddress address;

    private long nativeHandle;

    public SimplePing(InetAddress address) {
        this.address = address;
    }

    private native void closePing(long nativeHandle);

    private native long createNativePing(String hostAddress);

    private void cleanupNativePing() {
        long currentHandle = nativeHandle;
        if (currentHandle == 0L) {
            log("cleanupNativePing, Ping not open");
            return;
        }
        // The field is cleared before the native calls, so send and close treat the ping as not
        // open from here on.
        nativeHandle = 0L;
        closePing(currentHandle);
        destroyNativePing(currentHandle);
    }

    public void close() {
        long currentHandle = nativeHandle;
        if (currentHandle == 0L) {
            log("close, Ping not open");
            return;
        }
        // Closes and destroys the native ping and clears the handle, so send sees it as not open
        // and open creates a new one.
        cleanupNativePing();
    }

    @Override
    protected void finalize() throws Throwable {
        cleanupNativePing();
        super.finalize();
    }

    private native void destroyNativePing(long nativeHandle);

    public boolean open() {
        if (nativeHandle != 0L) {
            log("open, Ping already open");
            return true;
        }
        // If openPing fails, the new handle is destroyed and zeroed again, and open returns false.
        nativeHandle = createNativePing(address.getHostAddress());
        boolean success = openPing(nativeHandle);
        if (!success) {
            cleanupNativePing();
            return false;
        }
        return true;
    }

    private native boolean openPing(long nativeHandle);

    /**
     * Sends a single ping to the target host.
     *
     * @param count   of echo requests to send
     * @param timeout to wait for a response
     * @return the native result, -1 if the ping is not open
     */
    public int send(int count, long timeout) {
        long currentHandle = nativeHandle;
        if (currentHandle == 0L) {
            log("send, Ping not open");
            return -1;
        }
        return sendPing(currentHandle, count, timeout);
    }

    private native int sendPing(long nativeHandle, int count, long timeout);
}
