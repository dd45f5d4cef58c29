package com.obrinor.fixgenius.wifitests.ping;

import android.net.Network;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.http.NetworkMonitor;
import traceroute.IcmpType;

/**
 * Resolves the target on the network found for a transport, drives a native ping through a handle,
 * and reports to the observer. A handle of 0 means no native ping exists.
 */
public class Ping implements NetworkMonitor.TransportSearchCallback {
    private final static String TAG = "Ping";

    private class ResolveTask implements Runnable {
        private final Network network;

        ResolveTask(Network network) {
            this.network = network;
        }

        @Override
        public void run() {
            InetAddress inetAddress = null;
            try {
                // Resolution goes through this Network, so the lookup uses that network rather
                // than the default one.
                inetAddress = network.getByName(target);
            } catch (UnknownHostException unknownHostException) {
                onPingFailed("Unable to resolve " + target);
                return;
            } catch (Throwable throwable) {
                error("UNEXPECTED RESOLVE ERROR", throwable);
                onPingFailed("Unable to resolve " + target);
                return;
            }
            log("resolved host: " + inetAddress);
            try {
                // The native ping gets the network handle along with the address. On an exception
                // the handle stays 0, so send, setTTL and stop skip it.
                nativeHandle = createNativePing(inetAddress.getHostAddress(), network.getNetworkHandle());
            } catch (Exception ex) {
                nativeHandle = 0;
                onPingFailed(ex.getMessage());
                return;
            }
            // onPingReady reports nothing if stop ran while resolution was in progress.
            onPingReady(inetAddress.getHostAddress());
        }
    }

    /**
     * Held weakly so the ping does not keep its observer alive. Every callback drops the event
     * once the observer is collected.
     */
    private final WeakReference<PingObserver> observer;

    private boolean started;

    private final String target;

    private long nativeHandle;


    public Ping(String target, PingObserver observer) {
        this.target = target;
        this.observer = new WeakReference<>(observer);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases a native ping that was never destroyed before the object is collected.
        cleanupNativePing();
        super.finalize();
    }

    /**
     * Zeroing the handle lets this run more than once without destroying the same native ping
     * twice.
     */
    private void cleanupNativePing() {
        long handle = nativeHandle;
        if (handle != 0L) {
            destroyNativePing(handle);
            nativeHandle = 0L;
        }
    }

    private native long createNativePing(String hostAddress, long networkHandle);

    @Override
    public void onNetworkTransportSearchResult(int transport, Network network) {
        log("onNetworkTransportSearchResult, Transport: " + transport + ", Found Network: " + network);
        // A null network means none was found for the transport. onPingFailed also calls stop.
        if (network == null) {
            onPingFailed("Requested network is not available (" + transport + ")");
            return;
        }
        ResolveTask resolveTask = new ResolveTask(network);
        // Name resolution can block, so it runs on its own thread instead of the caller's.
        Thread resolverThread = new Thread(resolveTask);
        resolverThread.start();
    }

    private native void destroyNativePing(long nativeHandle);

    public static String resolve(String host) {
        return resolveAddress(host);
    }

    private static native String resolveAddress(String host);

    private static void log(String message) {
        Log.d(TAG, message);
    }

    private static void warn(String message) {
        Log.w(TAG, message);
    }

    private static void trace(String message) {
        Log.v(TAG, message);
    }

    private static void error(String message) {
        Log.e(TAG, message);
    }

    private static void error(String message, Throwable ex) {
        Log.e(TAG, message, ex);
    }

    /**
     * Reports a failure to the observer and stops the ping.
     *
     * @param error error message
     */
    private void onPingFailed(String error) {
        PingObserver pingObserver = observer.get();
        if (pingObserver != null) {
            pingObserver.onPingFailed(error);
        }
        // Failure always ends with stop, so later send and setTTL calls are ignored until start
        // runs again.
        stop();
    }

    /**
     * Reports the resolved address to the observer while the ping is started.
     *
     * @param address Resolved address of host
     */
    private void onPingReady(String address) {
        PingObserver pingObserver = observer.get();
        if (pingObserver != null && started) {
            pingObserver.onPingReady(address);
        }
    }

    /**
     * Do not call this method directly, this is called from native code.
     *
     * @param size    of the response in bytes
     * @param type    of reply
     * @param address with the responding host
     * @param ttl     of the request answered
     */
    private void onPingResponse(int size, int type, String address, int ttl) {
        PingObserver pingObserver = observer.get();
        if (pingObserver != null) {
            IcmpType icmpType = IcmpType.fromCode(type);
            pingObserver.onPingResponse(size, icmpType, address, ttl);
        }
    }

    /**
     * Do not call this method directly, this is called from native code.
     *
     * @param ttl   time to live of the request
     * @param size  of the request in bytes
     * @param error of the send, empty if it succeeded
     */
    private void onPingSend(int ttl, int size, String error) {
        PingObserver pingObserver = observer.get();
        if (pingObserver != null) {
            pingObserver.onPingSend(ttl, size, error);
        }
    }

    /**
     * Sends an icmp message
     *
     * @param count of echo requests to send
     */
    public synchronized void send(int count) {
        // The handle is copied once so the check and the native call use the same value.
        long handle = nativeHandle;
        if (started && handle != 0L) {
            send(handle, count);
        }
    }

    private native void send(long nativeHandle, int count);

    /**
     * Sets the TTL of a ping.
     *
     * @param ttl time to live
     */
    public synchronized void setTTL(int ttl) {
        long handle = nativeHandle;
        if (started && handle != 0L) {
            setTTL(handle, ttl);
        }
    }

    private native void setTTL(long nativeHandle, int ttl);

    /**
     * Starts the ping.
     *
     * @param transport target network
     */
    public synchronized void start(int transport) {
        if (started) {
            return;
        }
        // started is set before the network search so a later onPingReady is delivered. Only one
        // search runs per start.
        started = true;
        // Destroys any native ping left from an earlier run before a new one is created.
        cleanupNativePing();
        NetworkMonitor.findNetworkForTransport(transport, this);
    }

    /**
     * Stops the ping.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // stop only halts the native ping. The handle is destroyed on the next start or in
        // finalize.
        long handle = nativeHandle;
        if (handle != 0L) {
            stop(handle);
        }
    }

    private native void stop(long nativeHandle);

    static {
        // Loads the native library when the class initialises, before any native method can be
        // called.
        System.loadLibrary("native-lib");
    }
}
