/*
 * Checks the root.udp.echo set command against a local UdpEchoServer and against a bound socket
 * that never replies. The echo helper builds the command with a one-second timeout and two
 * attempts. A silent peer must therefore be answered with status 0 and must have received exactly
 * two datagrams.
 */
package com.obrinor.fixgenius;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Map;

import stubs.UdpEchoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** root.udp.echo through echo.UdpEchoTask. */
@RunWith(RobolectricTestRunner.class)
public class UdpEchoTest {

    @Test
    public void echoIsAnsweredWithThePayloadAndLatency() throws Exception {
        UdpEchoServer server = new UdpEchoServer(0);
        try {
            PageHost host = PageHost.launch();
            host.takeCalls();
            host.command(echo("u1", server.port()));
            // A success answer carries the payload echoed back unchanged and a latency that parses
            // as a non-negative number.
            Map<String, String> fields = Commands.fields(host.waitFor("onSetCommandResponse('u1','1'", 5000));
            assertEquals("aGVsbG8gZWNobw==", fields.get("payload"));
            assertTrue(Long.parseLong(fields.get("latency")) >= 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void silentPeerTimesOutAfterTheLastAttempt() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PageHost host = PageHost.launch();
            host.takeCalls();
            host.command(echo("u1", silent.getLocalPort()));
            // Two attempts of one second each should give the failure answer within the 4 s wait.
            assertNotNull(host.waitFor("onSetCommandResponse('u1','0'", 4000));
            // Both attempts already sit in the socket buffer; the short timeout only bounds the
            // final receive, which must find nothing.
            silent.setSoTimeout(100);
            for (int attempt = 0; attempt < 2; attempt++) silent.receive(new DatagramPacket(new byte[64], 64));
            try {
                silent.receive(new DatagramPacket(new byte[64], 64));
                fail("More attempts than max-attempts");
            } catch (SocketTimeoutException expected) {
                // two attempts only
            }
        }
    }

    /**
     * Builds the set with timeout "1" and max-attempts "2", and passes the payload through as
     * given.
     */
    private static String echo(String id, int port) throws Exception {
        return Commands.set(id, "root.udp.echo", "destination", "127.0.0.1", "port", Integer.toString(port),
                "timeout", "1", "max-attempts", "2", "payload", "aGVsbG8gZWNobw==");
    }
}
