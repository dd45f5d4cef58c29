package upnp.igd;

/**
 * Client for a UPnP Internet Gateway Device (IGD) on the local network. The implementation
 * [IgdClientImpl] searches for the device, reads its root description and fetches variables
 * with SOAP actions.
 */

public abstract class IgdClient
{


    //- Factory.

    public static IgdClient create(String peerID) {
        // Only the exact peer ID "demo" gets the demo client. Any other value, including null,
        // gets the real one.
        return "demo".equals(peerID) ? new DemoIgdClient() :
                new IgdClientImpl(); }


    //- Start up. Searches for the IGD and fetches its root description. If the response is true, then
    //  the connection succeeded and the gateway can be queried.
    public abstract void open(OpenCallback callback);
    /**
     * On success, error carries the IGD host rather than an error text. On failure it is null.
     */
    public interface OpenCallback { void onOpen(boolean ok, String error); }


    //- Shutdown. All state information is removed, so that the next open() call starts searching again.
    public abstract void close();


    //- Return values read by fetchVariables and from the device description.
    public abstract String getFieldValue(IgdVariable var, String key);
    public abstract String getDeviceValue(String key);
	

    //- Traffic Counters. These are returned as 'long' to avoid integer overflow. We return zero
    //  on failure.
    public abstract long getTotalBytesReceived();
    /**
     * The counters are parsed from decimal text, such as 2147483647, which can exceed the int
     * range.
     */
    public abstract long getTotalBytesSent();



    //- Updates
    public abstract void fetchVariables(IgdVariable[] vars, CompletionCallback callback);
    public interface CompletionCallback { void onComplete(boolean ok); }

    /**
     * Each value maps to one SOAP action. The PPP and IP variants target the two WAN connection
     * services, and a fetch fails for whichever service the device lacks.
     */
    public enum IgdVariable
    { totalBytesReceived, totalBytesSent,
        commonLinkProperties,
        wanStatusInfoPPP, wanStatusInfoIP,
        externalIpAddressPPP, externalIpAddressIP }


}
