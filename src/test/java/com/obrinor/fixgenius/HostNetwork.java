/*
 * Robolectric shadows that let app code under test use real sockets and name lookups while the
 * Wi-Fi state is staged. The Network shadow hands each connection, lookup and socket binding to
 * the JVM's own java.net calls. The nested Bars shadow swaps WifiManager's static signal-level
 * method for the platform's own. connect fills the application's WifiManager shadow in one go, so
 * it has to run before the code under test reads connection info, DHCP or scan results, and a
 * later call replaces all three.
 */
package com.obrinor.fixgenius;

import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's network in a run: a connection or a name lookup on a Network goes through this
 * machine's own network stack, and multicast sent on a socket bound to it stays on the loopback.
 * The device is on Wi-Fi at 127.0.0.1, behind a router at 127.0.0.2, and a scan finds three
 * access points, each with the signal bars the platform computes from its level.
 */
@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {

    /** The access point the device connects to first; "Home" has a second one, 02:00:00:00:00:02. */
    static final String BSSID = "02:00:00:00:00:01";

    /** The device is connected to the Home access point with this BSSID. */
    static void connect(String bssid) throws IOException {
        // The manager comes from the Robolectric application, so the state set here is what app
        // code sees through its own getSystemService call.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is stored with its quotes, as the platform reports a UTF-8 SSID.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setBSSID(bssid);
        // Signal and frequency stay the same whatever bssid is given; they match the first scan
        // entry below.
        shadowOf(info).setRssi(-58);
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // addresses in network byte order: 127.0.0.1
        // Gateway, DHCP server and DNS all use the router address from the class comment, in the
        // same byte order as ipAddress.
        dhcp.gateway = 0x0200007F;
        dhcp.serverAddress = 0x0200007F;
        dhcp.dns1 = 0x0200007F;
        dhcp.netmask = 0x00FFFFFF;
        // The lease is in seconds, so 86400 is one day.
        dhcp.leaseDuration = 86400;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Scan results are set again on each call; the first entry repeats BSSID with the
        // connection's signal and frequency, and the levels -58, -71 and -80 give Bars three
        // different inputs.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Home", BSSID, "[WPA2-PSK-CCMP]", -58, 5180),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -71, 2437),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:03", "[ESS]", -80, 2412)));
    }

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Opens the connection through URL.openConnection on the JVM, so the request skips any
        // per-network routing and can reach servers on this machine.
        return url.openConnection();
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        // Resolves with the JVM's resolver, so names come from this machine's own lookup.
        return InetAddress.getByName(host);
    }

    @Implementation
    protected void bindSocket(DatagramSocket socket) {
        try {
            // The multicast interface is set before super.bindSocket records the binding, so
            // datagrams sent to a group leave on the interface named "lo".
            socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByName("lo"));
        } catch (IOException ex) {
            // This shadow method declares no checked exception, so a failure to set the option
            // surfaces unchecked and fails the test.
            throw new UncheckedIOException(ex);
        }
        super.bindSocket(socket);
    }

    /** Signal bars as the platform computes them, where Robolectric gives one fixed share. */
    @Implements(WifiManager.class)
    public static class Bars extends ShadowWifiManager {

        /**
         * Without this, Robolectric's own WifiManager shadow answers; this passes the rssi and
         * level count on to the real platform method.
         */
        @Implementation
        protected static int calculateSignalLevel(int rssi, int numLevels) {
            return reflector(Platform.class).calculateSignalLevel(rssi, numLevels);
        }

        @ForType(WifiManager.class)
        interface Platform {
            @Static
            @Direct
            int calculateSignalLevel(int rssi, int numLevels);
        }
    }
}
