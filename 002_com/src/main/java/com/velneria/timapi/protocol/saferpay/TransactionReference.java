package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Reference to a transaction by its Saferpay ID, its order ID, or both. Both fields are optional,
 * so an empty reference serialises to a bare TransactionReference node.
 */
public class TransactionReference extends SaferpayContainer {
	/**
	 * @return the transactionId
	 */
	public String getTransactionId() {
		return m_TransactionId;
	}

	/**
	 * @param transactionId
	 *            the transactionId to set
	 */
	public void setTransactionId(String transactionId) {
		m_TransactionId = transactionId;
	}

	/**
	 * @return the orderId
	 */
	public String getOrderId() {
		return m_OrderId;
	}

	/**
	 * @param orderId
	 *            the orderId to set
	 */
	public void setOrderId(String orderId) {
		m_OrderId = orderId;
	}

	public TransactionReference() {
		super();
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public TransactionReference(TransactionReference src) {
		// Both fields are immutable strings, so copying the references gives an independent copy.
		super(src);
		m_TransactionId = src.m_TransactionId;
		m_OrderId = src.m_OrderId;
	}

	/**
	 * 
	 * @param node
	 *            JSON representation
	 */
	public TransactionReference(JsonNode node) {
		super();
		// Each field is read only when present. A missing child keeps the field null, and
		// toJsonNode leaves it out again.
		if (jsonHasChild(node, "TransactionId")) {
			m_TransactionId = (String) jsonGetChild(node, "TransactionId")
					.getValue();
		}
		if (jsonHasChild(node, "OrderId")) {
			m_OrderId = (String) jsonGetChild(node, "OrderId").getValue();
		}
	}

	/**
	 * Optional: saferpay transaction ID
	 */
	private String m_TransactionId = null;

	/**
	 * Optional: order ID
	 */
	private String m_OrderId = null;

	/**
	 * 
	 * @return JSON representation
	 */
	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("TransactionReference");
		if (m_TransactionId != null) {
			jsonAddChild(node, "TransactionId", m_TransactionId);
		}
		if (m_OrderId != null) {
			jsonAddChild(node, "OrderId", m_OrderId);
		}
		return node;
	}
}
