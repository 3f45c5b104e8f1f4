/*
 * Tests the cloud client end to end against a local HttpServer that stands in for the sync
 * endpoint. Each test queues canned JSON answers in responses. The handler records every request
 * body in requests and replies with the next queued answer, so answers are matched to requests
 * strictly in order. The endpoint reaches the client through a system property set before each
 * test and cleared after it.
 */
package si.quasara.adyen.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.adyen.enums.Environment;
import com.sun.net.httpserver.HttpServer;

import si.quasara.adyen.terminal.print.Document;
import si.quasara.adyen.terminal.print.Printer;
import si.quasara.adyen.terminal.transaction.ErrorCondition;
import si.quasara.adyen.terminal.transaction.Payment;
import si.quasara.adyen.terminal.transaction.PaymentResult;

public class AdyenCloudApiImplTest {

	/**
	 * ServiceID, SaleID and POIID match the values that api() and the tests pass in, so a reply
	 * reads as the answer to the request just sent.
	 */
	private static final String HEADER = "\"MessageHeader\":{\"ProtocolVersion\":\"3.0\",\"MessageClass\":\"Service\",\"MessageType\":\"Response\",\"ServiceID\":\"S1\",\"SaleID\":\"POS1\",\"POIID\":\"P400-1\"}";

	private HttpServer server;
	private final LinkedList<String> responses = new LinkedList<>();
	private final List<String> requests = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Recorded before replying, so a test can assert on the exact JSON the client sent.
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// removeFirst throws when the queue is empty, so each test must queue one answer for
			// every request it expects the client to make.
			byte[] body = responses.removeFirst().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty(CloudApiConfig.ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/sync");
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Cleared so the endpoint does not carry over to other tests in the same JVM.
		System.clearProperty(CloudApiConfig.ENDPOINT_PROPERTY);
	}

	private AdyenApi api() {
		return new AdyenCloudApiImpl(new CloudApiConfig(Environment.TEST, "key"), "POS1", "P400-1", "Test");
	}

	@Test
	public void refusedPaymentCarriesConditionAndReason() throws Exception {
		// The AdditionalResponse is form-encoded. The test expects '+' to be decoded to a space
		// ("Not enough balance") and the pspReference to be readable through getAdditionalData.
		responses.add("{\"SaleToPOIResponse\":{" + HEADER + ",\"PaymentResponse\":{\"Response\":{\"Result\":\"Failure\","
				+ "\"ErrorCondition\":\"Refusal\",\"AdditionalResponse\":\"refusalReason=Not+enough+balance&pspReference=PSP1\"},"
				+ "\"POIData\":{\"POITransactionID\":{\"TransactionID\":\"12.345\",\"TimeStamp\":\"2024-01-01T10:00:00.000Z\"}}}}}");
		Payment payment = new Payment(new BigDecimal("12.50"), "EUR", false, false, "INV-1");

		PaymentResult result = api().processPayment("S1", payment);

		// The amount must be sent with its scale kept, 12.50 rather than 12.5.
		assertTrue(requests.get(0), requests.get(0).contains("\"RequestedAmount\":12.50"));
		assertEquals(Status.FAILURE, result.getStatus());
		assertEquals(ErrorCondition.REFUSAL, result.getErrorCondition());
		assertEquals("Not enough balance", result.getAdditionalResponseObject().getRefusalReason());
		assertEquals("PSP1", result.getAdditionalData().getPspReference());
		assertEquals("12.345", result.getPoiTransactionId());
		assertEquals("S1", result.getServiceId());
	}

	@Test
	public void declinedPaymentWithoutAcquirerDataKeepsItsCardData() throws Exception {
		// There is no AdditionalResponse here. The masked card number must still come from
		// PaymentResult.PaymentInstrumentData.CardData.
		responses.add("{\"SaleToPOIResponse\":{" + HEADER + ",\"PaymentResponse\":{\"Response\":{\"Result\":\"Failure\",\"ErrorCondition\":\"Refusal\"},"
				+ "\"POIData\":{\"POITransactionID\":{\"TransactionID\":\"12.346\",\"TimeStamp\":\"2024-01-01T10:00:00.000Z\"}},"
				+ "\"PaymentResult\":{\"PaymentInstrumentData\":{\"PaymentInstrumentType\":\"Card\",\"CardData\":{\"PaymentBrand\":\"mc\",\"MaskedPan\":\"541333 **** 9999\"}}}}}}");

		PaymentResult result = api().processPayment("S1", new Payment(new BigDecimal("12.50"), "EUR", false, false, "INV-2"));

		assertEquals(ErrorCondition.REFUSAL, result.getErrorCondition());
		assertEquals("541333 **** 9999", result.getMaskedCardNumber());
	}

	@Test
	public void abortedPrintIsResentUnderNewServiceId() throws Exception {
		// The document yields two outputs, text then QR code. The first answer aborts the text,
		// the second answers its resend, and the third answers the QR code.
		responses.add("{\"SaleToPOIResponse\":{" + HEADER + ",\"PrintResponse\":{\"Response\":{\"Result\":\"Failure\",\"ErrorCondition\":\"Aborted\"}}}}");
		responses.add("{\"SaleToPOIResponse\":{" + HEADER + ",\"PrintResponse\":{\"Response\":{\"Result\":\"Success\"}}}}");
		responses.add("{\"SaleToPOIResponse\":{" + HEADER + ",\"PrintResponse\":{\"Response\":{\"Result\":\"Success\"}}}}");

		PrintingResult result = api().printOnTerminalPrinter(new Document() {
			@Override
			public void prepareDocument(Printer printer) {
				printer.printCenter("Receipt");
				// Widths are 32/2=16 and 32/4=8, which leaves 32-16-8=8 for the last string.
				// "Pizza" padded right to 16 and "1x" padded left to 8 give 11+6=17 spaces before
				// "1x". "11.00" padded left to 8 adds 3 spaces. The third alignment is never read.
				printer.printColumns(new int[] {2, 4}, new char[] {'L', 'R', 'R'}, "Pizza", "1x", "11.00");
				printer.printQrCode("QR-VALUE");
			}
		});

		// OK because the resend succeeded, while the details still keep the abort note.
		assertEquals(Status.OK, result.getStatus());
		assertTrue(result.getDetails().contains("Print request was aborted"));
		assertEquals(3, requests.size());
		assertTrue(requests.get(0), requests.get(0).contains("Pizza" + " ".repeat(17) + "1x   11.00"));
		// With the ServiceID removed, the resend is identical to the first request, so only the
		// service id was renewed.
		assertEquals(requests.get(0).replaceAll("\"ServiceID\":\"\\w+\"", ""), requests.get(1).replaceAll("\"ServiceID\":\"\\w+\"", ""));
		assertTrue(requests.get(2), requests.get(2).contains("\"BarcodeValue\":\"QR-VALUE\""));
	}
}
