/*
 * Stand-in for a home router's UPnP Internet Gateway Device (IGD), for runs of the UPnP device
 * scan (root.devicescan.upnp) and the router information nodes (root.igd.*). It is not a router:
 * it forwards no traffic and only describes itself.
 *
 * - SSDP: joins 239.255.255.250:1900 on the loopback interface and answers M-SEARCH (ssdp:all,
 *   upnp:rootdevice, its uuid, device and service types) from loopback senders only, with a
 *   LOCATION on its own address. It also answers M-SEARCH sent to its reply port directly.
 * - HTTP on <address>:<httpPort>: /rootDesc.xml, the root description with the device fields and
 *   the WANCommonInterfaceConfig and WANIPConnection services; /ctl/... takes their SOAP actions.
 *   The byte counters are the bytes this stand-in itself has received and sent, the uptime is the
 *   time since it started and the external address is the address it serves on.
 *
 * Run: java stubs/host/stubs/IgdDevice.java <httpPort> [address, default 127.0.0.2]
 * or IgdDevice.start(port, address) in-process (port 0 takes a free one). The app's searches reach
 * it on lo: the run's host keeps the multicast of the device's network on the loopback. The app
 * drops answers from the device's own address, 127.0.0.1 in a run, so the router serves on another.
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IgdDevice {
    static final String GROUP = "239.255.255.250";
    static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    static final String WAN_DEVICE = "urn:schemas-upnp-org:device:WANDevice:1";
    static final String CONNECTION_DEVICE = "urn:schemas-upnp-org:device:WANConnectionDevice:1";
    static final String COMMON = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    static final String IP_CONNECTION = "urn:schemas-upnp-org:service:WANIPConnection:1";
    /** Control path of each service. */
    static final Map<String, String> CONTROL = Map.of(COMMON, "/ctl/CommonIfCfg", IP_CONNECTION, "/ctl/IPConn");

    static final AtomicLong received = new AtomicLong();
    static final AtomicLong sent = new AtomicLong();
    static final long started = System.currentTimeMillis();
    static String address;
    static String location;
    static String udn;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "127.0.0.2");
    }

    /** Starts the device in this process and answers its description URL. */
    public static String start(int httpPort, String serveAddress) throws IOException {
        address = serveAddress;
        HttpServer server = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        server.createContext("/rootDesc.xml", IgdDevice::serveDescription);
        server.createContext("/ctl/", IgdDevice::serveAction);
        server.start();
        location = "http://" + address + ":" + server.getAddress().getPort() + "/rootDesc.xml";
        udn = "uuid:" + UUID.nameUUIDFromBytes(location.getBytes(StandardCharsets.UTF_8));

        // Bound to the group address, so it takes only the group's datagrams and leaves unicast
        // answers to port 1900 to the searcher's own socket on this machine.
        MulticastSocket group = new MulticastSocket(new InetSocketAddress(GROUP, 1900));
        group.joinGroup(new InetSocketAddress(GROUP, 0), NetworkInterface.getByName("lo"));
        DatagramSocket reply = new DatagramSocket(new InetSocketAddress(address, 0));
        new Thread(() -> answerSearches(group, reply)).start();
        new Thread(() -> answerSearches(reply, reply)).start();
        System.out.println("IgdDevice: " + location + ", SSDP on " + GROUP + ":1900 (lo), unicast port " + reply.getLocalPort());
        return location;
    }

    /** Search targets and their USNs, in the order a search for ssdp:all answers them. */
    static Map<String, String> targets() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("upnp:rootdevice", udn + "::upnp:rootdevice");
        result.put(udn, udn);
        for (String type : new String[] {DEVICE, WAN_DEVICE, CONNECTION_DEVICE, COMMON, IP_CONNECTION})
            result.put(type, udn + "::" + type);
        return result;
    }

    static void answerSearches(DatagramSocket in, DatagramSocket out) {
        byte[] buffer = new byte[8192];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                in.receive(packet);
                received.addAndGet(packet.getLength());
                String[] lines = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
                Map<String, String> headers = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    String[] words = lines[i].split(":", 2);
                    if (words.length == 2) headers.put(words[0].trim().toLowerCase(), words[1].trim());
                }
                String st = headers.get("st");
                // Only searches, and only from this machine: no answer ever leaves the loopback.
                if (!lines[0].startsWith("M-SEARCH") || !"\"ssdp:discover\"".equals(headers.get("man"))
                        || st == null || !packet.getAddress().isLoopbackAddress()) continue;
                System.out.println("IgdDevice: M-SEARCH from " + packet.getSocketAddress() + ", ST: " + st);
                // Each match is sent at once, ignoring the search's MX header. UPnP asks a device
                // to delay each answer by a random time up to MX seconds. This stub also never
                // multicasts ssdp:alive NOTIFY messages, as a real device does; it only answers
                // searches.
                for (Map.Entry<String, String> target : targets().entrySet()) {
                    if (!st.equals("ssdp:all") && !st.equals(target.getKey())) continue;
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nLOCATION: " + location
                            + "\r\nSERVER: Linux UPnP/1.1 IgdDevice/1.0\r\nST: " + target.getKey()
                            + "\r\nUSN: " + target.getValue() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    out.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    sent.addAndGet(answer.length);
                }
            } catch (IOException ex) {
                System.out.println("IgdDevice: SSDP error: " + ex);
            }
        }
    }

    static void serveDescription(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE + "</deviceType><friendlyName>IgdDevice stand-in router</friendlyName>"
                + "<manufacturer>stubs</manufacturer><manufacturerURL>http://" + address + "/</manufacturerURL>"
                + "<modelDescription>UPnP IGD stand-in on the loopback</modelDescription>"
                + "<modelName>IgdDevice</modelName><modelNumber>1</modelNumber>"
                + "<serialNumber>" + udn.substring(5, 13) + "</serialNumber><UDN>" + udn + "</UDN>"
                + "<deviceList><device><deviceType>" + WAN_DEVICE + "</deviceType><friendlyName>WANDevice</friendlyName>"
                + service(COMMON, "WANCommonIFC1")
                + "<deviceList><device><deviceType>" + CONNECTION_DEVICE + "</deviceType>"
                + "<friendlyName>WANConnectionDevice</friendlyName>" + service(IP_CONNECTION, "WANIPConn1")
                + "</device></deviceList></device></deviceList></device></root>";
        answer(exchange, 200, xml);
    }

    /**
     * The service element lists only type, id and controlURL. The UPnP device description also
     * requires SCPDURL and eventSubURL, so a client can fetch no service description and subscribe
     * to no events here.
     */
    static String service(String type, String id) {
        return "<serviceList><service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id
                + "</serviceId><controlURL>" + CONTROL.get(type) + "</controlURL></service></serviceList>";
    }

    /** The action comes from the SOAPAction header, "service#action", and must be one of that control URL's service. */
    static void serveAction(HttpExchange exchange) throws IOException {
        received.addAndGet(exchange.getRequestBody().readAllBytes().length);
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String[] parts = soapAction.split("#", 2);
        String service = parts[0];
        String action = parts.length == 2 ? parts[1] : "";
        Map<String, String> values = new LinkedHashMap<>();
        // Only these five read actions get values, and no argument in the request body is read.
        // Port-mapping actions and the other actions a real WANIPConnection supports fall through
        // to fault 401, Invalid Action.
        if (exchange.getRequestURI().getPath().equals(CONTROL.get(service)) && "POST".equals(exchange.getRequestMethod())) {
            if (service.equals(COMMON) && action.equals("GetTotalBytesReceived")) {
                values.put("NewTotalBytesReceived", String.valueOf(received.get()));
            } else if (service.equals(COMMON) && action.equals("GetTotalBytesSent")) {
                values.put("NewTotalBytesSent", String.valueOf(sent.get()));
            } else if (service.equals(COMMON) && action.equals("GetCommonLinkProperties")) {
                // Fixed link properties: always Ethernet, 1 Gbit/s each way and Up, whatever link
                // the host actually has.
                values.put("NewWANAccessType", "Ethernet");
                values.put("NewLayer1UpstreamMaxBitRate", "1000000000");
                values.put("NewLayer1DownstreamMaxBitRate", "1000000000");
                values.put("NewPhysicalLinkStatus", "Up");
            } else if (service.equals(IP_CONNECTION) && action.equals("GetStatusInfo")) {
                // Always Connected with ERROR_NONE, never another state.
                values.put("NewConnectionStatus", "Connected");
                values.put("NewLastConnectionError", "ERROR_NONE");
                values.put("NewUptime", String.valueOf((System.currentTimeMillis() - started) / 1000));
            } else if (service.equals(IP_CONNECTION) && action.equals("GetExternalIPAddress")) {
                values.put("NewExternalIPAddress", address);
            }
        }
        System.out.println("IgdDevice: " + exchange.getRequestURI().getPath() + " " + soapAction + " -> " + values);
        String body = "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
        if (values.isEmpty()) {
            body += "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>";
        } else {
            body += "<u:" + action + "Response xmlns:u=\"" + service + "\">";
            for (Map.Entry<String, String> value : values.entrySet())
                body += "<" + value.getKey() + ">" + value.getValue() + "</" + value.getKey() + ">";
            body += "</u:" + action + "Response>";
        }
        answer(exchange, values.isEmpty() ? 500 : 200, body + "</s:Body></s:Envelope>");
    }

    static void answer(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        sent.addAndGet(body.length);
    }
}
