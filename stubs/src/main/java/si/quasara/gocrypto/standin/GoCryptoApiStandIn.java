/*
 * Keeps tokens and payments in memory, in concurrent collections shared by all requests, which
 * handle sends on by path. Only /api/auth and the tester's /standin/ calls need no token; every
 * other call needs a Bearer token that auth gave. Payment ids count up from 5000, so the first
 * start gives 5001. A payment leaves OPENED once, under a lock on its map: to PAID or FAILED
 * through decide, or to CANCELLED through cancel, and later calls find it unchanged. An unknown
 * path, or a status or cancel call for an unknown id, gets 404.
 */
package si.quasara.gocrypto.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the GoCrypto payment API (under {@code /api}) of one merchant: it gives a token for
 * the merchant's user name and password, starts a payment as OPENED with the QR data a wallet
 * scans, answers its status and cancels an unpaid one. A payment is paid only when the customer
 * pays it from a wallet, which here is a call of the tester:
 * {@code curl -X POST http://127.0.0.1:<port>/standin/pay/<payment id>} ({@code .../fail/...}
 * makes it fail).
 * <p>
 * Start: {@code java -cp stubs/target/classes si.quasara.gocrypto.standin.GoCryptoApiStandIn <port> <user> <password>}
 * and the program with {@code -Dgocrypto.url=http://127.0.0.1:<port>}.
 */
public class GoCryptoApiStandIn {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> payments = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong paymentIds = new AtomicLong(5000);
    private final String username;
    private final String password;

    public GoCryptoApiStandIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode request = exchange.getRequestMethod().equals("POST") && !path.startsWith("/standin/")
                ? mapper.readTree(exchange.getRequestBody()) : mapper.createObjectNode();
        int status = 200;
        Object answer;
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/api/auth")) {
            if (username.equals(request.path("username").asText()) && password.equals(request.path("password").asText())) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer = Map.of("token", token, "expires", System.currentTimeMillis() + 3600_000L);
            } else {
                status = 401;
                answer = Map.of("error", true, "message", "Wrong user name or password");
            }
        } else if (path.startsWith("/standin/")) {
            String[] parts = path.split("/");
            answer = decide(parts[3], "pay".equals(parts[2]));
        } else if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            status = 401;
            answer = Map.of("error", true, "message", "Not authenticated");
        } else if (path.equals("/api/payment/start")) {
            Map<String, Object> payment = new LinkedHashMap<>();
            String paymentId = String.valueOf(paymentIds.incrementAndGet());
            payment.put("paymentId", paymentId);
            payment.put("qrData", "https://gocrypto.com/pay/" + paymentId + "?amount=" + request.path("amount").asText()
                    + "&currency=" + request.path("currency").asText() + "&reference=" + request.path("reference").asText());
            payment.put("amount", request.path("amount").decimalValue());
            payment.put("status", "OPENED");
            payments.put(paymentId, payment);
            answer = payment;
        } else if (path.equals("/api/payment/status") && payments.containsKey(request.path("paymentId").asText())) {
            Map<String, Object> payment = payments.get(request.path("paymentId").asText());
            answer = Map.of("paymentId", payment.get("paymentId"), "status", payment.get("status"));
        } else if (path.equals("/api/payment/cancel") && payments.containsKey(request.path("paymentId").asText())) {
            Map<String, Object> payment = payments.get(request.path("paymentId").asText());
            synchronized (payment) {
                boolean open = "OPENED".equals(payment.get("status"));
                if (open) {
                    payment.put("status", "CANCELLED");
                }
                answer = Map.of("error", !open, "message", open ? "Cancelled" : "Payment is " + payment.get("status"));
            }
        } else {
            status = 404;
            answer = Map.of("error", true, "message", "No such payment or call");
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + request + " -> " + status + " " + new String(bytes));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object decide(String paymentId, boolean pay) {
        Map<String, Object> payment = payments.get(paymentId);
        if (payment == null) {
            return Map.of("error", true, "message", "No such payment");
        }
        synchronized (payment) {
            if ("OPENED".equals(payment.get("status"))) {
                payment.put("status", pay ? "PAID" : "FAILED");
            }
            return new LinkedHashMap<>(payment);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new GoCryptoApiStandIn(args[1], args[2])::handle);
        server.start();
        System.out.println("GoCrypto API stand-in at http://127.0.0.1:" + args[0] + "; start the program with -Dgocrypto.url=http://127.0.0.1:" + args[0]);
    }
}
