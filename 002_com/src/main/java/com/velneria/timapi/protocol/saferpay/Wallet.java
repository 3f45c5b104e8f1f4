/*
 * Holds a wallet entry for the Saferpay JSON protocol, with a mandatory type, an optional list of
 * payment method names and two optional flags, and converts it to and from a JsonNode. Each
 * optional member stays null when its key is absent and is then left out of the output, so parsing
 * and writing again keeps the same set of keys. The copy constructor gives the copy its own
 * payment method list.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

import java.util.ArrayList;
import java.util.List;

public class Wallet extends SaferpayContainer {
	/**
	 * @return the type
	 */
	public String getType() {
		return m_Type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		m_Type = type;
	}

	/**
	 * @return the paymentMethods
	 */
	public List<String> getPaymentMethods() {
		// Returns the live list, not a copy, so changes made by the caller alter what toJsonNode
		// writes; null means the key is absent.
		return m_PaymentMethods;
	}

	/**
	 * @param paymentMethods
	 *            the paymentMethods to set
	 */
	public void setPaymentMethods(List<String> paymentMethods) {
		m_PaymentMethods = paymentMethods;
	}

	/**
	 * @return the requestDeliveryAddress
	 */
	public Boolean getRequestDeliveryAddress() {
		return m_RequestDeliveryAddress;
	}

	/**
	 * @param requestDeliveryAddress
	 *            the requestDeliveryAddress to set
	 */
	public void setRequestDeliveryAddress(Boolean requestDeliveryAddress) {
		m_RequestDeliveryAddress = requestDeliveryAddress;
	}

	/**
	 * @return the enableAmountAdjustment
	 */
	public Boolean getEnableAmountAdjustment() {
		return m_EnableAmountAdjustment;
	}

	/**
	 * @param enableAmountAdjustment
	 *            the enableAmountAdjustment to set
	 */
	public void setEnableAmountAdjustment(Boolean enableAmountAdjustment) {
		m_EnableAmountAdjustment = enableAmountAdjustment;
	}

	public Wallet() {
		super();
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public Wallet(Wallet src) {
		super(src);
		m_Type = src.m_Type;
		// A null list stays null in the copy instead of becoming empty, so the copy still omits
		// PaymentMethods when serialized.
		if (src.m_PaymentMethods != null) {
			m_PaymentMethods = new ArrayList<>();
			for (String paymentMethod : src.m_PaymentMethods) {
				m_PaymentMethods.add(paymentMethod);
			}
		}
		m_RequestDeliveryAddress = src.m_RequestDeliveryAddress;
		m_EnableAmountAdjustment = src.m_EnableAmountAdjustment;
	}

	/**
	 * 
	 * @param node
	 *            JSON representation
	 */
	public Wallet(JsonNode node) {
		super();
		// Type is read with no presence check, unlike the optional members below.
		m_Type = (String) jsonGetChild(node, "Type").getValue();
		if (jsonHasChild(node, "PaymentMethods")) {
			m_PaymentMethods = new ArrayList<>();
			// Children are read in order and each value is cast to String; a list of two entries
			// gives two strings in the same order.
			for (JsonNode paymentMethod : jsonGetChild(
					node, "PaymentMethods").getChildren()) {
				m_PaymentMethods.add((String) paymentMethod.getValue());
			}
		}
		if (jsonHasChild(node, "RequestDeliveryAddress")) {
			// The value must be a JSON Boolean; any other type fails the cast with a
			// ClassCastException.
			m_RequestDeliveryAddress = ((Boolean) jsonGetChild(
					node, "RequestDeliveryAddress").getValue()).booleanValue();
		}
		if (jsonHasChild(node, "EnableAmountAdjustment")) {
			m_EnableAmountAdjustment = ((Boolean) jsonGetChild(
					node, "EnableAmountAdjustment").getValue()).booleanValue();
		}
	}

	/**
	 * Mandatory: wallet type
	 */
	private String m_Type = null;

	/**
	 * Optional: list of payment brands/names
	 */
	private List<String> m_PaymentMethods = null;

	/**
	 * Optional: request a delivery address
	 */
	private Boolean m_RequestDeliveryAddress = null;

	/**
	 * Optional: enable amount adjustment
	 */
	private Boolean m_EnableAmountAdjustment = null;

	/**
	 * 
	 * @return JSON representation
	 */
	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Wallet");
		jsonAddChild(node, "Type", m_Type);
		if (m_PaymentMethods != null) {
			// The list node is built by hand and marked as non-dictionary so its entries are
			// written as unnamed list items; it is appended straight to the children, after Type.
			JsonNode paymentMethods = new JsonNode("PaymentMethods");
			paymentMethods.setIsDictionary(false);
			for (String paymentMethod : m_PaymentMethods) {
				jsonAddListChild(paymentMethods, paymentMethod);
			}
			node.getChildren().add(paymentMethods);
		}
		// Null skips the key, while false is still written, so an explicit false survives a round
		// trip.
		if (m_RequestDeliveryAddress != null) {
			jsonAddChild(node, "RequestDeliveryAddress",
					m_RequestDeliveryAddress);
		}
		if (m_EnableAmountAdjustment != null) {
			jsonAddChild(node, "EnableAmountAdjustment",
					m_EnableAmountAdjustment);
		}
		return node;
	}
}
