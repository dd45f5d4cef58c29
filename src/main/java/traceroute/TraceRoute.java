package traceroute;

public interface TraceRoute {
    /**
     * Progress, hops and errors arrive through the listener, not a return value.
     */
    void start6(String host, int ttl, TraceListener listener);
}
