package com.obrinor.fixgenius;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * The device's network in a run: a connection or a name lookup on a Network goes through this
 * machine's own network stack, and multicast sent on a socket bound to it stays on the loopback.
 */
@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    @Implementation
    protected void bindSocket(DatagramSocket socket) {
        try {
            socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByName("lo"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        super.bindSocket(socket);
    }
}
