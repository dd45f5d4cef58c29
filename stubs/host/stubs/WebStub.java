// Stand-in for the app's web servers, for runs and tests on this machine only: a small HTTP
// server on 127.0.0.1 that records each request it receives and answers it:
// - /api/v1/echo: the caller's address, {"ip": "..."} (root.networkaccess.externaladdress);
// - /.well-known/sr-net-access-check.json: the access-check file (root.networkaccess.hostconnect);
// - /time: the server time in seconds, {"timeNow": ...} (session value time-now-url);
// - /status/<code>: answers with that status;
// - /image.png: a generated PNG image;
// - any other path: what it got (method, path, query and body as JSON), e.g. the analytics
//   receiver (app-analytics-send-url) or the target of root.proxy.http.
// Run on its own, it prints each request it records: java stubs/host/stubs/WebStub.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class WebStub {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    /** Each request is printed when the stub runs on its own. */
    private static boolean printRequests = false;

    public WebStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The requests received so far, each as "METHOD path?query {headers} body". */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = method + " " + path + (query != null ? "?" + query : "") + " "
                + new TreeMap<>(exchange.getRequestHeaders()) + " " + body;
        synchronized (this) {
            received.add(request);
        }
        if (printRequests) System.out.println(request);

        if (path.equals("/api/v1/echo")) {
            send(exchange, 200, "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}");
            return;
        }
        if (path.equals("/.well-known/sr-net-access-check.json")) {
            send(exchange, 200, "{\"YOUR_APP_ID\":\"device-care-simplified\"}");
            return;
        }
        if (path.equals("/time")) {
            send(exchange, 200, "{\"timeNow\":" + System.currentTimeMillis() / 1000 + "}");
            return;
        }
        if (path.equals("/image.png")) {
            BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 600; x++) image.setRGB(x, y, (x % 256) << 16 | (y % 256) << 8);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }

        int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
        String reply = "{\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"query\":\"" + (query != null ? query : "")
                + "\",\"body\":\"" + body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, status, reply);
    }

    private static void send(HttpExchange exchange, int status, String reply) throws IOException {
        send(exchange, status, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        printRequests = true;
        WebStub stub = new WebStub(Integer.parseInt(args[0]));
        System.out.println("WebStub listening on " + stub.url());
    }
}
