/*
 * Requests are served one at a time, since the handler is synchronized over the shared booking,
 * template and folio lists. Each request passes the digest check before it is dispatched by its
 * path.
 */
package si.quasara.clock.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Clock PMS API of one hotel (subscription and account ids are taken as they come):
 * it asks each request for HTTP digest authentication with the API user and key given at its start,
 * holds the bookings given at its start (one default folio each) and the charge templates, finds
 * bookings by room or guest name ({@code /pms_api/.../bookings/find_in_hotel}), gives a booking's
 * default folio and takes charges posted to a folio ({@code /base_api/.../folios/<id>/charges/bulk}),
 * which it prints and keeps on the folio.
 * <p>
 * Start: {@code java -cp stubs/target/classes:$CP si.quasara.clock.standin.ClockPmsStandIn <port> <api user>
 * <api key> <room>=<guest name>... [<charge template name>...]} and the program with
 * {@code -Dquasara.clock.hostname=http://127.0.0.1:<port>}.
 */
public class ClockPmsStandIn {

    private static final String REALM = "clock";
    private static final Pattern FOLIO = Pattern.compile(".*/bookings/(\\d+)/folios/default");
    private static final Pattern CHARGES = Pattern.compile(".*/folios/(\\d+)/charges/bulk");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiUser;
    private final String apiKey;
    private final String nonce = UUID.randomUUID().toString();
    private final List<Map<String, Object>> bookings = new ArrayList<>();
    private final List<Map<String, Object>> chargeTemplates = new ArrayList<>();
    private final Map<Long, List<JsonNode>> folioCharges = new LinkedHashMap<>();

    public ClockPmsStandIn(String apiUser, String apiKey, String[] roomsAndTemplates) {
        this.apiUser = apiUser;
        this.apiKey = apiKey;
        for (String roomOrTemplate : roomsAndTemplates) {
            String[] roomAndGuest = roomOrTemplate.split("=", 2);
            if (roomAndGuest.length == 2) {
                Map<String, Object> booking = new LinkedHashMap<>();
                booking.put("id", 100L + bookings.size());
                booking.put("guest_full_name", roomAndGuest[1]);
                booking.put("guest_first_name", roomAndGuest[1].split(" ")[0]);
                booking.put("guest_last_name", roomAndGuest[1].substring(roomAndGuest[1].indexOf(' ') + 1));
                booking.put("room_number", roomAndGuest[0]);
                booking.put("arrival", LocalDate.now().toString());
                booking.put("departure", LocalDate.now().plusDays(1).toString());
                booking.put("accept_charges", true);
                bookings.add(booking);
                // Ids come from position: the n-th booking given (from 0) gets id 100+n and folio
                // 500+n, and the n-th template gets id 10+n.
                folioCharges.put(500L + bookings.size() - 1, new ArrayList<>());
            } else {
                Map<String, Object> chargeTemplate = new LinkedHashMap<>();
                chargeTemplate.put("id", 10L + chargeTemplates.size());
                chargeTemplate.put("text", roomOrTemplate);
                chargeTemplates.add(chargeTemplate);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object answer = null;
        int status = 200;
        Matcher folio = FOLIO.matcher(path);
        Matcher charges = CHARGES.matcher(path);
        if (!authorized(exchange)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + REALM + "\"");
            status = 401;
        } else if (path.endsWith("/charge_templates")) {
            answer = chargeTemplates;
        } else if (path.endsWith("/bookings/find_in_hotel")) {
            answer = findBookings(query(exchange, "room_name"), query(exchange, "main_guest_free_text_search"));
        } else if (folio.matches()) {
            // Booking 102 maps to folio 502. A booking id that was not given maps to no kept folio
            // and gets 404.
            long folioId = 500L + Long.parseLong(folio.group(1)) - 100L;
            if (folioCharges.containsKey(folioId)) {
                answer = Map.of("id", folioId);
            } else {
                status = 404;
                answer = Map.of("error", "Booking not found");
            }
        } else if (charges.matches() && "POST".equals(exchange.getRequestMethod())) {
            long folioId = Long.parseLong(charges.group(1));
            List<JsonNode> folioLines = folioCharges.get(folioId);
            if (folioLines == null) {
                status = 404;
                answer = Map.of("error", "Folio not found");
            } else {
                for (JsonNode charge : mapper.readTree(body).path("charges")) {
                    if (charge.hasNonNull("charge_template_id") && chargeTemplates.stream().noneMatch(t -> t.get("id").equals(charge.get("charge_template_id").asLong()))) {
                        status = 400;
                        answer = Map.of("error", "Unknown charge template " + charge.get("charge_template_id").asLong());
                    }
                }
                if (status == 200) {
                    // Charges live only in this process's memory and are lost when it stops.
                    mapper.readTree(body).path("charges").forEach(folioLines::add);
                    System.out.println("Folio " + folioId + " charged: " + new String(body, StandardCharsets.UTF_8));
                    System.out.println("Folio " + folioId + " holds " + folioLines.size() + " charges");
                    status = 201;
                }
            }
        } else {
            status = 404;
        }
        byte[] bytes = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private List<Map<String, Object>> findBookings(String roomName, String guestName) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> booking : bookings) {
            if (roomName == null || roomName.isEmpty() || roomName.equals(booking.get("room_number"))
                    || guestName != null && ((String) booking.get("guest_full_name")).toLowerCase().contains(guestName.toLowerCase())) {
                found.add(booking);
            }
        }
        return found;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith(name + "=")) {
                    // The value is taken as sent, without URL decoding, so a guest name sent as
                    // Ana%20Novak is compared with those characters, unlike a real server.
                    return parameter.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /**
     * RFC 2617 digest with qop "auth": the answer is MD5(MD5(user:realm:key):nonce:nc:cnonce:auth:MD5(method:uri)).
     */
    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher field = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(authorization);
        while (field.find()) {
            fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
        }
        String ha1 = md5(apiUser + ":" + REALM + ":" + apiKey);
        String ha2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
        return apiUser.equals(fields.get("username")) && nonce.equals(fields.get("nonce"))
                && md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + ha2).equals(fields.get("response"));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        ClockPmsStandIn standIn = new ClockPmsStandIn(args[1], args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Clock PMS stand-in at http://127.0.0.1:" + args[0] + "; start the program with -Dquasara.clock.hostname=http://127.0.0.1:" + args[0]);
    }
}
