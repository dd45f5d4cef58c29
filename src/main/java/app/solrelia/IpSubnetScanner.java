/*
 * Defines the entry point for a subnet scan: callers get an instance from create, call scan with a
 * job key and tuning limits, and receive the outcome through the listener, while scan forwards
 * every argument unchanged to the subclass's start.
 */
package app.solrelia;

import org.json.JSONObject;

/**
 * Scans the WiFi subnet for addresses in use. The implementation is SubnetScanner.
 */
public abstract class IpSubnetScanner {

    public interface IpSubnetScanListener {
        void onIpSubnetScanComplete(String jobKey, boolean success, JSONObject results);
    }

    /**
     * Each call returns a new SubnetScanner instance.
     */
    public static IpSubnetScanner create() {
        return new SubnetScanner();
    }

    /**
     * Returns false when the scan could not start; the listener is then not called. Otherwise the
     * listener gets jobKey back with the addresses found.
     */
    public boolean scan(
            IpSubnetScanListener resultListener, String jobKey, int maxWorkers, int workerInterval,
            int startAddressIndex, int subnetSize, int burstSize, int burstTimeout, int burstInterval, int maxBursts,
            int connectTimeout, int connectInterval, int maxConnects, boolean stopOnUnreachable, int logLevel
    ) {
        // Arguments go across in the same order, so the return value and any listener call come
        // entirely from the start implementation.
        return start(resultListener, jobKey, maxWorkers, workerInterval, startAddressIndex, subnetSize,
                burstSize, burstTimeout, burstInterval, maxBursts, connectTimeout, connectInterval, maxConnects,
                stopOnUnreachable, logLevel);
    }

    public abstract boolean start(
            IpSubnetScanListener resultListener, String jobKey, int maxWorkers, int workerInterval,
            int startAddressIndex, int subnetSize, int burstSize, int burstTimeout, int burstInterval, int maxBursts,
            int connectTimeout, int connectInterval, int maxConnects, boolean stopOnUnreachable, int logLevel
    );
}
