/*
 * Holds extra order data, a MyWorldCardData with a card number and a sent flag, and converts it to
 * and from JSON through JsonSerDeserializer.
 */
package si.quasara.blagajna.order.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import si.quasara.blagajna.user.data.JsonSerDeserializer;

public class OrderExtraData {

	private MyWorldCardData myworldCardData;

	public MyWorldCardData getMyworldCardData() {
		return myworldCardData;
	}

	public void setMyworldCardData(MyWorldCardData myworldCardData) {
		this.myworldCardData = myworldCardData;
	}

	/**
	 * A parse failure prints the stack trace and returns null, so callers must handle null.
	 */
	static OrderExtraData fromJson(String json) {
		try {
			return new JsonSerDeserializer<OrderExtraData>().fromJson(json, OrderExtraData.class);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A serialization failure prints the stack trace and returns null instead of a JSON string.
	 */
	String toJson() {
		try {
			return new JsonSerDeserializer<OrderExtraData>().toJson(this);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static class MyWorldCardData {
		private String cardNumber;
		private boolean sent;

		public String getCardNumber() {
			return cardNumber;
		}

		public void setCardNumber(String cardNumber) {
			this.cardNumber = cardNumber;
		}

		public boolean isSent() {
			return sent;
		}

		public void setSent(boolean sent) {
			this.sent = sent;
		}
	}

}
