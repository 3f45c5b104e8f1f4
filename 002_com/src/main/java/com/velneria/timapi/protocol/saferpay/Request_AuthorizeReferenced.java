/*
 * Models a referenced authorize request: a header, terminal id, Payment and TransactionReference,
 * plus an optional SuppressDcc flag. The JSON constructor and toJsonNode handle the same fields.
 * SuppressDcc is read only when present and written only when non-null, so leaving it null omits
 * it from the output rather than sending false.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_AuthorizeReferenced extends SaferpayMessage
{
	public Request_AuthorizeReferenced(){}

	public Request_AuthorizeReferenced(Request_AuthorizeReferenced original)
	{
		super(original);
		m_RequestHeader = original.m_RequestHeader != null ? new RequestHeader(original.m_RequestHeader) : null;
		m_TerminalId = original.m_TerminalId;
		m_Payment = original.m_Payment != null ? new Payment(original.m_Payment) : null;
		// TransactionReference and Payment are copied via their copy constructors, while the Long
		// and Boolean are immutable and shared.
		m_TransactionReference = original.m_TransactionReference != null ? new TransactionReference(original.m_TransactionReference) : null;
		m_SuppressDcc = original.m_SuppressDcc;
	}

	public Request_AuthorizeReferenced(JsonNode jsonNode)
	{
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonNode, "RequestHeader"));
		// TerminalId is cast to Long; a null or non-Long value throws instead of leaving the field
		// null.
		m_TerminalId = ((Long)jsonGetChild(jsonNode,"TerminalId").getValue()).longValue();
		m_Payment = new Payment(jsonGetChild(jsonNode, "Payment"));
		m_TransactionReference = new TransactionReference(jsonGetChild(jsonNode, "TransactionReference"));
		if (jsonHasChild(jsonNode, "SuppressDcc"))
			m_SuppressDcc = ((Boolean)jsonGetChild(jsonNode, "SuppressDcc").getValue()).booleanValue();
	}

	public RequestHeader getRequestHeader()
	{
		return m_RequestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader)
	{
		m_RequestHeader = requestHeader;
	}

	public Long getTerminalId()
	{
		return m_TerminalId;
	}

	public void setTerminalId(Long terminalId)
	{
		m_TerminalId = terminalId;
	}

	public Payment getPayment()
	{
		return m_Payment;
	}

	public void setPayment(Payment payment)
	{
		m_Payment = payment;
	}

	public TransactionReference getTransactionReference()
	{
		return m_TransactionReference;
	}

	public void setTransactionReference(TransactionReference transactionReference)
	{
		m_TransactionReference = transactionReference;
	}

	public Boolean getSuppressDcc()
	{
		return m_SuppressDcc;
	}

	public void setSuppressDcc(Boolean suppressDcc)
	{
		m_SuppressDcc = suppressDcc;
	}

	private RequestHeader m_RequestHeader = null;
	private Long m_TerminalId = null;
	private Payment m_Payment = null;
	private TransactionReference m_TransactionReference = null;
	/**
	 * Boolean rather than boolean so that null can mean unset; toJsonNode relies on that to decide
	 * whether to emit SuppressDcc.
	 */
	private Boolean m_SuppressDcc = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("Request");
		jsonAddChild(jsonNode, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonNode, "TerminalId", m_TerminalId);
		jsonAddChild(jsonNode, "Payment", m_Payment);
		jsonAddChild(jsonNode, "TransactionReference", m_TransactionReference);
		if (m_SuppressDcc != null)
			jsonAddChild(jsonNode, "SuppressDcc", m_SuppressDcc);
		return jsonNode;
	}
}
