/*
 * Callbacks a traceroute reports to: when it starts, after each finished hop, on completion with
 * the hop list, or on an error.
 */
package traceroute;

import java.util.List;

public interface TraceListener {
    void onTraceStarted(String host);

    void onTraceComplete(String targetHost, List<Hop> hops);

    void onHop(int hopNumber, Hop hop);

    void onTraceError(String message);
}
