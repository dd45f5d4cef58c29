// Stand-in for the app's web servers, for runs and tests on this machine only: a small HTTP
// server on 127.0.0.1 that records each request it receives and answers it with what it got
// (method, path, query and body as JSON). Run: java stubs/host/stubs/WebStub.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebStub {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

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

    /** The requests received so far, each as "METHOD path?query body". */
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
        synchronized (this) {
            received.add(method + " " + path + (query != null ? "?" + query : "") + " " + body);
        }

        String reply = "{\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"query\":\"" + (query != null ? query : "")
                + "\",\"body\":\"" + body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, 200, reply);
    }

    private static void send(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WebStub stub = new WebStub(Integer.parseInt(args[0]));
        System.out.println("WebStub listening on " + stub.url());
    }
}
