package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;
import com.velneria.timapi.protocol.TimeDate;

/**
 * Completed transaction
 */
public class Transaction extends SaferpayContainer {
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
	 * @return the status
	 */
	public String getStatus() {
		return m_Status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		m_Status = status;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return m_Id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		m_Id = id;
	}

	/**
	 * @return the date
	 */
	public TimeDate getDate() {
		return m_Date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(TimeDate date) {
		m_Date = date;
	}

	/**
	 * @return the amount
	 */
	public Amount getAmount() {
		return m_Amount;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(Amount amount) {
		m_Amount = amount;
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

	/**
	 * @return the acquirerName
	 */
	public String getAcquirerName() {
		return m_AcquirerName;
	}

	/**
	 * @param acquirerName
	 *            the acquirerName to set
	 */
	public void setAcquirerName(String acquirerName) {
		m_AcquirerName = acquirerName;
	}

	/**
	 * @return the acquirerReference
	 */
	public String getAcquirerReference() {
		return m_AcquirerReference;
	}

	/**
	 * @param acquirerReference
	 *            the acquirerReference to set
	 */
	public void setAcquirerReference(String acquirerReference) {
		m_AcquirerReference = acquirerReference;
	}

	/**
	 * @return the approvalCode
	 */
	public String getApprovalCode() {
		return m_ApprovalCode;
	}

	/**
	 * @param approvalCode
	 *            the approvalCode to set
	 */
	public void setApprovalCode(String approvalCode) {
		m_ApprovalCode = approvalCode;
	}

	/**
	 * @return the directDebit
	 */
	public DirectDebit getDirectDebit() {
		return m_DirectDebit;
	}

	/**
	 * @param directDebit
	 *            the directDebit to set
	 */
	public void setDirectDebit(DirectDebit directDebit) {
		m_DirectDebit = directDebit;
	}

	/**
	 * @return the invoice
	 */
	public Invoice getInvoice() {
		return m_Invoice;
	}

	/**
	 * @param invoice
	 *            the invoice to set
	 */
	public void setInvoice(Invoice invoice) {
		m_Invoice = invoice;
	}

	/**
	 * Built empty for filling through setters. The mandatory fields stay null until they are set.
	 */
	public Transaction() {
		super();
	}

	/**
	 * 
	 * @param src
	 *            Source of object to be cloned
	 */
	public Transaction(Transaction src) {
		// Amount, DirectDebit and Invoice are deep-copied through their own copy constructors, so
		// changing them on the copy leaves src untouched, and a null part stays null. The date is
		// assigned by reference, and the strings are immutable.
		super(src);
		m_Type = src.m_Type;
		m_Status = src.m_Status;
		m_Id = src.m_Id;
		m_Date = src.m_Date;
		m_Amount = src.m_Amount != null ? new Amount(src.m_Amount) : null;
		m_OrderId = src.m_OrderId;
		m_AcquirerName = src.m_AcquirerName;
		m_AcquirerReference = src.m_AcquirerReference;
		m_ApprovalCode = src.m_ApprovalCode;
		m_DirectDebit = src.m_DirectDebit != null ? new DirectDebit(
				src.m_DirectDebit) : null;
		m_Invoice = src.m_Invoice != null ? new Invoice(src.m_Invoice) : null;
	}

	/**
	 * 
	 * @param node
	 *            JSON representation
	 */
	public Transaction(JsonNode node) {
		super();
		// Type, Status, Id, Date and Amount are read without a presence check, unlike the optional
		// fields below. Each value is cast to String, so a child holding another JSON type throws
		// ClassCastException.
		m_Type = (String) jsonGetChild(node, "Type").getValue();
		m_Status = (String) jsonGetChild(node, "Status").getValue();
		m_Id = (String) jsonGetChild(node, "Id").getValue();
		// The date is parsed with the same pattern toJsonNode writes, including milliseconds and
		// the zone offset. Change both together or a round trip no longer matches.
		m_Date = new TimeDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", (String) jsonGetChild(node, "Date")
				.getValue());
		m_Amount = new Amount(jsonGetChild(node, "Amount"));
		// An absent optional child leaves its field null, and toJsonNode then omits it again.
		if (jsonHasChild(node, "OrderId")) {
			m_OrderId = (String) jsonGetChild(node, "OrderId").getValue();
		}
		if (jsonHasChild(node, "AcquirerName")) {
			m_AcquirerName = (String) jsonGetChild(node, "AcquirerName")
					.getValue();
		}
		if (jsonHasChild(node, "AcquirerReference")) {
			m_AcquirerReference = (String) jsonGetChild(node,
					"AcquirerReference").getValue();
		}
		if (jsonHasChild(node, "ApprovalCode")) {
			m_ApprovalCode = (String) jsonGetChild(node, "ApprovalCode")
					.getValue();
		}
		if (jsonHasChild(node, "DirectDebit")) {
			m_DirectDebit = new DirectDebit(jsonGetChild(node, "DirectDebit"));
		}
		if (jsonHasChild(node, "Invoice")) {
			m_Invoice = new Invoice(jsonGetChild(node, "Invoice"));
		}
	}

	/**
	 * Mandatory: payment method type
	 */
	private String m_Type = null;

	/**
	 * Mandatory: status of the transaction
	 */
	private String m_Status = null;

	/**
	 * Mandatory: transaction ID
	 */
	private String m_Id = null;

	/**
	 * Mandatory: date and time of the transaction
	 */
	private TimeDate m_Date = null;

	/**
	 * Mandatory: amount of the transaction
	 */
	private Amount m_Amount = null;

	/**
	 * Optional: merchant reference (if available)
	 */
	private String m_OrderId = null;

	/**
	 * Optional: acquirer name (if available)
	 */
	private String m_AcquirerName = null;

	/**
	 * Optional: acquirer reference (if available)
	 */
	private String m_AcquirerReference = null;

	/**
	 * Optional: approval code (if available)
	 */
	private String m_ApprovalCode = null;

	/**
	 * Optional: DirectDebit information
	 */
	private DirectDebit m_DirectDebit = null;

	/**
	 * Optional: Invoice information
	 */
	private Invoice m_Invoice = null;

	/**
	 * 
	 * @return JSON representation
	 */
	@Override
	public JsonNode toJsonNode() {
		JsonNode node = new JsonNode("Transaction");
		// Mandatory fields are always written, even when null. Optional ones below are written
		// only when set, mirroring the presence checks in the JSON constructor.
		jsonAddChild(node, "Type", m_Type);
		jsonAddChild(node, "Status", m_Status);
		jsonAddChild(node, "Id", m_Id);
		// m_Date must be non-null here, because format is called unconditionally and a null date
		// throws NullPointerException.
		jsonAddChild(node, "Date",
				m_Date.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
		jsonAddChild(node, "Amount", m_Amount);
		if (m_OrderId != null) {
			jsonAddChild(node, "OrderId", m_OrderId);
		}
		if (m_AcquirerName != null) {
			jsonAddChild(node, "AcquirerName", m_AcquirerName);
		}
		if (m_AcquirerReference != null) {
			jsonAddChild(node, "AcquirerReference", m_AcquirerReference);
		}
		if (m_ApprovalCode != null) {
			jsonAddChild(node, "ApprovalCode", m_ApprovalCode);
		}
		if (m_DirectDebit != null) {
			jsonAddChild(node, "DirectDebit", m_DirectDebit);
		}
		if (m_Invoice != null) {
			jsonAddChild(node, "Invoice", m_Invoice);
		}
		return node;
	}
}
