/*
 * Holds one trace's hops in the order they were added, with a reply count per hop. Every method is
 * synchronized, because replies, timer callbacks and resolver threads all call in. recordReply
 * matches replies to hops by TTL, and hopsUpTo cuts off the list at a chosen hop.
 */
package traceroute;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraceResult {
    private final String host;
    private String status = "?";
    private final List hops = new ArrayList();
    private final int packetsPerHop;

    public TraceResult(String host, int packetsPerHop) {
        this.host = host;
        this.packetsPerHop = packetsPerHop;
    }

    private static void logDebug(String s) {
        Log.d("TraceRoute", s);
    }

    public synchronized void addHop(int ttl) {
        Hop hop = new Hop(ttl, packetsPerHop);
        hops.add(hop);
    }

    public synchronized Hop lastHop() {
        // Null when no hop has been added.
        return hops.size() == 0 ? null : (Hop) hops.get(hops.size() - 1);
    }

    public synchronized int hopCount() {
        return hops.size();
    }

    /**
     * Returns a read-only view of the hops up to and including lastHop, not a copy. If lastHop is
     * not in the list, the view covers every hop.
     */
    public synchronized List hopsUpTo(Hop lastHop) {
        int endIdx = hops.indexOf(lastHop);
        if (endIdx == -1) {
            endIdx = hops.size() - 1;
        }
        return Collections.unmodifiableList(hops.subList(0, endIdx + 1));
    }

    public synchronized Hop recordReply(int size, String remoteHost, String resolvedName, int ttl) {
        // Searches from the newest hop, so if two hops share a TTL the later one gets the reply.
        for (int i = hops.size() - 1; i >= 0; i--) {
            Hop hop = (Hop) hops.get(i);
            if (hop.getTtl() == ttl) {
                hop.setHost(remoteHost);
                hop.setResolvedName(resolvedName);
                long rtt = hop.recordRtt();
                // recordRtt returns -1 when the hop already holds all its expected replies.
                if (rtt == -1) {
                    logDebug("#" + ttl + " received from " + remoteHost + ": extra packet");
                } else {
                    logDebug("#" + ttl + " received from " + remoteHost + " in " + rtt + " ms, size=" + size);
                }
                return hop;
            }
        }
        return null;
    }

    public synchronized void setStatus(String status) {
        this.status = status;
    }

    /**
     * Updates every hop with that host, including hops recorded before the name was known.
     */
    public synchronized void updateResolvedName(String host, String resolvedName) {
        for (int i = 0; i < hops.size(); i++) {
            Hop hop = (Hop) hops.get(i);
            if (hop.getHost().equals(host)) {
                hop.setResolvedName(resolvedName);
            }
        }
    }
}
