// Stand-in for the UDP echo service that root.udp.echo (echo.UdpEchoTask) talks to: it sends
// every datagram back to its sender. Listens on 127.0.0.1 only.
// Run: java stubs/host/stubs/UdpEchoServer.java <port>

package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEchoServer {
    private final DatagramSocket socket;

    public UdpEchoServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::echo, "UdpEchoServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void echo() {
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(packet);
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    public static void main(String[] args) throws Exception {
        UdpEchoServer server = new UdpEchoServer(Integer.parseInt(args[0]));
        System.out.println("UdpEchoServer listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
