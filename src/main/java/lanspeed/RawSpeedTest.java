/*
 * Measures download throughput on a worker thread and turns it into Mbps. A run picks its URL,
 * then downloads it again and again until the duration ends or stop is called, feeding each read's
 * byte count into a DownloadStats that keeps per-second buckets. At the end the buckets become
 * Mbps samples for a Callback, which the Listener form of start wraps to average them.
 */
package lanspeed;

import activity.NetworkUtils;
import app.context.SessionStore;
import measurement.DownloadStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Measures the Wi-Fi link by downloading over HTTP from the router (the DHCP gateway) for a given
 * time, repeating the request until the time is up. The session value
 * "launch-param-lan-speed-url" (a launch parameter "@lan-speed-url") names another peer.
 * Runs on its own thread, so the caller needs no looper.
 */
public class RawSpeedTest implements SpeedTest {
    /**
     * Per run, at most one of the two is called, and neither is called once the run was stopped.
     */
    public interface Callback {
        void onResult(ArrayList<Double> mbps);
        void onError(String message);
    }

    private static final int testDurationMs = 5000;
    /**
     * Volatile because stop is called on another thread than the one measuring. Once set it stays
     * set, so later runs on this instance end without calling back.
     */
    private volatile boolean stopped = false;

    /**
     * Reports the average of the per-second samples of one run.
     */
    @Override
    public void start(final Listener listener) {
        start(new Callback() {
            public void onResult(ArrayList<Double> mbps) {
                // On a successful 5000 ms run the list always has five entries, because finish is
                // clamped to the end time and rounded up to whole seconds; samples 10, 12, 8, 11
                // and 9 average to 10.0 Mbps.
                double total = 0;
                for (double sample : mbps) {
                    total += sample;
                }
                listener.onSpeedResult(total / mbps.size());
            }

            public void onError(String message) {
                listener.onSpeedError(message);
            }
        }, testDurationMs);
    }

    /**
     * Calls back once with Mbps per second of the run, unless stopped first.
     */
    public void start(final Callback callback, final int durationMs) {
        // Each call starts a new thread; runs on one instance share the stopped flag.
        new Thread(new Runnable() {
            public void run() {
                measure(callback, durationMs);
            }
        }, "RawSpeedTest").start();
    }

    public void stop() {
        stopped = true;
    }

    private void measure(Callback callback, int durationMs) {
        long startMs = System.currentTimeMillis();
        long endMs = startMs + durationMs;
        DownloadStats stats = DownloadStats.create("lan", startMs);
        // One 64 KiB read buffer, reused by every request of the run.
        byte[] data = new byte[1024 * 64];
        String error = null;
        try {
            // A session value overrides the router; the gateway is looked up only when that value
            // is absent.
            String url = SessionStore.getInstance().getValue("launch-param-lan-speed-url");
            if (url == null) {
                String gateway = NetworkUtils.getGatewayAddress();
                if (gateway == null) {
                    // Caught below and reported as "LAN download failed: java.io.IOException: no
                    // router address".
                    throw new IOException("no router address");
                }
                url = "http://" + gateway + "/";
            }
            // Requests repeat back to back: each response is read to its end, then a fresh
            // connection is opened while time remains.
            while (!stopped && System.currentTimeMillis() < endMs) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both timeouts equal the whole duration; a stall that long throws, and the run
                // reports onError even if bytes were already counted.
                connection.setConnectTimeout(durationMs);
                connection.setReadTimeout(durationMs);
                try (InputStream inputStream = connection.getInputStream()) {
                    int count;
                    while (!stopped && (count = inputStream.read(data)) != -1) {
                        long ts = System.currentTimeMillis();
                        // Bytes of a read that completes at or after the end are dropped, so the
                        // last second holds only what arrived in time.
                        if (ts >= endMs) {
                            break;
                        }
                        stats.update(ts, count);
                    }
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            error = "LAN download failed: " + e;
        }
        // Clamped to the end time so a late finish never adds an extra second to the samples.
        stats.finish(Math.min(System.currentTimeMillis(), endMs));
        // A stopped run stays silent, even if it also failed.
        if (stopped) {
            return;
        }
        if (error != null) {
            callback.onError(error);
            return;
        }
        ArrayList<Double> mbps = new ArrayList<>();
        for (long bytes : stats.getSamples()) {
            // Bytes in one second to megabits: 1,250,000 bytes gives 10.0 Mbps.
            mbps.add(bytes * 8 / 1000000.0);
        }
        callback.onResult(mbps);
    }
}
