/*
 * Represents a request naming a terminal and a SixTransactionReference, with an optional OrderId,
 * wrapped with a RequestHeader. The JSON constructor reads the header, TerminalId and
 * SixTransactionReference unconditionally and takes OrderId only if present. toJsonNode writes the
 * same fields, adding OrderId only when non-null.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_AcquireTransaction extends SaferpayMessage
{
	public Request_AcquireTransaction(){}

	public Request_AcquireTransaction(Request_AcquireTransaction original)
	{
		super(original);
		// The header is copied through RequestHeader's copy constructor, so later setter calls on
		// one header object do not affect the other. The id and the strings are immutable and are
		// shared.
		m_RequestHeader = original.m_RequestHeader != null ? new RequestHeader(original.m_RequestHeader) : null;
		m_TerminalId = original.m_TerminalId;
		m_SixTransactionReference = original.m_SixTransactionReference;
		m_OrderId = original.m_OrderId;
	}

	public Request_AcquireTransaction(JsonNode jsonNode)
	{
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonNode, "RequestHeader"));
		m_TerminalId = ((Long)jsonGetChild(jsonNode,"TerminalId").getValue()).longValue();
		m_SixTransactionReference = (String)jsonGetChild(jsonNode,"SixTransactionReference").getValue();
		if (jsonHasChild(jsonNode,"OrderId"))
			m_OrderId = (String)jsonGetChild(jsonNode, "OrderId").getValue();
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

	public String getSixTransactionReference()
	{
		return m_SixTransactionReference;
	}

	public void setSixTransactionReference(String sixTransactionReference)
	{
		m_SixTransactionReference = sixTransactionReference;
	}

	public String getOrderId()
	{
		return m_OrderId;
	}

	public void setOrderId(String orderId)
	{
		m_OrderId = orderId;
	}

	private RequestHeader m_RequestHeader = null;
	private Long m_TerminalId = null;
	private String m_SixTransactionReference = null;
	private String m_OrderId = null;


	@Override
	public JsonNode toJsonNode()
	{
		// The root is named Request, as in every request class here, so the node name alone does
		// not tell which request it holds.
		JsonNode jsonNode = new JsonNode("Request");
		jsonAddChild(jsonNode, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonNode, "TerminalId", m_TerminalId);
		jsonAddChild(jsonNode, "SixTransactionReference", m_SixTransactionReference);
		if (m_OrderId != null)
			jsonAddChild(jsonNode, "OrderId", m_OrderId);
		return jsonNode;
	}
}
