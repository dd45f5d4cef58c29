/*
 * Runs one echo exchange over a connected DatagramSocket on a new thread named UdpEchoTask. start
 * returns at once; the worker sends the payload, waits up to timeoutMs for a reply, and repeats up
 * to maxAttempts times until a reply arrives. Any other exception ends the loop early. After the
 * socket is closed, the callback runs on the worker thread, with the echoed bytes and the round
 * trip in milliseconds, or with success false, a null payload and latency -1.
 */
package echo;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends a payload to a UDP echo service and waits for it to come back. Each attempt waits up to the
 * timeout; the first reply ends the task. Runs on its own thread and calls back exactly once.
 */
public class UdpEchoTask {
    public interface Callback {
        void onUdpEchoComplete(String requestId, boolean success, byte[] payload, long latency);
    }

    private static final String TAG = "UdpEchoTask";

    /**
     * The class has no fields, so one instance can serve several start calls at once, each with
     * its own thread and socket.
     */
    public static UdpEchoTask create() {
        return new UdpEchoTask();
    }

    public void start(final String requestId, final String host, final int port, final int maxAttempts,
                      final int timeoutMs, final byte[] payload, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                byte[] echoed = null;
                long latency = -1;
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // Connected, so only datagrams from the echo service are received.
                    socket.connect(InetAddress.getByName(host), port);
                    // A timeoutMs of 0 makes receive wait without limit.
                    socket.setSoTimeout(timeoutMs);
                    // Reused by every attempt; only the received length is copied out below.
                    byte[] buffer = new byte[65535];
                    // A maxAttempts of 0 or less sends nothing and reports failure.
                    for (int attempt = 1; attempt <= maxAttempts && echoed == null; attempt++) {
                        long sentNs = System.nanoTime();
                        socket.send(new DatagramPacket(payload, payload.length));
                        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(reply);
                            // Milliseconds from the most recent send to this receive; for example,
                            // 12,500,000 ns gives 12.
                            latency = (System.nanoTime() - sentNs) / 1000000L;
                            echoed = Arrays.copyOf(reply.getData(), reply.getLength());
                        } catch (SocketTimeoutException e) {
                            Log.v(TAG, "Request: " + requestId + ", attempt " + attempt + " timed out");
                        }
                    }
                } catch (Exception e) {
                    // Covers unknown hosts, send errors and other socket failures. The remaining
                    // attempts are skipped and the callback reports failure.
                    Log.e(TAG, "Request: " + requestId + ", Exception: " + e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                callback.onUdpEchoComplete(requestId, echoed != null, echoed, latency);
            }
        }, "UdpEchoTask").start();
    }
}
