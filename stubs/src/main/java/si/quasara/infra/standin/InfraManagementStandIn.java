package si.quasara.infra.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plain stand-in for the maker's infra management service: it takes the incidents and messages put
 * to it as JSON ({@code PUT /rest/ecr/v1/infraevent/incident/<id>} or {@code .../message/<id>}) and
 * gives them to each workstation that asks, one by id or all; it accepts a workstation's
 * registration and holds no management commands (the service that commands the cash registers is
 * not rebuilt).
 * <p>
 * Start: {@code java -cp stubs/target/classes si.quasara.infra.standin.InfraManagementStandIn <port>}
 * and the program with {@code -Dquasara.infraManagement.hostname=http://127.0.0.1:<port>/}.
 */
public class InfraManagementStandIn {

    private static final String EVENTS = "/rest/ecr/v1/infraevent/";

    private final Map<String, Map<String, String>> eventsByKind = new ConcurrentHashMap<>();

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] parts = path.startsWith(EVENTS) ? path.substring(EVENTS.length()).split("/") : new String[0];
        String answer = null;
        int status = 404;
        if (path.startsWith("/rest/ecr/v1/register/")) {
            System.out.println("Workstation " + path.substring("/rest/ecr/v1/register/".length()) + " registered: "
                    + new String(body, StandardCharsets.UTF_8));
            status = 204;
        } else if (parts.length > 0) {
            Map<String, String> events = eventsByKind.computeIfAbsent(parts[0], kind -> new ConcurrentHashMap<>());
            if (parts.length == 1) {
                answer = "[" + String.join(",", events.values()) + "]";
                System.out.println(parts[0] + " events given to " + exchange.getRequestHeaders().getFirst("workstation-uuid") + ": " + events.size());
            } else if ("PUT".equals(exchange.getRequestMethod()) && !parts[0].equals("management")) {
                events.put(parts[1], new String(body, StandardCharsets.UTF_8));
                status = 204;
            } else {
                answer = events.get(parts[parts.length - 1]);
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? status : 200, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new InfraManagementStandIn()::handle);
        server.start();
        System.out.println("Infra management stand-in at http://127.0.0.1:" + args[0] + "/");
    }
}
