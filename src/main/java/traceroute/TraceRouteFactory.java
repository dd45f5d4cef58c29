/*
 * Static factory that returns a new TraceRouteImpl on each call, so callers depend only on the
 * interface.
 */
package traceroute;

public abstract class TraceRouteFactory {
    public static TraceRoute create() {
        return new TraceRouteImpl();
    }
}
