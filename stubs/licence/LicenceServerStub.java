/*
 * A plain stand-in for the missing licence server. It listens on localhost only and refuses every
 * request with HTTP 403, so each caller takes its refusal path:
 *   POST /activate-license           -> {"activated":false,"error":"Ключ не найден"}
 *   POST /payment-status             -> {"paid":false,"error":"Платёж не найден"}
 *   POST /create-mobile-sdk-payment  -> {"error":"Платёж не создан"}  (no orderId)
 *   anything else                    -> {"error":"Неизвестный метод"}
 * Run: java licence.LicenceServerStub [port], default 8765.
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServerStub {
    private HttpServer server;
    /** The last request as "path body", so a test can see what arrived. */
    public volatile String lastRequest;

    public static void main(String[] args) throws IOException {
        new LicenceServerStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastRequest = path + " " + body;
        String reply;
        if (path.endsWith("/activate-license")) reply = "{\"activated\":false,\"error\":\"Ключ не найден\"}";
        else if (path.endsWith("/payment-status")) reply = "{\"paid\":false,\"error\":\"Платёж не найден\"}";
        else if (path.endsWith("/create-mobile-sdk-payment")) reply = "{\"error\":\"Платёж не создан\"}";
        else reply = "{\"error\":\"Неизвестный метод\"}";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
