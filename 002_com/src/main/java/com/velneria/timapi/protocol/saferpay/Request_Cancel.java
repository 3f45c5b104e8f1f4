/*
 * Models a cancel request made of a RequestHeader and a TransactionReference, both required.
 * Copying rebuilds both nested containers, and parsing reads both children without presence
 * checks. toJsonNode writes them under a root named Request in the same order.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_Cancel extends SaferpayMessage
{
	public Request_Cancel()
	{}

	public Request_Cancel(Request_Cancel original)
	{
		super(original);
		m_RequestHeader = original.m_RequestHeader != null ? new RequestHeader(original.m_RequestHeader) : null;
		m_TransactionReference = original.m_TransactionReference != null ? new TransactionReference(original.m_TransactionReference) : null;
	}

	public Request_Cancel(JsonNode jsonNode)
	{
		// Neither child is guarded by jsonHasChild. After parsing, both fields are therefore
		// non-null, since a constructor either returns an object or throws.
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonNode, "RequestHeader"));
		m_TransactionReference = new TransactionReference(jsonGetChild(jsonNode, "TransactionReference"));
	}

	public RequestHeader getRequestHeader()
	{
		return m_RequestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader)
	{
		this.m_RequestHeader = requestHeader;
	}

	public TransactionReference getTransactionReference()
	{
		return m_TransactionReference;
	}

	public void setTransactionReference(TransactionReference transactionReference)
	{
		this.m_TransactionReference = transactionReference;
	}
	private RequestHeader m_RequestHeader = null;
	private TransactionReference m_TransactionReference = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("Request");
		jsonAddChild(jsonNode, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonNode, "TransactionReference", m_TransactionReference);
		return jsonNode;
	}
}
