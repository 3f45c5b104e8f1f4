package si.quasara.mbills.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the mBills payment service (its REST API under {@code /MBillsWS/API/v1}) of one
 * merchant: it checks each request's signed Basic credentials against the merchant's API and secret
 * key, takes uploaded documents, starts a QR code sale as pending and answers its status. A sale is
 * paid only when the customer approves it in the mobile app, which here is a call of the tester:
 * {@code curl -X POST http://127.0.0.1:<port>/MBillsWS/standin/pay/<transaction id or token number>}
 * ({@code .../reject/...} refuses it); a pending sale can be voided. For a QuickPOS sale the customer
 * shows a one-time code from the app ({@code curl -X POST .../MBillsWS/standin/usertoken/new} gives
 * one); a sale with that code is paid at once, with another code it is not found (404).
 * <p>
 * Start: {@code java -cp stubs/target/classes:$CP si.quasara.mbills.standin.MbillsApiStandIn <port> <api key> <secret key>}
 * and the program with {@code -Dmbills.url.production=http://127.0.0.1:<port>/MBillsWS} (and the
 * same for {@code mbills.url.staging}).
 */
public class MbillsApiStandIn {

    private static final String API = "/MBillsWS/API/v1";
    private static final String STAND_IN = "/MBillsWS/standin/";
    private static final int ACCEPTED = 0, PENDING = 1, PAID = 3, VOIDED = 4, REJECTED = -8;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> transactions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final Set<String> userTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokenNumbers = new AtomicInteger(100000);
    private final String apiKey;
    private final String secretKey;

    public MbillsApiStandIn(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object answer;
        try {
            if (path.startsWith(STAND_IN)) {
                String[] parts = path.substring(STAND_IN.length()).split("/");
                if ("usertoken".equals(parts[0])) {
                    String token = String.valueOf(100000000000L + Math.abs(UUID.randomUUID().getMostSignificantBits() % 900000000000L));
                    userTokens.add(token);
                    answer = token;
                } else {
                    answer = customerDecision(parts[1], "pay".equals(parts[0]));
                }
            } else if (path.startsWith(API + "/qrcode/text/")) {
                answer = "https://mbills.si/qr/" + path.substring((API + "/qrcode/text/").length());
            } else if (!authorized(exchange, path)) {
                status = 401;
                answer = Map.of("error", "invalid credentials");
            } else {
                answer = answer(path, body);
            }
        } catch (IllegalArgumentException e) {
            status = 404;
            answer = Map.of("error", e.getMessage());
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status + " " + mapper.writeValueAsString(answer));
        byte[] bytes = answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", answer instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, byte[] body) throws IOException {
        if (path.equals(API + "/document/upload")) {
            String documentId = UUID.randomUUID().toString();
            documents.put(documentId, body);
            return Map.of("documentId", documentId);
        }
        if (path.equals(API + "/transaction/sale") || path.equals(API + "/transaction/salepos")) {
            JsonNode sale = mapper.readTree(body);
            String documentId = sale.path("documentId").asText(null);
            if (documentId != null && !documents.containsKey(documentId)) {
                throw new IllegalArgumentException("unknown document " + documentId);
            }
            boolean quickPos = path.endsWith("/salepos");
            if (quickPos && !userTokens.remove(sale.path("userTokenId").asText())) {
                throw new IllegalArgumentException("unknown user token " + sale.path("userTokenId").asText());
            }
            Map<String, Object> transaction = new LinkedHashMap<>();
            transaction.put("transactionId", UUID.randomUUID().toString());
            transaction.put("status", quickPos ? PAID : PENDING);
            transaction.put("statusDescription", (quickPos ? "Paid, " : "Waiting for the customer, ") + new BigDecimal(sale.path("amount").asText("0"))
                    + " " + sale.path("currency").asText() + " " + sale.path("purpose").asText());
            if (!quickPos) {
                transaction.put("paymentTokenNumber", tokenNumbers.incrementAndGet());
            }
            transactions.put((String) transaction.get("transactionId"), transaction);
            return transaction;
        }
        String[] parts = path.substring(API.length()).split("/");
        if (parts.length == 4 && "transaction".equals(parts[1])) {
            Map<String, Object> transaction = find(parts[2]);
            synchronized (transaction) {
                if ("void".equals(parts[3]) || "refund".equals(parts[3])) {
                    int current = (Integer) transaction.get("status");
                    if (current == PENDING || current == ACCEPTED || ("refund".equals(parts[3]) && current == PAID)) {
                        transaction.put("status", VOIDED);
                        transaction.put("statusDescription", "Voided");
                    }
                } else if ("fursdata".equals(parts[3])) {
                    transaction.put("fursData", mapper.readTree(body));
                } else if (!"status".equals(parts[3])) {
                    throw new IllegalArgumentException("no such call " + path);
                }
                Map<String, Object> status = new LinkedHashMap<>(transaction);
                status.remove("fursData");
                return status;
            }
        }
        throw new IllegalArgumentException("no such call " + path);
    }

    private Object customerDecision(String transactionOrToken, boolean pay) {
        Map<String, Object> transaction = find(transactionOrToken);
        synchronized (transaction) {
            if ((Integer) transaction.get("status") == PENDING) {
                transaction.put("status", pay ? PAID : REJECTED);
                transaction.put("statusDescription", pay ? "Paid" : "Rejected by the customer");
            }
            return new LinkedHashMap<>(transaction);
        }
    }

    private Map<String, Object> find(String transactionOrToken) {
        for (Map<String, Object> transaction : transactions.values()) {
            if (transactionOrToken.equals(transaction.get("transactionId"))
                    || transactionOrToken.equals(String.valueOf(transaction.get("paymentTokenNumber")))) {
                return transaction;
            }
        }
        throw new IllegalArgumentException("unknown transaction " + transactionOrToken);
    }

    private boolean authorized(HttpExchange exchange, String path) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        String[] user = credentials.substring(0, Math.max(0, credentials.indexOf(':'))).split("\\.");
        return user.length == 3 && user[0].equals(apiKey)
                && credentials.substring(credentials.indexOf(':') + 1).equals(sha256Hex(apiKey + user[1] + user[2] + path + secretKey));
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new MbillsApiStandIn(args[1], args[2])::handle);
        server.start();
        System.out.println("mBills API stand-in at http://127.0.0.1:" + args[0] + "/MBillsWS; start the program with"
                + " -Dmbills.url.production=http://127.0.0.1:" + args[0] + "/MBillsWS -Dmbills.url.staging=http://127.0.0.1:" + args[0] + "/MBillsWS");
    }
}
