/*
 * Stand-in for one smart-home device on the LAN (a device isn't rebuilt here). Serves the device
 * protocol on port 8080 of the given address:
 *   GET /            -> 200 {"mac":"…","mdnsHost":"…","on":true|false}
 *   GET /toggle?key=K -> flips the load and answers the same JSON, or 403 when K is wrong.
 * Run: java stubs/device/device/DeviceStub.java 127.0.0.2 AA:BB:CC:DD:EE:01 lamp-1 secret
 * Tests start it in-process on 127.x addresses.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DeviceStub {
    private final HttpServer server;
    private final String mac;
    private final String mdnsHost;
    private final String key;
    private volatile boolean on;

    public DeviceStub(String address, String mac, String mdnsHost, String key) throws IOException {
        this.mac = mac;
        this.mdnsHost = mdnsHost;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(address, 8080), 16);
        server.createContext("/", this::handle);
    }

    public DeviceStub start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    public boolean isOn() { return on; }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        if (path.equals("/toggle")) {
            if (key.equals(param(ex.getRequestURI().getRawQuery(), "key"))) on = !on; else code = 403;
        } else if (!path.equals("/")) {
            code = 404;
        }
        byte[] body = (code == 200
            ? "{\"mac\":\"" + mac + "\",\"mdnsHost\":\"" + mdnsHost + "\",\"on\":" + on + "}"
            : "{\"error\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String param(String query, String name) {
        if (query == null) return "";
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) {
                return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/device/device/DeviceStub.java <127.x address> <mac> <mdns name> <key>");
            System.exit(2);
        }
        new DeviceStub(args[0], args[1], args[2], args[3]).start();
        System.out.println("device " + args[2] + " on http://" + args[0] + ":8080/");
    }
}
