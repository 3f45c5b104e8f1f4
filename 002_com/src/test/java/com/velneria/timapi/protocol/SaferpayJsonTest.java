/*
 * Checks that Saferpay capture messages convert between JSON text and their typed objects. The
 * first test parses a capture response and reads values nested in its header, its status and its
 * date. The second test builds a capture request, writes it to text, parses that text into a new
 * request and compares the values.
 */
package com.velneria.timapi.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.velneria.timapi.protocol.saferpay.Amount;
import com.velneria.timapi.protocol.saferpay.RequestHeader;
import com.velneria.timapi.protocol.saferpay.Request_Capture;
import com.velneria.timapi.protocol.saferpay.Response_Capture;
import com.velneria.timapi.protocol.saferpay.TransactionReference;

public class SaferpayJsonTest {

	@Test
	public void readsCaptureResponse() {
		// The response header is a nested object, and the date has a +02:00 offset; the last
		// assertion expects its day to come out as 15.
		JsonNode node = new JsonReader().readJson("{\"ResponseHeader\":{\"SpecVersion\":\"1.10\",\"RequestId\":\"r1\"},"
				+ "\"CaptureId\":\"c-1\",\"Status\":\"CAPTURED\",\"Date\":\"2024-06-15T12:30:00.000+02:00\"}");

		// The response object is built straight from the parsed node, with no separate mapping
		// step.
		Response_Capture response = new Response_Capture(node);

		assertEquals("r1", response.getResponseHeader().getRequestId());
		assertEquals("CAPTURED", response.getStatus());
		assertEquals(15, response.getDate().getDay());
	}

	@Test
	public void captureRequestSurvivesWritingAndReading() {
		// The request's amount value is a string ("1250"), while the customer id and retry
		// indicator are longs; the round trip has to keep both kinds.
		Request_Capture request = new Request_Capture();
		TransactionReference reference = new TransactionReference();
		reference.setTransactionId("t-9");
		request.setTransactionReference(reference);
		Amount amount = new Amount();
		amount.setValue("1250");
		amount.setCurrencyCode("EUR");
		request.setAmount(amount);
		RequestHeader header = new RequestHeader();
		header.setSpecVersion("1.10");
		header.setRequestId("r2");
		header.setCustomerId(4711L);
		header.setRetryIndicator(0L);
		request.setRequestHeader(header);

		// Round trip: typed request to node, node to text, text back to node, node to a new
		// request.
		String json = new JsonWriter().writeJson(request.toJsonNode());
		Request_Capture read = new Request_Capture(new JsonReader().readJson(json));

		assertEquals("t-9", read.getTransactionReference().getTransactionId());
		assertEquals("1250", read.getAmount().getValue());
		// The customer id is a Long, so the expected value is boxed to Long as well and both sides
		// have the same type.
		assertEquals(Long.valueOf(4711), read.getRequestHeader().getCustomerId());
	}
}
