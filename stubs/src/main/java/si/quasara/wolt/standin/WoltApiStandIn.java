package si.quasara.wolt.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Wolt's order API of one venue: it holds the venue's orders, each put as JSON to
 * {@code /v2/orders/<id>} (as Wolt takes an order from its customer), and gives an order to a
 * request with the venue's API key ({@code WOLT-API-KEY}), 401 to another key and 404 for an order
 * it does not hold. The program learns of an order from a notification on the broker (exchange
 * {@code wolt}, routing key the venue id), which this stand-in does not send.
 * <p>
 * Start: {@code java -cp stubs/target/classes si.quasara.wolt.standin.WoltApiStandIn <port> <api key>}
 * and the program with {@code -Dwolt.api.url=http://127.0.0.1:<port>}.
 */
public class WoltApiStandIn {

    private static final String ORDERS = "/v2/orders/";

    private final Map<String, byte[]> orders = new ConcurrentHashMap<>();
    private final String apiKey;

    public WoltApiStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String orderId = path.startsWith(ORDERS) ? path.substring(ORDERS.length()) : "";
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        byte[] answer = new byte[0];
        if (orderId.isEmpty() || orderId.contains("/")) {
            status = 404;
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            orders.put(orderId, body);
            System.out.println("Order " + orderId + " taken: " + new String(body, StandardCharsets.UTF_8));
            status = 204;
        } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("WOLT-API-KEY"))) {
            status = 401;
        } else if (orders.containsKey(orderId)) {
            answer = orders.get(orderId);
            System.out.println("Order " + orderId + " given");
            status = 200;
        } else {
            status = 404;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        WoltApiStandIn standIn = new WoltApiStandIn(args[1]);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Wolt API stand-in at http://127.0.0.1:" + args[0] + "; start the program with -Dwolt.api.url=http://127.0.0.1:" + args[0]);
    }
}
