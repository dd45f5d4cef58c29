package upnp.igd;

import app.context.TrafficSimulator;

/**
 * A IGD Client that delivers fake traffic counters. The counters it returns come from
 * the [TrafficSimulator] class.
 */

public class DemoIgdClient extends IgdClientImpl
{
    /**
     * Only the counters are simulated. Search, open and all other values still come from
     * IgdClientImpl.
     */
    @Override
    public long getTotalBytesReceived() { return TrafficSimulator.getTxCounter(); }
    @Override
    public long getTotalBytesSent() { return TrafficSimulator.getRxCounter(); }
}
