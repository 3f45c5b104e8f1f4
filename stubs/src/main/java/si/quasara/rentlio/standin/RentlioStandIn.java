package si.quasara.rentlio.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Rentlio API of one property: it answers requests with the API key given at its
 * start ({@code apiKey} header, 401 to another), holds today's reservations given at its start (a folio
 * each, billed to the guest), lists them ({@code /v1/properties/<id>/reservations/today}, 404 for another
 * property) and takes invoice items posted to a reservation ({@code /v1/reservations/<id>/invoices/items/bulk}),
 * which it prints with the reservation's new total.
 * <p>
 * Start: {@code java -cp stubs/target/classes:$CP si.quasara.rentlio.standin.RentlioStandIn <port> <api key>
 * <property id> <unit>=<guest name>...} and the program with {@code -Drentlio.api.url=http://127.0.0.1:<port>}.
 */
public class RentlioStandIn {

    private static final Pattern TODAY = Pattern.compile("/v1/properties/(\\d+)/reservations/today");
    private static final Pattern ITEMS = Pattern.compile("/v1/reservations/(\\d+)/invoices/items/bulk");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiKey;
    private final String propertyId;
    private final List<Map<String, Object>> reservations = new ArrayList<>();
    private final List<Map<String, Object>> folios = new ArrayList<>();
    private final Map<Integer, BigDecimal> totals = new LinkedHashMap<>();

    public RentlioStandIn(String apiKey, String propertyId, String[] unitsAndGuests) {
        this.apiKey = apiKey;
        this.propertyId = propertyId;
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (String unitAndGuest : unitsAndGuests) {
            String[] parts = unitAndGuest.split("=", 2);
            int id = 70 + reservations.size();
            Map<String, Object> reservation = new LinkedHashMap<>();
            reservation.put("id", id);
            reservation.put("unitName", parts[0]);
            reservation.put("holder", Map.of("name", parts[1]));
            reservation.put("arrivalDate", today);
            reservation.put("departureDate", today + 86400);
            reservations.add(reservation);
            folios.add(Map.of("id", "F" + id, "shortCode", "F" + id, "biller", Map.of("name", parts[1])));
            totals.put(id, BigDecimal.ZERO);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher today = TODAY.matcher(path);
        Matcher items = ITEMS.matcher(path);
        Object answer = null;
        int status;
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
            status = 401;
            answer = Map.of("message", "Unauthorized");
        } else if (today.matches() && today.group(1).equals(propertyId)) {
            status = 200;
            answer = Map.of("reservations", reservations, "folios", folios);
        } else if (items.matches() && "POST".equals(exchange.getRequestMethod()) && totals.containsKey(Integer.valueOf(items.group(1)))) {
            int reservationId = Integer.parseInt(items.group(1));
            BigDecimal total = totals.get(reservationId);
            for (JsonNode item : mapper.readTree(body)) {
                BigDecimal price = item.path("price").decimalValue().multiply(BigDecimal.valueOf(item.path("quantity").asInt()));
                BigDecimal discount = item.path("discountPercent").decimalValue();
                total = total.add(price.subtract(price.multiply(discount).movePointLeft(2)));
            }
            totals.put(reservationId, total);
            System.out.println("Reservation " + reservationId + " invoice items: " + new String(body, StandardCharsets.UTF_8));
            System.out.println("Reservation " + reservationId + " total: " + total);
            status = 204;
        } else {
            status = 404;
            answer = Map.of("message", "Not found");
        }
        byte[] bytes = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        RentlioStandIn standIn = new RentlioStandIn(args[1], args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Rentlio stand-in at http://127.0.0.1:" + args[0] + "; start the program with -Drentlio.api.url=http://127.0.0.1:" + args[0]);
    }
}
