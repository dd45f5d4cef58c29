package app.solrelia;

import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import activity.NetworkUtils;
import activity.Utils;

/**
 * Scans the addresses of our WiFi address's subnet, by index from its first. At most maxWorkers
 * AddressCheckers run at once, and onScanComplete is called when the range is used up and every
 * checker has reported.
 */
public class SubnetScanner extends IpSubnetScanner implements AddressChecker.ResultListener {
    private int burstSize = -1;
    private int burstTimeout = -1;
    private int burstInterval = -1;
    private int maxBursts = -1;
    private int connectTimeout = -1;
    private int connectInterval = -1;
    private int maxConnects = -1;
    private boolean stopOnUnreachable  = false;
    private int logLevel = -1;

    private IpSubnetScanListener resultListener = null;
    private String jobKey = null;
    private Map workers = new HashMap();
    private Map results = new HashMap();
    private int lastHostIndex = -1;
    private NetworkInterface netInterface = null;
    private byte[] myIpBytes = null;
    private int subnetAddress = 0;
    private InetAddress myAddress = null;
    private int nextHostIndex = -1;
    private int maxWorkers = -1;
    private long startTime = 0;

    private static void logError(String msg) { Log.e("IpSubnetScanImpl", msg); }

    private static void logVerbose(String msg) { Log.v("IpSubnetScanImpl", msg); }

    @Override
    public void onAddressChecked(
            InetAddress address, boolean inUse, String hostName, ArrayList roundTripTimes)
    {
        // The key must equal the one used in startNextAddressCheck. Otherwise the worker stays in
        // the map and the scan never completes.
        String key = address.getHostAddress();
        workers.remove(key);
        // always display the hits
        // and, when enabled by logging, the misses
        if (inUse || logLevel >= 2) {
            logVerbose("onAddressChecked, Adding: " + key + ", In Use: " + inUse);
            if (logLevel >= 2) {
                if (inUse) {
                    // Example: logLevel 2, hostName "nas", times [14] gives "nas: In Use [14]". At
                    // logLevel 1 only hits are stored, as "nas [14]".
                    hostName += ": In Use";
                }
            }
            if (logLevel > 0) {
                hostName += " " + roundTripTimes.toString();
            }
            results.put(address, hostName);
        }
        // start the next one without a delay
        startNextAddressCheck(0);
    }

    /**
     * Returns the prefix of the interface entry equal to address, or -1 when none matches.
     */
    private short findPrefixLength(NetworkInterface nic, InetAddress address) {
        short result;
        List<InterfaceAddress> addresses = nic.getInterfaceAddresses();
        for (InterfaceAddress ifa: addresses) {
            InetAddress anAddress = ifa.getAddress();
            result = ifa.getNetworkPrefixLength();
            if (address.equals(anAddress)) {
                logVerbose("getNetworkPrefixLength, Ip Match: " + NetworkUtils.getHostIp(anAddress)
                        + ", Prefix: " + result + ", Broadcast: " + ifa.getBroadcast());
                return result;
            }
        }

        return -1; // failed
    }

    private int getSubnetSize(NetworkInterface nic, InetAddress address) {
        short prefix = findPrefixLength(nic, address);
        if (prefix == -1) {
            return -1;
        }

        // Example: prefix 24 gives a mask of 8 bits and 256 addresses.
        int mask = 32 - prefix;
        int subnetIpCount = 1 << mask;
        logVerbose("getSubnetSize, Prefix: " + prefix +
                ", Mask: " + mask +
                ", Subnet: " + subnetIpCount);
        return subnetIpCount;
    }

    /**
     * Shape is [[{"hostName": hostName}]]. Returns null if building it throws.
     */
    private JSONArray makeDeviceInfo(String hostName) {
        JSONArray result = null;
        try {
            JSONObject hostJson = new JSONObject();
            hostJson.put("hostName", hostName);
            JSONArray hostArray = new JSONArray();
            hostArray.put(hostJson);
            result = new JSONArray();
            result.put(hostArray);
        } catch (Exception ex) {
            logError("makeDeviceInfo, Exception: " + ex);
        }

        return result;
    }

    /**
     * Always calls onScanComplete exactly once. After an exception okay is false and an empty
     * object is sent instead of partial results.
     */
    private void onSearchComplete() {
        long endTime = Utils.currentTimeMillis();
        long searchTime = endTime - startTime;
        logVerbose("=== onSearchComplete" +
                ", Addresses Found: " + results.size() +
                ", Scan Time: " + searchTime);

        boolean okay = false;
        JSONObject deviceJson = new JSONObject();
        try {
            Set<Map.Entry<InetAddress, String>> entries = results.entrySet();
            for (Map.Entry<InetAddress, String> entry : entries) {
                InetAddress address = entry.getKey();
                String hostName = entry.getValue();
                String ip = NetworkUtils.getHostIp(address);
                logVerbose("onSearchComplete, Address: " + ip);
                deviceJson.put(ip, makeDeviceInfo(hostName));
            }
            okay = true;
        } catch (Exception ex) {
            logError("onSearchComplete, Exception: " + ex);
            // reset to an empty object because something went wrong
            deviceJson = new JSONObject();
        }

        resultListener.onIpSubnetScanComplete(jobKey, okay, deviceJson);
    }

    /**
     * Returns true only when a checker was started, so start's loop stops at maxWorkers or at the
     * end of the range.
     */
    private boolean startNextAddressCheck(int delayMsec)
    {
        int workerCount = workers.size();
        if (nextHostIndex >= lastHostIndex) {
            // If the range is empty from the start, this completes the scan inside start, before
            // start returns true.
            if (workerCount == 0) {
                logVerbose("startNextAddressCheck, Job done - All workers complete");
                onSearchComplete();
            }
            return false;
        }

        if (workerCount >= maxWorkers) {
            logVerbose("startNextAddressCheck, Max workers already running: " + workerCount);
            return false;
        }

        // create the address for this worker: the host index counts from the subnet's first
        // address, carrying into the higher octets
        byte[] addressBytes = ByteBuffer.allocate(4).putInt(subnetAddress + nextHostIndex).array();
        nextHostIndex++;

        InetAddress address = NetworkUtils.getInetAddress(addressBytes);
        String key = address.getHostAddress();
        AddressChecker worker = new AddressChecker(
                this,
                netInterface, address, delayMsec,
                burstSize, burstTimeout, burstInterval, maxBursts,
                connectTimeout, connectInterval, maxConnects, stopOnUnreachable
        );
        workers.put(key, worker);
        return true;
    }

    @Override
    public boolean start(
            IpSubnetScanListener resultListener, String jobKey, int maxWorkers, int workerInterval,
            int startAddressIndex, int subnetSize, int burstSize, int burstTimeout, int burstInterval, int maxBursts,
            int connectTimeout, int connectInterval, int maxConnects, boolean stopOnUnreachable, int logLevel
    ) {
        logVerbose("start, Thread Id: " + Utils.getThreadId());

        // store for later reference ....
        this.resultListener = resultListener;
        this.jobKey = jobKey;
        this.maxWorkers = maxWorkers;
        this.burstSize = burstSize;
        this.burstTimeout = burstTimeout;
        this.burstInterval = burstInterval;
        this.maxBursts = maxBursts;
        this.connectTimeout = connectTimeout;
        this.connectInterval = connectInterval;
        this.maxConnects = maxConnects;
        this.logLevel = logLevel;
        this.stopOnUnreachable = stopOnUnreachable;
        // Cleared first, so a failed start leaves no results or workers from a previous run.
        results.clear();
        workers.clear();

        myIpBytes = NetworkUtils.getWiFiIpAddress();
        if (myIpBytes == null) {
            logError("start, Cannot get my WiFi IP address");
            return false;
        }

        myAddress = NetworkUtils.getInetAddress(myIpBytes);
        if (myAddress  == null) {
            logError("start, Cannot get my Inet Address");
            return false;
        }

        // get the interface so we can get the prefix (in order to calculate the subnet mask)
        netInterface = NetworkUtils.getNetworkInterface(myAddress);
        if (netInterface == null) {
            logError("start, Cannot get network interface");
            return false;
        }

        int subnetIpCount  = getSubnetSize(netInterface, myAddress);
        if (subnetIpCount == -1) {
            logError("start, Cannot get subnet size");
            return false;
        }
        logVerbose("start, Subnet Size: " + subnetIpCount);
        // The size is a power of two, so its negation masks our address down to the subnet's.
        subnetAddress = ByteBuffer.wrap(myIpBytes).getInt() & -subnetIpCount;

        // the last address is the broadcast so we ignore that one
        lastHostIndex = subnetIpCount - 1;

        // For a /24 lastHostIndex is 255, so indices up to 254 are scanned. subnetSize 100 gives
        // 101, scanning up to 100. The last index scanned is min(subnetSize, 254).
        if (subnetSize < lastHostIndex - 1) {
            logVerbose("start, portal has set a smaller scan range: "+startAddressIndex+" .. "+subnetSize);
            lastHostIndex = subnetSize + 1;
        }

        logVerbose("start, Broadcast: " + lastHostIndex +
                ", Max Workers: " + maxWorkers +
                ", Worker Delay: " + workerInterval +
                ", Burst Size: " + burstSize +
                ", Burst Timeout: " + burstTimeout +
                ", Burst Interval: " + burstInterval +
                ", Max Bursts: " + maxBursts +
                ", Connect Timeout: " + connectTimeout +
                ", Connect Interval: " + connectInterval +
                ", Max Connects: " + maxConnects
        );

        startTime = Utils.currentTimeMillis();
        // Indices from startAddressIndex up to lastHostIndex - 1 are scanned.
        nextHostIndex = startAddressIndex;
        // start as many workers as allowed, each delayed by a further worker interval
        int nextDelay = 0;
        // Example: maxWorkers 4 and workerInterval 50 give start delays of 0, 50, 100 and 150 ms.
        // Later checkers start with no delay from onAddressChecked.
        while (startNextAddressCheck(nextDelay)) {
            nextDelay += workerInterval;
        }
        logVerbose("start, workers running");

        return true;
    }
}
