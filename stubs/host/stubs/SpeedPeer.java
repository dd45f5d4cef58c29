/*
 * SpeedPeer: stand-in for the speed-test servers, on 127.0.0.1 only.
 * - GET any path: the download source of the WAN test (download-urls) and the LAN peer that
 *   lanspeed.RawSpeedTest reads from (session value launch-param-lan-speed-url). It answers
 *   ?bytes=N random bytes (16 MiB when not given).
 * - POST or PUT any path: the upload sink of the WAN test (upload-urls, which must name the port).
 *   It reads and counts the whole body and answers the count.
 * Run on its own, it logs each request on stdout: java stubs/host/stubs/SpeedPeer.java <port>
 * Tests start it in-process with SpeedPeer.start(0).
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;

public class SpeedPeer {
    private static final byte[] data = new byte[64 * 1024];
    /** Each request is logged when the peer runs on its own. */
    private static boolean logRequests = false;

    public static void main(String[] args) throws IOException {
        logRequests = true;
        System.out.println("SpeedPeer listening on 127.0.0.1:" + start(Integer.parseInt(args[0])));
    }

    /** Starts a peer on the port (0: any free one) and answers the port it listens on. */
    public static int start(int port) throws IOException {
        new Random().nextBytes(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", SpeedPeer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        long count = 0;
        String note = "";
        try {
            if ("GET".equals(method)) {
                long size = 16L * 1024 * 1024;
                String query = exchange.getRequestURI().getQuery();
                if (query != null && query.startsWith("bytes=")) {
                    size = Long.parseLong(query.substring(6));
                }
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    while (count < size) {
                        int chunk = (int) Math.min(data.length, size - count);
                        out.write(data, 0, chunk);
                        count += chunk;
                    }
                }
            } else {
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = exchange.getRequestBody()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        count += n;
                    }
                }
                byte[] reply = ("received " + count + " bytes\n").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        } catch (IOException e) {
            // The speed tests close transfers when their time is up, and uploads never read the reply.
            note = " (client closed: " + e.getMessage() + ")";
        } finally {
            if (logRequests) System.out.println(method + " " + exchange.getRequestURI() + " " + count + " bytes" + note);
            exchange.close();
        }
    }
}
