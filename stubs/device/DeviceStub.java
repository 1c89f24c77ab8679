/*
 * Stand-in for the energy device on the local network; not the device's firmware. It serves
 * GET /stat_day.xml with today's four readings as the device formats them, on 127.0.0.1 only.
 * Start: java stubs/device/DeviceStub.java PORT SURPLUS PRODUCED CONSUMPTION_HT CONSUMPTION_LT
 */
package device;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DeviceStub {

    private final HttpServer server;
    private volatile int status = 200;
    private volatile String body;

    /** Port 0 takes a free one; getPort() tells which. */
    public DeviceStub(int port, double surplus, double produced, double consumptionHT, double consumptionLT) throws IOException {
        body = statDay(surplus, produced, consumptionHT, consumptionLT);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stat_day.xml", exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The day's statistics in kWh with two decimals, as the device sends them. */
    public static String statDay(double surplus, double produced, double consumptionHT, double consumptionLT) {
        return String.format(Locale.ROOT, "<stat_day>\n<SDS4>%.2f</SDS4>\n<SDP4>%.2f</SDP4>\n<SDH4>%.2f</SDH4>\n<SDL4>%.2f</SDL4>\n</stat_day>\n",
                surplus, produced, consumptionHT, consumptionLT);
    }

    /** What the next requests get: a status and a body, such as statDay() with new readings. */
    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final DeviceStub device = new DeviceStub(Integer.parseInt(args[0]), Double.parseDouble(args[1]),
                Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
        System.out.println("Device stand-in on http://127.0.0.1:" + device.getPort() + "/stat_day.xml?day=0");
    }
}
