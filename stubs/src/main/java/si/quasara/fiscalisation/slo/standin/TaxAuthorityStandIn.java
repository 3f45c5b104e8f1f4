package si.quasara.fiscalisation.slo.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the tax authority's cash register service on 127.0.0.1, reached through the
 * setting fiscalisation.slo.url.DOMESTIC: it registers business premises and answers each invoice
 * with a new EOR, in tokens whose signature it does not check. It keeps the last request's token.
 * Started on its own (README), it listens on the given port until it is stopped.
 */
public class TaxAuthorityStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;
	private volatile String[] lastToken;
	private volatile int status = 200;

	public static void main(String[] args) throws IOException {
		TaxAuthorityStandIn standIn = new TaxAuthorityStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
		System.out.println("Tax authority stand-in: -Dfiscalisation.slo.url.DOMESTIC="
				+ System.getProperty("fiscalisation.slo.url.DOMESTIC"));
	}

	public TaxAuthorityStandIn() throws IOException {
		this(0);
	}

	public TaxAuthorityStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/cash_registers/invoices", exchange -> {
			lastToken = MAPPER.readTree(exchange.getRequestBody()).path("token").asText().split("\\.");
			String payload = exchange.getRequestURI().getPath().endsWith("/register")
					? "{\"BusinessPremiseResponse\":{}}"
					: "{\"InvoiceResponse\":{\"UniqueInvoiceID\":\"" + UUID.randomUUID() + "\"}}";
			byte[] answer = (status == 200
					? "{\"token\":\"e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln\"}"
					: "unavailable").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.setProperty("fiscalisation.slo.url.DOMESTIC",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/v1/cash_registers");
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** The three parts of the last request's JWS. */
	public String[] getLastToken() {
		return lastToken;
	}

	/** The payload of the last request. */
	public JsonNode getLastRequest() throws IOException {
		return MAPPER.readTree(Base64.getUrlDecoder().decode(lastToken[1]));
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("fiscalisation.slo.url.DOMESTIC");
	}
}
