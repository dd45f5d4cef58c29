/*
 * Traces a route by sending rounds of pings through Ping with a rising TTL and reacting to Ping's
 * callbacks. start creates the Ping, onPingReady starts the first round, and each successful send
 * adds a Hop to result. A round moves on to the next TTL when the newest hop has all its replies
 * or after a 2000 ms timer. An echo reply that completes a hop ends the trace. Host names are
 * looked up on background threads, and resolvedHosts is both their cache and their lock. A null
 * ping marks a stopped trace, and every callback checks for it.
 */
package traceroute;

import android.util.Log;

import com.obrinor.fixgenius.wifitests.ping.Ping;
import com.obrinor.fixgenius.wifitests.ping.PingObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TraceRouteImpl implements TraceRoute, PingObserver {
    private Ping ping;
    private Timer timer;
    /**
     * Incremented before each round, so the first round uses TTL 1.
     */
    private int ttl = 0;
    /**
     * Held weakly so the tracer does not keep the listener alive; if it has been collected, the
     * notify methods drop the event.
     */
    private WeakReference listener;
    private TraceResult result;
    /**
     * Host to name; an empty string means a lookup is pending or found nothing.
     */
    private final Map resolvedHosts = new HashMap();
    private final List resolvers = new ArrayList();

    private static void logError(String s) {
        Log.e("TraceRoute", s);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the Timer thread; it reports the newest hop even if it is incomplete, then advances.
     */
    private void onRoundTimeout() {
        Hop stopHop = result.lastHop();
        if (stopHop != null) {
            logWarning("traceroute round timeout after " + stopHop.getReceivedCount() + " packets");
            notifyHop(result.hopCount(), stopHop);
        }
        sendNextPing();
    }

    private void notifyComplete(String host, List hops) {
        TraceListener listener = (TraceListener) this.listener.get();
        if (listener != null)
            listener.onTraceComplete(host, hops);
    }

    private void notifyError(String s) {
        TraceListener listener = (TraceListener) this.listener.get();
        if (listener != null)
            listener.onTraceError(s);
    }

    private void notifyHop(int hopNumber, Hop hop) {
        TraceListener listener = (TraceListener) this.listener.get();
        if (listener != null)
            listener.onHop(hopNumber, hop);
    }

    private void notifyStart(String host) {
        TraceListener listener = (TraceListener) this.listener.get();
        if (listener != null)
            listener.onTraceStarted(host);
    }

    private void scheduleTimeout() {
        // A timed-out round's timer is ended here, as its thread would otherwise stay.
        cancelTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onRoundTimeout();
            }
        };
        // Each round gets 2000 ms before onRoundTimeout moves on.
        timer.schedule(task, 2000);
    }

    /**
     * Synchronized with stop, so the ping check, ttl++ and send do not interleave with a stop.
     * After the round at TTL 20, the next call makes ttl 21, stops and reports an error.
     */
    private synchronized void sendNextPing() {
        if (ping == null)
            return;
        ttl++;
        logVerbose("sendPing ttl " + ttl);
        if (ttl > 20) {
            stop();
            notifyError("TTL exceeded the limit");
        } else {
            scheduleTimeout();
            ping.setTTL(ttl);
            ping.send(3);
        }
    }

    private static void logVerbose(String s) {
        Log.v("TraceRoute", s);
    }

    /**
     * The empty placeholder is stored before the thread starts, so later replies from the same
     * host reuse it and start no second lookup. The thread is started outside the lock.
     */
    private String resolveHost(String host) {
        Thread t;
        synchronized (resolvedHosts) {
            if (resolvedHosts.containsKey(host)) {
                return (String) resolvedHosts.get(host);
            }
            resolvedHosts.put(host, "");
            t = new HostResolver(host);
            resolvers.add(t);
        }
        t.start();
        return "";
    }

    /**
     * Returns at once if no lookups are pending. Otherwise it waits up to wait ms for the last
     * resolver's notifyAll; wait releases the monitor so resolvers can finish, and an interrupt
     * just ends the wait early.
     */
    private void awaitResolvers(long wait) {
        synchronized (resolvedHosts) {
            if (resolvers.size() == 0)
                return;
            try {
                resolvedHosts.wait(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void logWarning(String s) {
        Log.w("TraceRoute", s);
    }

    @Override
    public void onPingResponse(int size, IcmpType type, String host, int ttl) {
        if (ping == null)
            return;
        switch (type) {
            case TTLExpired: {
                String resolvedName = resolveHost(host);
                result.recordReply(size, host, resolvedName, ttl);
                // Completion is checked on the newest hop, so a late reply for an earlier TTL
                // records its time but does not advance the round.
                Hop lastHop = result.lastHop();
                if (lastHop != null && lastHop.isComplete()) {
                    // Cancels this round's timeout so it cannot fire as well and skip a TTL.
                    cancelTimer();
                    notifyHop(result.hopCount(), lastHop);
                    sendNextPing();
                }
                break;
            }
            case EchoReply: {
                String resolvedName = resolveHost(host);
                Hop curHop = result.recordReply(size, host, resolvedName, ttl);
                if (curHop != null && curHop.isComplete()) {
                    // Stops first so that later replies and the timer are ignored before
                    // completion is reported.
                    stop();
                    notifyHop(result.hopCount(), curHop);
                    // allow some resolvers to complete. no longer than 2 sec
                    awaitResolvers(2000);
                    // Leaves out any hops added after the hop that reached the target.
                    notifyComplete(host, result.hopsUpTo(curHop));
                }
                break;
            }
            default: {
                logWarning("#" + ttl + " response of incorrect packet type: " + type + " (" + host + ")");
            }
        }
    }

    @Override
    public void onPingReady(String host) {
        result.setStatus(host);
        notifyStart(host);
        sendNextPing();
    }

    @Override
    public void onPingSend(int number, int size, String error) {
        // An empty error string means the send succeeded, and the reported number is used as the
        // new hop's TTL.
        if (error.equals("")) {
            logVerbose("#" + number + " sent");
            result.addHop(number);
        } else {
            logWarning("#" + number + " " + size + " bytes " + error);
        }
    }

    @Override
    public void start(String host, int transport, TraceListener listener) {
        this.listener = new WeakReference(listener);
        // Every hop expects 3 replies; transport only reaches Ping.start.
        result = new TraceResult(host, 3);
        // Resetting ttl makes a second start begin again at TTL 1.
        ttl = 0;
        ping = new Ping(host, this);
        ping.start(transport);
    }

    @Override
    public void onPingFailed(String error) {
        logError(error);
        stop();
        notifyError(error);
    }

    /**
     * Calling it twice is harmless; after the first call ping is null.
     */
    public synchronized void stop() {
        cancelTimer();
        if (ping != null) {
            ping.stop();
            ping = null;
        }
    }

    /**
     * Runs Ping.resolve on its own thread. Only a non-empty name is stored, so a failed lookup
     * stays "" and is not retried. A stored name is also written into hops already recorded for
     * that host. When the last pending resolver removes itself, it wakes awaitResolvers.
     */
    private class HostResolver extends Thread implements Runnable {
        private final String host;

        HostResolver(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            logWarning("resolving " + host);
            String name = Ping.resolve(host);
            logWarning(host + " -> " + name);
            synchronized (resolvedHosts) {
                if (name != null && !name.equals("")) {
                    resolvedHosts.put(host, name);
                    result.updateResolvedName(host, name);
                }
                resolvers.remove(this);
                if (resolvers.size() == 0)
                    resolvedHosts.notifyAll();
            }
        }
    }
}
