/*
 * Each HTTP request is parsed, dispatched by the message it carries and answered from two
 * in-memory payment maps, which start empty on each run and are lost when it stops.
 */
package si.quasara.adyen.standin;

import com.adyen.model.nexo.AmountsResp;
import com.adyen.model.nexo.CardData;
import com.adyen.model.nexo.DiagnosisResponse;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.GlobalStatusType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.OutputText;
import com.adyen.model.nexo.POIData;
import com.adyen.model.nexo.POIStatus;
import com.adyen.model.nexo.PaymentAcquirerData;
import com.adyen.model.nexo.PaymentInstrumentData;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentResponse;
import com.adyen.model.nexo.PaymentResult;
import com.adyen.model.nexo.PrintResponse;
import com.adyen.model.nexo.PrinterStatusType;
import com.adyen.model.nexo.RepeatedMessageResponse;
import com.adyen.model.nexo.RepeatedResponseMessageBody;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResultType;
import com.adyen.model.nexo.ReversalResponse;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.nexo.TransactionStatusResponse;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.DatatypeFactory;

/**
 * Stand-in for an Adyen card payment terminal reached through Adyen's cloud terminal API (the sync
 * endpoint): not Adyen's code, a plain terminal that lets the program's plug-in run. It approves
 * each payment request for the amount asked, with one made-up card, and keeps it by its service ID;
 * it reverses a payment it approved once (by its POI transaction ID), answers a transaction status
 * request with the payment it approved under that service ID, a diagnosis with the store ID given
 * at its start, and prints print requests to its output. An abort or enable-service request is
 * answered "ok". It checks no API key.
 * Start: java -cp stubs/target/classes:$CP si.quasara.adyen.standin.AdyenTerminalStandIn port storeId
 */
public class AdyenTerminalStandIn {

	private static final String BATCH = "1";
	private static final String CARD_BRAND = "mc";
	private static final String MASKED_PAN = "541333 **** 9999";

	private final Gson gson = TerminalAPIGsonBuilder.create();
	private final String storeId;
	private final AtomicInteger transactionCounter = new AtomicInteger();
	private final Map<String, PaymentResponse> paymentsByServiceId = new ConcurrentHashMap<>();
	private final Map<String, PaymentResponse> paymentsByPoiTransactionId = new ConcurrentHashMap<>();

	public AdyenTerminalStandIn(String storeId) {
		this.storeId = storeId;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		AdyenTerminalStandIn standIn = new AdyenTerminalStandIn(args.length > 1 ? args[1] : "STORE1");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		System.out.println("Adyen terminal stand-in on port " + port + ", store ID " + standIn.storeId
				+ "; start the program with -Dquasara.adyen.cloudEndpoint=http://127.0.0.1:" + port + "/sync");
	}

	private void handle(HttpExchange exchange) {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("<< " + body);
			// The library writes SaleToAcquirerData as Base64 text and reads it back only as an object;
			// the stand-in does not need it.
			JsonObject request = JsonParser.parseString(body).getAsJsonObject();
			JsonObject paymentRequest = request.getAsJsonObject("SaleToPOIRequest").getAsJsonObject("PaymentRequest");
			if (paymentRequest != null)
				paymentRequest.getAsJsonObject("SaleData").remove("SaleToAcquirerData");
			String answer = answer(gson.fromJson(request, TerminalAPIRequest.class).getSaleToPOIRequest());
			System.out.println(">> " + answer);
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	String answer(SaleToPOIRequest request) throws Exception {
		SaleToPOIResponse response = new SaleToPOIResponse();
		MessageHeader header = request.getMessageHeader();
		header.setMessageType(MessageType.RESPONSE);
		response.setMessageHeader(header);
		if (request.getPaymentRequest() != null) {
			response.setPaymentResponse(pay(header, request.getPaymentRequest()));
		} else if (request.getReversalRequest() != null) {
			response.setReversalResponse(reverse(header.getPOIID(), request.getReversalRequest().getOriginalPOITransaction().getPOITransactionID().getTransactionID()));
		} else if (request.getTransactionStatusRequest() != null) {
			response.setTransactionStatusResponse(status(request.getTransactionStatusRequest().getMessageReference().getServiceID()));
		} else if (request.getDiagnosisRequest() != null) {
			response.setDiagnosisResponse(diagnose(header.getPOIID()));
		} else if (request.getPrintRequest() != null) {
			// Receipts go to standard output, and the answer is always success with a
			// cashier-receipt qualifier, whatever the request asked to print.
			for (OutputText text : request.getPrintRequest().getPrintOutput().getOutputContent().getOutputText())
				System.out.println("PRINT " + text.getText());
			PrintResponse printResponse = new PrintResponse();
			printResponse.setResponse(result(ResultType.SUCCESS, null, ""));
			printResponse.setDocumentQualifier(DocumentQualifierType.CASHIER_RECEIPT);
			response.setPrintResponse(printResponse);
		} else {
			return "ok";
		}
		TerminalAPIResponse terminalResponse = new TerminalAPIResponse();
		terminalResponse.setSaleToPOIResponse(response);
		return gson.toJson(terminalResponse);
	}

	private PaymentResponse pay(MessageHeader header, PaymentRequest request) throws Exception {
		BigDecimal amount = request.getPaymentTransaction().getAmountsReq().getRequestedAmount();
		String currency = request.getPaymentTransaction().getAmountsReq().getCurrency();
		String poiTransactionId = BATCH + "." + System.currentTimeMillis() + transactionCounter.incrementAndGet();

		PaymentResponse response = new PaymentResponse();
		response.setPOIData(poiData(poiTransactionId));
		response.setResponse(result(ResultType.SUCCESS, null, "tid=" + header.getPOIID()
				+ "&merchantReference=" + encode(request.getSaleData().getSaleTransactionID().getTransactionID())
				+ "&paymentMethod=" + CARD_BRAND + "&posAuthAmountValue=" + minorUnits(amount) + "&storeId=" + encode(storeId)));
		PaymentResult paymentResult = new PaymentResult();
		CardData cardData = new CardData();
		cardData.setPaymentBrand(CARD_BRAND);
		cardData.setMaskedPAN(MASKED_PAN);
		PaymentInstrumentData instrumentData = new PaymentInstrumentData();
		instrumentData.setCardData(cardData);
		paymentResult.setPaymentInstrumentData(instrumentData);
		AmountsResp amounts = new AmountsResp();
		amounts.setAuthorizedAmount(amount);
		amounts.setCurrency(currency);
		paymentResult.setAmountsResp(amounts);
		PaymentAcquirerData acquirerData = new PaymentAcquirerData();
		// The approval code is the six-digit transaction counter, which reversals also advance.
		// After three payments and two reversals, the next payment gets 000006, where a real
		// payment gets its code from the card issuer.
		acquirerData.setApprovalCode(String.format("%06d", transactionCounter.get()));
		paymentResult.setPaymentAcquirerData(acquirerData);
		response.setPaymentResult(paymentResult);

		paymentsByServiceId.put(header.getServiceID(), response);
		paymentsByPoiTransactionId.put(poiTransactionId, response);
		return response;
	}

	private ReversalResponse reverse(String terminalId, String poiTransactionId) throws Exception {
		ReversalResponse response = new ReversalResponse();
		PaymentResponse payment = paymentsByPoiTransactionId.remove(poiTransactionId);
		if (payment == null) {
			response.setResponse(result(ResultType.FAILURE, ErrorConditionType.NOT_ALLOWED,
					"message=" + encode("Original transaction " + poiTransactionId + " not found or already reversed")));
			return response;
		}
		BigDecimal amount = payment.getPaymentResult().getAmountsResp().getAuthorizedAmount();
		response.setReversedAmount(amount);
		response.setPOIData(poiData(BATCH + "." + System.currentTimeMillis() + transactionCounter.incrementAndGet()));
		response.setResponse(result(ResultType.SUCCESS, null, "tid=" + terminalId + "&paymentMethod=" + CARD_BRAND + "&posAuthAmountValue=" + minorUnits(amount)));
		return response;
	}

	private TransactionStatusResponse status(String serviceId) {
		TransactionStatusResponse response = new TransactionStatusResponse();
		PaymentResponse payment = paymentsByServiceId.get(serviceId);
		if (payment == null) {
			response.setResponse(result(ResultType.FAILURE, ErrorConditionType.NOT_FOUND, "message=" + encode("No transaction with service ID " + serviceId)));
			return response;
		}
		response.setResponse(result(ResultType.SUCCESS, null, ""));
		MessageHeader repeatedHeader = new MessageHeader();
		repeatedHeader.setServiceID(serviceId);
		RepeatedResponseMessageBody body = new RepeatedResponseMessageBody();
		body.setPaymentResponse(payment);
		RepeatedMessageResponse repeated = new RepeatedMessageResponse();
		repeated.setMessageHeader(repeatedHeader);
		repeated.setRepeatedResponseMessageBody(body);
		response.setRepeatedMessageResponse(repeated);
		return response;
	}

	private DiagnosisResponse diagnose(String terminalId) {
		DiagnosisResponse response = new DiagnosisResponse();
		// Battery level, global status and printer status are fixed values here, where a real
		// terminal reports its own state.
		response.setResponse(result(ResultType.SUCCESS, null, "storeId=" + encode(storeId) + "&terminalId=" + encode(terminalId) + "&batteryLevel=100"));
		POIStatus status = new POIStatus();
		status.setGlobalStatus(GlobalStatusType.OK);
		status.setCommunicationOKFlag(true);
		status.setPrinterStatus(PrinterStatusType.OK);
		response.setPOIStatus(status);
		return response;
	}

	private static Response result(ResultType resultType, ErrorConditionType errorCondition, String additionalResponse) {
		Response response = new Response();
		response.setResult(resultType);
		response.setErrorCondition(errorCondition);
		response.setAdditionalResponse(additionalResponse);
		return response;
	}

	private static POIData poiData(String poiTransactionId) throws Exception {
		TransactionIdentification identification = new TransactionIdentification();
		identification.setTransactionID(poiTransactionId);
		identification.setTimeStamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		POIData poiData = new POIData();
		poiData.setPOITransactionID(identification);
		return poiData;
	}

	/**
	 * Always two decimal places: 12.345 moves to 1234.5 and rounds half up to 1235. Adyen counts
	 * minor units by each currency's own exponent, so for a currency without decimals this value
	 * is a hundred times Adyen's.
	 */
	private static String minorUnits(BigDecimal amount) {
		return amount.movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
