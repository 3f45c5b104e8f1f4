package si.quasara.payment.platform.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the maker's payment platform, the service that records the merchants' Adyen card
 * transactions and holds their balance accounts (client 035_client, API 036_v1).
 * <p>
 * ECR API ({@code /rest/ecr/v1}, each request with its {@code merchant-id} header): it holds the
 * transactions that reach it, each put as JSON to {@code /transaction/<pspReference>} (the fields of
 * TransactionData, the timestamp in milliseconds, with {@code merchantReference}, {@code storeId} and,
 * for a refund, {@code relatedDocumentNumber}), and finds a merchant's transaction by document number
 * and year, related document number and year, merchant reference or PSP reference, and the most recent
 * of a store not older than two hours; 404 where it holds none.
 * <p>
 * Internal API ({@code /rest/mg/internal/v1}, basic authentication {@code mg_internal} with the password
 * given at its start): it holds the balance accounts put to {@code /merchant/<tax number>/balanceAccount/<id>}
 * (the fields of BalanceAccount), lists a merchant's accounts (404 for an unknown merchant) and makes a
 * fund transfer from an account: INITIATED, and the amount taken from the account, when it allows payouts
 * and holds the amount, else NOT_ALLOWED, INSUFICIENT_BALANCE or ZERO_VALUE.
 * <p>
 * Start: {@code java -cp stubs/target/classes:$CP si.quasara.payment.platform.standin.PaymentPlatformStandIn <port> <internal password>}
 * and the program with {@code -Dpayment.platform.api.url=http://127.0.0.1:<port>/}.
 */
public class PaymentPlatformStandIn {

    private static final String ECR = "/rest/ecr/v1/";
    private static final String MG = "/rest/mg/internal/v1/";
    private static final long TWO_HOURS = 2 * 3600 * 1000L;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, List<ObjectNode>> transactionsByMerchant = new ConcurrentHashMap<>();
    private final Map<String, Map<String, ObjectNode>> accountsByTaxNumber = new ConcurrentHashMap<>();
    private final AtomicInteger transferCounter = new AtomicInteger();
    private final String internalAuthorization;

    public PaymentPlatformStandIn(String internalPassword) {
        internalAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString(("mg_internal:" + internalPassword).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 404;
        Object answer = null;
        try {
            if (path.startsWith(ECR)) {
                String merchantId = exchange.getRequestHeaders().getFirst("merchant-id");
                System.out.println(exchange.getRequestMethod() + " " + path + " merchant-id " + merchantId);
                answer = merchantId == null ? null : ecr(exchange.getRequestMethod(), path.substring(ECR.length()).split("/"), merchantId, body);
            } else if (path.startsWith(MG)) {
                System.out.println(exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
                if (!internalAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else {
                    answer = internal(path.substring(MG.length()).split("/"), body);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Refused: " + e);
            status = 400;
        }
        byte[] bytes = answer == null || answer == Boolean.TRUE ? new byte[0] : mapper.writeValueAsBytes(answer);
        status = answer == null ? status : bytes.length == 0 ? 204 : 200;
        System.out.println("-> " + status + " " + new String(bytes, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object ecr(String method, String[] parts, String merchantId, byte[] body) throws IOException {
        List<ObjectNode> transactions = transactionsByMerchant.computeIfAbsent(merchantId, id -> new ArrayList<>());
        if ("PUT".equals(method) && parts.length == 2 && parts[0].equals("transaction")) {
            ObjectNode transaction = (ObjectNode) mapper.readTree(body);
            transaction.put("pspReference", parts[1]);
            transactions.removeIf(t -> parts[1].equals(t.path("pspReference").asText()));
            transactions.add(transaction);
            return Boolean.TRUE;
        }
        if (parts.length == 3 && parts[0].equals("transaction") && parts[1].equals("mostrecent")) {
            long since = System.currentTimeMillis() - TWO_HOURS;
            return latest(transactions, t -> parts[2].equals(t.path("storeId").asText()) && t.path("timestamp").asLong() >= since);
        }
        if (parts.length < 4 || !parts[0].equals("transaction") || !parts[1].equals("status")) {
            return null;
        }
        switch (parts[2]) {
            case "documentNumber":
            case "relatedDocumentNumber":
                String field = parts[2];
                int year = Integer.parseInt(parts[3]);
                String documentNumber = parts.length > 4 ? parts[4] : "";
                return latest(transactions, t -> documentNumber.equals(t.path(field).asText())
                        && Instant.ofEpochMilli(t.path("timestamp").asLong()).atZone(ZoneId.of("CET")).getYear() == year);
            case "merchantReference":
            case "pspReference":
                return latest(transactions, t -> parts[3].equals(t.path(parts[2]).asText()));
            default:
                return null;
        }
    }

    private ObjectNode latest(List<ObjectNode> transactions, Predicate<ObjectNode> filter) {
        return transactions.stream().filter(filter)
                .max(Comparator.comparingLong(t -> t.path("timestamp").asLong())).orElse(null);
    }

    private Object internal(String[] parts, byte[] body) throws IOException {
        if (parts.length >= 3 && parts[0].equals("merchant") && parts[2].equals("balanceAccount")) {
            if (parts.length == 4) {
                ObjectNode account = (ObjectNode) mapper.readTree(body);
                account.put("id", parts[3]);
                accountsByTaxNumber.computeIfAbsent(parts[1], taxNumber -> new ConcurrentHashMap<>()).put(parts[3], account);
                return Boolean.TRUE;
            }
            Map<String, ObjectNode> accounts = accountsByTaxNumber.get(parts[1]);
            return accounts == null ? null : new ArrayList<>(accounts.values());
        }
        if (!String.join("/", parts).equals("fund/transfer/toQuasara")) {
            return null;
        }
        ObjectNode request = (ObjectNode) mapper.readTree(body);
        ObjectNode account = accountsByTaxNumber.values().stream()
                .map(accounts -> accounts.get(request.path("sourceBalanceAccountId").asText()))
                .filter(a -> a != null).findFirst().orElse(null);
        BigDecimal amount = request.path("amount").decimalValue();
        String status;
        if (account == null || !account.path("allowPayout").asBoolean()) {
            status = "NOT_ALLOWED";
        } else if (amount.signum() <= 0) {
            status = "ZERO_VALUE";
        } else if (account.path("availableAmount").decimalValue().compareTo(amount) < 0) {
            status = "INSUFICIENT_BALANCE";
        } else {
            account.put("availableAmount", account.path("availableAmount").decimalValue().subtract(amount));
            status = "INITIATED";
        }
        ObjectNode transfer = mapper.createObjectNode();
        transfer.put("id", "FT" + transferCounter.incrementAndGet());
        transfer.put("status", status);
        transfer.set("type", request.path("type"));
        transfer.put("amount", amount);
        return transfer;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new PaymentPlatformStandIn(args.length > 1 ? args[1] : "")::handle);
        server.start();
        System.out.println("Payment platform stand-in at http://127.0.0.1:" + args[0] + "/; start the program with -Dpayment.platform.api.url=http://127.0.0.1:" + args[0] + "/");
    }
}
