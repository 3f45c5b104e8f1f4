/*
 * Runs ClockServiceApiClientImpl against an in-process HttpServer that demands digest
 * authentication. The handler answers 401 with a Digest challenge unless the Authorization carries
 * the response it computes itself from user, key and the fixed nonce. Authenticated calls to a
 * path ending in /charges/bulk are refused with 400 and an error body, and any other path gets one
 * booking. startServer publishes the server's port in the quasara.clock.hostname property before
 * any client is made, and both tests share the one server.
 */
package si.quasara.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import si.quasara.clock.service.dto.Booking;
import si.quasara.clock.service.dto.Charge;
import si.quasara.clock.service.dto.ChargeList;

public class ClockServiceApiClientImplTest {

	private static HttpServer server;
	/**
	 * Set by the server thread when an authenticated bulk request arrives, so the test can inspect
	 * what was posted.
	 */
	private static String chargesBody;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !authorization.contains("response=\"" + expectedResponse(exchange, authorization) + "\"")) {
				// The realm, nonce and qop given here are the constants that expectedResponse
				// hashes with.
				exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"clock\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op\"");
				respond(exchange, 401, "");
			} else if (exchange.getRequestURI().getPath().endsWith("/charges/bulk")) {
				chargesBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// The body is read before replying, so the refused request is still recorded.
				respond(exchange, 400, "{\"error\":\"Folio is closed\"}");
			} else {
				// Fields missing here, such as the guest names and dates, come back null in
				// Booking.
				respond(exchange, 200, "[{\"id\":7,\"guest_full_name\":\"Ana Novak\",\"room_number\":\"101\",\"accept_charges\":true}]");
			}
		});
		server.start();
		System.setProperty("quasara.clock.hostname", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void findsBookingAfterDigestChallenge() throws Exception {
		// user and key are the credentials the server hashes as user:clock:key.
		List<Booking> bookings = new ClockServiceApiClientImpl("user", "key", 1L, 2L).findBooking("101");
		assertEquals(1, bookings.size());
		assertEquals(Long.valueOf(7), bookings.get(0).getId());
		assertEquals("101", bookings.get(0).getRoomNumber());
		assertTrue(bookings.get(0).isAcceptCharges());
	}

	@Test
	public void refusedChargesReportServerError() {
		ChargeList charges = new ChargeList();
		Charge charge = new Charge();
		charge.setText("Coffee");
		charge.setPrice(new BigDecimal("2.50"));
		// A negative quantity checks that the sign survives into the posted JSON.
		charge.setQuantity(-1);
		charges.addCharge(charge);
		try {
			new ClockServiceApiClientImpl("user", "key", 1L, 2L).addCharges(5L, charges);
			fail();
		} catch (ClockServiceApiException e) {
			assertEquals("Folio is closed", e.getMessage());
			assertTrue(chargesBody, chargesBody.contains("\"text\":\"Coffee\"") && chargesBody.contains("\"quantity\":-1"));
		}
	}

	/**
	 * Recomputes only the qop=auth answer, with nonce count 00000001 and the cnonce the client
	 * sent; with no cnonce it returns null.
	 */
	private static String expectedResponse(HttpExchange exchange, String authorization) {
		Matcher cnonce = Pattern.compile("cnonce=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
		if (!cnonce.find()) {
			return null;
		}
		String ha1 = md5("user:clock:key");
		String ha2 = md5(exchange.getRequestMethod() + ":" + exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
		return md5(ha1 + ":n0nce:00000001:" + cnonce.group(1) + ":auth:" + ha2);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// For HttpServer a length of -1 means no body, while 0 would mean a chunked body, so empty
		// replies pass -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
