// Stand-in for the UDP echo service that root.udp.echo (echo.UdpEchoTask) talks to: it sends
// every datagram back to its sender. Listens on 127.0.0.1 only.
// Run: java stubs/host/stubs/UdpEchoServer.java <port>

package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEchoServer {
    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getByName("127.0.0.1"));
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            socket.send(packet);
        }
    }
}
