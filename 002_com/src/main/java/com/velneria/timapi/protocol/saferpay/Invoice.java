package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;
import com.velneria.timapi.protocol.TimeDate;

/**
 * Structure for invoice data.
 */
public class Invoice extends SaferpayContainer {
	/**
	 * Constructor.
	 */
	public Invoice() {
	}
	
	/**
	 * Copy constructor.
	 */
	public Invoice(Invoice p) {
		super(p);
		// Payee goes through its own copy constructor, so the copy does not share the Payee
		// instance. A null source stays null.
		m_Payee = p.m_Payee != null ? new Payee(p.m_Payee) : null;
		m_ReasonForTransfer = p.m_ReasonForTransfer;
		// Unlike Payee, the same TimeDate instance is shared between the source and the copy.
		m_DueDate = p.m_DueDate;
	}
	
	/**
	 * Constructor to read data from a JSON node.
	 * 
	 * @param src The source node.
	 */
	public Invoice(JsonNode src) {
		// All three children are optional and stay null when absent.
		if (jsonHasChild(src, "Payee"))
			m_Payee = new Payee(jsonGetChild(src, "Payee"));
		if (jsonHasChild(src, "ReasonForTransfer"))
			m_ReasonForTransfer = (String)jsonGetChild(src, "ReasonForTransfer").getValue();
		// Parsed with "yyyy-MM-dd", the same pattern toJsonNode uses for formatting. The two must
		// stay in step for a round trip.
		if (jsonHasChild(src, "DueDate"))
			m_DueDate = new TimeDate("yyyy-MM-dd", (String)jsonGetChild(src, "DueDate").getValue());
	}

	/**
	 * Returns payee data.
	 */
	public Payee getPayee() {
		return m_Payee;
	}

	/**
	 * Sets payee data.
	 * 
	 * @param p The payee data.
	 */
	public void setPayee(Payee p) {
		m_Payee = p;
	}

	/**
	 * Returns the reason or purpose of the transfer.
	 */
	public String getReasonForTransfer() {
		return m_ReasonForTransfer;
	}

	/**
	 * Sets the reason or purpose of the transfer.
	 * 
	 * @param p The reason or purpose of the transfer.
	 */
	public void setReasonForTransfer(String p) {
		m_ReasonForTransfer = p;
	}

	/**
	 * Returns date when the total amount of the invoice has to be paid.
	 */
	public TimeDate getDueDate() {
		return m_DueDate;
	}

	/**
	 * Sets date when the total amount of the invoice has to be paid.
	 * 
	 * @param p Date when the total amount of the invoice has to be paid.
	 */
	public void setDueDate(TimeDate p) {
		m_DueDate = p;
	}

	/*
	 * Declarations for member variables.
	 */

	// %if Invoice.Payee
	private Payee   m_Payee = null;
	// %end
	// %if Invoice.ReasonForTransfer
	private String  m_ReasonForTransfer = null;
	// %end
	// %if Invoice.DueDate
	private TimeDate m_DueDate = null;
	// %end

	/**
	 * Converts the structure into a JSON tree node.
	 * 
	 * @return The resulting JSON tree node.
	 */
	public JsonNode toJsonNode() {
		// Only non-null members are added. An Invoice with nothing set becomes an empty "Invoice"
		// node.
		JsonNode dst = new JsonNode("Invoice");

		// %if Invoice.Payee
		if (m_Payee != null)
			jsonAddChild(dst, "Payee", m_Payee);
		// %end
		// %if Invoice.ReasonForTransfer
		if (m_ReasonForTransfer != null)
			jsonAddChild(dst, "ReasonForTransfer", m_ReasonForTransfer);
		// %end
		// %if Invoice.DueDate
		if (m_DueDate != null)
			jsonAddChild(dst, "DueDate", m_DueDate.format("yyyy-MM-dd"));
		// %end

		return dst;
	}
}
