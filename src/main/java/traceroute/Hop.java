/*
 * Collects round-trip times for the probe sent at one TTL. Each recordRtt measures milliseconds
 * since this Hop was constructed, so every reply is timed from that one moment. At most
 * expectedCount times are kept.
 */
package traceroute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Hop {
    private String host = "";
    private String resolvedName = "";
    private final int expectedCount;
    private final List rtts = new ArrayList();
    private final int ttl;
    private final Date sentTime;

    public Hop(int ttl, int packetsPerHop) {
        this.ttl = ttl;
        this.expectedCount = packetsPerHop;
        sentTime = new Date();
    }

    public String getHost() {
        return host;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public int getReceivedCount() {
        return rtts.size();
    }

    public List<Long> getRtts() {
        // Pads missing replies with -1: expecting 3 with one received gives [rtt, -1, -1].
        int remaining = expectedCount - rtts.size();
        List result = new ArrayList(rtts);
        while (remaining > 0) {
            result.add((long) -1);
            remaining--;
        }
        return Collections.unmodifiableList(result);
    }

    public int getTtl() {
        return ttl;
    }

    public boolean isComplete() {
        return rtts.size() == expectedCount;
    }

    public long recordRtt() {
        if (rtts.size() < expectedCount) {
            Date now = new Date();
            long rtt = now.getTime() - sentTime.getTime();
            rtts.add(rtt);
            return rtt;
        }
        // -1 marks a reply beyond the expected count, which is not stored.
        return -1;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }
}
