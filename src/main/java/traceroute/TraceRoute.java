/*
 * Single entry point to begin tracing a host with a transport value and a listener for the
 * results.
 */
package traceroute;

public interface TraceRoute {
    void start(String host, int transport, TraceListener listener);
}
